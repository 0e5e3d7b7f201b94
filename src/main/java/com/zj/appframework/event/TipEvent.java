/*
 * Holds a single message string, given to its one constructor.
 */
package com.zj.appframework.event;

public class TipEvent {
    public String message;

    public TipEvent(String message) {
        this.message = message;
    }
}

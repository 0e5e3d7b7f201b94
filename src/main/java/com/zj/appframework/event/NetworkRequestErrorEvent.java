/*
 * Holds a single message string, given to its one constructor.
 */
package com.zj.appframework.event;

public class NetworkRequestErrorEvent {
    public String message;

    public NetworkRequestErrorEvent(String message) {
        this.message = message;
    }
}

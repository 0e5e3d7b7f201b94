/*
 * Holds one public task string, which no constructor sets.
 */
package com.zj.appframework.event;

public class ReLoginEvent {
    public String task;
}

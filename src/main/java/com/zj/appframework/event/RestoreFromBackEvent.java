/*
 * Event type with no data; LockScreenHandler listens for it.
 */
package com.zj.appframework.event;

/**
 * Marker event with no fields; subscribers react to its type alone.
 */
public class RestoreFromBackEvent {

    public RestoreFromBackEvent() {
    }
}

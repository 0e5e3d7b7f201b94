/*
 * Class with no fields whose only method, callback, does nothing.
 */
package com.zj.appframework.event;

public class LoadedNetEvent {
    public void callback(){

    }
}

/*
 * UiEvent carrying a package name given at construction, plus the inherited Context.
 */
package com.zj.appframework.event;

public class AppUnInstalledEvent extends UiEvent {
    public String packName;
    public AppUnInstalledEvent(String packName) {
        this.packName=packName;
    }
}

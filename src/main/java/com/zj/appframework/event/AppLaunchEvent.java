/*
 * Wraps one AppEntity; both fragments post it on EventBus to launch that app.
 */
package com.zj.appframework.event;

import com.zj.appframework.model.AppEntity;

public class AppLaunchEvent {
    public AppEntity app;

    public AppLaunchEvent(AppEntity app) {
        this.app = app;
    }

}

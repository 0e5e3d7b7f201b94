/*
 * Listens on the bus for launch, install and uninstall events and acts on the main thread. A
 * launch builds an explicit launcher intent from the entity's package and main class, while an
 * install or uninstall updates the local app list held by AppManager.
 */
package com.zj.appframework.handler;

import android.content.Intent;

import com.zj.appframework.AppContext;
import com.zj.appframework.AppManager;
import com.zj.appframework.event.AppCountUpdatedEvent;
import com.zj.appframework.event.AppInstalledEvent;
import com.zj.appframework.event.AppLaunchEvent;
import com.zj.appframework.event.AppUnInstalledEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 应用的启动, 以及安装、卸载后更新本机应用列表
 */
public class AppHandler {

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AppLaunchEvent event) {
        Intent it = new Intent(Intent.ACTION_MAIN);
        it.addCategory(Intent.CATEGORY_LAUNCHER);
        it.setClassName(event.app.getPackageName(), event.app.getMainClass());
        // NEW_TASK is required because the start goes through the application context, not an
        // activity.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppContext.getInstance().startActivity(it);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AppUnInstalledEvent event) {
        AppManager manager = AppManager.getInstance();
        manager.removeLocalApp(manager.find(event.packName));
        // Pushes the subject's current value again so its subscribers are notified after the
        // removal. AppCountUpdatedEvent then tells listeners the count has changed.
        manager.localAppsSource.onNext(manager.localAppsSource.getValue());
        EventBus.getDefault().post(new AppCountUpdatedEvent());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AppInstalledEvent event) {
        AppManager.getInstance().refreshLocalApps();
    }
}

/*
 * On each RestoreFromBackEvent, looks up the current user's gesture pattern, which UserFragment
 * stores under the user id as text. When one exists, it opens LockActivity with that pattern as
 * the lock_key extra.
 */
package com.zj.appframework.handler;

import android.content.Intent;

import com.zj.appframework.AppContext;
import com.zj.appframework.activity.lock.LockActivity;
import com.zj.appframework.event.RestoreFromBackEvent;
import com.zj.appframework.model.UserEntity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 从后台返回时, 当前用户设置过手势密码则打开手势解锁页面
 */
public class LockScreenHandler {

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RestoreFromBackEvent event) {
        AppContext app = AppContext.getInstance();
        UserEntity user = app.getCurrentUser();
        // No signed-in user and no stored pattern both give a null key, and then nothing opens.
        String key = user == null ? null : app.getSharedData().gestureLockKeys.get("" + user.userId);
        if (key != null) {
            Intent it = new Intent(app, LockActivity.class);
            it.putExtra("lock_key", key);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            app.startActivity(it);
        }
    }
}

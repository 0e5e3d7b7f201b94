/*
 * Turns bus events into global UI: tips become short toasts, a loading event opens a progress
 * dialog that a loaded event closes, and a relogin event signs the user out and restarts at the
 * login page. At most one progress dialog is held, in progressDialog.
 */
package com.zj.appframework.handler;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.zj.appframework.AppContext;
import com.zj.appframework.activity.LoginActivity;
import com.zj.appframework.event.LoadedNetEvent;
import com.zj.appframework.event.LoadingNetEvent;
import com.zj.appframework.event.ReLoginEvent;
import com.zj.appframework.event.TipEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 全局的提示、加载框与重新登录处理
 */
public class BaseEventHandler {
    private ProgressDialog progressDialog;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TipEvent event) {
        Toast.makeText(AppContext.getInstance(), event.message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Sticky, so a loading event posted with postSticky before this handler registers is still
     * delivered when it does.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(LoadingNetEvent event) {
        // Closes any earlier dialog first, so a second loading event replaces the dialog rather
        // than stacking another. Without a context from AppContext, no dialog opens and the field
        // stays null.
        closeProgress();
        Context ctx = AppContext.getInstance().getContext();
        if (ctx != null) {
            progressDialog = ProgressDialog.show(ctx, null, event.message);
        }
    }

    /**
     * Closes the loading dialog, then runs the event's follow-up work.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LoadedNetEvent event) {
        closeProgress();
        // Drops any sticky loading event so a handler registered later does not reopen the dialog.
        EventBus.getDefault().removeStickyEvent(LoadingNetEvent.class);
        event.callback();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ReLoginEvent event) {
        AppContext app = AppContext.getInstance();
        app.clearUser();
        app.save();
        Intent it = new Intent(app, LoginActivity.class);
        it.putExtra("task", event.task);
        // CLEAR_TASK with NEW_TASK removes the old task's activities, so back from the login page
        // cannot return to signed-in screens.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        app.startActivity(it);
    }

    private void closeProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Cleared in every case, so the next check starts from no dialog.
        progressDialog = null;
    }
}

/*
 * Hosts the three tab pages in one container. A tab view's click or a TabPageChangeEvent from the
 * bus goes through selectTab, which marks the matching tab view selected and shows its fragment
 * while hiding the others in one transaction. Fragments are created with the activity and added to
 * main_content the first time their tab is chosen, so each keeps its state while hidden. The back
 * key opens ExitPopupActivity instead of closing, and its result code decides between plain
 * finishing and finishing after a ReLoginEvent. Touch events go to AppContext's touchSubject
 * before normal dispatch.
 */
package com.zj.appframework.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.zj.appframework.AppCode;
import com.zj.appframework.AppContext;
import com.zj.appframework.AppManager;
import com.zj.appframework.R;
import com.zj.appframework.event.ReLoginEvent;
import com.zj.appframework.event.TabPageChangeEvent;
import com.zj.appframework.fragment.AppGridFragment;
import com.zj.appframework.fragment.MarketFragment;
import com.zj.appframework.fragment.UserFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 主页面: 应用、市场、我的三个标签. 每个Fragment只添加一次, 切换时显示或隐藏.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Kept in the same order as fragments: the view at tabIds[i] selects fragments[i].
     */
    private final int[] tabIds = {R.id.layout_tab_item_app, R.id.layout_tab_item_market, R.id.layout_tab_item_my};
    private final Fragment[] fragments = {new AppGridFragment(), new MarketFragment(), new UserFragment()};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Registered here and unregistered in onDestroy, so tab events reach only a live activity.
        EventBus.getDefault().register(this);
        AppManager.getInstance().refreshLocalApps();
        for (int id : tabIds) {
            findViewById(id).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(v.getId());
                }
            });
        }
        // The app tab is shown first; by now the loop above has given every tab view its listener.
        selectTab(R.id.layout_tab_item_app);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TabPageChangeEvent event) {
        selectTab(event.index);
    }

    /**
     * Example: with the market tab id, i=1 is selected, added on first use and shown, while
     * fragments 0 and 2 are hidden only if they were ever added. commitNow applies the change at
     * once rather than queueing it on the main thread.
     */
    private void selectTab(int tabId) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < tabIds.length; i++) {
            boolean selected = tabIds[i] == tabId;
            findViewById(tabIds[i]).setSelected(selected);
            if (selected && !fragments[i].isAdded()) {
                ft.add(R.id.main_content, fragments[i]);
            }
            if (selected) {
                ft.show(fragments[i]);
            } else if (fragments[i].isAdded()) {
                ft.hide(fragments[i]);
            }
        }
        ft.commitNow();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch on this screen is pushed to the shared subject before normal dispatch,
        // whether or not a view consumes it.
        AppContext.getInstance().touchSubject.onNext(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the back key, so the activity stays until ExitPopupActivity
            // returns an exit or logout result.
            startActivityForResult(new Intent(this, ExitPopupActivity.class), AppCode.ACTIVITY_CODE_MAIN);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result code, including a cancelled popup, leaves the main screen open.
        if (resultCode == AppCode.RSL_CODE_EXIT_MAINACTIVITY) {
            finish();
        } else if (resultCode == AppCode.RSL_CODE_LOGIN_OUT) {
            // The relogin event is posted before finishing; its handler clears the user and opens
            // the login page in a fresh task.
            EventBus.getDefault().post(new ReLoginEvent());
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}

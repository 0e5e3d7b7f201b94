/*
 * Gesture-unlock screen: it reads the expected pattern from the "lock_key" extra and compares each
 * finished pattern drawn in the LockPatternView against it. A match returns RESULT_OK and closes
 * the page. The back key is swallowed, so the only ways out are a correct pattern or the "forgot"
 * link. That link posts a ReLoginEvent with task "reset_gesture" and finishes without setting a
 * result, so the caller sees the default canceled result.
 */
package com.zj.appframework.activity.lock;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zj.appframework.R;
import com.zj.appframework.event.ReLoginEvent;

import java.util.List;

import net.zj.gmcc.ui.LockPatternView;

import org.greenrobot.eventbus.EventBus;

/**
 * Functions:手势密码解锁页面
 */
public class LockActivity extends AppCompatActivity implements LockPatternView.OnPatternListener {

    private static final String TAG = "LockActivity";

    /**
     * 手势密码View
     */
    private LockPatternView lockPatternView;

    /**
     * 用于校验的手势密码
     */
    private List<LockPatternView.Cell> lockPattern;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Puts protect=false into this page's own intent before the rest of setup runs.
        getIntent().putExtra("protect", false);
        String patternString = getIntent().getStringExtra("lock_key");
        // Turns the stored string into the cell list that onPatternDetected compares against.
        lockPattern = LockPatternView.stringToPattern(patternString);
        setContentView(R.layout.activity_lock);
        lockPatternView = (LockPatternView) findViewById(R.id.lock_pattern);
        lockPatternView.setOnPatternListener(this);

        TextView forgetGesture = (TextView) findViewById(R.id.text_forget_gesture);
        forgetGesture.setText(Html.fromHtml("忘记手势密码？可使用<u>密码登陆</u>"));
        forgetGesture.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Subscribers to ReLoginEvent handle the password login that follows. This page
                // only posts the event and closes.
                ReLoginEvent reLoginEvent = new ReLoginEvent();
                reLoginEvent.task = "reset_gesture";
                EventBus.getDefault().post(reLoginEvent);
                finish();
            }
        });
    }

    /**
     * 屏蔽退出键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so it never reaches the default handling that
        // would close the page.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPatternStart() {
        Log.d(TAG, "onPatternStart");
    }

    @Override
    public void onPatternCleared() {
        Log.d(TAG, "onPatternCleared");
    }

    @Override
    public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
        Log.d(TAG, "onPatternCellAdded");
    }

    @Override
    public void onPatternDetected(List<LockPatternView.Cell> pattern) {
        Log.d(TAG, "onPatternDetected");
        // List equality needs the same size and equal cells in the same order, so drawing the same
        // cells in another order fails.
        if (pattern.equals(lockPattern)) {
            setResult(RESULT_OK);
            finish();
        } else {
            // The page stays open after a wrong pattern, so the user can try again at once.
            lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
            Toast.makeText(this, R.string.lockpattern_error, Toast.LENGTH_LONG).show();
        }
    }

}

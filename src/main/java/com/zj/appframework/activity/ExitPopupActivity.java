/*
 * Shows a three-button popup and reports the choice to the activity that started it for a result:
 * one button returns RSL_CODE_LOGIN_OUT, one returns RSL_CODE_EXIT_MAINACTIVITY, and the third
 * closes with no result set.
 */
package com.zj.appframework.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.zj.appframework.AppCode;
import com.zj.appframework.R;
import com.zj.appframework.model.AppScreenInfo;

public class ExitPopupActivity extends Activity implements View.OnClickListener {
    private AppScreenInfo appScreenInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exit_popup);
        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void initUI() {
        // All three buttons route to onClick below; initUI runs after setContentView because
        // findViewById finds these views only once the layout is set.
        findViewById(R.id.imgSwitch).setOnClickListener(this);
        findViewById(R.id.imgExit).setOnClickListener(this);
        findViewById(R.id.imgCancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgSwitch:
                setResult(AppCode.RSL_CODE_LOGIN_OUT);
                finish();
                break;
            case R.id.imgExit:
                setResult(AppCode.RSL_CODE_EXIT_MAINACTIVITY);
                finish();
                break;
            // Cancel finishes without setResult, so the caller receives Android's default
            // RESULT_CANCELED.
            case R.id.imgCancel:
                finish();
                break;
        }
    }
}

/*
 * Shows one market app's details, passed in the intent under "marketApp", with a download/update
 * button and an uninstall button. onCreate registers with EventBus and calls initUI, which reads
 * the app, works out its install state with checkStatus, fills the text views and wires the back
 * button. initUI then calls initBtn to set the two action buttons. onResume reruns checkStatus and
 * then initBtn so the buttons follow installs or removals made while the page was hidden.
 * checkStatus has to run before initBtn each time because initBtn only reads the status that
 * checkStatus writes. onEvent closes the page when the shown package is reported uninstalled.
 */
package com.zj.appframework.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zj.appframework.AppCode;
import com.zj.appframework.AppManager;
import com.zj.appframework.R;
import com.zj.appframework.event.AppUnInstalledEvent;
import com.zj.appframework.model.AppEntity;
import com.zj.appframework.model.MarketAppEntity;
import com.zj.appframework.model.ScreenInfo;
import com.zj.appframework.service.ApkService;
import com.zj.appframework.tools.AsynImageLoader;
import com.zj.appframework.tools.ScreenUtil;
import com.zj.appframework.tools.StringUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import rx.functions.Action1;

/**
 * 功能说明：  市场应用详情
 */

public class MarketDetailActivity extends AppCompatActivity {

    /**
     * Read from the intent in initUI. checkStatus rewrites its status field in place, and initBtn
     * and both click handlers read it.
     */
    private MarketAppEntity mMarketApp;
    private boolean sign = false;

    private Button downloadBtn;
    private Button uninstallBtn;
    /**
     * One loader serves the page; initDescLayout uses it for the app icon.
     */
    private AsynImageLoader mImgLoader = new AsynImageLoader(new Handler());

    private ScreenInfo screen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lets onEvent close this page when the shown app is uninstalled while it is
        // open; onDestroy unregisters it.
        EventBus.getDefault().register(this);
        initUI();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * 初始化
     */
    protected void initUI() {
        // The layout must be set before any findViewById below, or those lookups find nothing.
        setContentView(R.layout.activity_market_detail);

        screen = ScreenUtil.getScreenSize(this);
        mMarketApp = (MarketAppEntity) getIntent().getSerializableExtra("marketApp");
        // Runs before initBtn at the end of this method, because initBtn picks button states from
        // the status set here.
        this.checkStatus();

        TextView backText = (TextView) findViewById(R.id.back_btn);
        // The back button's text is drawn as a glyph from this icon font, so it needs this
        // typeface to render.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "font/iconfont.ttf");
        backText.setTypeface(typeface);
        backText.setTextColor(getResources().getColor(R.color.black));

        initDescLayout();
        //返回
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        initBtn();
    }


    @Subscribe
    public void onEvent(AppUnInstalledEvent event) {
        // Only the package shown on this page closes it; events for other packages are ignored.
        if (mMarketApp.pkgname.equals(event.packName)) {
            finish();
        }
    }

    /**
     * Sets button states from mMarketApp.status and attaches both click handlers. It is called
     * from initUI and again from every onResume, so the listeners are replaced each time. A status
     * matching none of the three codes leaves both buttons as the layout or an earlier call left
     * them.
     */
    private void initBtn() {
        downloadBtn = (Button) findViewById(R.id.downloadBtn);
        uninstallBtn = (Button) findViewById(R.id.uninstallBtn);
        // Status codes come from checkStatus. Not installed: download only. An older version
        // installed: download becomes update and both buttons are enabled. Current or newer:
        // uninstall is enabled and download is left as it was.
        if (mMarketApp.status == AppCode.APP_STATE_NEW_VERSION) {
            downloadBtn.setText("一键更新");
            downloadBtn.setEnabled(true);
            uninstallBtn.setEnabled(true);
        }
        if (mMarketApp.status == AppCode.APP_STATE_LAST_VERSION) {
            uninstallBtn.setEnabled(true);
        }
        if (mMarketApp.status == AppCode.APP_STATE_NO_INSTALL) {
            downloadBtn.setEnabled(true);
            uninstallBtn.setEnabled(false);
        }

        downloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The download is labelled name + "v" + latest version number, e.g. name "Mail"
                // and version 5 give "Mailv5". Whatever Boolean the observable emits, the buttons
                // flip to the installed state.
                ApkService.installFromNet(MarketDetailActivity.this, mMarketApp.apkUrl,
                        mMarketApp.name + "v" + mMarketApp.appLastVersionNo, 1)
                        .subscribe(new Action1<Boolean>() {
                            @Override
                            public void call(Boolean aBoolean) {
                                downloadBtn.setEnabled(false);
                                uninstallBtn.setEnabled(true);
                            }
                        });
            }
        });

        uninstallBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // On any emission the buttons flip to the not-installed state, whatever the
                    // Boolean's value. If the call throws, the trace is printed and the buttons
                    // stay as they were.
                    ApkService.uninstall(MarketDetailActivity.this, mMarketApp.pkgname).subscribe(new Action1<Boolean>() {
                        @Override
                        public void call(Boolean aBoolean) {
                            downloadBtn.setEnabled(true);
                            uninstallBtn.setEnabled(false);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 初始化应用详细信息
     */
    private void initDescLayout() {
        // Decoded each time the page is built and handed to the loader along with the icon view.
        Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.market_default);

        ImageView appicon = (ImageView) findViewById(R.id.child_item_icon);
        TextView appname = (TextView) findViewById(R.id.child_item_name);
        TextView size = (TextView) findViewById(R.id.child_item_size);
        TextView update = (TextView) findViewById(R.id.child_item_update);
        TextView type = (TextView) findViewById(R.id.child_item_type);
        TextView ver = (TextView) findViewById(R.id.child_item_ver);
        TextView dept = (TextView) findViewById(R.id.child_item_dept);
        TextView user = (TextView) findViewById(R.id.child_item_user);

        TextView desc = (TextView) findViewById(R.id.app_desc_text);

        // The loader gets the URL through the view's tag. With a blank URL the icon keeps whatever
        // image the layout gives it.
        if (StringUtils.isNotBlank(mMarketApp.iconUrl)) {
            appicon.setTag(mMarketApp.iconUrl);
            mImgLoader.loadBitmap(appicon, b);
        }

        appname.setText(mMarketApp.name);
        // Values are concatenated as they are, so a null field shows as the text "null" after its
        // label.
        size.setText("大小：" + mMarketApp.size);
        update.setText("更新：" + mMarketApp.updatetime);
        type.setText("类型：" + mMarketApp.getTypeName());
        ver.setText("版本：" + mMarketApp.versionName);
        dept.setText("发布部门：" + mMarketApp.department);
        user.setText("适用人群：" + mMarketApp.targetUsers);
        desc.setText(mMarketApp.memo);
    }

    @Override
    protected void onResume() {
        // onResume also follows onCreate, so on first show the status is checked and the buttons
        // are set twice.
        super.onResume();
        this.checkStatus();
        initBtn();
    }

    /**
     * 初始化应用安装状态
     */
    public void checkStatus() {
        // A null app, or one the user has no right to (status 0 or below), is left untouched.
        if (mMarketApp!=null && mMarketApp.status>AppCode.APP_STATE_NO_AUTH) {
            // Looks up the installed copy by package name; null means the package is not on the
            // phone.
            AppEntity app = AppManager.getInstance().find(mMarketApp.pkgname);
            if (app != null) {
                // The version installed on the phone at or above the market's latest counts as
                // installed, e.g. 5 vs 5 is the latest version and 4 vs 5 has a new version.
                if (app.appLocalVer >= mMarketApp.appLastVersionNo) {
                    mMarketApp.status = AppCode.APP_STATE_LAST_VERSION; //已安装
                } else if (app.appLocalVer < mMarketApp.appLastVersionNo) {
                    mMarketApp.status = AppCode.APP_STATE_NEW_VERSION; //有新版本
                }
            } else {
                mMarketApp.status = AppCode.APP_STATE_NO_INSTALL; //未安装
            }
        }
    }
}

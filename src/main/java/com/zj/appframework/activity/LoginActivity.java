/*
 * Probes every configured server line, then either reuses the saved session or shows a login form.
 * chooseLine checks each URL in AppConfig.SERVER_ZXT_URLS in parallel and rewrites the global
 * server URLs from the first one that reports itself open. onCreate then builds AppManager and
 * posts AppConfigLoadedEvent, which this same activity receives because it registered on EventBus
 * first. The form supports a password-plus-image-code mode and an SMS-code mode; both send
 * DES-encrypted credentials, let the user pick one of several returned accounts, and pass that
 * account to signByUser, which saves it and moves to MainActivity. Progress and messages are
 * reported to other subscribers as LoadingNetEvent, LoadedNetEvent and TipEvent.
 */
package com.zj.appframework.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zj.appframework.AppConfig;
import com.zj.appframework.AppContext;
import com.zj.appframework.AppManager;
import com.zj.appframework.R;
import com.zj.appframework.dialog.ForgetPasswordDialog;
import com.zj.appframework.dialog.ModifyPasswordDialog;
import com.zj.appframework.dialog.UnBindIMEIDialog;
import com.zj.appframework.dialog.UserSwitchDialog;
import com.zj.appframework.event.AppConfigLoadedEvent;
import com.zj.appframework.event.LoadedNetEvent;
import com.zj.appframework.event.LoadingNetEvent;
import com.zj.appframework.event.NetworkRequestErrorEvent;
import com.zj.appframework.event.TipEvent;
import com.zj.appframework.model.AppSharedDataEntity;
import com.zj.appframework.model.SuccessEntity;
import com.zj.appframework.model.UserEntity;
import com.zj.appframework.model.UserListEntity;
import com.zj.appframework.service.AppService;
import com.zj.appframework.service.ServiceUtil;
import com.zj.appframework.service.ZxtUserService;
import com.zj.appframework.tools.DESUtil;
import com.zj.appframework.tools.DrawableUtil;
import com.zj.appframework.tools.StringUtils;
import com.zj.appframework.tools.ViewUtils;
import com.zj.appframework.view.MyRadioButton;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * The deprecation suppression covers the getResources().getColor(int) and BitmapDrawable(Bitmap)
 * calls used below.
 */
@SuppressLint({"WorldWriteableFiles", "WorldReadableFiles"})
@SuppressWarnings("deprecation")
public class LoginActivity extends AppCompatActivity {
    private EditText userTxt;
    private EditText pwdTxt;
    private ImageView vcodeImage;
    private EditText vcodeTxt;
    private AppService service;
    private Timer timer;
    // Current login mode, either "pwd" or "sms"; the submit button dispatches on it, and only
    // changeLoginType changes it after this default.
    private String loginType = "pwd";
    // The account that was current before this screen signs anyone in. It is set in onCreate and
    // again in the AppConfigLoadedEvent handler. signByUser never updates it because its parameter
    // shadows this field, so beforeFinishTask clears the earlier account's gesture lock.
    private UserEntity user;
    // User name typed during the last successful login, read back from shared data to prefill the
    // form.
    private String username;
    private UserListEntity userList;
    private ViewUtils.Finder finder;
    private ZxtUserService zxtUserService;
    // The running 30-second resend countdown, kept so onDestroy can stop it before it writes to a
    // destroyed view.
    private Subscription smsCountdown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getIntent().putExtra("protect",false);
        user = AppContext.getInstance().getCurrentUser();
        finder = new ViewUtils.Finder(this);
        // The loading layout is shown first; setTip writes line-check status into its loading_tip
        // view until the login form replaces it.
        setContentView(R.layout.activity_loading);
        // Registration must happen before chooseLine starts, so that the AppConfigLoadedEvent
        // posted from its subscriber and any NetworkRequestErrorEvent reach this activity.
        EventBus.getDefault().register(this);
        // The lambda runs on whatever thread calls onNext inside chooseLine's callback. It fires
        // at most once, and never if no line answers open, in which case the loading screen stays
        // up showing the error tip.
        chooseLine().subscribe(aBoolean -> {
            AppManager.create(getApplicationContext());
            EventBus.getDefault().post(new AppConfigLoadedEvent());
        });
    }

    // Returns a cold Observable, so the probes start only on subscribe. Single-element arrays hold
    // the mutable state because the anonymous callbacks can capture only effectively final locals.
    Observable<Boolean> chooseLine() {
        // Starts at the number of lines and drops once for each line that fails or answers not
        // open; zero means no line is usable. Example with three lines, where the first answers
        // open and the other two fail: count goes 3, 2, 1 and never reaches zero, so no error tip
        // appears.
        int[] count = new int[]{AppConfig.SERVER_ZXT_URLS.length};
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                // Guards against several lines answering open: only the first sets the globals and
                // emits, and later ones fall into the else branch.
                boolean[] ok = new boolean[]{false};
                for (String url : AppConfig.SERVER_ZXT_URLS) {
                    // Each URL gets its own Retrofit service, so every line is probed
                    // independently and all requests are in flight at once.
                    ZxtUserService zxtUserService = ServiceUtil.getRetrofit(url).create(ZxtUserService.class);
                    zxtUserService.checkRunningState().enqueue(new Callback<Map>() {
                        @Override
                        public void onResponse(Call<Map> call, Response<Map> response) {
                            // A line wins only if the HTTP call succeeded, no earlier line has
                            // won, and its JSON map reports "open" as true.
                            if (response.isSuccessful() && !ok[0] && (Boolean) response.body().get("open")) {
                                ok[0] = true;
                                Uri uri = Uri.parse(url);
                                // SERVER_URL keeps only the scheme and authority plus a trailing
                                // slash, dropping any path, while SERVER_ZXT_URL keeps the full
                                // line URL. The AppService and ZxtUserService built later use
                                // these two URLs respectively.
                                AppConfig.SERVER_URL = uri.getScheme() + "://" + uri.getAuthority() + "/";
                                AppConfig.SERVER_ZXT_URL = url;
                                // Clears any retry or error text left in the loading tip.
                                setTip("");
                                subscriber.onNext(true);
                                subscriber.onCompleted();
                            } else {
                                Log.e("chooseLine", "" + response.code());
                                // A line that answers after a winner also lands here and
                                // decrements, but the winner never decremented, so the count
                                // cannot reach zero in that case.
                                count[0]--;
                                if (count[0] == 0) {
                                    setTip("网络异常，请退出重试！");
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<Map> call, Throwable t) {
                            // Network-level failures count against the remaining lines exactly
                            // like not-open answers.
                            count[0]--;
                            if (count[0] == 0) {
                                setTip("网络异常，请退出重试！");
                            }
                        }
                    });
                }
            }
        });
    }

    // The null check is needed because loading_tip exists only in the loading layout; once the
    // login form is shown, tips are silently dropped.
    void setTip(String tip) {
        TextView textView = (TextView) findViewById(R.id.loading_tip);
        if (textView != null) {
            textView.setText(tip);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(NetworkRequestErrorEvent errorEvent) {
        // Appends a retrying suffix to the error message on the loading tip; this has no visible
        // effect once the login form is shown.
        setTip("" + errorEvent.message + "," + "正在重试...");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AppConfigLoadedEvent event) {
        // The services are built here rather than in onCreate because the server URLs are known
        // only after chooseLine has rewritten them.
        service = ServiceUtil.getRetrofit(AppConfig.SERVER_URL).create(AppService.class);
        zxtUserService = ServiceUtil.getRetrofit(AppConfig.SERVER_ZXT_URL).create(ZxtUserService.class);
        user = AppContext.getInstance().getCurrentUser();
        username = AppContext.getInstance().getSharedData().lastedUserEditInput;
        // Shows the login form when no user is stored or the shared data marks the session
        // expired; otherwise the stored session is reused.
        if (user == null || AppContext.getInstance().getSharedData().isExpired) {
            setContentView(R.layout.activity_login);
            initUI();
        } else {
            // Overwrites the task extra so that beforeFinishTask, run by finish() below, does not
            // clear the gesture lock when the saved session is reused.
            getIntent().putExtra("task", "use_last_sign");
            Intent it = new Intent(this, MainActivity.class);
            it.putExtra("use_last_sign", true);// 使用目前认证信息(token)
            startActivity(it);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters so that posted events stop reaching a destroyed activity; the countdown is
        // stopped too because its ticks write to sendBtn.
        EventBus.getDefault().unregister(this);
        if (smsCountdown != null) {
            smsCountdown.unsubscribe();
        }
    }

    @Override
    public void finish() {
        // Every exit from this activity goes through here, including the successful-login and
        // session-reuse paths, so the gesture cleanup always runs before closing.
        beforeFinishTask();
        super.finish();
    }

    private void beforeFinishTask() {
        // Runs only when the launching intent asked for task "reset_gesture". The entry is keyed
        // by the string form of the user field's id, which is the account current before this
        // login, and save() persists the removal.
        if ("reset_gesture".equals(getIntent().getStringExtra("task"))) {
            //清除上一个用户的手势密码
            AppContext.getInstance().getSharedData().gestureLockKeys.remove("" + user.userId);
            AppContext.getInstance().save();
        }
    }

    private void initUI() {
        // An exception while wiring the form is printed and leaves the remaining setup undone,
        // including the first image-code load.
        try {

            findViewById(R.id.submitBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dispatches on loginType; for any other value the button does nothing.
                    if (loginType.equals("sms")) {
                        smsLogin();
                    }
                    if (loginType.equals("pwd")) {
                        pwdLogin();
                    }
                }
            });
            findViewById(R.id.text_forget_password).setOnClickListener(v -> new ForgetPasswordDialog(this).show());
            userTxt = (EditText) findViewById(R.id.userTxt);
            pwdTxt = (EditText) findViewById(R.id.pwdTxt);
            vcodeTxt = (EditText) findViewById(R.id.vcodeTxt);
            vcodeImage = (ImageView) findViewById(R.id.vcodeImg);
            vcodeImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the image fetches a new one.
                    loadVcodeImage();
                }
            });
            // Adds left-side icons to the password, user and SMS fields, each made square at size
            // 50 by DrawableUtil.
            pwdTxt.setCompoundDrawables(DrawableUtil.getSquareDrawableByResId(this, R.drawable.pwd, 50), null, null, null);
            userTxt.setCompoundDrawables(DrawableUtil.getSquareDrawableByResId(this, R.drawable.usr, 50), null, null, null);
            userTxt.setText(username);
            finder.findEditById(R.id.smsTxt).setCompoundDrawables(DrawableUtil.getSquareDrawableByResId(this, R.drawable.sms, 50), null, null, null);
            userTxt.setTextColor(Color.BLACK);
            pwdTxt.setTextColor(Color.BLACK);


            // 定义事件监听器
            MyRadioButton pwdRadio = (MyRadioButton)finder.findViewById(R.id.radio_pwd);
            MyRadioButton smsRadio = (MyRadioButton)finder.findViewById(R.id.radio_sms);

            pwdRadio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeLoginType("pwd");
                }
            });
            smsRadio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeLoginType("sms");
                }
            });

            TextView sendBtn = (TextView) finder.findViewById(R.id.txt_sms_send);
            // 定义事件监听器
            sendBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The user name is read at click time, so the SMS goes to whatever is typed
                    // then, not necessarily the prefilled name.
                    String userno = userTxt.getText().toString().trim();

                    try {
                        if (!StringUtils.isBlank(userno)) {
                            // The user name is DES-encrypted with the same fixed key that both
                            // login calls use. If the algorithm is unavailable, the
                            // NoSuchAlgorithmException is caught below and nothing is sent or
                            // shown.
                            service.sendSms(DESUtil.enDesCrypt(userno, "Bingo422")).enqueue(new Callback<SuccessEntity>() {
                                @Override
                                public void onResponse(Call<SuccessEntity> call, Response<SuccessEntity> response) {
                                    if (response.isSuccessful()) {
                                        // Only an OK status starts the countdown, but the server's
                                        // msg is shown as a tip for any successful HTTP response.
                                        if ("OK".equals(response.body().status)) {
                                            // Countdown length in seconds. interval emits 0, 1, 2
                                            // … once per second, and take(30) stops after 30
                                            // values. The label shows 30 minus the tick, so tick 0
                                            // shows 30 after one second and tick 10 shows 20.
                                            int send_sms_after = 30;
                                            // Disabling the button stops a second send, and a
                                            // second countdown overwriting smsCountdown, while one
                                            // is already running.
                                            sendBtn.setEnabled(false);
                                            sendBtn.setTextColor(getResources().getColor(R.color.gray6));
                                            // 每秒更新一次重发倒计时
                                            smsCountdown = Observable.interval(1, TimeUnit.SECONDS).take(send_sms_after)
                                                    .subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Long>() {
                                                @Override
                                                public void call(Long aLong) {
                                                    Log.e("sendBtn", "count");
                                                    sendBtn.setText("重发" + (send_sms_after - aLong));
                                                    // At the last tick, 30 − 29 = 1, the label and
                                                    // colour are restored and the button is re-enabled.
                                                    // observeOn(mainThread) keeps these view updates on
                                                    // the UI thread.
                                                    if (send_sms_after - aLong <= 1) {
                                                        sendBtn.setText("点击获取短信");
                                                        sendBtn.setEnabled(true);
                                                        sendBtn.setTextColor(getResources().getColor(R.color.blue));
                                                    }
                                                }
                                            });
                                        }
                                        EventBus.getDefault().post(new TipEvent(response.body().msg));
                                    }
                                }

                                @Override
                                public void onFailure(Call<SuccessEntity> call, Throwable t) {
                                    // On a transport failure only a tip is shown; the button stays
                                    // enabled.
                                    EventBus.getDefault().post(new TipEvent("网络异常!"));
                                }
                            });
                        } else {
                            EventBus.getDefault().post(new TipEvent("用户名不能为空!"));
                        }
                    } catch (NoSuchAlgorithmException e) {
                    }
                }
            });
            // With a remembered user name, focus goes straight to the password field.
            if (!StringUtils.isEmpty(username)) {
                pwdTxt.requestFocus();
                userTxt.setText(username);
            }
            // Fetches the first image code for the password form.
            loadVcodeImage();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Password mode shows the password and image-code fields and hides the SMS field and send
    // button; SMS mode does the reverse. Each login method reads only its own fields, so hidden
    // fields keep their text but are ignored.
    private void changeLoginType(String type) {
        loginType = type;
        if (loginType.equals("pwd")) {
            findViewById(R.id.txt_sms_send).setVisibility(View.GONE);
            findViewById(R.id.smsTxt).setVisibility(View.GONE);
            findViewById(R.id.pwdTxt).setVisibility(View.VISIBLE);
            findViewById(R.id.vcode_field).setVisibility(View.VISIBLE);
        }
        if (loginType.equals("sms")) {
            findViewById(R.id.txt_sms_send).setVisibility(View.VISIBLE);
            findViewById(R.id.smsTxt).setVisibility(View.VISIBLE);
            findViewById(R.id.vcode_field).setVisibility(View.GONE);
            findViewById(R.id.pwdTxt).setVisibility(View.GONE);
        }

    }

    // Completes a login for one account. Status OK stores the account as current with a fresh
    // login time, remembers the typed user name, clears the expired flag, persists the shared data
    // and moves to MainActivity. Any other status ends the loading state, shows the server
    // message, and opens a follow-up dialog for statuses 2 and 3.
    private void signByUser(UserEntity user) {
        if ("OK".equals(user.getStatus())) {
            user.logintime = new Date();
            AppSharedDataEntity sharedDataEntity = AppContext.getInstance().getSharedData();
            // Posted sticky, so a subscriber that registers after this post still gets the loading
            // message.
            EventBus.getDefault().postSticky(new LoadingNetEvent("正在加载信息,稍等…"));
            sharedDataEntity.current = user;
            // Saved so the AppConfigLoadedEvent handler can prefill the user name the next time
            // this screen opens.
            sharedDataEntity.lastedUserEditInput = userTxt.getText().toString().trim();
            sharedDataEntity.isExpired = false;
            // Persisted before navigation, so MainActivity and later launches see the new current
            // user with isExpired false.
            AppContext.getInstance().save();
            // Navigation sits in the event's callback(), so the code here starts MainActivity only
            // when a receiver of LoadedNetEvent calls it; finish() then runs beforeFinishTask as
            // well.
            EventBus.getDefault().post(new LoadedNetEvent() {
                @Override
                public void callback() {
                    Intent it = new Intent(LoginActivity.this, MainActivity.class);
                    AppContext.getInstance().isTrimMemory = false;
                    startActivity(it);
                    finish();
                }
            }
            );
        } else {
            EventBus.getDefault().post(new LoadedNetEvent());
            EventBus.getDefault().post(new TipEvent(user.getMsg() ));
            // A rejected login fetches a new image code so the next attempt starts with a fresh
            // image.
            loadVcodeImage();
            // Status 2 opens the dialog for unbinding the device IMEI, passing the returned
            // account's token.
            if ("2".equals(user.getStatus())) {
                new UnBindIMEIDialog(user.token, LoginActivity.this).show();
            }
            // Status 3 asks for a password change. On success the user is told to log in again and
            // the dialog closes; otherwise the server's body or error body is shown.
            if ("3".equals(user.getStatus())) {
                new ModifyPasswordDialog(LoginActivity.this) {
                    @Override
                    protected void sure(final String oldPwd, final String newPwd) {
                        // Uses AppContext's current user's token; both login methods set
                        // sharedData.current to this account before calling signByUser.
                        zxtUserService.editInfo(AppContext.getInstance().getCurrentUser().token, "password", oldPwd, newPwd).enqueue(new Callback<String>() {
                            @Override
                            public void onResponse(Call<String> call, Response<String> response) {
                                try {
                                    // Success is judged by whether the plain-text body contains
                                    // the success text, not by a status field.
                                    if (response.isSuccessful() && response.body().contains("成功")) {
                                        EventBus.getDefault().post(new TipEvent("密码修改成功,请重新登录!"));
                                        dismiss();
                                    } else {
                                        // Reading errorBody() can throw IOException, which is
                                        // caught and printed without showing a tip.
                                        EventBus.getDefault().post(new TipEvent(response.isSuccessful() ? response.body() : response.errorBody().string()));
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(Call<String> call, Throwable t) {
                                EventBus.getDefault().post(new TipEvent("网络异常!"));
                            }
                        });
                    }

                }.show();
            }
        }
    }

    private void loadVcodeImage() {
        // The current time in milliseconds is sent as a parameter, so each request differs from
        // the last.
        service.getVcodeImage(System.currentTimeMillis()).enqueue(
                new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            // A null body on an error response, or an image that cannot be
                            // decoded, throws inside the try and is only printed, leaving the
                            // previous image in place.
                            Bitmap bmp = BitmapFactory.decodeStream(response.body().byteStream());
                            // The body is closed after decoding to release the underlying
                            // connection.
                            response.body().close();
                            Drawable drawable = new BitmapDrawable(bmp);
                            vcodeImage.setImageDrawable(drawable);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Network failures are ignored and the old image stays.
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                    }
                });
    }

    /**
     * 短信验证码登录
     */
    private void smsLogin() {
        String userno = userTxt.getText().toString().trim();
        String sms = finder.findTextById(R.id.smsTxt).getText().toString().trim();
        // No image code is needed here, and no LoadingNetEvent is posted before the request; on
        // incomplete input the LoadedNetEvent still ends any loading state shown elsewhere.
        if (StringUtils.isBlank(userno) || StringUtils.isBlank(sms)) {
            EventBus.getDefault().post(new TipEvent("输入信息不完整!"));
            EventBus.getDefault().post(new LoadedNetEvent());
            return;
        }
        try {
            // Sends the user name and SMS code DES-encrypted with the fixed key, plus the IMEI
            // from AppContext unencrypted.
            service.loginBySms(DESUtil.enDesCrypt(userno, "Bingo422"), DESUtil.enDesCrypt(sms, "Bingo422"), AppContext.getInstance().getIMEI()).enqueue(new Callback<UserListEntity>() {
                @Override
                public void onResponse(Call<UserListEntity> call, Response<UserListEntity> response) {
                    userList = response.body();
                    // A null body from an HTTP error and success == false both fall to the failure
                    // branch.
                    if (userList != null && userList.success) {
                        AppContext.getInstance().getSharedData().users = userList;
                        // When one login returns several accounts, UserSwitchDialog offers them
                        // and the chosen one is signed in; with a single account it is used
                        // directly. Either way sharedData.current is set before signByUser runs.
                        if (userList.users.size() > 1) {
                            new UserSwitchDialog(LoginActivity.this) {
                                @Override
                                public void onSelect(UserEntity userEntity) {
                                    signByUser(AppContext.getInstance().getSharedData().current = userEntity);
                                }
                            }.show(userList);
                        } else {
                            signByUser(AppContext.getInstance().getSharedData().current = userList.users.get(0));
                        }
                    } else {
                        EventBus.getDefault().post(new LoadedNetEvent());
                        // Shows the server's msg if there is one, otherwise a generic failure
                        // text.
                        EventBus.getDefault().post(new TipEvent((userList != null && userList.msg != null) ? userList.msg : "登陆失败"));
                    }
                }

                @Override
                public void onFailure(Call<UserListEntity> call, Throwable t) {
                    EventBus.getDefault().post(new TipEvent("登陆失败,服务器连接异常!"));
                    EventBus.getDefault().post(new LoadedNetEvent());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 密码登录
     */
    private void pwdLogin() {

        // The loading state is announced before validation, so the incomplete-input branch must
        // post LoadedNetEvent to end it.
        EventBus.getDefault().post(new LoadingNetEvent("系统正在登录……"));
        String userno = userTxt.getText().toString().trim();
        String password = pwdTxt.getText().toString().trim();
        // The image code is sent as typed, without trimming.
        String vcode = vcodeTxt.getText().toString();
        if (StringUtils.isBlank(userno) || StringUtils.isBlank(password) || StringUtils.isBlank(vcode)) {
            EventBus.getDefault().post(new TipEvent("输入信息不完整!"));
            EventBus.getDefault().post(new LoadedNetEvent());
            return;
        }

        try {
            // Only the user name and password are DES-encrypted; the IMEI and image code are sent
            // as they are.
            service.loginV2(DESUtil.enDesCrypt(userno, "Bingo422"), DESUtil.enDesCrypt(password, "Bingo422"),
                    AppContext.getInstance().getIMEI(), vcode).enqueue(new Callback<UserListEntity>() {
                @Override
                public void onResponse(Call<UserListEntity> call, Response<UserListEntity> response) {
                    userList = response.body();
                    if (userList != null && userList.success) {
                        AppContext.getInstance().getSharedData().users = userList;
                        // Same account selection as in smsLogin.
                        if (userList.users.size() > 1) {
                            new UserSwitchDialog(LoginActivity.this) {
                                @Override
                                public void onSelect(UserEntity userEntity) {
                                    signByUser(AppContext.getInstance().getSharedData().current = userEntity);
                                }
                            }.show(userList);
                        } else {
                            signByUser(AppContext.getInstance().getSharedData().current = userList.users.get(0));
                        }
                    } else {
                        EventBus.getDefault().post(new LoadedNetEvent());
                        EventBus.getDefault().post(new TipEvent((userList != null && userList.msg != null) ? userList.msg : "登陆失败"));
                        // After a rejected password login the code field is cleared and a new
                        // image fetched, so the next attempt starts with a fresh image and an
                        // empty code.
                        vcodeTxt.setText("");
                        loadVcodeImage();
                    }
                }

                @Override
                public void onFailure(Call<UserListEntity> call, Throwable t) {
                    // A transport failure keeps the current image and the typed code.
                    EventBus.getDefault().post(new TipEvent("登陆失败,服务器连接异常!"));
                    EventBus.getDefault().post(new LoadedNetEvent());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

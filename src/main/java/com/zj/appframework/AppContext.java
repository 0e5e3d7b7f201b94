/*
 * Application entry point that owns the process-wide state. onCreate registers the EventBus
 * handlers and the activity lifecycle callbacks, then loads an AppSharedDataEntity from the
 * "setting" SQLite table. The getters read that entity, and save() writes it back as one
 * Java-serialized blob. The inner ActivityLifecycle keeps a weak reference to the latest activity.
 * Together with isTrimMemory, it decides when a RestoreFromBackEvent is posted on resume.
 */
package com.zj.appframework;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;

import com.franmontiel.persistentcookiejar.ClearableCookieJar;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.zj.appframework.event.AppInstallingEvent;
import com.zj.appframework.event.AppLaunchEvent;
import com.zj.appframework.event.AppUnInstallingEvent;
import com.zj.appframework.event.RestoreFromBackEvent;
import com.zj.appframework.handler.AppHandler;
import com.zj.appframework.handler.BaseEventHandler;
import com.zj.appframework.handler.LockScreenHandler;
import com.zj.appframework.model.AppEntity;
import com.zj.appframework.model.AppSharedDataEntity;
import com.zj.appframework.model.UserEntity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * 主框架的入口
 */
public class AppContext extends Application {

    public ClearableCookieJar cookieJar;
    /**
     * Starts as true, so the first activity resume with "protect" enabled posts a
     * RestoreFromBackEvent. onTrimMemory sets it back to true.
     */
    public Boolean isTrimMemory = true;

    /**
     * Set in onCreate. It is null before the application is created.
     */
    private static AppContext instance;
    private SharedPreferences sp;
    /**
     * Only the application context is stored here. ctx holds the most recent activity, weakly, so
     * that activities can still be garbage collected.
     */
    private WeakReference<Context> appCtx;
    private WeakReference<Context> ctx;
    private AppSharedDataEntity sharedData;

    private ActivityLifecycle activityLifecycle = new ActivityLifecycle();
    private BaseEventHandler baseEventHandler = new BaseEventHandler();
    private LockScreenHandler lockScreenHandler = new LockScreenHandler();
    private AppHandler appHandler = new AppHandler();

    public Stack<Observable> cancelObList = new Stack<>();
    public PublishSubject<MotionEvent> touchSubject = PublishSubject.create();

    public static AppContext getInstance() {
        return instance;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // If an earlier instance exists, its EventBus handlers and lifecycle callbacks are
        // unregistered before this one registers its own.
        if (instance != null) {
            instance.release();
        }
        instance = this;
        // Installs the crash logger early so that it also sees exceptions thrown during the rest
        // of onCreate.
        AppException.register();
        // Cookies are kept in SharedPreferences through the persistent cookie jar, so sessions
        // survive a restart.
        cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(getApplicationContext()));

        appCtx = new WeakReference<>(getApplicationContext());
        sp = appCtx.get().getSharedPreferences(AppConfig.APP_FRAMEWORK_KEY, Context.MODE_PRIVATE);
        EventBus.getDefault().register(baseEventHandler);
        EventBus.getDefault().register(lockScreenHandler);
        EventBus.getDefault().register(activityLifecycle);
        EventBus.getDefault().register(appHandler);
        // The same ActivityLifecycle object is both an EventBus subscriber and a lifecycle
        // callback, so its paused flag joins the two sources.
        registerActivityLifecycleCallbacks(activityLifecycle);
        // This must finish before getCurrentUser, getApps or save are called, because they all
        // dereference sharedData.
        initStore();
    }

    /**
     * Reads the device id through TelephonyManager. On Android this requires the READ_PHONE_STATE
     * permission.
     */
    public String getIMEI() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }

    /**
     * Returns the activity last passed to onActivityCreated or onActivityStarted. It returns null
     * once that activity has been collected.
     */
    public Context getContext(){
        return ctx.get();
    }

    public UserEntity getCurrentUser(){
        return sharedData.current;
    }

    /**
     * Apps are cached per user under the user id as a string. For example, userId 42 looks up key
     * "42". The result is null when nothing was stored for that user.
     */
    public List<AppEntity> getApps(){

        return sharedData.apps.get("" + sharedData.current.userId);
    }


    public AppSharedDataEntity getSharedData(){
        return sharedData;
    }

    /**
     * Only marks the shared data as expired. The user and cached apps stay in memory and in the
     * database until overwritten.
     */
    public void clearUser(){
        sharedData.isExpired = true;
    }

    /**
     * Serializes the whole entity and replaces row id 1 in "setting". Every save overwrites that
     * single row, so the table never holds more than one configuration. Serialization errors are
     * printed and the database is still closed.
     */
    public void save(){
        SQLiteDatabase db = appCtx.get().openOrCreateDatabase("setting", Context.MODE_PRIVATE, null);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(sharedData);
            ContentValues vals = new ContentValues();
            vals.put("id", "1");
            vals.put("key", "setting");
            vals.put("value", baos.toByteArray());
            db.replace("setting", null, vals);
        }catch (IOException e){
            e.printStackTrace();
        }
        db.close();
    }


    /**
     * Creates the table on first run. Otherwise it deserializes the stored blob. A missing row or
     * an unreadable blob falls back to a new default entity.
     */
    private void initStore() {
        SQLiteDatabase db = appCtx.get().openOrCreateDatabase("setting", Context.MODE_PRIVATE, null);
        //region 创建或查询Setting表
        boolean settingTableExists = false;
        // sqlite_master lists the database schema, so a count of 0 means the setting table has
        // never been created.
        String sqlTableExists = "SELECT COUNT(*) FROM sqlite_master where type='table' and name='setting'";
        Cursor rsl = db.rawQuery(sqlTableExists, null);
        if(rsl.moveToNext()){
            int c = rsl.getInt(0);
            if(c>0)
                settingTableExists = true;
        }
        rsl.close();
        Log.e("debug", "" + settingTableExists);
        if (!settingTableExists) {
            String sqlCreatedSettingTable = "create table setting(id integer primary key autoincrement,key text,value BLOB)";
            db.execSQL(sqlCreatedSettingTable);
            //初始化默认的数据
            sharedData = new AppSharedDataEntity();
        } else {
            //查询
            String sqlReadConfig = "select value from setting where key='setting'";
            Cursor sqlrsl = db.rawQuery(sqlReadConfig, null);
            // Only the first matching row is read. save() always writes id 1 with key 'setting',
            // so there is one row at most.
            if (sqlrsl.moveToNext()) {
                byte[] raw = sqlrsl.getBlob(0);
                Log.e("debug", "raw"+raw.length);
                try{
                    ByteArrayInputStream bais = new ByteArrayInputStream(raw);
                    ObjectInputStream bis = new ObjectInputStream(bais);
                    sharedData = (AppSharedDataEntity)bis.readObject();
                }
                catch (Exception e){
                    //parse or catch
                    sharedData = new AppSharedDataEntity();
                    e.printStackTrace();
                }
            } else {
                //初始化默认的数据
                sharedData = new AppSharedDataEntity();
            }
            sqlrsl.close();
        }
        db.close();
        // Older or default entities may lack these maps. Filling them here lets getApps and
        // AppManager use them without null checks.
        if (sharedData.gestureLockKeys == null){
            sharedData.gestureLockKeys = new HashMap<>();
        }
        if (sharedData.apps == null){
            sharedData.apps = new HashMap<>();
        }

    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        release();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Marks that the system asked the app to trim memory, so the next protected resume posts a
        // RestoreFromBackEvent.
        isTrimMemory = true;
    }

    /**
     * Undoes every registration made in onCreate. It is called from onTerminate and when a newer
     * instance replaces this one.
     */
    public void release() {
        Log.e(" zxt cloud","release");
        unregisterActivityLifecycleCallbacks(activityLifecycle);
        EventBus.getDefault().unregister(baseEventHandler);
        EventBus.getDefault().unregister(activityLifecycle);
        EventBus.getDefault().unregister(lockScreenHandler);
        EventBus.getDefault().unregister(appHandler);
    }


    public class ActivityLifecycle implements ActivityLifecycleCallbacks {
        /**
         * Set by the install, uninstall and launch events, so returning from those flows does not
         * count as restoring from the background. It is cleared on every resume.
         */
        boolean paused = false;

        @Subscribe(priority = 1, threadMode = ThreadMode.MAIN)
        public void onEvent(AppInstallingEvent event) {
            paused = true;
        }

        @Subscribe(priority = 1, threadMode = ThreadMode.MAIN)
        public void onEvent(AppUnInstallingEvent event) {
            paused = true;
        }

        @Subscribe(priority = 1, threadMode = ThreadMode.MAIN)
        public void onEvent(AppLaunchEvent event) {
            paused = true;
        }

        private void updateContext(Context ctx){
            if(AppContext.this.ctx != null)
                AppContext.this.ctx.clear();
            AppContext.this.ctx = new WeakReference<Context>(ctx);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            updateContext(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            updateContext(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Activities opt out by putting "protect"=false in their Intent. If the extra is
            // absent, the check applies.
            boolean enableProtect = activity.getIntent().getBooleanExtra("protect", true);
            // Example: after onTrimMemory, with no install, uninstall or launch event, the event
            // is posted and the flag is cleared. If an AppLaunchEvent preceded the resume, nothing
            // is posted, isTrimMemory stays true, and the next resume posts instead.
            if (enableProtect && isTrimMemory && !paused){
                EventBus.getDefault().post(new RestoreFromBackEvent());
                isTrimMemory = false;
            }
            Log.e(" paused", paused + "-" +activity.getComponentName()+ "-" +activity.hashCode());
            paused = false;

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }

}

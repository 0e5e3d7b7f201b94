/*
 * Integer codes passed through Intents and EventBus and shared by activities and fragments:
 * message ids, activity result codes, app install states, app types and screen request codes.
 * Codes are compared by value only. The same number can appear in more than one group, for example
 * 1 is both APP_STATE_NO_INSTALL and APP_TYPE_APPLICATION. Only the context in which a code is
 * read tells the groups apart.
 */
package com.zj.appframework;

/**
 * 通过Intent和EventBus传递的KEY
 * Activity和Fragment通用
 */
public class AppCode {

    public static final int MSG_UNSAFE = 20000001;
    public static final int MSG_TURN_TO_BACK = 20000001;
    public static final int MSG_EXITTIMER = 20000002;
    public static final int MSG_APPS_UPDATE = 20000003;


    /**
     * Result codes for activity results, in the 1000000x range.
     */
    public static final int RSL_CODE_EXIT_MAINACTIVITY = 10000001;
    public static final int RSL_CODE_LOGIN_OUT = 10000002;

    //权限:没有权限
    public static final int APP_STATE_NO_AUTH = 0;
    //权限:没有安装
    public static final int APP_STATE_NO_INSTALL = 1;
    //权限:有新版本
    public static final int APP_STATE_NEW_VERSION = 2;
    //权限:最新版本
    public static final int APP_STATE_LAST_VERSION = 3;
    //已安装
    public static final int APP_STATE_INSTALLED = 30000002;


    //应用类型:应用
    public static final int APP_TYPE_APPLICATION = 1;
    //应用类型:应用包
    public static final int APP_TYPE_PACKAGE = 2;
    //应用类型:功能
    public static final int APP_TYPE_FUNCTION = 3;


    /**
     * Request codes for screens, in the 50x range.
     */
    public static final int ACTIVITY_CODE_MAIN = 501;
    public static final int FRAGMENT_CODE_MY = 502;
    public static final int ACTIVITY_CODE_LAUNCH_EXTERNAL_APP = 503;
    public static final int ACTIVITY_CODE_LOCK_SCREEN = 504;
}

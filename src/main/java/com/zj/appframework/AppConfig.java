/*
 * Server addresses and the SharedPreferences file name. SERVER_URL and SERVER_ZXT_URL are not
 * final, so they can be reassigned at runtime. SERVER_ZXT_URL starts equal to the first entry of
 * SERVER_ZXT_URLS.
 */
package com.zj.appframework;

public class AppConfig {
    //服务器地址
    public static String  SERVER_URL = "http://www.appserver.example:8082/";

    public static final String[] SERVER_ZXT_URLS = new String[]{"http://www.appserver.example:8082/zxtnew/","http://backup.example/zxtnew/"};
    public static String  SERVER_ZXT_URL = "http://www.appserver.example:8082/zxtnew/";

    //SharedPrefernces KEY
    public static final String APP_FRAMEWORK_KEY = "app_framework_key";
}

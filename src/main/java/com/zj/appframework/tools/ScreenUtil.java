/*
 * Reads the default display's metrics through the activity's window manager and copies them into a
 * ScreenInfo.
 */
package com.zj.appframework.tools;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.zj.appframework.model.ScreenInfo;

public class ScreenUtil {
    public static ScreenInfo getScreenSize(Activity activity){
        ScreenInfo screenInfo = new ScreenInfo();
        try {

            DisplayMetrics metric = new DisplayMetrics();
            // If this throws, the ScreenInfo is still returned, but without any of the values set
            // below.
            activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
            screenInfo.width = metric.widthPixels;     // 屏幕宽度（像素）
            screenInfo.height = metric.heightPixels;   // 屏幕高度（像素）
            screenInfo.density = metric.density;       // 屏幕密度（0.75 / 1.0 / 1.5）
            screenInfo.densityDpi = metric.densityDpi; // 屏幕密度DPI（120 / 160 / 240）

        }catch (Exception e){
            e.printStackTrace();
        }
        return screenInfo;
    }
}

/*
 * Loads a drawable resource and gives it square bounds of the requested size.
 */
package com.zj.appframework.tools;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class DrawableUtil {

    /**
     * 设置drawable位置
     * @param context
     * @param iconRid
     */
    public static Drawable getSquareDrawableByResId(Context context, int iconRid, int size){
        Drawable iconPic = context.getResources().getDrawable(iconRid );
        // These bounds set the drawn size regardless of the image's intrinsic size.
        iconPic.setBounds(0, 0, size, size);
        return iconPic;
    }
}

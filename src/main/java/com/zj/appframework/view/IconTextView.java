/*
 * A text view that replaces its typeface with font/iconfont.ttf from the assets, so its text is
 * drawn with that font's glyphs.
 */
package com.zj.appframework.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class IconTextView extends AppCompatTextView {

    public IconTextView(Context context){
        super(context);
        initFont();
    }

    public IconTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initFont();
    }

    public IconTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context,attrs,defStyleAttr);
        initFont();
    }

    void initFont(){
        // Every constructor calls this, so each inflation path gets the font. The asset is loaded
        // again for each instance, and a missing file throws.
        Typeface iconFont = Typeface.createFromAsset(getContext().getAssets(),"font/iconfont.ttf");
        setTypeface(iconFont);
    }
}

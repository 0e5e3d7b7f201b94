/*
 * Wraps an Activity so views can be looked up by id, with the cast done for the caller.
 */
package com.zj.appframework.tools;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * 视图的简化处理工具类
 */
public class ViewUtils {

    public static class Finder{
        Activity activity;

        public Finder(Activity activity){
            this.activity = activity ;
        }

        public EditText findEditById(int editId){
            return findViewById(editId);
        }
        public TextView findTextById(int textViewId){
            return findViewById(textViewId);
        }
        public Button findButtonById(int btnId){
            return findViewById(btnId);
        }
        public <T>T findViewById(int id){
            // The unchecked cast lets T be inferred from the assignment. A wrong type throws
            // ClassCastException at the caller, and an unknown id returns null.
            return (T) activity.findViewById(id);
        }

    }

}

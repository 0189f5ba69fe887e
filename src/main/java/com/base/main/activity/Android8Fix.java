/*
 * Works around the Android 8.0 crash where a translucent or floating activity asks for a fixed
 * screen orientation, by resetting that activity's requested orientation to unspecified through
 * reflection.
 */
package com.base.main.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.os.Build;

import java.lang.reflect.Field;

/**
 * Android 8.0 透明/浮动主题的Activity固定方向会崩溃 (Only fullscreen opaque activities can request orientation)，
 * 在super.onCreate之前调用，把方向改为未指定
 */
public class Android8Fix {

    public static void fix(Activity activity) {
        // Only API 26 exactly is handled; every other version returns at once.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) return;
        // 属性数组需按id升序: windowIsFloating < windowIsTranslucent
        TypedArray ta = activity.obtainStyledAttributes(new int[]{android.R.attr.windowIsFloating, android.R.attr.windowIsTranslucent});
        boolean translucent = ta.getBoolean(0, false) || ta.getBoolean(1, false);
        ta.recycle();
        if (!translucent) return;
        try {
            // Reflection writes the activity's own ActivityInfo; if the field is missing or
            // inaccessible, the stack trace is printed and the orientation stays as declared.
            Field field = Activity.class.getDeclaredField("mActivityInfo");
            field.setAccessible(true);
            ((ActivityInfo) field.get(activity)).screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

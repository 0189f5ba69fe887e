/*
 * Colours the status bar with a colour resource. Translucent status is cleared and system bar
 * drawing turned on, since setStatusBarColor only takes effect that way and needs API 21.
 */
package com.base.widgets;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

/**
 * ****************************************************
 * 状态栏着色
 */
public class StatusBarUtil {

    /** 状态栏设为颜色资源 colorId 的颜色 */
    public static void setWindowStatusBarColor(Activity activity, int colorId) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(activity.getResources().getColor(colorId));
    }
}

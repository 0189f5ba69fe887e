/*
 * System helpers for the 12/24-hour time pattern, foreground detection, focus and soft keyboard,
 * screen width, and runtime permissions. Methods without a context argument read
 * BaseApplication.applicationContext, so they only work after the application's onCreate. The
 * permission checks all go through one helper. It requests whatever is missing and reports whether
 * everything was already granted.
 */
package com.base.util;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.base.main.sys.BaseApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * 系统相关工具: 时间格式、软键盘、权限、前后台
 */
public class AndroidUtil {

    /**
     * 时刻的格式: 按系统设置 24小时制 "HH:mm"，否则 "hh:mm a"
     */
    public static String getPointInTime() {
        // The pattern follows the user's 12/24-hour setting each time it is called, e.g. "14:05"
        // versus "02:05 PM".
        return is24Hour() ? "HH:mm" : "hh:mm a";
    }

    public static boolean is24Hour() {
        return DateFormat.is24HourFormat(BaseApplication.applicationContext);
    }

    /**
     * 本应用进程不在前台时为true
     */
    public static boolean isBackground() {
        Context context = BaseApplication.applicationContext;
        List<ActivityManager.RunningAppProcessInfo> list = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        // A null list, or no process named after the package, falls through to false, meaning
        // foreground.
        if (list != null)
            for (ActivityManager.RunningAppProcessInfo info : list)
                if (context.getPackageName().equals(info.processName))
                    return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        return false;
    }

    /**
     * 获取焦点并把光标移到末尾
     */
    public static void lastEditText(EditText editText) {
        editText.requestFocus();
        // Selecting at the text length puts the cursor after the last character.
        editText.setSelection(editText.getText().length());
    }

    /**
     * 延时弹出软键盘
     */
    public static void showInput(final Context context, int delay) {
        // Posting to the main looper lets this run from any thread. The toggle hides the keyboard
        // if it is already showing.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        }, delay);
    }

    public static void hiddenInput(Activity activity) {
        View view = activity.getCurrentFocus();
        // With no focused view there is no window token, so nothing is hidden.
        if (view != null)
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static int getWindowWidth(Context context) {
        // Raw pixel width of the current display metrics.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static boolean checkCamera(Activity activity, int requestCode) {
        return checkPermissions(activity, requestCode, Manifest.permission.CAMERA);
    }

    public static boolean checkStorage(Activity activity, int requestCode) {
        // Both read and write storage must be granted for true.
        return checkPermissions(activity, requestCode, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static boolean checkLocation(Activity activity, int requestCode) {
        // Both fine and coarse location must be granted for true.
        return checkPermissions(activity, requestCode, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * 已全部授权返回true；否则以requestCode申请缺少的权限并返回false
     */
    private static boolean checkPermissions(Activity activity, int requestCode, String... permissions) {
        List<String> need = new ArrayList<>();
        for (String permission : permissions)
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) need.add(permission);
        // Only the missing permissions are requested. The user's answer arrives later in the
        // activity's onRequestPermissionsResult with this requestCode.
        if (need.isEmpty()) return true;
        ActivityCompat.requestPermissions(activity, need.toArray(new String[0]), requestCode);
        return false;
    }
}

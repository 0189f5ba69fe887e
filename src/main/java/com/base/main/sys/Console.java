/*
 * Thin wrappers over android.util.Log at debug and warn level; a null message is logged as the
 * text "null".
 */
package com.base.main.sys;

import android.util.Log;

/**
 * 日志输出
 */
public class Console {

    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void logWarn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void logSplit() {
        Log.d("Console", "--------------------------------");
    }
}

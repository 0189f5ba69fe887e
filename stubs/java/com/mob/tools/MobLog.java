// Plain stand-in for the Mob SDK: the SDK's logger (Android log, tag MobLog).
package com.mob.tools;

import android.util.Log;

public class MobLog {
    private static final MobLog INSTANCE = new MobLog();

    public static MobLog getInstance() {
        return INSTANCE;
    }

    public void d(Throwable t) {
        Log.d("MobLog", Log.getStackTraceString(t));
    }
}

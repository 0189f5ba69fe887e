package com.base.main.sys;

import android.app.Application;
import android.content.Context;

/**
 * 基类Application
 */
public class BaseApplication extends Application {
    /**
     * Set in onCreate; static code that reads it must run after that.
     */
    public static Context applicationContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned after super.onCreate, before any activity is created.
        applicationContext = getApplicationContext();
    }
}

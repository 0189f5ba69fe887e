package com.drasalin.elock.main.app;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.base.main.sys.BaseApplication;
import com.drasalin.elock.main.net.tuya.BaseTuyaUserProxyFactory;
import com.drasalin.elock.main.service.GrayService;
import com.drasalin.elock.receiver.AliPushUtil;
import com.drasalin.elock.receiver.MyFirebaseInstanceIDService;

/**
 * The app's Application: starts the SDKs, the push token and the keep-alive service, and shows
 * hints as toasts. (The image loader starts itself through BaseImageLoader on first use.)
 */
public class MyBaseApplication extends BaseApplication {
    /**
     * Null until onCreate runs.
     */
    private static MyBaseApplication mInstance;
    private Handler mHandler;

    public static MyBaseApplication getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the SDKs start, so code they call back into can already use getInstance.
        mInstance = this;
        mHandler = new Handler(Looper.getMainLooper());
        BaseTuyaUserProxyFactory.getInstance().init(this);
        AliPushUtil.init(this);
        MyFirebaseInstanceIDService.init();
        // A foreground service on newer Android must call startForeground within a few seconds of
        // this start.
        ContextCompat.startForegroundService(this, new Intent(this, GrayService.class));
    }

    /**
     * Takes a string id; null (an error code without text) shows nothing.
     */
    public void alert(Integer hintId) {
        // The string is looked up here on the calling thread; only the toast is posted.
        if (hintId != null) alert(getString(hintId));
    }

    /**
     * Safe to call from any thread: the toast is posted to the main thread.
     */
    public void alert(final String hint) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MyBaseApplication.this, hint, Toast.LENGTH_SHORT).show();
            }
        });
    }
}

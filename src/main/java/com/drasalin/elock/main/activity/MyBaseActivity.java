package com.drasalin.elock.main.activity;

import com.base.main.activity.BaseActivity;
import com.drasalin.elock.main.app.MyBaseApplication;

/**
 * Base of the app's screens; hints are shown as toasts.
 */
public abstract class MyBaseActivity extends BaseActivity {

    @Override
    public void alert(int hintId) {
        // The toast goes through the application, so it outlives this screen and can be called
        // from any thread.
        MyBaseApplication.getInstance().alert(hintId);
    }

    @Override
    public void alert(String hint) {
        MyBaseApplication.getInstance().alert(hint);
    }
}

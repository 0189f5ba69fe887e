package com.drasalin.elock.activity.external;

import android.os.Bundle;

import com.base.widgets.StatusBarUtil;
import com.drasalin.elock.R;
import com.drasalin.elock.main.activity.MyActivityManager;
import com.drasalin.elock.main.activity.MyBaseActivity;
import com.drasalin.elock.main.data.DataManager;

/**
 * Start screen: opens the home screen when a session is saved (at a launcher start only with
 * auto-login on), otherwise the login screen. Extra "from" marks a start from a notification.
 */
public class Activity_Main extends MyBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(this, R.layout.activity_main);
    }

    @Override
    protected void initView() {
    }

    @Override
    protected void setActionBar() {
        StatusBarUtil.setWindowStatusBarColor(this, R.color.app_style);
    }

    @Override
    protected void initData() {
        // Any value of extra "from", even an empty string, counts as a start from a notification;
        // only a missing extra means a launcher start.
        boolean fromNotification = getIntent().getStringExtra("from") != null;
        if (DataManager.isLogin() && (fromNotification || Boolean.TRUE.equals(DataManager.getUser().getAutoLogin()))) {
            // true: the security code is asked first when security verification is on.
            MyActivityManager.startHomeActivity(true);
        } else {
            MyActivityManager.goLogin();
        }
        // Both targets open later through a posted call, so this screen finishes right away either
        // way.
        finish();
    }

    @Override
    protected void setListener() {
    }
}

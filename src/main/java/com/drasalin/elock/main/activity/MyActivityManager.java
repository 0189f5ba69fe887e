package com.drasalin.elock.main.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.base.main.activity.BaseActivityManager;
import com.base.main.activity.BaseActivityService;
import com.base.util.StringUtil;
import com.drasalin.elock.activity.external.Activity_HandPassword;
import com.drasalin.elock.activity.external.Activity_LoginEmail;
import com.drasalin.elock.activity.external.Activity_LoginPhone;
import com.drasalin.elock.activity.main.BT_Activity_Home;
import com.drasalin.elock.activity.main.BT_Activity_Home_v1;
import com.drasalin.elock.main.data.DataManager;
import com.drasalin.elock.main.data.bean.User;

import java.util.ArrayList;
import java.util.List;

/**
 * App-level navigation: each target becomes the only open screen. Callable from any thread.
 */
public class MyActivityManager {

    /**
     * Ends the session and opens the login screen of the saved account's kind (with no saved
     * account: e-mail if only an e-mail was used on this phone).
     */
    public static void goLogin() {
        // Logs out first; the account name survives logout, so it can still pick the screen.
        DataManager.logout();
        String account = DataManager.getAccount();
        // A saved account decides by its own format. Without one, e-mail only when an e-mail and
        // no phone were used; otherwise phone.
        boolean email = StringUtil.isEmptyString(account) ? !StringUtil.isEmptyString(DataManager.getAppData().getEmail())
                && StringUtil.isEmptyString(DataManager.getAppData().getPhone()) : StringUtil.isEmail(account);
        startOnly(new Intent(), email ? Activity_LoginEmail.class : Activity_LoginPhone.class);
    }

    public static void startHomeActivity() {
        startHomeActivity(false);
    }

    /**
     * Opens the home screen of the user's app style (1: BT_Activity_Home_v1, otherwise
     * BT_Activity_Home) and starts the session's Tuya sign-in and home list.
     *
     * @param verify ask the security code first when security verification is on
     */
    public static void startHomeActivity(boolean verify) {
        User user = DataManager.getUser();
        if (verify && Boolean.TRUE.equals(user.getSecurityVerify())) {
            startOnly(new Intent().putExtra("param", true), Activity_HandPassword.class);
        } else {
            // The Tuya sign-in runs in the background; the home screen opens without waiting for
            // it.
            DataManager.startTuyaSession();
            startOnly(new Intent(), user.getAppStyle() == 1 ? BT_Activity_Home_v1.class : BT_Activity_Home.class);
        }
    }

    private static void startOnly(final Intent intent, final Class<?> cls) {
        // Posted to the main thread so callers on any thread can navigate.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Copied before the target starts, so the new screen is not among those closed and
                // the live list is not walked while screens finish.
                List<Activity> open = new ArrayList<>(BaseActivityManager.getInstance().getActivityList());
                BaseActivityManager.getInstance().startActivity(intent, null, cls);
                // Old screens finish only after the target starts, so the task never runs empty in
                // between.
                for (Activity activity : open) ((BaseActivityService) activity).forceFinish();
            }
        });
    }
}

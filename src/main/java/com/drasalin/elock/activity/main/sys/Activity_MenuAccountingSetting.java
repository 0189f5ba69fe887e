/*
 * Account settings screen with log out, reset password, messages, and an auto-login toggle.
 * Logging out sends a request through HttpAction, and only a success response moves the app to the
 * login screen via MyActivityManager.goLogin. The auto-login flag is written to the user settings
 * and saved as soon as the box changes.
 */
package com.drasalin.elock.activity.main.sys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.base.widgets.StatusBarUtil;
import com.drasalin.elock.R;
import com.drasalin.elock.activity.main.sys.msg.Activity_MsgList;
import com.drasalin.elock.main.activity.MyActivityManager;
import com.drasalin.elock.main.activity.MyBaseActivity;
import com.drasalin.elock.main.data.DataManager;
import com.drasalin.elock.main.net.HttpAction;
import com.drasalin.elock.main.net.HttpActionResponse;

/******************************************
 * 类名称：Activity_MenuAccountingSetting
 * 类描述： en 账号设置
 *         cn 账号设置
 ******************************************/
public class Activity_MenuAccountingSetting extends MyBaseActivity {

    CheckBox checkboxAutoLogin;
    View.OnClickListener mOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int v_id = v.getId();
            if (v_id == R.id.btnBack) {
                finish();
            } else if (v_id == R.id.btnLogOut) {
                // Logout is asynchronous: the screen stays open until the server answers, and only
                // doResponseSuccess leaves it.
                HttpAction.getInstance().doLogout(new HttpActionResponse() {
                    @Override
                    public void doResponseSuccess(int action, Object response) {
                        super.doResponseSuccess(action, response);
                        MyActivityManager.goLogin();
                    }

                    // The failure and no-response overrides only call the base HttpActionResponse,
                    // so the user stays on this screen with whatever default handling the base
                    // class gives.
                    @Override
                    public void doResponseFalse(int action, String response) {
                        super.doResponseFalse(action, response);
                    }

                    @Override
                    public void doNoneResponse(int action) {
                        super.doNoneResponse(action);
                    }
                }, 202);
            } else if (v_id == R.id.btnResetPassword) {
                // Both navigation buttons pass an empty intent; the target screens get no extras
                // from here.
                startNewActivity(new Intent(), Activity_ResetPassword.class);
            } else if (v_id == R.id.btnMessage) {
                startNewActivity(new Intent(), Activity_MsgList.class);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(this, R.layout.activity_sys_account);
    }

    @Override
    protected void initView() {
        checkboxAutoLogin = (CheckBox) findViewById(R.id.checkboxAutoLogin);
    }

    @Override
    protected void setActionBar() {
        StatusBarUtil.setWindowStatusBarColor(this, R.color.app_style);
        ((TextView) findViewById(R.id.textActionbarTitle)).setText(R.string.account);
        findViewById(R.id.btnBack).setOnClickListener(mOnClick);
    }

    @Override
    protected void initData() {
        // Loads the box from the stored flag. If the change listener is already attached when this
        // runs, it just saves the same value again.
        checkboxAutoLogin.setChecked(DataManager.getUser().getAutoLogin());
    }

    @Override
    protected void setListener() {
        findViewById(R.id.btnLogOut).setOnClickListener(mOnClick);
        findViewById(R.id.btnResetPassword).setOnClickListener(mOnClick);
        findViewById(R.id.btnMessage).setOnClickListener(mOnClick);
        // Each toggle writes the flag and saves the settings right away, with no confirmation and
        // no server call.
        checkboxAutoLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                DataManager.getUser().setAutoLogin(b);
                DataManager.saveUserSetting();
            }
        });
    }
}

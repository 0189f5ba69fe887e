/*
 * E-mail login screen. It validates the address and password, sends the login through HttpAction,
 * and on success stores the returned user with the e-mail as account, then opens the home screen.
 * The account field is filled from the "logOff" extra, or else from the last saved e-mail. The
 * register button opens e-mail registration on top of this screen, while switching to phone login
 * replaces it.
 */
package com.drasalin.elock.activity.external;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.base.util.StringUtil;
import com.base.widgets.StatusBarUtil;
import com.drasalin.elock.R;
import com.drasalin.elock.main.activity.MyActivityManager;
import com.drasalin.elock.main.activity.MyBaseActivity;
import com.drasalin.elock.main.data.DataManager;
import com.drasalin.elock.main.data.bean.User;
import com.drasalin.elock.main.net.HttpAction;
import com.drasalin.elock.main.net.HttpActionResponse;

/**
 * E-mail login screen; extra "logOff" pre-fills the account.
 */
public class Activity_LoginEmail extends MyBaseActivity {

    EditText editUsername, editPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(this, R.layout.activity_login_email);
    }

    @Override
    protected void initView() {
        editUsername = (EditText) findViewById(R.id.editUsername);
        editPassword = (EditText) findViewById(R.id.editPassword);
        editPassword.setTypeface(Typeface.DEFAULT);
        editPassword.setTransformationMethod(new PasswordTransformationMethod());
    }

    @Override
    protected void setActionBar() {
        StatusBarUtil.setWindowStatusBarColor(this, R.color.app_style);
        ((TextView) findViewById(R.id.textActionbarTitle)).setText(R.string.login);
        findViewById(R.id.btnBack).setOnClickListener(mOnClick);
    }

    @Override
    protected void initData() {
        String logOff = getIntent().getStringExtra("logOff");
        // The "logOff" extra wins over the saved e-mail when present.
        editUsername.setText(logOff != null ? logOff : DataManager.getAppData().getEmail());
    }

    @Override
    protected void setListener() {
        findViewById(R.id.btnSubmit).setOnClickListener(mOnClick);
        findViewById(R.id.btnRegister).setOnClickListener(mOnClick);
        findViewById(R.id.btnByPhone).setOnClickListener(mOnClick);
    }

    View.OnClickListener mOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnBack:
                    finish();
                    break;
                case R.id.btnRegister:
                    startNewActivity(new Intent(), Activity_RegisterEmail.class);
                    break;
                case R.id.btnByPhone:
                    startNewActivity(new Intent(), Activity_LoginPhone.class);
                    // Finishing after the switch leaves only one login screen in the back stack.
                    finish();
                    break;
                case R.id.btnSubmit:
                    String email = editUsername.getText().toString().trim();
                    // The password is trimmed, so outer spaces are not sent and a password of only
                    // spaces counts as empty.
                    String password = editPassword.getText().toString().trim();
                    // The address format is checked before the password, so only the first problem
                    // is reported.
                    if (!StringUtil.isEmail(email)) {
                        alert(R.string.emailFormatError);
                        return;
                    }
                    if ("".equals(password)) {
                        alert(R.string.passwordIsEmpty);
                        return;
                    }
                    // The request runs only when both checks pass.
                    mJYDHttpRequest.doLogin(email, password);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * One response handler is reused for every attempt and keeps the address of the latest one.
     */
    private JYDHttpActionRequest mJYDHttpRequest = new JYDHttpActionRequest();

    private class JYDHttpActionRequest extends HttpActionResponse {
        /**
         * Kept at request time, so a success stores the address that was sent even if the field
         * was edited meanwhile.
         */
        String email;

        private void doLogin(String email, String password) {
            this.email = email;
            // The loading dialog shown here is dismissed in each of the three callbacks below.
            getLoading().show("");
            // E-mail accounts have no area code.
            HttpAction.getInstance().doLogin(this, 100, email, password, "");
        }

        @Override
        public void doResponseSuccess(int requestCode, final Object responseInfo) {
            super.doResponseSuccess(requestCode, responseInfo);
            // runOnUiThread moves the view and activity work onto the main thread, whichever
            // thread delivers the callback.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getLoading().dismiss();
                    // The success result for this request is used as a User.
                    User user = (User) responseInfo;
                    user.setAccount(email);
                    user.setEmail(email);
                    // After login the e-mail is also saved in app data, so the next visit
                    // pre-fills it.
                    DataManager.login(user);
                    DataManager.getAppData().setEmail(email);
                    DataManager.saveAppData();
                    // The home screen opens and this screen closes only after the data is saved.
                    MyActivityManager.startHomeActivity();
                    finish();
                }
            });
        }

        @Override
        public void doResponseFalse(int requestCode, String errorCode) {
            super.doResponseFalse(requestCode, errorCode);
            // A failed login just hides the loading dialog and leaves the fields for another try.
            getLoading().dismiss();
        }

        @Override
        public void doNoneResponse(int requestCode) {
            super.doNoneResponse(requestCode);
            // Without a response the loading dialog is dismissed so the screen can be used again.
            getLoading().dismiss();
        }
    }
}

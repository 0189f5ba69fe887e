/*
 * Lets a user create an account with an email address and a password. onCreate hands the layout to
 * MyBaseActivity's init, and this class overrides the base class's view, action-bar, data and
 * listener hooks to bind its fields, title, hidden protocol controls and click handlers. One
 * shared click listener handles the back, switch-to-phone, submit and protocol taps. On submit the
 * inputs are checked here, then passed to an inner HttpActionResponse subclass, which shows a
 * loading indicator and sends request 105. When that request succeeds, a tip dialog is shown, and
 * confirming it stores the email and moves to login.
 */
package com.drasalin.elock.activity.external;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.base.util.StringUtil;
import com.base.widgets.StatusBarUtil;
import com.drasalin.elock.R;
import com.drasalin.elock.dialog.DialogListener;
import com.drasalin.elock.dialog.Dialog_A_Tip;
import com.drasalin.elock.main.activity.MyActivityManager;
import com.drasalin.elock.main.activity.MyBaseActivity;
import com.drasalin.elock.main.data.DataManager;
import com.drasalin.elock.main.net.HttpAction;
import com.drasalin.elock.main.net.HttpActionResponse;

public class Activity_RegisterEmail extends MyBaseActivity {

    /**
     * These views are looked up in initView, and initData and the click listener rely on them
     * being set there.
     */
    EditText editUsername,editNewPassword,editReNewPassword;

    TextView btnUserRegProtocol;
    CheckBox checkBoxUserProtocol;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(this, R.layout.activity_register_email);
    }

    @Override
    protected void initView() {
        editUsername=(EditText)findViewById(R.id.editUsername);
        editNewPassword=(EditText)findViewById(R.id.editNewPassword);
        // The default typeface is set so that the field keeps the normal font while the
        // transformation masks the typed characters.
        editNewPassword.setTypeface(Typeface.DEFAULT);
        editNewPassword.setTransformationMethod(new PasswordTransformationMethod());
        editReNewPassword=(EditText)findViewById(R.id.editReNewPassword);
        editReNewPassword.setTypeface(Typeface.DEFAULT);
        editReNewPassword.setTransformationMethod(new PasswordTransformationMethod());

        btnUserRegProtocol=(TextView)findViewById(R.id.btnUserRegProtocol);
        checkBoxUserProtocol=(CheckBox)findViewById(R.id.checkBoxUserProtocol);

    }

    @Override
    protected void setActionBar() {
        StatusBarUtil.setWindowStatusBarColor(this,R.color.app_style);

        TextView textActionbarTitle=(TextView)findViewById(R.id.textActionbarTitle);
        textActionbarTitle.setText(R.string.createNewAccount);
        findViewById(R.id.btnBack).setOnClickListener(mOnClick);
    }

    @Override
    protected void initData() {
        // The protocol link and checkbox are hidden and the box is pre-checked, so the isChecked
        // guard on submit always passes and the user accepts nothing on this screen.
        btnUserRegProtocol.setVisibility(View.GONE);
        checkBoxUserProtocol.setVisibility(View.GONE);
        checkBoxUserProtocol.setChecked(true);

    }

    @Override
    protected void setListener() {
        findViewById(R.id.btnByPhone).setOnClickListener(mOnClick);
        findViewById(R.id.btnSubmit).setOnClickListener(mOnClick);
        btnUserRegProtocol.setOnClickListener(mOnClick);
    }


    /**
     * This one listener is shared by every clickable control and dispatches on the view id; an
     * unknown id does nothing.
     */
    View.OnClickListener mOnClick=new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnBack:finish();break;
                case R.id.btnByPhone:
                    // This screen is replaced by the phone registration screen, and finishing it
                    // means back navigation does not return to the email form.
                    startNewActivity(new Intent(), Activity_RegisterPhone.class);
                    finish();
                    break;


                case R.id.btnSubmit:
                    if (checkBoxUserProtocol.isChecked()) {
                        // Each input is trimmed, so spaces at either end of the password are
                        // dropped before it is checked and before it is sent.
                        String email=editUsername.getText().toString().trim();
                        String pw=editNewPassword.getText().toString().trim();
                        String rpw=editReNewPassword.getText().toString().trim();
                        // The checks run in this order: email format, then password format, then
                        // the confirmation match. The first one that fails shows its alert and
                        // returns, so only one message appears and no request is sent.
                        if (!StringUtil.isEmail(email)) {
                            alert(R.string.emailFormatError);
                            return;
                        }
                        if (!StringUtil.isPassword(pw)) {
                            alert(R.string.passwordFormatError);
                            return;
                        }
                        // The trimmed confirmation is compared with the trimmed password, so for
                        // example "abc123 " and "abc123" count as equal.
                        if (!rpw.equals(pw)) {
                            alert(R.string.passwordNotSame);
                            return;
                        }
                        mJYDHttpRequest.doRegEmail(email, pw);
                    }
                    break;


                case R.id.btnUserRegProtocol:startNewActivity(new Intent().putExtra("url", "https://www.lock-vendor.example/info/index.html"), Activity_RegistrationProtocol.class);break;
                default:break;
            }

        }
    };



    /**
     * As an inner class, it can use the activity's context, loading indicator and runOnUiThread.
     * One instance serves every submit.
     */
    private JYDHttpActionRequest mJYDHttpRequest=new JYDHttpActionRequest();
    private class JYDHttpActionRequest extends HttpActionResponse{
        private void doRegEmail(String email,String password){
            // The email is kept here because the success callback later saves it as the stored
            // account email. A second submit before the reply arrives overwrites it.
            userName=email;
            getLoading().show("");
            // 105 is the request code that doResponseSuccess matches. This object is passed as the
            // handler for the reply.
            HttpAction.getInstance().doRegEmail(this, 105, email, password);
        }

        String userName;
        @Override
        public void doResponseSuccess(int requestCode, Object responseInfo) {
            super.doResponseSuccess(requestCode, responseInfo);
            // The indicator is dismissed before the switch, so it closes for any request code and
            // not just for 105.
            getLoading().dismiss();
            switch (requestCode) {
                case 105:
                    // Building the dialog is posted to the UI thread, since this callback is not
                    // assumed to run on it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                                new Dialog_A_Tip(
                                        mContext,
                                        new DialogListener() {
                                            @Override
                                            public void onConfirm(Integer what, Object data) {
                                                // The email is saved and persisted only when the
                                                // dialog is confirmed, and then the app goes to
                                                // login. The cancel callback does nothing here.
                                                DataManager.getAppData().setEmail(userName);
                                                DataManager.saveAppData();
                                                MyActivityManager.goLogin();
                                            }

                                            @Override
                                            public void onCancel(Integer what) {

                                            }
                                        }
                                ).show(R.string.actByEmail, null);
                        }
                    });
                    break;
                default:break;
            }
        }

        @Override
        public void doResponseFalse(int requestCode, String errorCode) {
            super.doResponseFalse(requestCode, errorCode);
            // On failure or no response, apart from the superclass call, only the loading
            // indicator is closed, and the user stays on the form.
            getLoading().dismiss();
        }
        @Override
        public void doNoneResponse(int requestCode) {
            super.doNoneResponse(requestCode);
            getLoading().dismiss();
        }

    }

}

/*
 * Lets a user create an account with a mobile number, an SMS verification code and a password,
 * under a country dialling code the user can change. initData shows the saved area code and its
 * name from the area map, and falls back to the default area if needed; the country picker sends a
 * new choice back through onActivityResult. The shared click listener checks the inputs and hands
 * them to an inner HttpActionResponse subclass, which sends request 101 to ask for a code and
 * request 104 to register. When 101 succeeds, the activity also asks the SMS SDK to send a code.
 * When 104 succeeds, the area and number are saved and the app goes to login.
 */
package com.drasalin.elock.activity.external;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.base.util.StringUtil;
import com.base.widgets.StatusBarUtil;
import com.drasalin.elock.R;
import com.drasalin.elock.activity.main.other.Activity_Country;
import com.drasalin.elock.main.activity.MyActivityManager;
import com.drasalin.elock.main.activity.MyBaseActivity;
import com.drasalin.elock.main.data.DataManager;
import com.drasalin.elock.main.net.HttpAction;
import com.drasalin.elock.main.net.HttpActionResponse;

public class Activity_RegisterPhone extends MyBaseActivity {

    /**
     * textAreaCode holds the dialling code with its leading "+". It is read back both when a code
     * is requested and when the form is submitted.
     */
    TextView textAreaCode,textAreaName;
    EditText editUsername,editNewPassword,editReNewPassword,editCode;

    TextView btnUserRegProtocol;
    CheckBox checkBoxUserProtocol;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(this, R.layout.activity_register_phone);
    }

    @Override
    protected void initView() {
        textAreaCode=(TextView)findViewById(R.id.textAreaCode);
        textAreaName=(TextView)findViewById(R.id.textAreaName);

        editUsername=(EditText)findViewById(R.id.editUsername);
        editCode=(EditText)findViewById(R.id.editCode);
        editNewPassword=(EditText)findViewById(R.id.editNewPassword);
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
        // The keys of the area map include the "+", so a stored area of 86 is looked up as "+86".
        // If that key has no name, the default area and its name are used instead.
        String areaNumber="+"+DataManager.getAppData().getArea();
        String areaName=(String)DataManager.getAreaMap().get(areaNumber);
        if (areaName==null) {
            areaNumber="+"+DataManager.getAppData().getDefaultArea();
            areaName=(String)DataManager.getAreaMap().get(areaNumber);
        }

        textAreaCode.setText(areaNumber);
        textAreaName.setText(areaName.trim());
        // The protocol controls are hidden and pre-checked, so the isChecked guard on submit
        // always passes.
        btnUserRegProtocol.setVisibility(View.GONE);
        checkBoxUserProtocol.setVisibility(View.GONE);
        checkBoxUserProtocol.setChecked(true);
    }

    @Override
    protected void setListener() {
        findViewById(R.id.btnByEmail).setOnClickListener(mOnClick);
        findViewById(R.id.btnSendCode).setOnClickListener(mOnClick);
        findViewById(R.id.btnSubmit).setOnClickListener(mOnClick);
        findViewById(R.id.btnArea).setOnClickListener(mOnClick);
        btnUserRegProtocol.setOnClickListener(mOnClick);
    }


    View.OnClickListener mOnClick=new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnBack:finish();break;
                case R.id.btnArea:
                    // 12 is the request code that onActivityResult matches to read the chosen
                    // country's name and number.
                    startNewActivityForResult(new Intent(), Activity_Country.class, 12);
                    break;
                case R.id.btnByEmail:
                    startNewActivity(new Intent(), Activity_RegisterEmail.class);
                    finish();
                    break;

                // Only the number's format is checked before asking for a code. The area code is
                // passed exactly as shown, including its "+".
                case R.id.btnSendCode:
                    String phoneNumber= editUsername.getText().toString().trim();
                    String areaCode=textAreaCode.getText().toString().trim();

                    // An invalid number shows an alert and returns early, so no request is sent
                    // and no loading indicator appears.
                    if (!StringUtil.isMobileNO(phoneNumber)) {
                        alert(R.string.phoneNumberFormatError);
                        return;
                    }

                    mJYDHttpRequest.doGetRegSms(phoneNumber, areaCode);
                    break;
                case R.id.btnSubmit:
                    if (checkBoxUserProtocol.isChecked()) {
                        // The checks run in this order: number, password format, password match,
                        // then a non-empty code. The first one that fails shows its alert and
                        // returns, and no request is sent.
                        String phoneNumber1= editUsername.getText().toString().trim();
                        String pw=editNewPassword.getText().toString().trim();
                        String rpw=editReNewPassword.getText().toString().trim();
                        String code=editCode.getText().toString().trim();
                        if (!StringUtil.isMobileNO(phoneNumber1)) {
                            alert(R.string.phoneNumberFormatError);
                            return;
                        }
                        if (!StringUtil.isPassword(pw)) {
                            alert(R.string.passwordFormatError);
                            return;
                        }
                        if (!rpw.equals(pw)) {
                            alert(R.string.passwordNotSame);
                            return;
                        }
                        // This only checks that the code is not empty; nothing here checks its
                        // value.
                        if ("".equals(code)) {
                            alert(R.string.codeIsEmpty);
                            return;
                        }
                        // The area code is read again at submit time, so a country picked after
                        // the code was requested is what this request carries.
                        String areaCode1=textAreaCode.getText().toString().trim();
                        mJYDHttpRequest.doRegPhone(phoneNumber1, pw, code, areaCode1);
                    }
                    break;
                case R.id.btnUserRegProtocol:startNewActivity(new Intent().putExtra("url", "https://www.lock-vendor.example/info/index.html"), Activity_RegistrationProtocol.class);break;
                default:break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from the country picker updates the two fields, and data is
        // read only in this branch. A cancelled pick or a different request code keeps the current
        // area.
        if (requestCode==12&&resultCode==Activity.RESULT_OK) {
            textAreaName.setText(data.getStringExtra("countryName"));
            textAreaCode.setText(data.getStringExtra("countryNumber"));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Registers a new event handler and asks the SMS SDK for a verification code for the given
     * country id and phone, on the UI thread. The handler ignores every event, so the result of
     * this send is never reported back here.
     */
    public void sendCode(final String ctryid, final String phone) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EventHandler eventHandler = new EventHandler() {
                    @Override
                    public void afterEvent(int event, int result, Object data) {
                    }
                };
                // 注册监听器
                SMSSDK.registerEventHandler(eventHandler);
                // 触发操作
                SMSSDK.getVerificationCode(ctryid, phone);
            }
        });
    }


    private JYDHttpActionRequest mJYDHttpRequest=new JYDHttpActionRequest();
    private class JYDHttpActionRequest extends HttpActionResponse{
        /**
         * Unlike doGetRegSms, this does not update userName or areaCode. The values saved after
         * success therefore come from the last code request.
         */
        private void doRegPhone(String userName,String password,String checkCode,String areaNumber){
            getLoading().show("");
            HttpAction.getInstance().doRegPhone(this, 104, userName, password, checkCode, areaNumber);
        }
        private void doGetRegSms(String userName,String areaNumber){
            this.userName=userName.trim();
            // The "+" is stripped for storage and for the SDK call, so " +86 " becomes "86". The
            // server request still gets the untrimmed areaNumber.
            this.areaCode=areaNumber.trim().replace("+","");
            getLoading().show("");
            HttpAction.getInstance().doGetRegSms(this, 101, userName, areaNumber);
        }

        String userName;
        String areaCode;
        @Override
        public void doResponseSuccess(final int requestCode, final Object responseInfo) {
            super.doResponseSuccess(requestCode, responseInfo);
            // All of the success handling, including dismissing the indicator, runs on the UI
            // thread because it shows alerts and changes screens.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getLoading().dismiss();
                    switch (requestCode) {
                        case 101:
                            alert(R.string.codeSent);
                            // Once the server accepts request 101, the SDK send is also started
                            // with the area code without its "+" and the number stored in
                            // doGetRegSms.
                            sendCode(areaCode, userName);
                            break;
                        case 104:
                            alert(R.string.registerSuccess);
                            DataManager.getAppData().setArea(areaCode);
                            DataManager.getAppData().setPhone(userName);
                            // saveAppData persists the values set just above, so it must come
                            // after both setters and before the screen changes.
                            DataManager.saveAppData();
                            MyActivityManager.goLogin();
                            break;
                        default:break;
                    }
                }
            });
        }

        @Override
        public void doResponseFalse(int requestCode, String errorCode) {
            super.doResponseFalse(requestCode, errorCode);
            // On failure or no response, only the indicator is closed, directly rather than
            // through the UI-thread post used on success.
            getLoading().dismiss();
        }
        @Override
        public void doNoneResponse(int requestCode) {
            super.doNoneResponse(requestCode);
            getLoading().dismiss();
        }

    }

}

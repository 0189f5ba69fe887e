/*
 * Phone login screen. initData takes the area code and number from the "logOff" extra when it
 * holds a dash, or else from saved app data. It falls back to the default area when the code is
 * not in the area map. The area picker returns through onActivityResult with request code 12.
 * Submit checks the number and password and sends them with the "+"-prefixed code. On success the
 * account is stored as area-number without the plus, and area and phone are saved for the next
 * pre-fill.
 */
package com.drasalin.elock.activity.external;

import android.app.Activity;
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
import com.drasalin.elock.activity.main.other.Activity_Country;
import com.drasalin.elock.main.activity.MyActivityManager;
import com.drasalin.elock.main.activity.MyBaseActivity;
import com.drasalin.elock.main.data.DataManager;
import com.drasalin.elock.main.data.bean.User;
import com.drasalin.elock.main.net.HttpAction;
import com.drasalin.elock.main.net.HttpActionResponse;

/**
 * Phone login screen: area code, phone number and password. The account is stored as
 * "area-phone", e.g. "86-13800000000"; extra "logOff" pre-fills such an account.
 */
public class Activity_LoginPhone extends MyBaseActivity {

    TextView textAreaCode, textAreaName;
    EditText editUsername, editPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(this, R.layout.activity_login_phone);
    }

    @Override
    protected void initView() {
        textAreaCode = (TextView) findViewById(R.id.textAreaCode);
        textAreaName = (TextView) findViewById(R.id.textAreaName);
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
        String area = DataManager.getAppData().getArea();
        String phone = DataManager.getAppData().getPhone();
        String logOff = getIntent().getStringExtra("logOff");
        // The split is at the first dash: "1-5550100" gives area "1" and phone "5550100"; an extra
        // without a dash is ignored.
        if (logOff != null && logOff.contains("-")) {
            area = logOff.substring(0, logOff.indexOf("-"));
            phone = logOff.substring(logOff.indexOf("-") + 1);
        }
        // The area map is keyed by codes with a leading "+", e.g. "+86".
        String areaNumber = "+" + area;
        String areaName = DataManager.getAreaMap().get(areaNumber);
        // An unknown code falls back to the default area, but the phone number from the extra or
        // saved data is kept.
        if (areaName == null) {
            areaNumber = "+" + DataManager.getAppData().getDefaultArea();
            areaName = DataManager.getAreaMap().get(areaNumber);
        }
        textAreaCode.setText(areaNumber);
        textAreaName.setText(areaName);
        // The number field is filled whether the area came from the map or the default.
        editUsername.setText(phone);
    }

    @Override
    protected void setListener() {
        findViewById(R.id.btnArea).setOnClickListener(mOnClick);
        findViewById(R.id.btnSubmit).setOnClickListener(mOnClick);
        findViewById(R.id.btnRegister).setOnClickListener(mOnClick);
        findViewById(R.id.btnByEmail).setOnClickListener(mOnClick);
    }

    View.OnClickListener mOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnBack:
                    finish();
                    break;
                case R.id.btnArea:
                    // Request code 12 is matched in onActivityResult to read the chosen country.
                    startNewActivityForResult(new Intent(), Activity_Country.class, 12);
                    break;
                case R.id.btnRegister:
                    startNewActivity(new Intent(), Activity_RegisterPhone.class);
                    break;
                case R.id.btnByEmail:
                    startNewActivity(new Intent(), Activity_LoginEmail.class);
                    finish();
                    break;
                case R.id.btnSubmit:
                    String phone = editUsername.getText().toString().trim();
                    String password = editPassword.getText().toString().trim();
                    // The number format is checked before the password, so only the first problem
                    // is reported.
                    if (!StringUtil.isMobileNO(phone)) {
                        alert(R.string.phoneNumberFormatError);
                        return;
                    }
                    if ("".equals(password)) {
                        alert(R.string.passwordIsEmpty);
                        return;
                    }
                    // The area code is passed as displayed, including its "+".
                    mJYDHttpRequest.doLogin(phone, password, textAreaCode.getText().toString().trim());
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a result with RESULT_OK changes the area; the name and code both come from the
        // returned extras.
        if (requestCode == 12 && resultCode == Activity.RESULT_OK) {
            textAreaName.setText(data.getStringExtra("countryName"));
            textAreaCode.setText(data.getStringExtra("countryNumber"));
        }
        // Other request codes and results go on to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One handler is reused for every attempt and keeps the phone and area of the latest one.
     */
    private JYDHttpActionRequest mJYDHttpRequest = new JYDHttpActionRequest();

    private class JYDHttpActionRequest extends HttpActionResponse {
        String phone;
        String area;

        private void doLogin(String phone, String password, String areaNumber) {
            this.phone = phone;
            // Every "+" is removed for storage: "+86" becomes "86". The request itself still sends
            // the code with the plus.
            this.area = areaNumber.replace("+", "");
            getLoading().show("");
            HttpAction.getInstance().doLogin(this, 100, phone, password, areaNumber);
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
                    User user = (User) responseInfo;
                    // Builds the "area-number" account, the same form initData splits when it
                    // comes back as the "logOff" extra.
                    user.setAccount(area + "-" + phone);
                    user.setArea(area);
                    user.setPhone(phone);
                    DataManager.login(user);
                    // Area and phone are saved apart from the account, so a later visit without
                    // the extra pre-fills them.
                    DataManager.getAppData().setArea(area);
                    DataManager.getAppData().setPhone(phone);
                    DataManager.saveAppData();
                    // The home screen opens and this screen closes only after the app data is
                    // saved.
                    MyActivityManager.startHomeActivity();
                    finish();
                }
            });
        }

        @Override
        public void doResponseFalse(int requestCode, String errorCode) {
            super.doResponseFalse(requestCode, errorCode);
            // A failed login only hides the loading dialog, so the user can try again.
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

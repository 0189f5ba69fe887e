/*
 * Screen that sets or checks the security code, chosen by the boolean "param" extra. When setting,
 * submit holds the first entry in firstCode and saves the code only when the second entry matches.
 * When checking, it compares with the code stored in the user data and opens the home screen on a
 * match.
 */
package com.drasalin.elock.activity.external;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.base.widgets.StatusBarUtil;
import com.drasalin.elock.R;
import com.drasalin.elock.main.activity.MyActivityManager;
import com.drasalin.elock.main.activity.MyBaseActivity;
import com.drasalin.elock.main.data.DataManager;

/**
 * Security code screen. Extra "param" false: enter a new code twice, then security verification
 * is on. True: the saved code must be entered before the home screen opens.
 */
public class Activity_HandPassword extends MyBaseActivity {

    TextView textTip;
    EditText editPassword;
    /**
     * True when the saved code must be checked, false when a new one is being set.
     */
    boolean verify;
    /**
     * Null until the first entry of a new code; a mismatch sets it back to null.
     */
    String firstCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(this, R.layout.activity_hand_password);
    }

    @Override
    protected void initView() {
        textTip = (TextView) findViewById(R.id.textTip);
        editPassword = (EditText) findViewById(R.id.editPassword);
    }

    @Override
    protected void setActionBar() {
        StatusBarUtil.setWindowStatusBarColor(this, R.color.app_style);
        ((TextView) findViewById(R.id.textActionbarTitle)).setText(R.string.handPassword);
        findViewById(R.id.btnBack).setOnClickListener(mOnClick);
    }

    @Override
    protected void initData() {
        verify = getIntent().getBooleanExtra("param", false);
        textTip.setText(verify ? R.string.handPasswordVerify : R.string.handPasswordSet);
    }

    @Override
    protected void setListener() {
        findViewById(R.id.btnSubmit).setOnClickListener(mOnClick);
    }

    View.OnClickListener mOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btnBack) {
                finish();
            } else if (v.getId() == R.id.btnSubmit) {
                submit(editPassword.getText().toString().trim());
            }
        }
    };

    void submit(String code) {
        // The field is cleared before the checks, so every attempt, right or wrong, starts empty.
        editPassword.setText("");
        if ("".equals(code)) {
            alert(R.string.passwordIsEmpty);
        } else if (verify) {
            if (code.equals(DataManager.getUser().getSecurityVerifyPassword())) {
                // A matching code opens the home screen and closes this one; a wrong code only
                // shows an alert.
                MyActivityManager.startHomeActivity(false);
                finish();
            } else {
                alert(R.string.passwordError);
            }
        } else if (firstCode == null) {
            // The first entry is only stored, and the prompt asks for the code again.
            firstCode = code;
            textTip.setText(R.string.handPasswordAgain);
        } else if (firstCode.equals(code)) {
            // The code is stored and verification turned on before the user settings are saved, so
            // both take effect together.
            DataManager.getUser().setSecurityVerifyPassword(code);
            DataManager.getUser().setSecurityVerify(true);
            DataManager.saveUserSetting();
            finish();
        } else {
            // On mismatch the first entry is dropped and the prompt returns to asking for a new
            // code.
            firstCode = null;
            textTip.setText(R.string.handPasswordSet);
            alert(R.string.passwordNotSame);
        }
    }
}

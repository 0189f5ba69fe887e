/*
 * System settings screen. The auto-unlock, shake, sound and auto-login toggles are written to the
 * user settings and saved as soon as they change. Turning security verification on or off is gated
 * behind an account-password check. A tap calls changeVerify, which shows a password dialog whose
 * confirm sends the password through JYDHttpActionRequest. On success, changeVerify runs again on
 * its verified branch. A style change is made in Activity_ChangeTheme under request code 6666; a
 * RESULT_OK sets needRestart, and finish then restarts the home screen instead of closing.
 */
package com.drasalin.elock.activity.main.sys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.base.main.activity.BaseActivityManager;
import com.base.util.AndroidUtil;
import com.base.util.StringUtil;
import com.base.widgets.StatusBarUtil;
import com.drasalin.elock.R;
import com.drasalin.elock.activity.external.Activity_HandPassword;
import com.drasalin.elock.activity.external.Activity_LoginEmail;
import com.drasalin.elock.activity.external.Activity_LoginPhone;
import com.drasalin.elock.dialog.DialogListener;
import com.drasalin.elock.dialog.Dialog_A_EditText;
import com.drasalin.elock.main.activity.MyActivityManager;
import com.drasalin.elock.main.activity.MyBaseActivity;
import com.drasalin.elock.main.bluetooth.BluetoothUtil;
import com.drasalin.elock.main.data.DataManager;
import com.drasalin.elock.main.net.HttpAction;
import com.drasalin.elock.main.net.HttpActionResponse;

/******************************************
 * 类名称：Activity_MenuSystemSetting
 * 类描述：系统设置
 ******************************************/
public class Activity_MenuSystemSetting extends MyBaseActivity {

    CheckBox checkboxAutoUnlock, checkboxShake, checkboxSound, checkboxSecurityVerify;
    TextView textStyle;
    View layRichStyle;
    CheckBox checkboxAutoLogin;
    /**
     * Created on first use in showEditTextDialog and reused afterwards.
     */
    Dialog_A_EditText mDialog_A_EditText;
    View.OnClickListener mOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int v_id = v.getId();
            if (v_id == R.id.btnBack) {
                finish();
            } else if (v_id == R.id.checkboxSecurityVerify) {
                changeVerify();
            } else if (v_id == R.id.btnStyleChange) {
                // The request code 6666 is matched in onActivityResult.
                startNewActivityForResult(new Intent(), Activity_ChangeTheme.class, 6666);
            } else if (v_id == R.id.btnLogOut) {
                HttpAction.getInstance().doLogout(new HttpActionResponse() {
                    @Override
                    public void doResponseSuccess(int action, Object response) {
                        super.doResponseSuccess(action, response);
                        MyActivityManager.goLogin();
                    }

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
                startNewActivity(new Intent(), Activity_ResetPassword.class);
            } else if (v_id == R.id.btnLogOff) {
                // Log-off sends the same doLogout request. On success it chooses the email or
                // phone login screen by whether the account looks like an email address, passes
                // the account in the "logOff" extra, and closes every other activity. Only after
                // that does it call DataManager.logout.
                HttpAction.getInstance().doLogout(new HttpActionResponse() {
                    @Override
                    public void doResponseSuccess(int action, Object response) {
                        super.doResponseSuccess(action, response);
                        if (StringUtil.isEmail(DataManager.getAccount())) {
                            BaseActivityManager.getInstance().startActivity(new Intent().putExtra("logOff", DataManager.getAccount()), null, Activity_LoginEmail.class);
                            BaseActivityManager.getInstance().closeOtherActivity(Activity_LoginEmail.class);
                        } else {
                            BaseActivityManager.getInstance().startActivity(new Intent().putExtra("logOff", DataManager.getAccount()), null, Activity_LoginPhone.class);
                            BaseActivityManager.getInstance().closeOtherActivity(Activity_LoginPhone.class);
                        }
                        DataManager.logout();
                    }

                    @Override
                    public void doResponseFalse(int action, String response) {
                        super.doResponseFalse(action, response);
                    }

                    @Override
                    public void doNoneResponse(int action) {
                        super.doNoneResponse(action);
                    }
                }, 202);
            }
        }
    };
    /**
     * Shared by the three unlock-related toggles; each branch writes one user flag and saves at
     * once.
     */
    CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            int id = compoundButton.getId();
            // No branch matches checkboxSecurityVerify, so when this listener fires for that box
            // it changes nothing; that box is driven by the click listener.
            if (id == R.id.checkboxAutoUnlock) {
                DataManager.getUser().setAutoScanLock(b);
                DataManager.saveUserSetting();
            } else if (id == R.id.checkboxShake) {
                DataManager.getUser().setShockUnlock(b);
                DataManager.saveUserSetting();
            } else if (id == R.id.checkboxSound) {
                DataManager.getUser().setBuzzerUnLock(b);
                DataManager.saveUserSetting();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(this, R.layout.activity_sys_setting);
    }

    @Override
    protected void initView() {
        checkboxAutoUnlock = (CheckBox) findViewById(R.id.checkboxAutoUnlock);
        checkboxShake = (CheckBox) findViewById(R.id.checkboxShake);
        checkboxSound = (CheckBox) findViewById(R.id.checkboxSound);
        checkboxSecurityVerify = (CheckBox) findViewById(R.id.checkboxSecurityVerify);
        textStyle = (TextView) findViewById(R.id.textStyle);
        layRichStyle = findViewById(R.id.layRichStyle);
        checkboxAutoLogin = (CheckBox) findViewById(R.id.checkboxAutoLogin);

    }

    @Override
    protected void setActionBar() {
        StatusBarUtil.setWindowStatusBarColor(this, R.color.app_style);
        ((TextView) findViewById(R.id.textActionbarTitle)).setText(R.string.system);

        findViewById(R.id.btnBack).setOnClickListener(mOnClick);
    }

    @Override
    protected void initData() {
        BluetoothUtil.getInstance().stopScan();
        checkboxAutoUnlock.setChecked(DataManager.getUser().getAutoScanLock());

        checkboxShake.setChecked(DataManager.getUser().getShockUnlock());

        checkboxSound.setChecked(DataManager.getUser().getBuzzerUnLock());

        resetVerifyCheckBox();
        // The rich-style row is always hidden on this screen.
        layRichStyle.setVisibility(View.GONE);
        checkboxAutoLogin.setChecked(DataManager.getUser().getAutoLogin());
    }


    @Override
    protected void setListener() {
        checkboxAutoUnlock.setOnCheckedChangeListener(mOnCheckedChangeListener);
        checkboxShake.setOnCheckedChangeListener(mOnCheckedChangeListener);
        checkboxSound.setOnCheckedChangeListener(mOnCheckedChangeListener);
        checkboxSecurityVerify.setOnCheckedChangeListener(mOnCheckedChangeListener);
        checkboxSecurityVerify.setOnClickListener(mOnClick);
        findViewById(R.id.btnStyleChange).setOnClickListener(mOnClick);
        findViewById(R.id.btnLogOut).setOnClickListener(mOnClick);
        findViewById(R.id.btnResetPassword).setOnClickListener(mOnClick);
        findViewById(R.id.btnLogOff).setOnClickListener(mOnClick);

        checkboxAutoLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                DataManager.getUser().setAutoLogin(b);
                DataManager.saveUserSetting();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on each resume because Activity_ChangeTheme saves the new style before this
        // screen comes back. Any value other than 1 shows the style-2 label.
        textStyle.setText(1 == DataManager.getUser().getAppStyle() ? R.string.style1 : R.string.style2);
        // Likewise the security-verify state that the hand-password screen may have turned on.
        resetVerifyCheckBox();
    }

    /**
     * Reloads the box from the stored flag, undoing a tap whose change was not accepted or not yet
     * saved.
     */
    void resetVerifyCheckBox() {
        checkboxSecurityVerify.setChecked(DataManager.getUser().getSecurityVerify());
    }

    /**
     * Becomes true after one successful password check and stays true for the life of this
     * activity, so later taps skip the dialog.
     */
    boolean isVerify = false;

    /**
     * Example: stored flag off, user taps, and the box shows checked. isVerify is false, so the
     * dialog opens. On success isVerify becomes true and this runs again, sees checked, resets the
     * box to off, and opens Activity_HandPassword. onResume then reloads whatever that screen
     * stored.
     */
    void changeVerify() {
        if (!isVerify) {
            showEditTextDialog();
        } else {
            if (checkboxSecurityVerify.isChecked()) {
                resetVerifyCheckBox();
                startNewActivity(new Intent().putExtra("param", false), Activity_HandPassword.class);
            } else {
                // Here isChecked is false, so turning verification off is saved right away without
                // the hand-password screen.
                DataManager.getUser().setSecurityVerify(checkboxSecurityVerify.isChecked());
                DataManager.saveUserSetting();
            }
        }
    }

    /**
     * Each showing clears the field so an earlier entry is never sent again.
     */
    void showEditTextDialog() {
        if (mDialog_A_EditText == null) {
            mDialog_A_EditText = new Dialog_A_EditText(mContext, new DialogListener() {
                @Override
                public void onConfirm(Integer code, Object data) {
                    String password = (String) data;
                    // The checkbox keeps its tapped state until the verification response arrives.
                    mJYDHttpRequest.doVerifyUser(password);
                }

                @Override
                public void onCancel(Integer code) {
                    // Cancelling puts the box back to the stored flag.
                    resetVerifyCheckBox();
                }
            });
            mDialog_A_EditText.passwordEditText("", "");
        }
        mDialog_A_EditText.getEditText().setText("");
        mDialog_A_EditText.show(getString(R.string.enterAccountPassword), null);
        AndroidUtil.lastEditText(mDialog_A_EditText.getEditText());
        AndroidUtil.showInput(mContext, 300);
    }

    /**
     * One instance both sends the verification request and receives its answer. Each callback
     * moves to the UI thread before touching views or the loading dialog.
     */
    private class JYDHttpActionRequest extends HttpActionResponse {

        private void doVerifyUser(String password) {
            // The loading dialog shown here is dismissed in each of the three callbacks.
            getLoading().show("");
            HttpAction.getInstance().doVerifyUser(this, 202, password);
        }

        @Override
        public void doResponseSuccess(int action, Object response) {
            super.doResponseSuccess(action, response);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // isVerify is set before changeVerify so that call takes the verified branch.
                    isVerify = true;
                    getLoading().dismiss();
                    changeVerify();
                }
            });
        }

        @Override
        public void doResponseFalse(int action, String response) {
            super.doResponseFalse(action, response);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A wrong password shows an alert and puts the box back to the stored flag.
                    alert(R.string.passwordError);
                    resetVerifyCheckBox();
                    getLoading().dismiss();
                }
            });
        }

        @Override
        public void doNoneResponse(int action) {
            super.doNoneResponse(action);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // With no response, the box is restored silently.
                    resetVerifyCheckBox();
                    getLoading().dismiss();
                }
            });
        }
    }

    private JYDHttpActionRequest mJYDHttpRequest = new JYDHttpActionRequest();


    /**
     * Set only by a RESULT_OK from the style screen.
     */
    boolean needRestart = false;

    /**
     * Every finish call, including the back button, goes through here. After a style change this
     * starts the home screen with false and does not call super.finish().
     */
    @Override
    public void finish() {
        if (needRestart) {
            MyActivityManager.startHomeActivity(false);
        } else {
            super.finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Activity_ChangeTheme returns RESULT_OK only when the style differs from the one it
        // opened with.
        if (requestCode == 6666 && resultCode == RESULT_OK) {
            needRestart = true;
        }
    }
}

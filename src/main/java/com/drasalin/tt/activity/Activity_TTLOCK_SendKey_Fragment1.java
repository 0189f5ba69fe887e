/*
 * Lets the user share a lock's key with another account, identified by area code plus username.
 * The values can be typed, picked from a country list or address book, or filled in from a decoded
 * QR code. Pickers are launched with request codes 1111, 2222 and 3333, and onActivityResult
 * routes their results back into the two input views. submit validates the username unless a QR
 * uid sits in the username field's tag, then the inner request helper shows a loading indicator
 * and sends the share call tagged 215. Only a 215 success closes this screen and opens the user
 * key screen.
 */
package com.drasalin.tt.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.base.main.sys.Console;
import com.base.safe.Base64Utils;
import com.base.util.AndroidUtil;
import com.base.util.CommonUtils;
import com.base.util.StringUtil;
import com.drasalin.elock.R;
import com.drasalin.elock.activity.main.other.Activity_AddressBook;
import com.drasalin.elock.activity.main.other.Activity_Country;
import com.drasalin.elock.activity.main.other.Activity_QrScan;
import com.drasalin.elock.main.activity.MyBaseFragment;
import com.drasalin.elock.main.data.DataManager;
import com.drasalin.elock.main.net.HttpAction;
import com.drasalin.elock.main.net.HttpActionResponse;

/**
 * onViewCreated casts the current activity to Activity_TTLOCK_SendKey, so any other host fails
 * there with a ClassCastException.
 */
public class Activity_TTLOCK_SendKey_Fragment1 extends MyBaseFragment{

    /**
     * Supplies the lock id and action bar title sent with the share request; it is assigned in
     * onViewCreated, so submit depends on that having run.
     */
    Activity_TTLOCK_SendKey mActivity;

    CheckBox checkShareable;
    EditText editUsername;
    TextView textAreaNum;
    ImageView btnAddressBook;

    View btnSubmit, btnQrScan;

    /**
     * One listener serves all four clickable views and dispatches on view id; each picker has its
     * own request code, which onActivityResult matches.
     */
    View.OnClickListener mOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btnSubmit) {
                submit();
            } else if (id == R.id.textAreaNum) {
                startActivityForResult(new Intent().setClass(getContext(), Activity_Country.class), 1111);
            } else if (id == R.id.btnAddressBook) {
                startActivityForResult(new Intent().setClass(getContext(), Activity_AddressBook.class), 2222);
            } else if (id == R.id.btnQrScan) {
                // The scanner starts only when the camera check returns true; otherwise the click
                // does nothing further.
                if (AndroidUtil.checkCamera(getCurrentActivity(), 1)) {
                    startActivityForResult(new Intent().setClass(getContext(), Activity_QrScan.class), 3333);
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tt_activity_device_send_key_fragment1, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mActivity = (Activity_TTLOCK_SendKey) getCurrentActivity();
        init(mActivity, view);
    }

    @Override
    protected void setActionBar() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void initView() {
        checkShareable = (CheckBox) findViewById(R.id.checkShareable);
        btnSubmit = findViewById(R.id.btnSubmit);
        btnQrScan = findViewById(R.id.btnQrScan);
        editUsername = (EditText) findViewById(R.id.editUsername);
        textAreaNum = (TextView) findViewById(R.id.textAreaNum);
        btnAddressBook = (ImageView) findViewById(R.id.btnAddressBook);

        // With these rows gone, checkShareable stays at the false value initData sets, and the QR
        // button cannot be clicked despite its listener.
        findViewById(R.id.viewShareable).setVisibility(View.GONE);
        findViewById(R.id.btnQrScan).setVisibility(View.GONE);
    }

    @Override
    public void initData() {
        checkShareable.setChecked(false);
        // The stored area is looked up with a "+" prefix, so stored "86" is checked as "+86"; if
        // that key is missing, the default area is shown instead.
        if (DataManager.getAreaMap().get("+" + DataManager.getAppData().getArea()) == null) {
            textAreaNum.setText("+" + DataManager.getAppData().getDefaultArea());
        } else {
            textAreaNum.setText("+" + DataManager.getAppData().getArea());
        }
    }

    @Override
    public void setListener() {
        btnSubmit.setOnClickListener(mOnClick);
        textAreaNum.setOnClickListener(mOnClick);
        btnAddressBook.setOnClickListener(mOnClick);
        btnQrScan.setOnClickListener(mOnClick);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are applied, so a cancelled picker leaves both fields unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1111) {
                textAreaNum.setText(data.getStringExtra("countryNumber"));
            } else if (requestCode == 2222) {
                editUsername.setText(data.getStringExtra("userName"));
            } else if (requestCode == 3333) {
                try {
                    // The QR code carries Base64-encoded JSON
                    String result = data.getExtras().getString("result");
                    // Any decode, charset or JSON error is caught below and only logged, leaving
                    // the fields untouched.
                    getQrCode(JSONObject.parseObject(new String(Base64Utils.decode(result), "utf-8")));
                } catch (Exception e) {
                    e.printStackTrace();
                    Console.log("QRCODE", e.getMessage());
                }
            }
        }
    }

    public void getQrCode(JSONObject json){
        // A scan lacking either key is ignored; the username is passed through unicode2Str before
        // being shown.
        if (json.containsKey("username") && json.containsKey("uid")){
            String username = CommonUtils.unicode2Str(json.getString("username"));
            editUsername.setText(username);
            AndroidUtil.lastEditText(editUsername);
            // The tag marks the username as QR-sourced; submit checks only whether it is present,
            // not its value.
            editUsername.setTag(json.getLongValue("uid"));
        }
    }

    public void clearQrCode(){
        // With the tag removed, the next submit validates the username again.
        editUsername.setTag(null);
    }

    public void submit() {
        String username = editUsername.getText().toString().trim();
        // Stripping the "+" turns "+86" into "86", the form used by both the request and the
        // self-send check.
        String areaNum = textAreaNum.getText().toString().replace("+","").trim();
        // A tag means the user came from a scanned QR code and needs no checks
        if (editUsername.getTag() == null){
            if (!StringUtil.isEmail(username) && !StringUtil.isMobileNO(username)) {
                alert(R.string.usernameFormatError);
                return;
            }

            // An email username is blocked when it equals the logged-in account exactly.
            if (username.equals(DataManager.getAccount()) && StringUtil.isEmail(username)) {
                alert(R.string.cannotSendSelf);
                return;
            }

            // A mobile number is compared in area-dash-number form: area "86" and username "12345"
            // give "86-12345", which is blocked if it equals the current account.
            if ((areaNum + "-" + username).equals(DataManager.getAccount())) {
                alert(R.string.cannotSendSelf);
                return;
            }
        }
        // The two zeros fill doShareKey's startDate and endDate parameters.
        mJYDHttpRequest.doShareKey(areaNum,username,mActivity.device.getLockId(),0,0);
    }


    private JYDHttpActionRequest mJYDHttpRequest = new JYDHttpActionRequest();

    private class JYDHttpActionRequest extends HttpActionResponse {

        /**
         * Code 215 tags the request so doResponseSuccess can recognize its reply; the action bar
         * title text is sent as the last argument.
         */
        private void doShareKey(String areaCode, String userName, int lockId, long startDate, long endDate){
            getLoading().show("");
            HttpAction.getInstance().doTTShareDevice(this,215,areaCode,userName,lockId,
                    startDate,endDate,mActivity.textActionbarTitle.getText().toString());
        }

        @Override
        public void doResponseSuccess(int code, Object object) {
            super.doResponseSuccess(code, object);
            getLoading().dismiss();
            // Work is posted to the UI thread because it shows an alert, finishes the activity and
            // starts Activity_TTLOCK_UserKey, passing the current activity's intent.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (code == 215) {
                        alert(R.string.success);
                        mActivity.finish();
                        startNewActivity(mActivity.getIntent(),Activity_TTLOCK_UserKey.class);
                    }
                }
            });
        }

        @Override
        public void doResponseFalse(int code, String failMessage) {
            super.doResponseFalse(code, failMessage);
            // A failure only dismisses the indicator, so the screen stays open for another
            // attempt.
            getLoading().dismiss();
        }

        @Override
        public void doNoneResponse(int code) {
            super.doNoneResponse(code);
            // As with failures, a missing reply only dismisses the indicator.
            getLoading().dismiss();
        }
    }


}

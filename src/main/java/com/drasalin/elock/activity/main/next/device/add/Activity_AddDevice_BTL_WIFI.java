/*
 * Runs the screen that puts a Bluetooth lock onto the user's Wi-Fi and then registers it as the
 * user's lock. The user enters Wi-Fi credentials, and the app gets a Tuya activator token for the
 * current home. It then scans for a Bluetooth device whose name equals the "eq_id" extra,
 * connects, and walks the device through a query/reset/query check before sending the Wi-Fi name,
 * password and token. While that runs, a Handler polls the Tuya cloud for a device bound to the
 * token. When the device shows up, a chain of alternating server requests (codes 206–209) and
 * Bluetooth commands runs, all sharing the targetDevice map.
 */
package com.drasalin.elock.activity.main.next.device.add;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.base.main.sys.Console;
import com.base.util.AndroidUtil;
import com.base.util.ResourceUtil;
import com.base.util.StringUtil;
import com.base.widgets.circleView.CircleProgress;
import com.drasalin.elock.R;
import com.drasalin.elock.dialog.DialogListener;
import com.drasalin.elock.dialog.Dialog_A_Confirmation;
import com.drasalin.elock.main.activity.MyBaseActivity;
import com.drasalin.elock.main.bean.Product;
import com.drasalin.elock.main.bluetooth.BluetoothBaseResponse;
import com.drasalin.elock.main.bluetooth.BluetoothUtil;
import com.drasalin.elock.main.data.DataManager;
import com.drasalin.elock.main.data.DeviceManager;
import com.drasalin.elock.main.net.HttpAction;
import com.drasalin.elock.main.net.HttpActionResponse;
import com.tuya.smart.android.device.utils.WiFiUtil;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.api.ITuyaActivatorGetToken;
import com.tuya.smart.sdk.api.ITuyaDataCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Expects an "eq_id" string extra in the starting intent. It is the Bluetooth name the scan
 * matches and the id sent with every server request.
 */
public class Activity_AddDevice_BTL_WIFI extends MyBaseActivity {

    EditText editCurrentWifi, editCurrentWifiPassword;
    ImageView imgSeePassword, imgInitDevice, imgFoundDevice;
    ProgressBar progressBar;
    View viewBind, viewReBind, viewStep2;

    /**
     * Holds the last step given to onBindStep. onResume refreshes the Wi-Fi fields only while this
     * is 1.
     */
    int stepIndex;
    Animation mAnimation;
    CircleProgress circleProgress;
    TextView textProgress;

    /**
     * isBinding is true from onBind until the cloud poll succeeds or times out. While it is true,
     * finish asks for confirmation and forceFinish also resets the progress ring and the scan.
     */
    boolean
            isBinding,// 绑定
            isSuccess;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(this, R.layout.activity_device_add_btl);
    }

    @Override
    protected void initView() {
        editCurrentWifi = findViewById(R.id.editCurrentWifi);
        editCurrentWifiPassword = findViewById(R.id.editCurrentWifiPassword);
        imgSeePassword = findViewById(R.id.imgSeePassword);
        progressBar = findViewById(R.id.progressBar);
        viewStep2 = findViewById(R.id.viewStep2);
        viewBind = findViewById(R.id.viewBind);
        imgInitDevice = findViewById(R.id.imgInitDevice);
        imgFoundDevice = findViewById(R.id.imgFoundDevice);
        circleProgress = findViewById(R.id.circleProgress);
        textProgress = findViewById(R.id.textProgress);
        viewReBind = findViewById(R.id.viewReBind);
    }

    @Override
    protected void setActionBar() {
        ((TextView) findViewById(R.id.textActionbarTitle)).setText(R.string.addDevice);
        findViewById(R.id.btnBack).setOnClickListener(mOnClick);
        ((TextView) findViewById(R.id.textBack)).setText(R.string.cancel);

        TextView t2 = findViewById(R.id.textActionbarTitle2);
        t2.setText(R.string.addDevice);
        findViewById(R.id.btnBack2).setOnClickListener(mOnClick);
        TextView b2t2 = findViewById(R.id.textBack2);
        b2t2.setText(R.string.cancel);

        t2.setTextColor(ResourceUtil.getColor(R.color.baseWhite));
        b2t2.setTextColor(ResourceUtil.getColor(R.color.baseWhite));
    }

    /**
     * Sizes the progress ring to the window width minus 260, with a floor of 160. For example, a
     * width of 360 gives 100, which is raised to 160; a width of 1080 gives 820.
     */
    @Override
    protected void initData() {
        editCurrentWifiPassword.setTypeface(Typeface.DEFAULT);

        // 重设高度，最小160
        int heightCircleProgress = AndroidUtil.getWindowWidth(mContext) - 260;
        if (heightCircleProgress < 160) {
            heightCircleProgress = 160;
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightCircleProgress);
        circleProgress.setLayoutParams(params);
        // The maximum of 100 is the value the bind-progress ticks climb toward and the value
        // fullProgress jumps to.
        circleProgress.setMaxValue(100f);
        // targetDevice is created here, so it is non-null for every later callback. It starts with
        // only "eq_id".
        targetDevice = new HashMap<>();
        targetDevice.put("eq_id", getIntent().getStringExtra("eq_id"));
        onBindStep(1);
    }

    @Override
    protected void setListener() {
        findViewById(R.id.btnScan).setOnClickListener(mOnClick);
        findViewById(R.id.imgSelectWifi).setOnClickListener(mOnClick);
        imgSeePassword.setOnClickListener(mOnClick);
        findViewById(R.id.btnSubmit).setOnClickListener(mOnClick);
    }

    /**
     * Step 1 shows the Wi-Fi form and hides the bind view. Step 2 hides both and starts a
     * Bluetooth scan. Any other value only records the index.
     */
    void onBindStep(int stepIndex) {
        this.stepIndex = stepIndex;
        if (stepIndex == 1) {
            viewStep2.setVisibility(View.VISIBLE);
            viewBind.setVisibility(View.GONE);
        } else if (stepIndex == 2) {
            viewStep2.setVisibility(View.GONE);
            viewBind.setVisibility(View.GONE);
            showScanProgressBar(true);
        }
    }

    /**
     * Re-reads the current SSID on each resume during step 1, so the field updates after the user
     * returns from the Wi-Fi settings screen opened by imgSelectWifi.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (stepIndex == 1) {
            getWifi();
        }
    }

    /**
     * If the SSID cannot be read (null), the fields are left as they are. A non-empty
     * defaultWifiName overrides the SSID, and the password is filled in only when
     * defaultWifiPassword is non-empty. Any exception is printed and swallowed.
     */
    void getWifi() {
        try {
            String currentSSID = WiFiUtil.getCurrentSSID(mContext);
            if (currentSSID == null) {
                return;
            }
            editCurrentWifi.setText(StringUtil.isEmptyString(defaultWifiName) ? currentSSID : defaultWifiName);
            if (!StringUtil.isEmptyString(defaultWifiPassword)) {
                editCurrentWifiPassword.setText(defaultWifiPassword);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One listener serves both back buttons, scan, Wi-Fi settings, the password visibility toggle
     * and submit.
     */
    View.OnClickListener mOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btnBack:
                case R.id.btnBack2:
                    finish();
                    break;
                case R.id.btnScan:
                    // Pressing scan while a scan is running does nothing, so the 10-second timer
                    // is not restarted.
                    if (!isScan) {
                        showScanProgressBar(true);
                    }
                    break;
                case R.id.imgSelectWifi:
                    startActivity(new Intent("android.settings.WIFI_SETTINGS"));
                    break;
                case R.id.imgSeePassword:
                    // Changing the input type resets the font for password fields, so
                    // Typeface.DEFAULT is applied again after each switch to keep the look the
                    // same in both modes.
                    seePassword = !seePassword;
                    if (seePassword) {
                        editCurrentWifiPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                        editCurrentWifiPassword.setTypeface(Typeface.DEFAULT);
                        imgSeePassword.setImageResource(R.drawable.icon_mima_xianshi);
                    } else {
                        editCurrentWifiPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        editCurrentWifiPassword.setTypeface(Typeface.DEFAULT);
                        imgSeePassword.setImageResource(R.drawable.icon_mima_buxianshi);
                    }
                    AndroidUtil.lastEditText(editCurrentWifiPassword);
                    break;
                case R.id.btnSubmit:
                    wifiName = editCurrentWifi.getText().toString();
                    wifiPassword = editCurrentWifiPassword.getText().toString();
                    // Submit silently does nothing unless both fields are filled and the password
                    // has at least 8 characters. For example, a 6-character password "abc123"
                    // stops here, and no token is requested.
                    if ("".equals(wifiName) || "".equals(wifiPassword) || wifiPassword.length() < 8) {
                        return;
                    }
                    // 获取激活token
                    getLoading().show("");
                    // The token is requested for the current home. On success it is stored in
                    // mToken, which is later sent to the lock and used for cloud polling, and the
                    // flow moves to step 2, the scan. On failure the screen stays on the form.
                    TuyaHomeSdk.getActivatorInstance().getActivatorToken(DataManager.getCurrentHome().getHomeId(), new ITuyaActivatorGetToken() {
                        @Override
                        public void onSuccess(String token) {
                            mToken = token;
                            onBindStep(2);
                            getLoading().dismiss();
                        }

                        @Override
                        public void onFailure(String s, String s1) {
                            alert(R.string.fail);
                            getLoading().dismiss();
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The parameter shadows the isScan field. When starting, the result of mBluetoothUtil.start
     * decides whether scanning is treated as running, so a failed start leaves the progress bar
     * hidden and schedules no timeout.
     */
    private void showScanProgressBar(boolean isScan) {
        if (isScan) {
            mBluetoothUtil.cleanScanCache();
            isScan = mBluetoothUtil.start(this, bluetoothResponse);
        }
        this.isScan = isScan;
        // Any pending scan timeout is removed first, so each successful start gets a fresh
        // 10-second limit and stopping cancels the limit.
        mHandler.removeMessages(ACTION_FINISH_SCAN);
        if (isScan) {
            mHandler.sendEmptyMessageDelayed(ACTION_FINISH_SCAN, 10000L);
        }
        progressBar.setVisibility(isScan ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for request code 9998 with RESULT_OK restarts the scan. Other results are
        // ignored.
        if (requestCode == 9998 && RESULT_OK == resultCode) {
            showScanProgressBar(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For request code 9999, the scan restarts only if every requested permission was granted.
        // A single denial returns without scanning.
        if (requestCode == 9999) {
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            showScanProgressBar(true);
        }
    }

    /**
     * Both defaults start empty, so getWifi uses the current SSID and leaves the password field
     * alone unless these are set elsewhere.
     */
    String defaultWifiName = "", defaultWifiPassword = "";
    boolean seePassword = false;

    /**
     * Message codes for mHandler: ending the scan, advancing the progress ring, re-querying the
     * lock's setting state, and polling the cloud for the newly networked device.
     */
    private final static int ACTION_FINISH_SCAN = 0;
    private final static int ACTION_BIND_PROGRESS = 1;
    private final static int ACTION_QUERY = 2;
    private final static int ACTION_QUERY_NETWORK = 3;

    /**
     * Drives all timed steps of the flow through delayed messages. The progress tick and the cloud
     * poll each reschedule themselves until stopped by removeMessages or their own end condition.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case ACTION_QUERY: {
                    mBluetoothUtil.gbIsSetting();
                }
                break;
                case ACTION_QUERY_NETWORK: {
                    // index is reset to 0 in onBind, and a poll happens every 5 s. Polls run at
                    // index 0 through 8 (nine queries, at about 5 s to 45 s), and at about 50 s
                    // index 9 triggers this timeout, which marks both steps as unfinished and
                    // drops the Bluetooth link.
                    if (bluetoothResponse.index > 8) { // 超时
                        fullProgress();
                        viewReBind.setVisibility(View.VISIBLE);
                        isBinding = false;
                        imgInitDevice.clearAnimation();
                        imgInitDevice.setImageResource(R.drawable.jiazweiwancheng);
                        imgFoundDevice.clearAnimation();
                        imgFoundDevice.setImageResource(R.drawable.jiazweiwancheng);
                        mBluetoothUtil.stopScanAndDisconnect();
                        alert(R.string.timeOut);
                    } else {
                        Map<String, Object> postData = new HashMap<>();
                        // The cloud query uses the eight characters of the activator token at
                        // positions 2 through 9 as its key.
                        postData.put("token", mToken.substring(2, 10));
                        TuyaHomeSdk.getRequestInstance().requestWithApiName("tuya.m.device.list.token", "1.0", postData, JSONArray.class, mIRequestCallback);
                        bluetoothResponse.index++;
                        // The next poll is scheduled regardless of the query's outcome. Only a
                        // successful callback or the timeout stops the loop.
                        this.sendEmptyMessageDelayed(ACTION_QUERY_NETWORK, 5000L);
                    }
                }
                break;
                case ACTION_BIND_PROGRESS: {
                    // Each 200 ms tick adds 0.2, so reaching 100 would take about 500 ticks, or
                    // 100 s. In practice the poll success or the roughly 50 s timeout usually
                    // calls fullProgress first.
                    progress += 0.2f;
                    if (progress <= circleProgress.getMaxValue()) {
                        textProgress.setText(((int) progress) + "");
                        circleProgress.setValue(progress, 200);
                        this.sendEmptyMessageDelayed(ACTION_BIND_PROGRESS, 200);
                    } else {
                        fullProgress();
                    }
                }
                break;
                // The 10-second scan limit stops both the scan state and any Bluetooth connection.
                case ACTION_FINISH_SCAN: {
                    showScanProgressBar(false);
                    mBluetoothUtil.stopScanAndDisconnect();
                }
                break;
            }
        }
    };

    /**
     * Accumulates the device record across steps: "eq_id" from the intent; "eq_address" and
     * "eq_timezone" when the scan matches; "eq_tuya_device_id" and "eq_tuya_pid" when the cloud
     * poll succeeds; "eq_c_id" from request 206; and "eq_type" after request 207. Later server and
     * Bluetooth calls read it.
     */
    private Map<String, Object> targetDevice = null;
    /**
     * Stays null until the cloud poll succeeds. forceFinish checks for null before reading it.
     */
    private Product product;

    /**
     * Receives Bluetooth events and moves the lock setup forward: connect → isSetting →
     * gbResetSetting → (3 s) gbIsSetting → onBind; later setAdmin → openDoor → setPassword. Most
     * UI work is posted with runOnUiThread.
     */
    private class BluetoothResponse extends BluetoothBaseResponse {

        boolean initSuccess = false;
        /**
         * Counts cloud polls for the current bind attempt. mHandler reads and increments it.
         */
        int index;

        @Override
        public void leScanListener(String mac, String name) {
            super.leScanListener(mac, name);
            // Results are ignored once scanning has stopped, and devices with no name are skipped.
            // The first match stops the scan and records the MAC address and device time zone
            // before connecting.
            if (isScan && !StringUtil.isEmptyString(name)) {
                if (name.equals(targetDevice.get("eq_id"))) {
                    showScanProgressBar(false);
                    targetDevice.put("eq_address", mac);
                    targetDevice.put("eq_timezone", TimeZone.getDefault().getID());
                    getLoading().show("");
                    mBluetoothUtil.connect(mac, bluetoothResponse);
                }
            }
        }

        /**
         * A disconnect and a device close are handled the same way. forceFinish then decides
         * between going to the finish screen, closing, or returning to step 1.
         */
        @Override
        public void disconnectListener(String mac, String name) {
            super.disconnectListener(mac, name);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getLoading().dismiss();
                    forceFinish();
                }
            });
        }

        @Override
        public void deviceClose(String mac, String name) {
            super.deviceClose(mac, name);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getLoading().dismiss();
                    forceFinish();
                }
            });
        }

        @Override
        public void connectListener(String mac, String name) {
            super.connectListener(mac, name);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mBluetoothUtil.isSetting();
                }
            });
        }

        /**
         * A failed connection returns to the Wi-Fi form, so the user can submit again and get a
         * new token and scan.
         */
        @Override
        public void connectFailListener(int status, String value) {
            super.connectFailListener(status, value);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getLoading().dismiss();
                    alert(R.string.connectOnFail);
                    onBindStep(1);
                }
            });
        }

        /**
         * First check of the device's setting state. Only success continues, to the reset command.
         */
        @Override
        public void onQuerySet(int result, boolean success) {
            super.onQuerySet(result, success);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (success) {
                        mBluetoothUtil.gbResetSetting();
                    } else {
                        alert(R.string.btlDeviceNotInSetting);
                        closeInit();
                    }
                }
            });
        }

        /**
         * After a successful reset, the setting state is queried again after 3 s through
         * ACTION_QUERY instead of right away.
         */
        @Override
        public void onGbResetSetting(int result, boolean success) {
            super.onGbResetSetting(result, success);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (success) {
                        mHandler.sendEmptyMessageDelayed(ACTION_QUERY, 3000);
                    } else {
                        alert(R.string.btlDeviceNotInSetting);
                        closeInit();
                    }
                }
            });
        }

        /**
         * Passing this second check is what starts Wi-Fi provisioning. Failure at this or any
         * earlier check shows the same message and drops the link.
         */
        @Override
        public void onGbIsSetting(int result, boolean success) {
            super.onGbIsSetting(result, success);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (success) {
                        // 绑定
                        onBind();
                    } else {
                        alert(R.string.btlDeviceNotInSetting);
                        closeInit();
                    }
                }
            });
        }

        /**
         * A result of 0 means the admin was set on the lock, so the second server registration
         * (207) follows. Any other result is shown as an error code and ends the flow.
         */
        @Override
        public void onSetAdmin(int result) {
            super.onSetAdmin(result);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (result == 0) {
                        mJYDHttpRequest.doSetLock2();
                    } else {
                        BluetoothResponse.this.alertErrorCode(result);
                        closeInit();
                    }
                }
            });
        }

        /**
         * The dynamic-password steps (208/209) run only if the product's function list contains
         * fDyn1 or fDyn3. Otherwise the setup ends here.
         */
        @Override
        public void onUnlock(int result) {
            super.onUnlock(result);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (product.getFunction2().contains(DeviceManager.fDyn1) || product.getFunction2().contains(DeviceManager.fDyn3)) {
                        mJYDHttpRequest.doSetDynPasswd1();
                    } else {
                        closeInit();
                    }
                }
            });
        }

        /**
         * A result of 0 sends the second dynamic-password request (209). Otherwise the error code
         * is shown and the link is dropped.
         */
        @Override
        public void onSetDynPassword(int result) {
            super.onSetDynPassword(result);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (result == 0) {
                        mJYDHttpRequest.doSetDynPasswd2();
                    } else {
                        BluetoothResponse.this.alertErrorCode(result);
                        closeInit();
                    }
                }
            });
        }
    }

    private BluetoothResponse bluetoothResponse = new BluetoothResponse();
    private BluetoothUtil mBluetoothUtil = BluetoothUtil.getInstance();

    float progress = 0;
    private JYDHttpActionRequest mJYDHttpRequest = new JYDHttpActionRequest();
    private boolean isScan = false;

    /**
     * The request codes 206–209 passed to HttpAction come back in the response callbacks and
     * select the next step. Any failure or missing response for these codes ends the flow through
     * closeInit.
     */
    private class JYDHttpActionRequest extends HttpActionResponse {

        private void doSetLock1() {
            // Calls toString on "eq_id", "eq_address" and "eq_timezone", so it must run only after
            // the scan has filled them. The Tuya id and pid are passed as stored.
            HttpAction.getInstance().doSetLock1(this, 206, targetDevice.get("eq_id").toString(), targetDevice.get("eq_address").toString(), targetDevice.get("eq_timezone").toString(), targetDevice.get("eq_tuya_device_id"), targetDevice.get("eq_tuya_pid"));
        }

        private void doSetLock2() {
            HttpAction.getInstance().doSetLock2(this, 207, targetDevice.get("eq_id").toString(), targetDevice.get("eq_address").toString(), targetDevice.get("eq_timezone").toString());
        }

        private void doSetDynPasswd1() {
            HttpAction.getInstance().doSetDynPasswd1(this, 208, targetDevice);
        }

        private void doSetDynPasswd2() {
            HttpAction.getInstance().doSetDynPasswd2(this, 209, targetDevice);
        }

        @Override
        public void doResponseSuccess(int requestCode, final Object data) {
            super.doResponseSuccess(requestCode, data);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (requestCode) {
                        case 206: // 锁管理员1
                            // The server's response is stored as "eq_c_id" before setAdmin, which
                            // receives the whole map.
                            targetDevice.put("eq_c_id", data);
                            mBluetoothUtil.setAdmin(targetDevice);
                            break;
                        case 207: // 锁管理员2
                            // initSuccess is set as soon as request 207 succeeds. forceFinish
                            // reads it to open the finish screen, even if later optional steps
                            // fail.
                            bluetoothResponse.initSuccess = true;
                            targetDevice.put("eq_type", "admin");
                            // Pair mode 1 clears stored fingerprint and password data and opens
                            // the door over Bluetooth, which leads to onUnlock. Mode 2 ends right
                            // away. Any other value does nothing further here.
                            if (product.getPair() == 1) { // 蓝牙配对
                                DeviceManager.setDeviceFingerprint(targetDevice, null);
                                DeviceManager.cleanPassword(targetDevice);
                                mBluetoothUtil.openDoor(targetDevice);
                            } else if (product.getPair() == 2) { // 网关配对
                                closeInit();
                            }
                            break;
                        case 208: // 设置动态密码1
                            // The response for 208 is expected to be a list, and it is passed
                            // unchanged to setPassword.
                            ArrayList lastPasswordList = (ArrayList) data;
                            mBluetoothUtil.setPassword(targetDevice, lastPasswordList);
                            break;
                        case 209: // 设置动态密码2
                            closeInit();
                            break;
                    }
                }
            });
        }

        @Override
        public void doResponseFalse(int requestCode, String message) {
            super.doResponseFalse(requestCode, message);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (requestCode) {
                        case 206:// 锁管理员1
                            closeInit();
                            break;
                        case 207:// 锁管理员2
                            closeInit();
                            break;
                        case 208:// 设置动态密码1
                            closeInit();
                            break;
                        case 209:// 设置动态密码2
                            closeInit();
                            break;
                    }
                }
            });
        }

        @Override
        public void doNoneResponse(int requestCode) {
            super.doNoneResponse(requestCode);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (requestCode) {
                        case 206:// 锁管理员1
                            closeInit();
                            break;
                        case 207:// 锁管理员2
                            closeInit();
                            break;
                        case 208:// 设置动态密码1
                            closeInit();
                            break;
                        case 209:// 设置动态密码2
                            closeInit();
                            break;
                    }
                }
            });
        }
    }

    /**
     * Set when the token request succeeds. onBind and the cloud poll both read it, so a token must
     * be fetched before step 2 can lead to binding.
     */
    String mToken;
    /**
     * Handles each cloud poll result. Only a first entry with a non-empty "id" counts as success.
     * An empty array or a missing id changes nothing, and polling continues.
     */
    ITuyaDataCallback mIRequestCallback = new ITuyaDataCallback<JSONArray>() {
        @Override
        public void onSuccess(JSONArray jsonArray) {
            if (jsonArray.size() > 0) {
                JSONObject jsonObject = jsonArray.getJSONObject(0);
                String deviceId = "";
                String productId = "";
                if (jsonObject.get("id") != null) {
                    deviceId = jsonObject.getString("id");
                }
                if (jsonObject.get("productId") != null) {
                    productId = jsonObject.getString("productId");
                }
                if (deviceId.length() > 0) { // 配网成功
                    // On success, polling stops, the result is set to OK, any open cancel dialog
                    // is closed, and both step icons show as complete before lock setup begins.
                    mHandler.removeMessages(ACTION_QUERY_NETWORK);
                    setResult(Activity.RESULT_OK);
                    if (mDialog_A_Confirmation != null) {
                        mDialog_A_Confirmation.dismiss();
                    }
                    imgFoundDevice.clearAnimation();
                    imgFoundDevice.setImageResource(R.drawable.jiazwancheng);
                    imgInitDevice.clearAnimation();
                    imgInitDevice.setImageResource(R.drawable.jiazwancheng);
                    isSuccess = true;
                    isBinding = false;
                    fullProgress();
                    targetDevice.put("eq_tuya_device_id", deviceId);
                    targetDevice.put("eq_tuya_pid", productId);
                    product = DeviceManager.getProductByDevice(targetDevice);
                    // A product with no "broads" entries skips the Bluetooth admin setup and only
                    // drops the link. In that case forceFinish closes the screen instead of
                    // returning to step 1.
                    if (product.getBroads().length == 0) {
                        closeInit();
                    } else {
                        // 开始初始化
                        getLoading().show(getStr(R.string.initDevice) + ". . .");
                        mJYDHttpRequest.doSetLock1();
                    }
                }
            }
        }

        // Query errors are ignored. The poll already scheduled in mHandler still runs and counts
        // toward the timeout.
        @Override
        public void onError(String errorCode, String errorMsg) {

        }
    };

    /**
     * Starts provisioning: it shows the bind view, spins both step icons, resets and starts the
     * progress ring, sends the Wi-Fi name, password and token to the lock, and starts the cloud
     * poll countdown.
     */
    void onBind() {
        viewStep2.setVisibility(View.GONE);
        viewBind.setVisibility(View.VISIBLE);
        mAnimation = new RotateAnimation(0f, 359f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mAnimation.setDuration(1000);
        mAnimation.setInterpolator(new LinearInterpolator());
        mAnimation.setRepeatMode(Animation.RESTART);
        mAnimation.setRepeatCount(Animation.INFINITE);
        imgInitDevice.setImageResource(R.drawable.jiazai);
        imgInitDevice.startAnimation(mAnimation);
        imgFoundDevice.setImageResource(R.drawable.jiazai);
        // Both icons share one infinite animation instance. Each is stopped separately with
        // clearAnimation.
        imgFoundDevice.startAnimation(mAnimation);
        isBinding = true;
        isSuccess = false;
        viewReBind.setVisibility(View.GONE);
        Console.log("wifi", wifiName);
        // 开始配网
        getLoading().show("");
        progress = 0;
        circleProgress.setValue(0, 0);
        mHandler.sendEmptyMessage(ACTION_BIND_PROGRESS);
        mBluetoothUtil.gbSetWifiInfo(wifiName, wifiPassword, this.mToken);
        // 开始倒计时
        bluetoothResponse.index = 0;
        // The first cloud poll runs 5 s after the credentials are sent, with index restarted at 0
        // so each attempt gets the full poll budget.
        mHandler.sendEmptyMessageDelayed(ACTION_QUERY_NETWORK, 5000L);
    }

    /**
     * Stops the progress ticks and jumps the ring to its maximum with a 500 ms animation, so later
     * ticks cannot move it again.
     */
    void fullProgress() {
        mHandler.removeMessages(ACTION_BIND_PROGRESS);
        progress = circleProgress.getMaxValue();
        textProgress.setText(((int) progress) + "");
        circleProgress.setValue(progress, 500);
    }

    String wifiName, wifiPassword;
    Dialog_A_Confirmation mDialog_A_Confirmation;

    /**
     * During binding, closing asks for confirmation. Confirming clears isBinding and calls finish
     * again, which then takes the normal path. Cancelling keeps the screen open.
     */
    @Override
    public void finish() {
        if (isBinding) {
            if (mDialog_A_Confirmation == null) {
                // The dialog is created once and reused for later back presses.
                mDialog_A_Confirmation = new Dialog_A_Confirmation(mContext, new DialogListener() {
                    @Override
                    public void onConfirm(Integer fromTag, Object value) {
                        isBinding = false;
                        finish();
                    }

                    @Override
                    public void onCancel(Integer fromTag) {

                    }
                });
            }
            mDialog_A_Confirmation.show(R.string.cancelBind, null);
        } else {
            fullProgress();
            showScanProgressBar(false);
            super.finish();
        }
    }

    /**
     * Removes pending setting and poll messages before deciding where to go, so no delayed step
     * runs after this.
     */
    @Override
    public void forceFinish() {
        mHandler.removeMessages(ACTION_QUERY);
        mHandler.removeMessages(ACTION_QUERY_NETWORK);
        if (isBinding) {
            fullProgress();
            showScanProgressBar(false);
        }
        // After a successful 207 registration, opens Activity_Add_Finish with the device id and
        // sets an OK result before closing.
        if (bluetoothResponse.initSuccess) {
            Intent intent = new Intent();
            intent.putExtra("eq_id", targetDevice.get("eq_id").toString());
            startNewActivity(intent, Activity_Add_Finish.class);
            intent.putExtra("device", targetDevice.get("eq_id").toString());
            setResult(RESULT_OK, intent);
            super.forceFinish();
        } else {
            // If setup never reached 207, the screen closes only for a known product without
            // "broads". Otherwise it returns to the Wi-Fi form for another try.
            if (product != null && product.getBroads().length == 0) {
                super.forceFinish();
            } else {
                onBindStep(1);
            }
        }
    }

    /**
     * Only stops scanning and disconnects. Screen changes come from disconnectListener and
     * deviceClose, which are the shown callers of forceFinish.
     */
    public void closeInit() {
        mBluetoothUtil.stopScanAndDisconnect();
    }

    /**
     * Releases the Bluetooth scan and connection whenever the activity is destroyed, whichever
     * path closed it.
     */
    @Override
    protected void onDestroy() {
        mBluetoothUtil.stopScanAndDisconnect();
        super.onDestroy();
    }

}

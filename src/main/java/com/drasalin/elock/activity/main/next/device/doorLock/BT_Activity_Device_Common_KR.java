/*
 * Screen for one Bluetooth door lock, looked up by the "eq_id" intent extra in the shared device
 * map, which unlocks it and links to key, password and record screens. Pressing unlock runs access
 * checks for non-admins, then starts a Bluetooth scan with a five second timeout handled by
 * mHandler. The inner BluetoothResponse then drives the steps: a scan result whose name equals the
 * lock's eq_id triggers a connect, a connect triggers the open command, and the unlock result
 * starts a countdown and logs a record. The shared flags isScan and isConnect make the click
 * handler ignore input while a scan or connection is in progress.
 */
package com.drasalin.elock.activity.main.next.device.doorLock;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.base.util.AndroidUtil;
import com.base.util.ResourceUtil;
import com.base.util.StringUtil;
import com.base.widgets.StatusBarUtil;
import com.drasalin.elock.R;
import com.drasalin.elock.activity.main.next.device.Activity_DynPasswordRecord;
import com.drasalin.elock.activity.main.next.device.Activity_SendKey;
import com.drasalin.elock.activity.main.next.device.Activity_SendPassword_kr;
import com.drasalin.elock.activity.main.next.device.Activity_UnlockRecord;
import com.drasalin.elock.activity.main.next.device.Activity_UserKey;
import com.drasalin.elock.bean.OpenInfo;
import com.drasalin.elock.main.activity.MyBaseActivity;
import com.drasalin.elock.main.bean.Product;
import com.drasalin.elock.main.bluetooth.BluetoothBaseResponse;
import com.drasalin.elock.main.bluetooth.BluetoothUtil;
import com.drasalin.elock.main.data.DataManager;
import com.drasalin.elock.main.data.DeviceManager;
import com.drasalin.elock.main.data.UnlockRecordManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

public class BT_Activity_Device_Common_KR extends MyBaseActivity {

    /**
     * Device record from DataManager, read by string keys such as eq_id, eq_name, eq_state,
     * eq_address and the eq_start/eq_end access window fields.
     */
    Map<String, Object> bluetoothLock;
    SimpleDateFormat sdf = new SimpleDateFormat(getStr(R.string.timeFormat1) + " " + AndroidUtil.getPointInTime());
    TextView textActionbarTitle;
    TextView leftTime;
    View btnUnlock;
    View imgCover;
    View viewAdminBox;
    View btnMenu6;
    TextView textLastDate;
    TextView textLastBattery;
    Product product;
    private OpenInfo mOpenInfo;
    private Animation operatingAnim;
    /**
     * Used only in the non-admin access check, where eq_start_day and eq_end_day carry no seconds,
     * so ":00" or ":59" is appended before parsing.
     */
    private SimpleDateFormat dateSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Parses daily window bounds and also strips today's date from the current time, so both sides
     * of a comparison are times of day on the same base date.
     */
    private SimpleDateFormat timeSdf = new SimpleDateFormat("HH:mm:ss");
    private View.OnClickListener mOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every click is dropped while a connection is in progress, including back, so the
            // user cannot leave mid-unlock.
            int id = v.getId();
            if (mBluetoothResponse.isConnect) {
                return;
            }
            if (id == R.id.btnBack) {
                finish();
            } else if (id == R.id.btnUnlock) {
                // The button's tag holds the post-unlock countdown. A pending ACTION_FINISH_SCAN
                // means a scan timeout is still running.
                if ((Integer) btnUnlock.getTag() > 0 || mBluetoothResponse.isScan || mHandler.hasMessages(ACTION_FINISH_SCAN)) {
                    return;// 倒计时或者搜索中
                }

                // Admins skip every check below. For other users, a frozen key, a moment outside
                // the eq_start_day to eq_end_day range, or a time of day outside both daily
                // windows each blocks the unlock.
                if (!DeviceManager.isDeviceAdmin(bluetoothLock)) {
                    if ("freeze".equals(bluetoothLock.get("eq_state"))) {
                        alert(R.string.block);
                        return;
                    }
                    try {
                        Calendar cal = Calendar.getInstance();

                        Long now = cal.getTime().getTime();
                        // Formatting now as HH:mm:ss and parsing it back drops the date. For
                        // example, 18:00:30 today becomes 18:00:30 on the same base date as the
                        // window bounds.
                        Long todayTime = timeSdf.parse(timeSdf.format(now)).getTime();
                        Long start0 = timeSdf.parse(bluetoothLock.get("eq_start_time1").toString() + ":00").getTime();
                        Long start1 = timeSdf.parse(bluetoothLock.get("eq_start_time2").toString() + ":00").getTime();
                        // Appending ":59" makes the end minute inclusive. With a window of 08:00
                        // to 18:00, 18:00:30 is allowed but 18:01:00 is not.
                        Long end0 = timeSdf.parse(bluetoothLock.get("eq_end_time1").toString() + ":59").getTime();
                        Long end1 = timeSdf.parse(bluetoothLock.get("eq_end_time2").toString() + ":59").getTime();
                        Long start_day = dateSdf.parse(bluetoothLock.get("eq_start_day").toString() + ":00").getTime();
                        Long end_day = dateSdf.parse(bluetoothLock.get("eq_end_day").toString() + ":59").getTime();

                        if (now.compareTo(start_day) < 0 || now.compareTo(end_day) > 0) {
                            alert(R.string.keyNotInTimes);
                            return;
                        }
                        // The time is rejected only when it lies outside window 1 and also outside
                        // window 2, so being inside either one is enough.
                        if ((todayTime.compareTo(start0) < 0 || todayTime.compareTo(end0) > 0) &&//Time period 1
                                (todayTime.compareTo(start1) < 0 || todayTime.compareTo(end1) > 0)//Time period 2
                                ) {
                            alert(R.string.keyNotInTimes);
                            return;
                        }
                    } catch (Exception e) {
                        alert(R.string.keyNotInTimes);
                        return;
                    }
                }
                showScanProgressBar(true);
            } else if (id == R.id.btnRight) {// More Settings
                // Request code 8888 is matched in onActivityResult, where a "DELETE" result closes
                // this screen as well.
                startNewActivityForResult(new Intent().putExtra("eq_id", bluetoothLock.get("eq_id").toString()), BT_Activity_Device_MoreSettings.class, 8888);
            } else if (id == R.id.btnMenu1) {//Send key
                // Each menu screen receives this activity's own intent, so it gets the same eq_id
                // extra, and any scan in progress is cancelled before leaving.
                startNewActivity(getIntent(), Activity_SendKey.class);
                showScanProgressBar(false);
            } else if (id == R.id.btnMenu2) {// Send password
                startNewActivity(getIntent(), Activity_SendPassword_kr.class);
                showScanProgressBar(false);
            } else if (id == R.id.btnMenu3) {// User keys
                startNewActivity(getIntent(), Activity_UserKey.class);
                showScanProgressBar(false);
            } else if (id == R.id.btnMenu4) {// Dynamic password records
                startNewActivity(getIntent(), Activity_DynPasswordRecord.class);
                showScanProgressBar(false);
            } else if (id == R.id.btnMenu5) {//Unlock records
                startNewActivity(getIntent(), Activity_UnlockRecord.class);
                showScanProgressBar(false);
            }

        }
    };
    /**
     * Message codes for mHandler. The scan timeout is posted by showScanProgressBar, and the
     * countdown tick by onUnlock and then by itself.
     */
    private final int ACTION_FINISH_SCAN = -1;
    private final int ACTION_UNLOCK_LEFT_TIME = 1;
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Five seconds have passed without the scan being cancelled, so the lock was not
                // found: stop Bluetooth and report it.
                case ACTION_FINISH_SCAN:// 搜索结束
                    showScanProgressBar(false);
                    mBluetoothUtil.stopScanAndDisconnect();
                    alert(R.string.deviceNotFind);
                    break;
                case ACTION_UNLOCK_LEFT_TIME: {
                    // Each tick decrements the tag and reposts itself 1.1 s later. After onUnlock
                    // sets 6 and sends the first tick, the display reads 5, 4, … 0, roughly 1.1 s
                    // apart. The next tick takes the tag to -1, which is reset to 0 and blanked.
                    btnUnlock.setTag((Integer) btnUnlock.getTag() - 1);
                    int leftTimes = (Integer) btnUnlock.getTag();
                    if (leftTimes >= 0) {
                        leftTime.setText("" + leftTimes);
                        mHandler.sendEmptyMessageDelayed(ACTION_UNLOCK_LEFT_TIME, 1100);
                    } else {
                        btnUnlock.setTag(0);
                        leftTime.setText("");
                        mHandler.removeMessages(ACTION_UNLOCK_LEFT_TIME);
                    }
                    break;
                }
            }
        }
    };
    private BluetoothUtil mBluetoothUtil;
    private BluetoothResponse mBluetoothResponse;

    public BT_Activity_Device_Common_KR() {
        // The Bluetooth helper is a shared singleton. The response object carries this screen's
        // callbacks and state flags.
        mBluetoothUtil = BluetoothUtil.getInstance();
        mBluetoothResponse = new BluetoothResponse();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the device is no longer in the map, the caller receives RESULT_OK with
        // "deviceNotFount" set and this screen closes before any layout is built.
        bluetoothLock = DataManager.getDeviceData().get(getIntent().getStringExtra("eq_id"));
        if (bluetoothLock == null) {
            setResult(Activity.RESULT_OK, new Intent().putExtra("deviceNotFount", true));
            forceFinish();
            return;
        }
        product = DeviceManager.getProductByDevice(bluetoothLock);
        init(this, R.layout.activity_device_lock_kr);
    }

    @Override
    protected void initView() {
        btnUnlock = findViewById(R.id.btnUnlock);
        imgCover = findViewById(R.id.imgCover);
        leftTime = (TextView) findViewById(R.id.leftTime);
        viewAdminBox = findViewById(R.id.viewAdminBox);
        btnMenu6 = findViewById(R.id.btnMenu6);
        textLastDate = (TextView) findViewById(R.id.textLastDate);
        textLastBattery = (TextView) findViewById(R.id.textLastBattery);
    }

    @Override
    protected void setActionBar() {
        StatusBarUtil.setWindowStatusBarColor(this, R.color.app_style);
        textActionbarTitle = (TextView) findViewById(R.id.textActionbarTitle);
        findViewById(R.id.btnBack).setOnClickListener(mOnClick);
        ImageView imgRight = (ImageView) findViewById(R.id.imgRight);
        imgRight.setImageDrawable(ResourceUtil.getDrawable(R.drawable.icon_setting));
        findViewById(R.id.btnRight).setOnClickListener(mOnClick);
    }

    @Override
    protected void initData() {
        // The admin menu box, the last-open date and the battery line are shown only to the lock's
        // admin.
        viewAdminBox.setVisibility(DeviceManager.isDeviceAdmin(bluetoothLock) ? View.VISIBLE : View.GONE);
        initAnim();
        // The click handler and the countdown cast this tag to Integer, so it must hold a number
        // before any click arrives.
        btnUnlock.setTag(0);
        updateOpenInfo();
        showScanProgressBar(false);
    }

    private void initAnim() {
        operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.loading_dialog_progressbar);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
    }

    private void updateOpenInfo() {
        // Last recorded open date and battery for this lock. It is refreshed after each
        // disconnect, close or failed connect so new data from an unlock appears.
        mOpenInfo = DeviceManager.getLastOpenInfo(bluetoothLock.get("eq_id").toString());
        if (DeviceManager.isDeviceAdmin(bluetoothLock)) {
            if (mOpenInfo.getDate() != null) {
                textLastDate.setVisibility(View.VISIBLE);
                textLastDate.setText(getString(R.string.lastOpenDate) + ": " + sdf.format(mOpenInfo.getDate()));
            } else {
                textLastDate.setVisibility(View.GONE);
            }
            if (!StringUtil.isEmptyString(mOpenInfo.getBatteryStr())) {
                textLastBattery.setVisibility(View.VISIBLE);
                // A stored battery string of "0" shows as low, and any other non-empty value shows
                // as normal.
                textLastBattery.setText(getString(R.string.battery) + ": " + getString("0".equals(mOpenInfo.getBatteryStr()) ? R.string.low : R.string.normal));
            } else {
                textLastBattery.setVisibility(View.GONE);
            }
        } else {
            textLastBattery.setVisibility(View.GONE);
            textLastDate.setVisibility(View.GONE);
        }
    }

    @Override
    protected void setListener() {
        btnUnlock.setOnClickListener(mOnClick);
        findViewById(R.id.btnMenu1).setOnClickListener(mOnClick);
        findViewById(R.id.btnMenu2).setOnClickListener(mOnClick);
        findViewById(R.id.btnMenu3).setOnClickListener(mOnClick);
        findViewById(R.id.btnMenu4).setOnClickListener(mOnClick);
        findViewById(R.id.btnMenu5).setOnClickListener(mOnClick);
        findViewById(R.id.btnMenu6).setOnClickListener(mOnClick);
    }

    private void setTitle() {
        // Falls back to the eq_id when the name is empty. It runs on every resume, so the title
        // follows whatever the shared map holds at that point.
        if (StringUtil.isEmptyString(bluetoothLock.get("eq_name").toString())) {
            textActionbarTitle.setText(bluetoothLock.get("eq_id").toString());
        } else {
            textActionbarTitle.setText(bluetoothLock.get("eq_name").toString());
        }
    }

    @Override
    public void finish() {
        // A pending scan timeout means the spinner is still showing, so it is hidden and the
        // timeout is removed before closing.
        if (mHandler.hasMessages(ACTION_FINISH_SCAN)) {
            showScanProgressBar(false);
        }
        super.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setTitle();
    }

    private void showScanProgressBar(boolean visiable) {
        if (visiable) {
            // If the Bluetooth start call returns false, the request is treated as a hide: no
            // timeout is set and the spinner stays off.
            visiable = mBluetoothUtil.start(this, mBluetoothResponse);
        }
        mBluetoothResponse.isScan = visiable;
        // Any earlier timeout is always cleared first, so repeated calls leave at most one pending
        // five-second timeout.
        mHandler.removeMessages(ACTION_FINISH_SCAN);
        if (visiable) {
            mHandler.sendEmptyMessageDelayed(ACTION_FINISH_SCAN, 1000 * 5);
            imgCover.setVisibility(View.VISIBLE);
            if (operatingAnim == null) {
                initAnim();
            }
            imgCover.startAnimation(operatingAnim);
            // For products flagged fWithOutScanConnect that have a stored address, a scan result
            // is fed in by hand using eq_id as the name. It matches at once and goes straight to
            // connect without waiting for a real scan hit.
            if (product.getFunction2().contains(DeviceManager.fWithOutScanConnect) && bluetoothLock.get("eq_address") != null) {
                mBluetoothResponse.leScanListener(bluetoothLock.get("eq_address").toString(), bluetoothLock.get("eq_id").toString());
            }
        } else {
            imgCover.setVisibility(View.GONE);
            imgCover.clearAnimation();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK reply to request 9998 restarts the scan.
        if (requestCode == 9998 && Activity.RESULT_OK == resultCode) {
            showScanProgressBar(true);
        } else if (resultCode == Activity.RESULT_OK && (requestCode == 8888)) {
            if (data.getBooleanExtra("DELETE", false)) {
                finish();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The scan starts only if every entry in grantResults is granted. An empty results array
        // also passes the loop and starts the scan.
        if (requestCode == 9999) {
            for (int rs : grantResults) {
                if (rs != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            showScanProgressBar(true);
        }
    }

    private class BluetoothResponse extends BluetoothBaseResponse {
        /**
         * Set when a matching scan result begins a connection, and cleared on disconnect, close or
         * failed connect. While true, every click in mOnClick is ignored.
         */
        private boolean isConnect = false;
        private boolean isScan = false;

        @Override
        public void leScanListener(final String address, String name) {
            // Locks on the activity so the name check and the isConnect update of one scan result
            // finish before another is handled. UI work and the connect call go to the main
            // thread.
            synchronized (BT_Activity_Device_Common_KR.this) {
                super.leScanListener(address, name);
                if (name.equals(bluetoothLock.get("eq_id").toString())) {
                    isConnect = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showScanProgressBar(false);
                            getLoading().show(getString(R.string.connecting) + " . . . ");
                            mBluetoothUtil.connect(address, mBluetoothResponse);
                        }
                    });
                }
            }
        }

        @Override
        public void connectListener(String address, final String name) {
            super.connectListener(address, name);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The open command is sent only when the connected device's name is this
                    // lock's eq_id.
                    if (name.equals(bluetoothLock.get("eq_id").toString())) {
                        getLoading().show(getString(R.string.opening) + " . . . ");
                        mBluetoothUtil.open_();
                    }
                }
            });
        }

        @Override
        public void disconnectListener(String address, String name) {
            super.disconnectListener(address, name);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Each way a connection can end clears isConnect so the buttons respond again,
                    // hides the loading dialog and reloads the last-open info.
                    isConnect = false;
                    getLoading().dismiss();
                    updateOpenInfo();
                }
            });
        }

        @Override
        public void connectFailListener(int status, String address) {
            super.connectFailListener(status, address);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isConnect = false;
                    getLoading().dismiss();
                    alert(R.string.connectOnFail);
                    updateOpenInfo();
                }
            });
        }


        @Override
        public void deviceClose(String address, String name) {
            super.deviceClose(address, name);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isConnect = false;
                    getLoading().dismiss();
                    updateOpenInfo();
                }
            });
        }

        @Override
        public void onUnknownError() {
            super.onUnknownError();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An unknown error stops scanning and drops the connection, then tells the
                    // user.
                    mBluetoothUtil.stopScanAndDisconnect();
                    alert(R.string.unknownError);
                }
            });
        }

        @Override
        public void onQueryLockDetails(final int result, String address, final Float battery, String setting, Integer version) {
            super.onQueryLockDetails(result, address, battery, setting, version);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A result of 0 means success. The battery level is saved only when the
                    // current user is the lock's admin.
                    if (result == 0) {// 成功
                        if (DeviceManager.isDeviceAdmin(bluetoothLock))
                            DeviceManager.saveDeviceBattery(bluetoothLock, battery);
                    }
                }
            });
        }

        @Override
        public void onUnlock(final int result) {
            super.onUnlock(result);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The link is closed whatever the result. Success plays the buzzer or
                    // vibration if the user enabled them, starts the six-step countdown that
                    // blocks a repeat unlock, and adds an unlock record before starting the record
                    // manager's task.
                    mBluetoothUtil.stopScanAndDisconnect();
                    if (result == 0) {// 成功
                        if (DataManager.getUser().getBuzzerUnLock())
                            DeviceManager.openMusic(mContext);
                        if (DataManager.getUser().getShockUnlock())
                            DeviceManager.openShock(mContext);
                        btnUnlock.setTag(6);
                        mHandler.sendEmptyMessage(ACTION_UNLOCK_LEFT_TIME);
                        UnlockRecordManager.getInstance().addRecord(bluetoothLock);
                        UnlockRecordManager.getInstance().startTask();
                    } else {
                        alertErrorCode(result);
                    }
                }
            });
        }
    }

}

/*
 * Drives the control screen for one Bluetooth lock, using the device record that DataManager holds
 * under the "eq_id" intent extra; that record's product features decide which controls and admin
 * menus appear. An unlock, lock, normal-open or mute tap starts a timed scan through the shared
 * BluetoothUtil. When a scan result's name equals the record's "eq_id", BluetoothResponse connects
 * and chains callbacks: admins set the lock time, read battery details, open or close, then read
 * unlock records, delete them on the lock and upload them; non-admins go straight to open or
 * close. Dialog_DeviceOpening shows each step from the shared mOpenState, and openFinish settles
 * it when the link ends. Mute (action 2) uses BluetoothResponseMute and falls back to a Tuya cloud
 * call in gunBoxMute.
 */
package com.drasalin.elock.activity.main.next.device.doorLock;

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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.base.util.AndroidUtil;
import com.base.util.CommonUtils;
import com.base.util.ResourceUtil;
import com.base.util.StringUtil;
import com.base.widgets.StatusBarUtil;
import com.drasalin.elock.R;
import com.drasalin.elock.activity.main.next.device.Activity_DynPasswordRecord;
import com.drasalin.elock.activity.main.next.device.Activity_SendKey;
import com.drasalin.elock.activity.main.next.device.Activity_SendPassword;
import com.drasalin.elock.activity.main.next.device.Activity_UnlockRecord;
import com.drasalin.elock.activity.main.next.device.Activity_UserKey;
import com.drasalin.elock.activity.main.next.device.Activity_WarningRecord;
import com.drasalin.elock.activity.main.next.device.DeviceControllerGunBox;
import com.drasalin.elock.activity.main.next.device.doorNetwork.Activity_Device_NetBox_Controller;
import com.drasalin.elock.bean.OpenInfo;
import com.drasalin.elock.dialog.DialogListener;
import com.drasalin.elock.dialog.Dialog_DeviceOpening;
import com.drasalin.elock.main.activity.MyBaseActivity;
import com.drasalin.elock.main.bean.Product;
import com.drasalin.elock.main.bluetooth.BluetoothBaseResponse;
import com.drasalin.elock.main.bluetooth.BluetoothUtil;
import com.drasalin.elock.main.data.DataManager;
import com.drasalin.elock.main.data.DeviceManager;
import com.drasalin.elock.main.data.UnlockRecordManager;
import com.drasalin.elock.main.net.HttpAction;
import com.drasalin.elock.main.net.HttpActionResponse;
import com.drasalin.elock.main.net.bean.UnlockRecordDO;
import com.lannerix.bean.UnlockRecord;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class BT_Activity_Device_Common extends MyBaseActivity {

    /**
     * Scan-timeout message, posted 3 s (mute) or 5 s (lock) after a scan starts;
     * showScanProgressBar(false) removes it, so it only fires when no matching device was picked
     * up in time.
     */
    private final int ACTION_FINISH_SCAN = -1;
    /**
     * Countdown tick message; onUnlock sends the first one right away and each tick reschedules
     * the next until the count goes below zero.
     */
    private final int ACTION_UNLOCK_LEFT_TIME = 1;
    /**
     * Built with no Looper argument, so it binds to the thread creating the activity, and every
     * message is handled there.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                // Timeout path: hide the scan indicator and release Bluetooth; the mute request
                // then tries the cloud route, while lock operations just report that the device
                // was not found.
                case ACTION_FINISH_SCAN:
                    showScanProgressBar(false);
                    mBluetoothUtil.stopScanAndDisconnect();
                    if (action == 2) {
                        gunBoxMute();
                    } else {
                        alert(R.string.deviceNotFind);
                    }
                    break;
                case ACTION_UNLOCK_LEFT_TIME: {
                    // count down the seconds left before the lock can be operated again
                    btnUnlock.setTag((Integer) btnUnlock.getTag() - 1);
                    // Worked trace: onUnlock sets the tag to 6, so the first tick shows 5, then 4,
                    // then 3 about 2.2 s in (closing the dialog), down to 0. The next tick takes
                    // it to -1, which resets the tag to 0 and blanks the text, about 6.6 s in
                    // total.
                    int number = (Integer) btnUnlock.getTag();
                    if (number >= 0) {
                        leftTime.setText(number + "");
                        if (number == 3) {
                            mDialog_DeviceOpening.dismiss();
                        }
                        mHandler.sendEmptyMessageDelayed(ACTION_UNLOCK_LEFT_TIME, 1100);
                    } else {
                        btnUnlock.setTag(0);
                        leftTime.setText("");
                        mHandler.removeMessages(ACTION_UNLOCK_LEFT_TIME);
                    }
                }
                break;
            }
        }
    };
    /**
     * View references; most are looked up in setActionBar or initView and wired to mOnClick in
     * setListener.
     */
    TextView textActionbarTitle;
    ImageView checkBoxNormalOpen;
    ImageView checkBoxGunBoxMute;
    TextView leftTime;
    /**
     * Holds whichever admin menu layout initView inflates; it is hidden for non-admin users.
     */
    LinearLayout viewAdminBox;
    /**
     * Besides being a control, its tag carries the countdown as an Integer, read by the click
     * guard, the handler and finish.
     */
    View btnUnlock;
    View imgUnlockDown;
    View viewOpen;
    View viewOpenClose;
    TextView textUnlockTip;
    View imgCover;
    View imgUnlockUp;
    View btnMenu1;
    View btnMenu2;
    View btnMenu3;
    View btnMenu4;
    View btnMenu5;
    View btnMenu6;
    View btnMenu7;
    View btnMenu8;
    View btnMenu9;

    TextView textConnectNetBox;

    TextView textLastDate;
    TextView textLastBattery;

    /**
     * Replaced by the value setTime returns in connectListener, and shown in the dialog once
     * onSetTime reports success.
     */
    Date initTime = new Date();
    /**
     * Used both for the last-open date line and for the time shown in the dialog; the pattern
     * combines a string resource with AndroidUtil.getPointInTime().
     */
    SimpleDateFormat sdf = new SimpleDateFormat(getStr(R.string.timeFormat1) + " "
            + AndroidUtil.getPointInTime());
    /**
     * Device record looked up in onCreate; the keys read across this screen include "eq_id",
     * "eq_name", "eq_c_id", "eq_address", "eq_timezone", "eq_network", "eq_tuya_pid" and
     * "eq_tuya_device_id".
     */
    Map<String, Object> bluetoothLock;
    Product product;
    Dialog_DeviceOpening mDialog_DeviceOpening;
    /**
     * Battery text returned by DeviceManager.saveDeviceBattery in onQueryLockDetails, then passed
     * to the dialog.
     */
    String batteryStr = "";
    /**
     * Selects the operation: 0 calls openDoor, 1 calls closeDoor, and 2 takes the mute path with
     * its own callback object and timeout.
     */
    int action = 0;
    /**
     * Second argument to openDoor; the normal-open control sets it to true, while unlock, the up
     * arrow and the down arrow set it to false.
     */
    boolean action2 = false;
    /**
     * Cloud device found in onResume; when the record has "eq_network", the net-box link is shown
     * only if this lookup succeeds.
     */
    DeviceBean deviceBean;
    /**
     * One listener serves the back, settings, unlock, normal-open, mute, menu and net-box
     * controls, branching on the view id.
     */
    View.OnClickListener mOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // While a lock connection is open, every tap is ignored, including back, so the
            // chained callbacks are not cut off mid-operation.
            if (mBluetoothResponse.isConnect) return;
            if (id == R.id.btnBack) {
                finish();
            } else if (id == R.id.checkBoxNormalOpen) {
                // A new operation may not start while the countdown is above zero, a scan is
                // running, or a scan timeout is still pending.
                if (((Integer) btnUnlock.getTag()) > 0 || mBluetoothResponse.isScan || mHandler.hasMessages(ACTION_FINISH_SCAN)) {
                    return;
                }
                // Same open command as btnUnlock, but with action2 set to true.
                action = 0;
                action2 = true;
                showScanProgressBar(true);
            } else if (id == R.id.btnUnlock) {
                if (((Integer) btnUnlock.getTag()) > 0 || mBluetoothResponse.isScan || mHandler.hasMessages(ACTION_FINISH_SCAN)) {
                    return;
                }
                action = 0;
                action2 = false;
                showScanProgressBar(true);
            } else if (id == R.id.imgUnlockUp) {
                if (((Integer) btnUnlock.getTag()) > 0 || mBluetoothResponse.isScan || mHandler.hasMessages(ACTION_FINISH_SCAN)) {
                    return;
                }
                action = 0;
                action2 = false;
                showScanProgressBar(true);
            } else if (id == R.id.imgUnlockDown) {
                if (((Integer) btnUnlock.getTag()) > 0 || mBluetoothResponse.isScan || mHandler.hasMessages(ACTION_FINISH_SCAN)) {
                    return;
                }
                // The down arrow closes the lock instead of opening it; every other step matches
                // the up arrow.
                action = 1;
                action2 = false;
                showScanProgressBar(true);
            } else if (id == R.id.checkBoxGunBoxMute) {
                // The mute guard checks the mute callback's scan flag rather than the lock one,
                // because the two scans keep separate state.
                if (((Integer) btnUnlock.getTag()) > 0 || mBluetoothResponseMute.isScan || mHandler.hasMessages(ACTION_FINISH_SCAN)) {
                    return;
                }
                // action2 is left as it was; nothing on the mute path reads it.
                action = 2;
                showScanProgressBar(true);
            } else if (id == R.id.btnRight) {
                // Each navigation branch hides the scan indicator and stops Bluetooth before
                // leaving, so no scan or link keeps running behind the next screen.
                showScanProgressBar(false);
                mBluetoothUtil.stopScanAndDisconnect();
                // Request code 8888 is matched in onActivityResult, which closes this screen when
                // the settings screen reports a deletion.
                startNewActivityForResult(
                        new Intent().putExtra("eq_id",
                                bluetoothLock.get("eq_id").toString()),
                        BT_Activity_Device_MoreSettings.class, 8888);
            } else if (id == R.id.btnMenu1) {
                showScanProgressBar(false);
                mBluetoothUtil.stopScanAndDisconnect();
                // The menu screens receive this screen's own launch intent, so they start with the
                // same extras.
                startNewActivity(getIntent(), Activity_SendKey.class);
            } else if (id == R.id.btnMenu2) {
                showScanProgressBar(false);
                mBluetoothUtil.stopScanAndDisconnect();
                startNewActivity(getIntent(), Activity_SendPassword.class);
            } else if (id == R.id.btnMenu3) {
                showScanProgressBar(false);
                mBluetoothUtil.stopScanAndDisconnect();
                startNewActivity(getIntent(), Activity_UserKey.class);
            } else if (id == R.id.btnMenu4) {
                showScanProgressBar(false);
                mBluetoothUtil.stopScanAndDisconnect();
                startNewActivity(getIntent(), Activity_DynPasswordRecord.class);
            } else if (id == R.id.btnMenu5) {
                showScanProgressBar(false);
                mBluetoothUtil.stopScanAndDisconnect();
                startNewActivity(getIntent(), Activity_UnlockRecord.class);
            } else if (id == R.id.btnMenu7) {
                showScanProgressBar(false);
                mBluetoothUtil.stopScanAndDisconnect();
                startNewActivity(getIntent(), BT_Activity_Device_Finger.class);
            } else if (id == R.id.btnMenu8) {
                showScanProgressBar(false);
                mBluetoothUtil.stopScanAndDisconnect();
                startNewActivity(getIntent(), BT_Activity_Device_Card.class);
            } else if (id == R.id.btnMenu9) {
                showScanProgressBar(false);
                mBluetoothUtil.stopScanAndDisconnect();
                startNewActivity(getIntent(),
                        Activity_WarningRecord.class);
            } else if (id == R.id.textConnectNetBox) {
                showScanProgressBar(false);
                mBluetoothUtil.stopScanAndDisconnect();
                startNewActivity(getIntent(), Activity_Device_NetBox_Controller.class);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When no record matches the "eq_id" extra, the screen returns RESULT_OK with
        // "deviceNotFount" set and stops before init, so the rest of the class can read
        // bluetoothLock without null checks.
        super.onCreate(savedInstanceState);
        bluetoothLock = DataManager.getDeviceData().get(
                getIntent().getStringExtra("eq_id"));
        if (bluetoothLock == null) {
            setResult(RESULT_OK, new Intent().putExtra("deviceNotFount", true));
            forceFinish();
            return;
        }
        // The product's getFunction2() feature list drives the menu layout, the visible rows and
        // the scan shortcut.
        product = DeviceManager.getProductByDevice(bluetoothLock);
        init(this, R.layout.activity_device_lock_common);
    }

    @Override
    protected void setActionBar() {
        // Sets the title view and wires the back and settings buttons; the title text itself is
        // filled in setTitle on each resume.
        StatusBarUtil.setWindowStatusBarColor(BT_Activity_Device_Common.this, R.color.app_style);
        textActionbarTitle = (TextView) findViewById(R.id.textActionbarTitle);
        findViewById(R.id.btnBack).setOnClickListener(mOnClick);
        ImageView imgRight = (ImageView) findViewById(R.id.imgRight);
        imgRight.setImageDrawable(ResourceUtil.getDrawable(R.drawable.icon_setting));
        findViewById(R.id.btnRight).setOnClickListener(mOnClick);
    }


    @Override
    protected void initView() {
        textUnlockTip = (TextView) findViewById(R.id.textUnlockTip);
        imgUnlockUp = findViewById(R.id.imgUnlockUp);
        imgUnlockDown = findViewById(R.id.imgUnlockDown);
        btnUnlock = findViewById(R.id.btnUnlock);
        // The tag starts at 0 so the Integer casts in the click guard and in finish work before
        // any unlock has happened.
        btnUnlock.setTag(0);

        viewOpen = findViewById(R.id.viewOpen);
        viewOpenClose = findViewById(R.id.viewOpenClose);

        imgCover = findViewById(R.id.imgCover);
        textConnectNetBox = (TextView) findViewById(R.id.textConnectNetBox);

        checkBoxNormalOpen = (ImageView) findViewById(R.id.checkBoxNormalOpen);
        checkBoxGunBoxMute = (ImageView) findViewById(R.id.checkBoxGunBoxMute);
        viewAdminBox = (LinearLayout) findViewById(R.id.viewAdminBox);

        // The first matching branch wins. Example: fingerprint and fDyn3 without card skips the
        // first three tests and gets the common_finger menu; card alone without fingerprint fails
        // every test and gets the plain common menu. Product type 3 with mute always gets the safe
        // box menu.
        if (product.getProduct() == 3 && product.getFunction2().contains(DeviceManager.fMute)) {
            viewAdminBox.addView(View.inflate(mContext, R.layout.activity_device_common_menu_common_safe_box, null));
        } else if (product.getFunction2().contains(DeviceManager.fFingerprint)
                && product.getFunction2().contains(DeviceManager.fCard)
                && (product.getFunction2().contains(DeviceManager.fDyn1) || product.getFunction2().contains(DeviceManager.fDyn3))) {
            viewAdminBox.addView(View.inflate(mContext, R.layout.activity_device_common_menu_finger_pasword_card, null));
        } else if (product.getFunction2().contains(DeviceManager.fFingerprint)
                && !product.getFunction2().contains(DeviceManager.fCard)
                && !product.getFunction2().contains(DeviceManager.fDyn1)
                && !product.getFunction2().contains(DeviceManager.fDyn3)) {
            viewAdminBox.addView(View.inflate(mContext, R.layout.activity_device_common_menu_finger, null));
        } else if (product.getFunction2().contains(DeviceManager.fFingerprint)
                && !product.getFunction2().contains(DeviceManager.fCard)
                && (product.getFunction2().contains(DeviceManager.fDyn1) || product.getFunction2().contains(DeviceManager.fDyn3))) {
            viewAdminBox.addView(View.inflate(mContext, R.layout.activity_device_common_menu_common_finger, null));
        } else if (!product.getFunction2().contains(DeviceManager.fFingerprint)
                && !product.getFunction2().contains(DeviceManager.fCard)
                && !product.getFunction2().contains(DeviceManager.fDyn1)
                && !product.getFunction2().contains(DeviceManager.fDyn3)) {
            viewAdminBox.addView(View.inflate(mContext, R.layout.activity_device_common_menu_common_ble, null));
        } else {
            viewAdminBox.addView(View.inflate(mContext, R.layout.activity_device_common_menu_common, null));
        }

        // Locks with fUnlockOpenClose show the open and close arrows; all others show the single
        // open control with its tip text.
        if (product.getFunction2().contains(DeviceManager.fUnlockOpenClose)) {
            viewOpenClose.setVisibility(View.VISIBLE);
            viewOpen.setVisibility(View.GONE);
            textUnlockTip.setVisibility(View.GONE);
        } else {
            viewOpenClose.setVisibility(View.GONE);
            viewOpen.setVisibility(View.VISIBLE);
            textUnlockTip.setVisibility(View.VISIBLE);
        }

        // The normal-open and mute rows appear only for products that list those features.
        findViewById(R.id.vieNormalOpen).setVisibility(
                product.getFunction2().contains(DeviceManager.fNormalOpen) ? View.VISIBLE
                        : View.GONE);
        findViewById(R.id.vieGunBoxMute).setVisibility(
                product.getFunction2().contains(DeviceManager.fMute) ? View.VISIBLE
                        : View.GONE);

        // The admin menu is still looked up when hidden; ids a given menu layout lacks come back
        // null, which is why setListener null-checks each menu button.
        viewAdminBox.setVisibility(!DeviceManager.isDeviceAdmin(bluetoothLock)?View.GONE:View.VISIBLE);
        btnMenu1 = viewAdminBox.findViewById(R.id.btnMenu1);

        btnMenu2 = viewAdminBox.findViewById(R.id.btnMenu2);
        btnMenu3 = viewAdminBox.findViewById(R.id.btnMenu3);
        btnMenu4 = viewAdminBox.findViewById(R.id.btnMenu4);
        btnMenu5 = viewAdminBox.findViewById(R.id.btnMenu5);
        btnMenu6 = viewAdminBox.findViewById(R.id.btnMenu6);
        btnMenu7 = viewAdminBox.findViewById(R.id.btnMenu7);
        btnMenu8 = viewAdminBox.findViewById(R.id.btnMenu8);
        btnMenu9 = viewAdminBox.findViewById(R.id.btnMenu9);

        // Looked up inside the admin menu, so the countdown text appears there.
        leftTime = (TextView) viewAdminBox.findViewById(R.id.leftTime);

        textLastDate = (TextView) findViewById(R.id.textLastDate);
        textLastBattery = (TextView) findViewById(R.id.textLastBattery);
    }

    @Override
    protected void initData() {
        // Both dialog callbacks are empty; the dialog only displays progress.
        mDialog_DeviceOpening = new Dialog_DeviceOpening(mContext, new DialogListener() {

            @Override
            public void onCancel(Integer v) {
            }

            @Override
            public void onConfirm(Integer action, Object data) {
            }
        });
        // Fills the last-open lines, then forces the idle scan state, which hides the cover and
        // clears any pending timeout.
        updateOpenInfo();
        showScanProgressBar(false);
    }

    @Override
    protected void setListener() {
        // Menu buttons are wired only when present in the inflated menu layout.
        btnUnlock.setOnClickListener(mOnClick);
        textConnectNetBox.setOnClickListener(mOnClick);
        imgUnlockUp.setOnClickListener(mOnClick);
        imgUnlockDown.setOnClickListener(mOnClick);
        checkBoxNormalOpen.setOnClickListener(mOnClick);
        checkBoxGunBoxMute.setOnClickListener(mOnClick);
        if (btnMenu1 != null)
            btnMenu1.setOnClickListener(mOnClick);
        if (btnMenu2 != null)
            btnMenu2.setOnClickListener(mOnClick);
        if (btnMenu3 != null)
            btnMenu3.setOnClickListener(mOnClick);
        if (btnMenu4 != null)
            btnMenu4.setOnClickListener(mOnClick);
        if (btnMenu5 != null)
            btnMenu5.setOnClickListener(mOnClick);
        if (btnMenu6 != null)
            btnMenu6.setOnClickListener(mOnClick);
        if (btnMenu7 != null)
            btnMenu7.setOnClickListener(mOnClick);
        if (btnMenu8 != null)
            btnMenu8.setOnClickListener(mOnClick);
        if (btnMenu9 != null)
            btnMenu9.setOnClickListener(mOnClick);
        textConnectNetBox.setOnClickListener(mOnClick);
    }

    void setTitle() {
        // Falls back to the device id when the stored name is empty; this runs on every resume.
        if (StringUtil.isEmptyString(bluetoothLock.get("eq_name").toString())) {
            textActionbarTitle.setText(bluetoothLock.get("eq_id").toString());
        } else {
            textActionbarTitle.setText(bluetoothLock.get("eq_name").toString());
        }
    }

    @Override
    public void finish() {
        // Hands the remaining countdown seconds and the device id back to the caller as the
        // result.
        if (btnUnlock.getTag() != null) {
            setResult(
                    RESULT_OK,
                    new Intent()
                            .putExtra("time", ((Integer) btnUnlock.getTag()).intValue())
                            .putExtra("device",
                                    bluetoothLock.get("eq_id").toString()));
        }
        // A pending timeout means a scan is still shown; hiding it removes that message so the
        // handler does not act after the screen closes.
        if (mHandler.hasMessages(ACTION_FINISH_SCAN)) {
            showScanProgressBar(false);
        }
        super.finish();
    }

    @Override
    protected void onResume() {
        // When "eq_network" is missing but "eq_tuya_pid" is present, the cloud device is looked up
        // by "eq_tuya_device_id", and the net-box link's visibility is left as it was.
        super.onResume();
        setTitle();
        if (bluetoothLock.get("eq_network") != null) {
            deviceBean = DataManager.getTuyaDevice(bluetoothLock.get("eq_network").toString());
            textConnectNetBox.setVisibility(deviceBean == null ? View.GONE : View.VISIBLE);
        } else if (bluetoothLock.get("eq_tuya_pid") != null) {
            deviceBean = DataManager.getTuyaDevice(bluetoothLock.get("eq_tuya_device_id").toString());
        }
    }

    private Animation operatingAnim;

    /**
     * Loaded lazily on the first scan; the linear interpolator keeps the spin at constant speed.
     */
    private void initAnim() {
        operatingAnim = AnimationUtils.loadAnimation(mContext,
                R.anim.loading_dialog_progressbar);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
    }

    private OpenInfo mOpenInfo;

    /**
     * Only admins see the last-open date and battery, and each line stays hidden when its value is
     * missing.
     */
    private void updateOpenInfo() {
        mOpenInfo = DeviceManager.getLastOpenInfo(bluetoothLock.get("eq_id")
                .toString());
        if (DeviceManager.isDeviceAdmin(bluetoothLock)) {
            if (mOpenInfo.getDate() != null) {
                textLastDate.setVisibility(View.VISIBLE);
                textLastDate.setText(getString(R.string.lastOpenDate) + ": " + sdf.format(mOpenInfo.getDate()));
            } else {
                textLastDate.setVisibility(View.GONE);
            }
            if (!StringUtil.isEmptyString(mOpenInfo.getBatteryStr())) {
                textLastBattery.setVisibility(View.VISIBLE);
                textLastBattery.setText(getString(R.string.battery) + ": " + mOpenInfo.getBatteryStr());
            } else {
                textLastBattery.setVisibility(View.GONE);
            }
        } else {
            textLastBattery.setVisibility(View.GONE);
            textLastDate.setVisibility(View.GONE);
        }

    }

    /**
     * Redraws the dialog from the shared state; each callback step calls it after updating a
     * field.
     */
    private void showDialog() {
        mDialog_DeviceOpening.show(mOpenState);
    }

    /**
     * Created afresh each time a scan match starts an operation; any step still at -1 when
     * openFinish runs is set to 0.
     */
    private Dialog_DeviceOpening.OpenState mOpenState;

    void openFinish() {
        // Success is read from stateOpen before the -1 values are cleared. Example: a link that
        // drops after the time is set but before the battery step ends with battery 0, open 0 and
        // success 0.
        mOpenState.stateSuccess = mOpenState.stateOpen == 1 ? 1 : 0;
        if (mOpenState.stateFind == -1) {
            mOpenState.stateFind = 0;
        }
        if (mOpenState.stateConnect == -1) {
            mOpenState.stateConnect = 0;
        }
        if (mOpenState.stateInitTime == -1) {
            mOpenState.stateInitTime = 0;
        }
        if (mOpenState.stateBattery == -1) {
            mOpenState.stateBattery = 0;
        }
        if (mOpenState.stateOpen == -1) {
            mOpenState.stateOpen = 0;
        }
        // The dialog is cancelled and then shown again with the final state, and the last-open
        // lines are refreshed.
        mDialog_DeviceOpening.cancel(true);
        showDialog();
        updateOpenInfo();
    }

    private void doUnlockBatch(String deviceid, List<UnlockRecordDO> urdos) {
        // Sends the collected records as one encoded batch with code 212; the response object does
        // nothing specific here.
        HttpAction.getInstance().doUnlockBatch(new HttpActionResponse(), 212,
                deviceid, HttpAction.getInstance().unlockBatchEncode(urdos));
    }

    /**
     * Lock-operation callbacks; the BluetoothUtil instance is the shared singleton, also used by
     * the mute path.
     */
    BluetoothResponse mBluetoothResponse = new BluetoothResponse();
    BluetoothUtil mBluetoothUtil = BluetoothUtil.getInstance();

    private void showScanProgressBar(boolean isShow) {
        // In both branches a show request starts a scan, and if start returns false the request
        // becomes a hide. The old timeout is cleared and a new one posted only when the scan is
        // running.
        if (action == 2) {
            if (isShow) {
                isShow = mBluetoothUtil.start(this, mBluetoothResponseMute);
            }
            mBluetoothResponseMute.isScan = isShow;
            mHandler.removeMessages(ACTION_FINISH_SCAN);
            if (isShow) {
                mHandler.sendEmptyMessageDelayed(ACTION_FINISH_SCAN, 3 * 1000);
                // The mute path uses the loading dialog, while the lock path spins the cover image
                // instead.
                getLoading().show("");

                // Products with fWithOutScanConnect and a stored address skip waiting for a scan
                // result: the listener is called directly with that address and "eq_id" as the
                // name, which passes its own checks and connects.
                if (product.getFunction2().contains(DeviceManager.fWithOutScanConnect)
                        && bluetoothLock.get("eq_address") != null) {
                    mBluetoothResponseMute.leScanListener(bluetoothLock.get("eq_address").toString(), bluetoothLock.get("eq_id").toString());
                }
            } else {
                getLoading().dismiss();
            }
        } else {
            if (isShow) {
                isShow = mBluetoothUtil.start(this, mBluetoothResponse);
            }
            mBluetoothResponse.isScan = isShow;
            mHandler.removeMessages(ACTION_FINISH_SCAN);
            if (isShow) {
                mHandler.sendEmptyMessageDelayed(ACTION_FINISH_SCAN, 5 * 1000);
                imgCover.setVisibility(View.VISIBLE);
                if (operatingAnim == null) {
                    initAnim();
                }
                imgCover.startAnimation(operatingAnim);

                // Same direct-connect shortcut as the mute branch, fed to the lock callback
                // object.
                if (product.getFunction2().contains(DeviceManager.fWithOutScanConnect)
                        && bluetoothLock.get("eq_address") != null) {
                    mBluetoothResponse.leScanListener(bluetoothLock.get("eq_address").toString(), bluetoothLock.get("eq_id").toString());
                }
            } else {
                imgCover.setVisibility(View.GONE);
                imgCover.clearAnimation();
            }
        }
    }

    /**
     * Each callback calls super, then posts its view and state work with runOnUiThread, so the
     * chain runs on the UI thread.
     */
    private class BluetoothResponse extends BluetoothBaseResponse {
        private boolean isScan = false;
        private boolean isConnect = false;

        @Override
        public void leScanListener(final String address, final String name) {
            // Locking on the activity, which the mute callbacks also do, makes the check-and-clear
            // of isScan atomic; the first matching result wins and later ones return early.
            synchronized (BT_Activity_Device_Common.this) {
                super.leScanListener(address, name);
                if (!isScan)
                    return;
                // A result counts as a match only if its name equals the record's "eq_id".
                if (!name.equals(bluetoothLock.get("eq_id").toString()))
                    return;
                if (isConnect)
                    return;
                // Cleared before posting, so results that arrive while the post is queued are
                // ignored.
                isScan = false;
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        showScanProgressBar(false);
                        mOpenState = new Dialog_DeviceOpening.OpenState();
                        mOpenState.stateFind = 1;
                        // Set here and cleared by the disconnect, failure and close callbacks;
                        // while it is true, mOnClick ignores taps.
                        isConnect = true;
                        mDialog_DeviceOpening.cancel(false);
                        if (DeviceManager.isDeviceAdmin(bluetoothLock)) {
                            // Model 1 for admins and 0 otherwise, matching the admin steps that
                            // follow in connectListener.
                            mDialog_DeviceOpening.setModel(1);
                        } else {
                            mDialog_DeviceOpening.setModel(0);
                        }
                        mDialog_DeviceOpening.setDevice(bluetoothLock.get("eq_name").toString());
                        showDialog();
                        mBluetoothUtil.connect(address,
                                BT_Activity_Device_Common.this.mBluetoothResponse);
                    }
                });
            }
        }

        @Override
        public void connectListener(String address, String name) {
            super.connectListener(address, name);
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mOpenState.stateConnect = 1;
                    showDialog();
                    if (DeviceManager.isDeviceAdmin(bluetoothLock)) {
                        initTime = mBluetoothUtil.setTime(bluetoothLock);
                    } else {
                        if (action == 0) {
                            mBluetoothUtil.openDoor(bluetoothLock, action2);
                        } else {
                            mBluetoothUtil.closeDoor(bluetoothLock);
                        }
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
                    isConnect = false;
                    openFinish();
                }
            });
        }

        @Override
        public void connectFailListener(int errorCode, String name) {
            super.connectFailListener(errorCode, name);
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    isConnect = false;
                    openFinish();
                    alert(R.string.connectOnFail);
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
                    openFinish();
                }
            });
        }

        @Override
        public void onUnknownError() {
            super.onUnknownError();
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mBluetoothUtil.stopScanAndDisconnect();
                    alert(R.string.unknownError);
                }
            });
        }

        @Override
        public void onSetTime(final int result) {
            super.onSetTime(result);
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Result 0 records the time step and moves on to the details query by
                    // "eq_c_id". Result -2 marks the step 0 but still continues. Any other code
                    // stops Bluetooth and shows that code.
                    if (result == 0 && DeviceManager.isDeviceAdmin(bluetoothLock)) {
                        mDialog_DeviceOpening.setTime(sdf.format(initTime));
                        mOpenState.stateInitTime = 1;
                        showDialog();
                        mBluetoothUtil.queryLockDetails(bluetoothLock.get("eq_c_id")
                                .toString());
                    } else if (result == -2) {
                        mOpenState.stateInitTime = 0;
                        showDialog();
                        mBluetoothUtil.queryLockDetails(bluetoothLock.get("eq_c_id")
                                .toString());
                    } else {
                        mBluetoothUtil.stopScanAndDisconnect();
                        alertErrorCode(result);
                    }
                }
            });
        }

        @Override
        public void onQueryLockDetails(final int result, String address,
                                       final Float battery, String versionNum, Integer bootTime) {
            super.onQueryLockDetails(result, address, battery, versionNum,
                    bootTime);
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Same three-way handling as onSetTime: 0 saves and shows the battery, -2
                    // skips it, and either one then sends open or close according to action; other
                    // codes abort.
                    if (result == 0 && DeviceManager.isDeviceAdmin(bluetoothLock)) {
                        batteryStr = DeviceManager.saveDeviceBattery(bluetoothLock,
                                battery);
                        mDialog_DeviceOpening.setBattery(batteryStr);
                        mOpenState.stateBattery = 1;
                        showDialog();
                        if (action == 0) {
                            mBluetoothUtil.openDoor(bluetoothLock, action2);
                        } else {
                            mBluetoothUtil.closeDoor(bluetoothLock);
                        }
                    } else if (result == -2) {
                        mOpenState.stateBattery = 0;
                        showDialog();
                        if (action == 0) {
                            mBluetoothUtil.openDoor(bluetoothLock, action2);
                        } else {
                            mBluetoothUtil.closeDoor(bluetoothLock);
                        }
                    } else {
                        mBluetoothUtil.stopScanAndDisconnect();
                        alertErrorCode(result);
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
                    // On success the record buffer is emptied before the record query, so only
                    // this session's records are uploaded. Buzzer feedback applies only to
                    // opening, vibration to both, and the countdown starts at 6 seconds.
                    if (result == 0) {
                        mOpenState.stateOpen = 1;
                        showDialog();
                        unlockList.clear();
                        mBluetoothUtil.unlockRecord(bluetoothLock.get("eq_c_id")
                                .toString());
                        if (action == 0 && DataManager.getUser().getBuzzerUnLock()) {
                            DeviceManager.openMusic(mContext);
                        }
                        if (DataManager.getUser().getShockUnlock()) {
                            DeviceManager.openShock(mContext);
                        }
                        btnUnlock.setTag(6);
                        mHandler.sendEmptyMessage(ACTION_UNLOCK_LEFT_TIME);

                        // The local record is marked true for everything except closing (action
                        // 1), then the record manager's task is started.
                        UnlockRecordManager.getInstance().addRecord(bluetoothLock, action == 1 ? false : true);
                        UnlockRecordManager.getInstance().startTask();

                    } else {
                        mBluetoothUtil.stopScanAndDisconnect();
                        alertErrorCode(result);
                    }
                }
            });
        }

        /**
         * Parses the lock's ten-digit record stamps, two-digit year through minute.
         */
        public final SimpleDateFormat unlockdate = new SimpleDateFormat(
                "yyMMddHHmm");

        @Override
        public void onQueryUnlockRecord(final int result,
                                        final List<UnlockRecord> unlockRecords) {
            super.onQueryUnlockRecord(result, unlockRecords);
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // Results 0 and 1 are both accepted. Each record gets type 2, no location,
                        // the lock's operation type and its additional message as the user. Its
                        // time is parsed, then shifted from "eq_timezone" to the phone's default
                        // zone.
                        if (result == 0 || result == 1) {
                            if (unlockRecords != null) {
                                for (UnlockRecord ur : unlockRecords) {
                                    UnlockRecordDO urdo = new UnlockRecordDO();
                                    urdo.setLat(null);
                                    urdo.setLon(null);
                                    urdo.setType(2);
                                    urdo.setOperationType(ur.getOperationType());
                                    urdo.setUser(ur.getAdditionalMsg());
                                    urdo.setUnlockTime(CommonUtils
                                            .changeDateTimezone(
                                                    unlockdate.parse(ur
                                                            .getTime()),
                                                    bluetoothLock.get(
                                                            "eq_timezone").toString(),
                                                    TimeZone.getDefault()
                                                            .getID()).getTime());
                                    unlockList.add(urdo);
                                }
                                // Records are deleted on the lock only after every one has
                                // converted; a null list requests nothing more here.
                                mBluetoothUtil.deleteRecord(bluetoothLock.get(
                                        "eq_c_id").toString());
                            }
                        } else {
                            mBluetoothUtil.stopScanAndDisconnect();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        unlockList.clear();
                        mBluetoothUtil.stopScanAndDisconnect();
                    }
                }
            });
        }

        /**
         * Buffer filled by onQueryUnlockRecord and uploaded by onDeleteRecord; it is emptied on
         * each successful unlock.
         */
        List<UnlockRecordDO> unlockList = new ArrayList<UnlockRecordDO>();

        @Override
        public void onDeleteRecord(final int result) {
            super.onDeleteRecord(result);
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // The link is always closed here; records are uploaded only after the lock
                    // confirms the deletion and at least one was collected.
                    mBluetoothUtil.stopScanAndDisconnect();
                    if (result == 0 && !unlockList.isEmpty()) {
                        doUnlockBatch(bluetoothLock.get("eq_id").toString(),
                                unlockList);
                    }
                }
            });
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 9998 with RESULT_OK restarts the scan.
        if (RESULT_OK == resultCode && requestCode == 9998) {
            showScanProgressBar(true);
        } else if (resultCode == RESULT_OK && requestCode == 8888) {
            // A settings result carrying "DELETE" true closes this screen too.
            if (data.getBooleanExtra("DELETE", false)) {
                finish();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any denied permission stops here; the scan starts only when every entry was granted, and
        // an empty result array also counts as granted.
        if (requestCode == 9999) {
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            showScanProgressBar(true);
        }
    }

    void gunBoxMute() {
        // Cloud route for muting: it needs "eq_tuya_device_id" and a cached DeviceBean that is
        // online. Each path ends by dismissing the loading dialog, either directly or in the
        // callback.
        getLoading().show("");
        if (bluetoothLock.get("eq_tuya_device_id") != null) {
            DeviceBean deviceBean = DataManager.getTuyaDevice(bluetoothLock.get("eq_tuya_device_id").toString());
            if (deviceBean != null) {
                DeviceControllerGunBox mDeviceControllerGunBox = new DeviceControllerGunBox(deviceBean);
                if (!mDeviceControllerGunBox.isOnline()) {
                    alert(R.string.deviceOffline);
                    getLoading().dismiss();
                    return;
                }
                mDeviceControllerGunBox.setMute(new IResultCallback() {
                    @Override
                    public void onError(String code, String error) {
                        alert(R.string.fail);
                        getLoading().dismiss();
                    }

                    @Override
                    public void onSuccess() {
                        alert(R.string.success);
                        getLoading().dismiss();
                    }
                });
            } else {
                alert(R.string.deviceHasReseted);
                getLoading().dismiss();
            }
        } else {
            alert(R.string.deviceHasReseted);
            getLoading().dismiss();
        }
    }

    /**
     * Mute callbacks: match, connect, send gbSetMute, then disconnect and report. The loading
     * dialog stays up while connecting and is hidden on disconnect or close.
     */
    BluetoothResponseMute mBluetoothResponseMute = new BluetoothResponseMute();

    private class BluetoothResponseMute extends BluetoothBaseResponse {
        private boolean isScan = false;
        private boolean isConnect = false;

        @Override
        public void leScanListener(final String address, final String name) {
            // Same atomic match check as the lock callbacks, holding the same activity lock.
            synchronized (BT_Activity_Device_Common.this) {
                super.leScanListener(address, name);
                if (!isScan)
                    return;
                if (!name.equals(bluetoothLock.get("eq_id").toString()))
                    return;
                if (isConnect)
                    return;
                isScan = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showScanProgressBar(false);
                        getLoading().show("");
                        mBluetoothUtil.connect(address,
                                BT_Activity_Device_Common.this.mBluetoothResponseMute);
                    }
                });
            }
        }

        @Override
        public void connectListener(String address, final String name) {
            super.connectListener(address, name);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The connected device's name is checked again; a mismatch disconnects instead
                    // of sending the mute command.
                    if (!name.equals(bluetoothLock.get("eq_id").toString())) {
                        mBluetoothUtil.stopScanAndDisconnect();
                    } else {
                        mBluetoothUtil.gbSetMute(bluetoothLock);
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
                    isConnect = false;
                    getLoading().dismiss();
                }
            });
        }

        @Override
        public void connectFailListener(int errorCode, String name) {
            // A failed Bluetooth connection falls back to the cloud mute in gunBoxMute.
            super.connectFailListener(errorCode, name);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isConnect = false;
                    gunBoxMute();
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
                }
            });
        }

        @Override
        public void onUnknownError() {
            super.onUnknownError();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mBluetoothUtil.stopScanAndDisconnect();
                    alert(R.string.unknownError);
                }
            });
        }

        @Override
        public void onGbSetMute(final int result) {
            super.onGbSetMute(result);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Disconnects first, then reports success only for result 0.
                    mBluetoothUtil.stopScanAndDisconnect();
                    if (result == 0) {
                        alert(R.string.success);
                    } else {
                        alert(R.string.fail);
                    }
                }
            });
        }
    }
}

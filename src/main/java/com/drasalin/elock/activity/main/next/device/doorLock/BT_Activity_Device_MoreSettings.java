/*
 * Shows and changes the settings of one Bluetooth door lock, found by the "eq_id" extra in
 * DataManager's device data. initData decides which rows are visible from two inputs: whether the
 * user is the lock's admin, and the product's function flags. Non-admin users get their key type
 * and time window instead. Taps either send HTTP requests through mJYDHttpRequest (rename, delete,
 * share, network binding) or post an action code to mHandler. For a posted code, mHandler stores
 * it in actionType and starts a scan; when the lock is found, BluetoothResponse connects and sends
 * the command that matches actionType. The lock's replies then close the link and either show a
 * result, save GB state through updateGbState, or chain further calls: set time, fetch dynamic
 * passwords, write them, confirm to the server; and reset device, then delete key.
 */
package com.drasalin.elock.activity.main.next.device.doorLock;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.base.util.AndroidUtil;
import com.base.util.ResourceUtil;
import com.base.util.StringUtil;
import com.base.widgets.StatusBarUtil;
import com.base.widgets.SwitchButton;
import com.drasalin.elock.R;
import com.drasalin.elock.bean.DynPassword;
import com.drasalin.elock.dialog.DialogListener;
import com.drasalin.elock.dialog.Dialog_A_Confirmation;
import com.drasalin.elock.dialog.Dialog_A_EditText;
import com.drasalin.elock.dialog.Dialog_A_NumPassword;
import com.drasalin.elock.dialog.Dialog_A_TextPicker;
import com.drasalin.elock.dialog.Dialog_LockDirection;
import com.drasalin.elock.dialog.Dialog_ShareKey;
import com.drasalin.elock.main.activity.MyBaseActivity;
import com.drasalin.elock.main.bean.Product;
import com.drasalin.elock.main.bluetooth.BluetoothBaseResponse;
import com.drasalin.elock.main.bluetooth.BluetoothUtil;
import com.drasalin.elock.main.data.DataManager;
import com.drasalin.elock.main.data.DeviceManager;
import com.drasalin.elock.main.net.HttpAction;
import com.drasalin.elock.main.net.HttpActionResponse;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * bluetoothLock is the map object returned by DataManager, and puts made here (eq_name,
 * eq_network) change that map in place. Later reads such as setTitle see them. actionType,
 * newPassword and mBluetoothResponse.isScan carry state between a tap and the Bluetooth callbacks
 * that finish it.
 */
public class BT_Activity_Device_MoreSettings extends MyBaseActivity {
    Dialog_ShareKey mDialog_ShareKey;
    View btnRename, btnLongOpen, btnDelete, btnShare, resetDynPassword, changePassword, viewTimeBox, btnResetDevice, btnLockDirection, btnOTA,btnGbWarning,btnGbPush, btnNetwork;
    View btnGbSensetive;
    SwitchButton sbGbWarning,sbGbPush;
    CheckBox checkboxLongOpen;
    TextView name, type, electricity, valid, textDate, textTime0, textTime1, textTime2, textTimezone, textNetwork, textGbSensetive;
    ImageView lock_img;
    Product product;
    Map<String, Object> bluetoothLock;
    /**
     * Network boxes of the current home, used for the network picker and to turn eq_network into a
     * name; stays null if the lookup in initData throws.
     */
    List<DeviceBean> tuyaDevice;

    TextView textActionbarTitle;

    /**
     * Last action code posted to mHandler, other than the scan timeout; connectListener reads it
     * to pick the command, and the GB callbacks pass it to updateGbState.
     */
    private int actionType;
    /**
     * Set true when a connect starts and false on disconnect, connect failure or device close.
     */
    boolean isConnect = false;

    // 日期输出格式化
    SimpleDateFormat dateSdfVO = new SimpleDateFormat(getStr(R.string.timeFormat1));
    /**
     * Every time shown in the time box is formatted with the pattern AndroidUtil.getPointInTime
     * returns; dates use the resource pattern above.
     */
    SimpleDateFormat timeSdfVO = new SimpleDateFormat(AndroidUtil.getPointInTime());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Looks the lock up by the id the caller passed; a missing or unknown id gives null here.
        bluetoothLock = DataManager.getDeviceData().get(getIntent().getStringExtra("eq_id"));

        // If the id is no longer in the device data, the screen closes at once. It returns result
        // RESULT_OK with a "deviceNotFount" flag so the caller can react.
        if (bluetoothLock == null) {
            setResult(RESULT_OK, new Intent().putExtra("deviceNotFount", true));
            forceFinish();
            return;
        }
        // The product's function flags (getFunction2) drive which rows appear, which password
        // length is enforced and whether scanning is skipped.
        product= DeviceManager.getProductByDevice(bluetoothLock);
        init(BT_Activity_Device_MoreSettings.this, R.layout.activity_device_more_settings);
    }

    @Override
    protected void setActionBar() {
        StatusBarUtil.setWindowStatusBarColor(this, R.color.app_style);
        /** 设置标题栏 */
        textActionbarTitle = findViewById(R.id.textActionbarTitle);
        // Back goes through mOnClick, so it reaches the overridden finish and returns the DELETE
        // flag like every other close.
        findViewById(R.id.btnBack).setOnClickListener(mOnClick);
    }

    @Override
    protected void initView() {
        type = findViewById(R.id.type);
        name = findViewById(R.id.name);
        electricity = findViewById(R.id.electricity);
        lock_img = findViewById(R.id.imgLock);
        valid = findViewById(R.id.valid);
        btnRename = findViewById(R.id.btnRename);
        btnLongOpen = findViewById(R.id.btnLongOpen);
        checkboxLongOpen = findViewById(R.id.checkboxLongOpen);
        btnDelete = findViewById(R.id.btnDelete);
        changePassword = findViewById(R.id.changePassword);
        resetDynPassword = findViewById(R.id.resetDynPassword);
        btnShare = findViewById(R.id.btnShare);
        viewTimeBox = findViewById(R.id.viewTimeBox);
        btnResetDevice = findViewById(R.id.btnResetDevice);
        textDate = findViewById(R.id.textDate);
        textTime0 = findViewById(R.id.textTime0);
        textTime1 = findViewById(R.id.textTime1);
        textTime2 = findViewById(R.id.textTime2);
        textTimezone = findViewById(R.id.textTimezone);
        textNetwork = findViewById(R.id.textNetwork);
        btnNetwork =findViewById(R.id.btnNetwork);
        btnOTA = findViewById(R.id.btnOTA);
        btnLockDirection = findViewById(R.id.btnLockDirection);
        btnGbWarning = findViewById(R.id.btnGbWarning);
        btnGbSensetive = findViewById(R.id.btnGbSensetive);
        btnGbPush = findViewById(R.id.btnGbPush);
        sbGbWarning = findViewById(R.id.sbGbWarning);
        sbGbPush = findViewById(R.id.sbGbPush);
        textGbSensetive = findViewById(R.id.textGbSensetive);
    }

    /**
     * Uses the lock name as title and falls back to eq_id when the name is empty; runs on every
     * resume and after a rename succeeds.
     */
    void setTitle() {
        if (StringUtil.isEmptyString(bluetoothLock.get("eq_name").toString())) {
            textActionbarTitle.setText(bluetoothLock.get("eq_id").toString());
        } else {
            textActionbarTitle.setText(bluetoothLock.get("eq_name").toString());
        }
    }

    /**
     * Created on the first sensitivity tap and reused afterwards; its data is set again before
     * each show.
     */
    Dialog_A_TextPicker dialog_a_textPicker;
    @Override
    protected void initData() {
        // Positions 0, 1 and 2 match the stored GbSensitive values "0", "1" and "2", so
        // updateGbState can index this array; it must be filled before updateGbState runs further
        // down.
        sensetiveArray=new String[]{getStr(R.string.gbsensetiveLow),getStr(R.string.gbsensetiveMiddle),getStr(R.string.gbsensetiveHeight)};
        // Every optional row starts hidden with only rename and delete shown; the admin branch
        // then reveals rows one by one from the product flags.
        btnRename.setVisibility(View.VISIBLE);
        btnDelete.setVisibility(View.VISIBLE);
        btnLongOpen.setVisibility(View.GONE);
        changePassword.setVisibility(View.GONE);
        resetDynPassword.setVisibility(View.GONE);
        btnShare.setVisibility(View.GONE);
        viewTimeBox.setVisibility(View.GONE);
        btnResetDevice.setVisibility(View.GONE);
        textTimezone.setVisibility(View.GONE);
        btnOTA.setVisibility(View.GONE);
        btnLockDirection.setVisibility(View.GONE);
        btnGbWarning.setVisibility(View.GONE);
        btnGbSensetive.setVisibility(View.GONE);
        btnGbPush.setVisibility(View.GONE);
        name.setTextColor(ResourceUtil.getColor(R.color.baseBlack));
        type.setTextColor(ResourceUtil.getColor(R.color.baseBlack));
        name.setText(bluetoothLock.get("eq_id").toString());
        lock_img.setImageResource(product.getIconId());
        if (DeviceManager.isDeviceAdmin(bluetoothLock)) {

            // The dynamic password reset row appears when the product has either of the two
            // dynamic password flags.
            if(product.getFunction2().contains(DeviceManager.fDyn1)||product.getFunction2().contains(DeviceManager.fDyn3))
                resetDynPassword.setVisibility(View.VISIBLE);
            else
                resetDynPassword.setVisibility(View.GONE);
            // For products with fReset, reset replaces delete, because a successful reset deletes
            // the key on the server anyway (see onResetDevice).
            if(product.getFunction2().contains(DeviceManager.fReset)){
                btnResetDevice.setVisibility(View.VISIBLE);
                btnDelete.setVisibility(View.GONE);
            }else
                btnResetDevice.setVisibility(View.GONE);
            // Any one of the three admin password flags shows the change password row; which flag
            // is present later decides the required length.
            if(product.getFunction2().contains(DeviceManager.fResetAdminPassword2)||product.getFunction2().contains(DeviceManager.fResetAdminPassword)||
                    product.getFunction2().contains(DeviceManager.fResetAdminPassword3))
                changePassword.setVisibility(View.VISIBLE);
            else
                changePassword.setVisibility(View.GONE);

            // OTA, lock direction, alarm, sensitivity and push rows each follow their own flag.
            btnOTA.setVisibility(product.getFunction2().contains(DeviceManager.fOTA)?View.VISIBLE:View.GONE);
            btnLockDirection.setVisibility(product.getFunction2().contains(DeviceManager.fLockDirection)?View.VISIBLE:View.GONE);
            btnGbWarning.setVisibility(product.getFunction2().contains(DeviceManager.fWaring)?View.VISIBLE:View.GONE);
            btnGbSensetive.setVisibility(product.getFunction2().contains(DeviceManager.fSensitive)?View.VISIBLE:View.GONE);
            btnGbPush.setVisibility(product.getFunction2().contains(DeviceManager.fPush)?View.VISIBLE:View.GONE);

            type.setText(R.string.admin);

            type.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.admin, 0, 0, 0);
            // With null, nothing is written; the switches and sensitivity label only load the
            // values already stored for this lock.
            updateGbState(null);
        } else {
            // Non-admin users get the share row only when eq_isShareable reads exactly "1".
            if ("1".equals(bluetoothLock.get("eq_isShareable").toString())) {
                btnShare.setVisibility(View.VISIBLE);
            }

            // Collects the key type text plus an optional frozen tag; it is shown in the type
            // label at the end of this branch.
            String st = "";
            // Key type 1 gives the no-limit text and 0 the time-limit text with the time box; any
            // other value leaves the text empty.
            if ((int) bluetoothLock.get("eq_key_type") == 1) {
                st += getString(R.string.notLimit);
            } else if ((int) bluetoothLock.get("eq_key_type") == 0) {
                st += getString(R.string.timeLimit);
                viewTimeBox.setVisibility(View.VISIBLE);
                // A missing key or a string that does not parse lands in the catch, which only
                // prints the trace; the box is already visible, so its texts stay as the layout
                // left them.
                try {
                    if(bluetoothLock.get("eq_timezone")!=null) {
                        textTimezone.setVisibility(View.VISIBLE);
                        textTimezone.setText(bluetoothLock.get("eq_timezone").toString());
                    }
                    // The stored values have no seconds, so ":00" is added to starts and ":59" to
                    // ends; for example, an end time of "18:30" is parsed as 18:30:59, which
                    // covers the whole last minute.
                    SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    SimpleDateFormat st1 = new SimpleDateFormat("HH:mm:ss");
                    // eq_start_day and eq_end_day must already hold date, hour and minute, because
                    // only the seconds are added before parsing with the full pattern.
                    Date date1 = sd.parse(bluetoothLock.get("eq_start_day").toString() + ":00");
                    Date date2 = sd.parse(bluetoothLock.get("eq_end_day").toString() + ":59");
                    Date date3 = st1.parse(bluetoothLock.get("eq_start_time1").toString() + ":00");
                    Date date4 = st1.parse(bluetoothLock.get("eq_start_time2").toString() + ":00");
                    Date date5 = st1.parse(bluetoothLock.get("eq_end_time1").toString() + ":59");
                    Date date6 = st1.parse(bluetoothLock.get("eq_end_time2").toString() + ":59");
                    // The first line shows the whole range with dates; ts1 below repeats only its
                    // clock times.
                    textDate.setText(dateSdfVO.format(date1) + " " + timeSdfVO.format(date1) + " - " + dateSdfVO.format(date2) + " " + timeSdfVO.format(date2));
                    String ts1 = timeSdfVO.format(date1) + " - " + timeSdfVO.format(date2);
                    // The two daily windows pair start_time1 with end_time1 and start_time2 with
                    // end_time2.
                    String ts2 = timeSdfVO.format(date3) + " - " + timeSdfVO.format(date5);
                    String ts3 = timeSdfVO.format(date4) + " - " + timeSdfVO.format(date6);
                    textTime0.setText(ts1);
                    textTime1.setText(ts2);
                    textTime2.setText(ts3);
                    viewTimeBox.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // A lock in state "freeze" gets the blocked tag after the key type, and both labels
            // are painted red.
            if ("freeze".equals(bluetoothLock.get("eq_state"))) {
                st += " [ " + getString(R.string.block) + " ]";
                name.setTextColor(ResourceUtil.getColor(R.color.baseRed));
                type.setTextColor(ResourceUtil.getColor(R.color.baseRed));
            }

            type.setText(st);
            type.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.icon_time, 0, 0, 0);
        }

        // If fetching the boxes throws, tuyaDevice keeps its old value and the network text is not
        // set.
        try {
            tuyaDevice = DataManager.getTuyaDevice(DataManager.getCurrentHome());
            updateDeviceNetWork();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The network row is hidden for every lock after textNetwork has been filled above.
        btnNetwork.setVisibility(View.GONE);
    }

    @Override
    protected void setListener() {
        btnRename.setOnClickListener(mOnClick);
        changePassword.setOnClickListener(mOnClick);
        btnShare.setOnClickListener(mOnClick);
        resetDynPassword.setOnClickListener(mOnClick);
        btnResetDevice.setOnClickListener(mOnClick);
        // Looks up the same delete view again instead of using btnDelete; both refer to one view.
        findViewById(R.id.btnDelete).setOnClickListener(mOnClick);
        btnNetwork.setOnClickListener(mOnClick);
        btnOTA.setOnClickListener(mOnClick);
        btnLockDirection.setOnClickListener(mOnClick);
        sbGbWarning.setOnClickListener(mOnClick);
        sbGbPush.setOnClickListener(mOnClick);
        btnGbSensetive.setOnClickListener(mOnClick);
    }

    /**
     * Becomes true only when the server confirms a delete (request 210 on mJYDHttpRequest), just
     * before finish.
     */
    boolean isDelete = false;

    @Override
    public void finish() {
        Intent i = new Intent();
        i.putExtra("DELETE", isDelete);
        setResult(RESULT_OK, i);
        super.finish();
    }

    /**
     * One listener for every row; it dispatches on the tapped view's id.
     */
    View.OnClickListener mOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // A tap does not flip the switch: it still shows the stored state, so checked
                // sends the CLOSE action. updateGbState sets it once the lock confirms.
                case R.id.sbGbPush:
                    // A tap does not flip the switch: it still shows the stored state, so checked
                    // sends the CLOSE action. updateGbState sets it once the lock confirms.
                    mHandler.sendEmptyMessage(sbGbPush.isChecked()?ACTION_START_SCAN_LOCK_PUSH_CLOSE:ACTION_START_SCAN_LOCK_PUSH_OPEN);
                    break;
                case R.id.sbGbWarning:
                    // Same inverted choice as push: a checked alarm switch asks the lock to turn
                    // the alarm off.
                    mHandler.sendEmptyMessage(sbGbWarning.isChecked()?ACTION_START_SCAN_LOCK_WARN_CLOSE:ACTION_START_SCAN_LOCK_WARN_OPEN);
                    break;
                case R.id.btnOTA:
                    // Hands this screen's own intent, with its eq_id extra, to the OTA screen.
                    startNewActivity(getIntent(), BT_Activity_OTA.class);

                    break;
                case R.id.btnGbSensetive:
                    if (dialog_a_textPicker==null){
                        dialog_a_textPicker = new Dialog_A_TextPicker(mContext, new DialogListener() {
                            @Override
                            public void onConfirm(Integer type, Object v) {
                                // v holds the picked position; 0, 1 and 2 become the three
                                // sensitivity actions and any other value sends nothing.
                                Integer index = new Integer(v.toString());
                                if(index==0)mHandler.sendEmptyMessage(ACTION_START_SCAN_LOCK_SENSITIVE_0);
                                else if(index==1)mHandler.sendEmptyMessage(ACTION_START_SCAN_LOCK_SENSITIVE_1);
                                else if(index==2)mHandler.sendEmptyMessage(ACTION_START_SCAN_LOCK_SENSITIVE_2);
                            }

                            @Override
                            public void onCancel(Integer type) {

                            }
                        });
                    }
                    dialog_a_textPicker.setData(sensetiveArray);
                    // Preselects the level last stored for this lock, loaded by updateGbState.
                    dialog_a_textPicker.show("",null,gbGbSensitiveIndex);
                    break;
                case R.id.btnLockDirection:
                    // Confirm means left (action 4, direction 1) and cancel means right (action 5,
                    // direction 2), so cancelling this dialog also sends a command to the lock.
                    new Dialog_LockDirection(mContext, new DialogListener() {
                        @Override
                        public void onConfirm(Integer type, Object v) {
                            mHandler.sendEmptyMessage(ACTION_START_SCAN_LOCK_LEFT);
                        }

                        @Override
                        public void onCancel(Integer type) {
                            mHandler.sendEmptyMessage(ACTION_START_SCAN_LOCK_RIGHT);
                        }
                    }).show(R.string.chooseLockDirection, null);

                    break;
                case R.id.btnBack:
                    finish();
                    break;
                case R.id.btnNetwork:
                    // Without any network box there is nothing to bind to, so the user is told to
                    // add one first.
                    if (tuyaDevice == null || tuyaDevice.isEmpty()) {
                        alert(R.string.addNetBoxFirst);
                        return;
                    }
                    // Names are copied in list order, so the index the picker returns maps
                    // straight back to tuyaDevice.
                    final String[] ds = new String[tuyaDevice.size()];
                    for (int i = 0; i < tuyaDevice.size(); i++) {
                        ds[i] = tuyaDevice.get(i).getName();
                    }
                    Dialog_A_TextPicker picker = new Dialog_A_TextPicker(mContext, new DialogListener() {
                        @Override
                        public void onConfirm(Integer type, final Object v) {
                            final String devId = tuyaDevice.get((Integer) v).getDevId();
                            // This request uses its own callback, not mJYDHttpRequest, so the 210
                            // delete handling there does not run. On success, eq_network is stored
                            // and the label refreshed; the failure callbacks only call super.
                            HttpAction.getInstance().doBindNetWork(new HttpActionResponse() {
                                @Override
                                public void doResponseSuccess(int requestCode, Object data) {
                                    super.doResponseSuccess(requestCode, data);
                                    bluetoothLock.put("eq_network", devId);
                                    updateDeviceNetWork();

                                }

                                @Override
                                public void doResponseFalse(int requestCode, String message) {
                                    super.doResponseFalse(requestCode, message);
                                }

                                @Override
                                public void doNoneResponse(int requestCode) {
                                    super.doNoneResponse(requestCode);
                                }
                            }, 210, bluetoothLock.get("eq_id").toString(), devId);
                        }

                        @Override
                        public void onCancel(Integer type) {
                        }
                    });
                    picker.setData(ds);
                    picker.show();
                    break;
                case R.id.btnDelete:
                    // Confirming calls doDeleteKey; its success (210) closes the screen with
                    // DELETE set to true.
                    new Dialog_A_Confirmation(mContext, new DialogListener() {
                        @Override
                        public void onConfirm(Integer type, Object v) {
                            mJYDHttpRequest.doDeleteKey();
                        }

                        @Override
                        public void onCancel(Integer type) {
                        }
                    }).show(getString(R.string.delete),
                            null);
                    break;
                case R.id.btnResetDevice:
                    // Confirming starts the Bluetooth reset. After the lock reports success,
                    // onResetDevice deletes the key on the server, which closes the screen.
                    new Dialog_A_Confirmation(mContext, new DialogListener() {
                        @Override
                        public void onConfirm(Integer type, Object v) {
                            mHandler.sendEmptyMessage(ACTION_START_SCAN_RESET_DEVICE);
                        }

                        @Override
                        public void onCancel(Integer type) {
                        }
                    }).show(getString(R.string.delete),
                            null);
                    break;
                case R.id.resetDynPassword:
                    // Confirming starts the dynamic password chain, which begins by setting the
                    // lock's time once connected.
                    new Dialog_A_Confirmation(mContext, new DialogListener() {
                        @Override
                        public void onConfirm(Integer type, Object v) {
                            mHandler.sendEmptyMessage(ACTION_START_SCAN_DYN_PASSWORD);
                        }

                        @Override
                        public void onCancel(Integer type) {
                        }
                    }).show(
                            getString(R.string.resetDynPassword) + "?",
                            null);
                    break;
                case R.id.changePassword:
                    Dialog_A_NumPassword dialog_a_NumPassword = new Dialog_A_NumPassword(mContext, new DialogListener() {
                        @Override
                        public void onConfirm(Integer type, Object v) {
                            // Length is checked against the first matching flag.
                            // fResetAdminPassword and fResetAdminPassword3 need 6 digits and
                            // fResetAdminPassword2 needs 5. For example, "1234" on an
                            // fResetAdminPassword2 product alerts enter5bitPassword and sends
                            // nothing.
                            String p = (String) v;
                            if(product.getFunction2().contains(DeviceManager.fResetAdminPassword)&&p.length()!=6){
                                alert(R.string.enter6bitPassword);
                                return;
                            }else if(product.getFunction2().contains(DeviceManager.fResetAdminPassword2)&&p.length()!=5){
                                alert(R.string.enter5bitPassword);
                                return;
                            }
                            else if(product.getFunction2().contains(DeviceManager.fResetAdminPassword3)&&p.length()!=6){
                                alert(R.string.enter6bitPassword);
                                return;
                            }

                            // Kept in a field because connectListener sends it later with
                            // modifyAdminPaswd, after scan and connect.
                            newPassword = (String) v;
                            mHandler.sendEmptyMessage(ACTION_START_SCAN_PASSWORD);
                        }

                        @Override
                        public void onCancel(Integer type) {
                        }
                    });
                    // The input limits match the length rules in onConfirm: 5 characters for
                    // fResetAdminPassword2 and a separate filter for fResetAdminPassword3.
                    if(product.getFunction2().contains(DeviceManager.fResetAdminPassword2))
                        dialog_a_NumPassword.setInputFilterAndPasswordSize(5);

                    if(product.getFunction2().contains(DeviceManager.fResetAdminPassword3))
                        dialog_a_NumPassword.setInputFilterFor07();
                    dialog_a_NumPassword.show();
                    // Focuses the password field and opens the keyboard after a delay of 300.
                    AndroidUtil.lastEditText(dialog_a_NumPassword.getEditText());
                    AndroidUtil.showInput(mContext, 300);
                    break;
                case R.id.btnRename:
                    Dialog_A_EditText dialog_a_editText = new Dialog_A_EditText(mContext, new DialogListener() {
                        @Override
                        public void onConfirm(Integer type, Object data) {
                            // The trimmed name is sent; on success the title takes the name the
                            // server returns, not this local value.
                            String newName = ((String) data).trim();
                            mJYDHttpRequest.doSetLockName(newName);
                        }

                        @Override
                        public void onCancel(Integer type) {
                        }
                    });
                    // Prefills the current name so the user edits it rather than typing it again.
                    dialog_a_editText.textEditText(bluetoothLock.get("eq_name").toString(), "");
                    dialog_a_editText.show(getString(R.string.rename), null);

                    AndroidUtil.lastEditText(dialog_a_editText.getEditText());
                    AndroidUtil.showInput(mContext, 300);
                    break;
                case R.id.btnShare:
                    mDialog_ShareKey = new Dialog_ShareKey(BT_Activity_Device_MoreSettings.this, new DialogListener() {
                        @Override
                        public void onConfirm(Integer type, Object v) {
                            // v is {area, account}. The area loses any "+", so "+1" is sent as
                            // "1". An empty account just closes the dialog without a request.
                            String[] strings = (String[]) v;
                            String area = strings[0].trim().replace("+", "");
                            String account = strings[1].trim();
                            if (!StringUtil.isEmptyString(account)) {
                                mJYDHttpRequest.doShareUserKey(account, area);
                            } else {
                                mDialog_ShareKey.dismiss();
                            }
                        }

                        @Override
                        public void onCancel(Integer type) {
                        }
                    });
                    mDialog_ShareKey.show(getString(R.string.shareTo), null);
                    break;
            }
        }
    };

    /**
     * Single entry point for Bluetooth actions. ACTION_FINISH_SCAN (-1) is the scan timeout, which
     * hides the loading, stops the link and reports the lock as not found. Any other code is
     * stored in actionType and starts a scan.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == ACTION_FINISH_SCAN) {
                showScanProgressBar(false);
                mBluetoothUtil.stopScanAndDisconnect();
                onScanFail();
            } else {
                actionType = msg.what;
                showScanProgressBar(true);
            }
        }

        ;
    };
    /**
     * Codes 1 to 12 end up in actionType and pick the lock command in connectListener; -1 is
     * reserved for the timeout message.
     */
    private final int ACTION_FINISH_SCAN = -1;
    private final int ACTION_START_SCAN_DYN_PASSWORD = 1;
    private final int ACTION_START_SCAN_PASSWORD = 2;
    private final int ACTION_START_SCAN_RESET_DEVICE = 3;
    private final int ACTION_START_SCAN_LOCK_LEFT = 4;
    private final int ACTION_START_SCAN_LOCK_RIGHT = 5;
    private final int ACTION_START_SCAN_LOCK_PUSH_OPEN = 6;
    private final int ACTION_START_SCAN_LOCK_PUSH_CLOSE = 7;
    private final int ACTION_START_SCAN_LOCK_WARN_OPEN = 8;
    private final int ACTION_START_SCAN_LOCK_WARN_CLOSE = 9;
    private final int ACTION_START_SCAN_LOCK_SENSITIVE_0 = 10;
    private final int ACTION_START_SCAN_LOCK_SENSITIVE_1 = 11;
    private final int ACTION_START_SCAN_LOCK_SENSITIVE_2 = 12;

    // 新密码
    String newPassword = "";

    // 蓝牙工具类
    private BluetoothUtil mBluetoothUtil = BluetoothUtil.getInstance();
    /**
     * One response object serves both scan and connect, so its isScan flag persists across a whole
     * action.
     */
    private BluetoothResponse mBluetoothResponse = new BluetoothResponse();

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the title each time the screen comes back.
        setTitle();
    }

    /**
     * A true request turns into false when mBluetoothUtil.start fails, and then the loading is
     * dismissed as if scanning had stopped. isScan mirrors the final value, so scan results are
     * accepted only while a scan is actually running.
     */
    private void showScanProgressBar(boolean b) {
        if (b)
            b = mBluetoothUtil.start(this, mBluetoothResponse);

        mBluetoothResponse.isScan = b;

        // Removing any pending timeout first leaves at most one 3-second timer, even when a scan
        // restarts before the old one fired.
        mHandler.removeMessages(ACTION_FINISH_SCAN);
        if (b) {
            // 3秒后未扫描到终止监听
            mHandler.sendEmptyMessageDelayed(ACTION_FINISH_SCAN, 3000);
            getLoading().show(getString(R.string.scanning) + ". . .");

            //在不依赖于scan的设备中，在搜索开启的时候执行leScanListener
            if (product.getFunction2().contains(DeviceManager.fWithOutScanConnect) && bluetoothLock.get("eq_address") != null) {
                // Reports the stored address as if it had been scanned; isScan was just set true,
                // so leScanListener goes straight to connecting.
                mBluetoothResponse.leScanListener(bluetoothLock.get("eq_address").toString(), bluetoothLock.get("eq_id").toString());
            }
        } else {
            getLoading().dismiss();
        }
    }

    /**
     * Both sends this screen's HTTP requests and receives their replies; the single instance
     * mJYDHttpRequest is passed as the callback, and replies are told apart by request code (208,
     * 209, 210, 214, 220).
     */
    class JYDHttpActionRequest extends HttpActionResponse {

		/**
		 * Parses eq_biz_id as an Integer. Admin users send it in the argument after null and other
		 * users in the one before, both under request code 210.
		 */
		private void doDeleteKey() {
            getLoading().show("");
            List<Integer> shareL = new ArrayList<>();
            shareL.add(new Integer(bluetoothLock.get("eq_biz_id").toString()));
            if (DeviceManager.isDeviceAdmin(bluetoothLock)) {
                HttpAction.getInstance().doDeleteKey(BT_Activity_Device_MoreSettings.this.mJYDHttpRequest, 210, null, shareL);
            } else {
                HttpAction.getInstance().doDeleteKey(BT_Activity_Device_MoreSettings.this.mJYDHttpRequest, 210, shareL, null);
            }
        }

        /**
         * Second step of the dynamic password chain, called after the lock accepted the new time;
         * the reply (208) carries the password list to write to the lock.
         */
        private void doSetDynPasswd1() {
            HttpAction.getInstance().doSetDynPasswd1(BT_Activity_Device_MoreSettings.this.mJYDHttpRequest, 208, bluetoothLock);
        }

        /**
         * Last step, called after the lock stored the passwords; success (209) clears the locally
         * kept passwords.
         */
        private void doSetDynPasswd2() {
            HttpAction.getInstance().doSetDynPasswd2(BT_Activity_Device_MoreSettings.this.mJYDHttpRequest, 209, bluetoothLock);
        }

        /**
         * Admin and non-admin users use different rename calls; both reply under 214.
         */
        private void doSetLockName(String newName) {
            getLoading().show("");
            if (DeviceManager.isDeviceAdmin(bluetoothLock)) {
                HttpAction.getInstance().doSetLockName(BT_Activity_Device_MoreSettings.this.mJYDHttpRequest, 214, bluetoothLock.get("eq_id").toString(), newName);
            } else {
                HttpAction.getInstance().doSetLockName2(BT_Activity_Device_MoreSettings.this.mJYDHttpRequest, 214, bluetoothLock.get("eq_id").toString(), newName);
            }
        }

		private void doShareUserKey(String account, String area) {
            getLoading().show("");
            HttpAction.getInstance().doShareUserKey(BT_Activity_Device_MoreSettings.this.mJYDHttpRequest, 220, account, area, bluetoothLock.get("eq_biz_id").toString());
        }


        @Override
        public void doResponseSuccess(final int requestCode, final Object data) {
            super.doResponseSuccess(requestCode, data);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (requestCode) {
                        case 210:
                            getLoading().dismiss();
                            isDelete = true;
                            finish();
                            break;
                        case 208:
                            ArrayList pswd = (ArrayList) data;
                            mBluetoothUtil.setPassword(bluetoothLock, pswd);
                            break;
                        case 209:
                            getLoading().dismiss();
                            alert(R.string.success);
                            // Stores an empty list for this lock, which drops any dynamic
                            // passwords kept on the phone.
                            DeviceManager.setPassword(bluetoothLock.get("eq_id").toString(), new LinkedList<DynPassword>());
                            break;
                        case 214:
                            getLoading().dismiss();
                            // The name comes from the response data, so the title shows what the
                            // server stored.
                            bluetoothLock.put("eq_name", data.toString());
                            setTitle();
                            break;
                        case 220:
                            getLoading().dismiss();
                            mDialog_ShareKey.dismiss();
                            alert(R.string.success);
                            break;
                    }
                }
            });
        }

        @Override
        public void doResponseFalse(final int requestCode, String error) {
            super.doResponseFalse(requestCode, error);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getLoading().dismiss();
                    alert(R.string.fail);
                    switch (requestCode) {
                        case 208:
                            mBluetoothUtil.stopScanAndDisconnect();
                            break;
                        case 209:
                            mBluetoothUtil.stopScanAndDisconnect();
                            break;
                    }
                }
            });
        }

        @Override
        public void doNoneResponse(final int requestCode) {
            super.doNoneResponse(requestCode);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getLoading().dismiss();
                    alert(R.string.fail);
                    switch (requestCode) {
                        case 208:
                            mBluetoothUtil.stopScanAndDisconnect();
                            break;
                        case 209:
                            mBluetoothUtil.stopScanAndDisconnect();
                            break;
                    }
                }
            });
        }
    }

    /**
     * isScan is true only between a successful scan start and the first result for this lock, a
     * timeout or a disconnect.
     */
    private class BluetoothResponse extends BluetoothBaseResponse {
        private boolean isScan = false;

        @Override
        public void leScanListener(final String address, final String deviceId) {
            // The check and clear of isScan happen under one lock on the activity, so two results
            // for the same lock cannot both start a connect.
            synchronized (BT_Activity_Device_MoreSettings.this) {
                super.leScanListener(address, deviceId);
                // Results for other locks are ignored; only a result whose id equals eq_id counts,
                // and only while isScan is true.
                if (isScan && deviceId.equals(bluetoothLock.get("eq_id").toString())) {
                    isScan = false;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Cancels the 3-second timeout so it cannot stop the connection that
                            // is about to start.
                            mHandler.removeMessages(ACTION_FINISH_SCAN);
                            isConnect = true;
                            getLoading().show(getString(R.string.connecting) + " . . . ");
                            mBluetoothUtil.connect(address, mBluetoothResponse);
                        }
                    });
                }
            }
        }

        @Override
        public void connectListener(String address, final String deviceId) {
            super.connectListener(address, deviceId);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!deviceId.equals(bluetoothLock.get("eq_id").toString())) {
                        mBluetoothUtil.stopScanAndDisconnect();
                    }
                    if (actionType == ACTION_START_SCAN_PASSWORD) {
                        getLoading().show(getString(R.string.setting) + " . . . ");
                        mBluetoothUtil.modifyAdminPaswd(bluetoothLock.get("eq_c_id").toString(), newPassword);
                    } else if (actionType == ACTION_START_SCAN_DYN_PASSWORD) {
                        getLoading().show(getString(R.string.setting) + " . . . ");
                        // The dynamic password reset starts by setting the lock's time; onSetTime
                        // continues the chain.
                        mBluetoothUtil.setTime(bluetoothLock);
                    } else if (actionType == ACTION_START_SCAN_RESET_DEVICE) {
                        getLoading().show(getString(R.string.setting) + " . . . ");
                        mBluetoothUtil.resetDevice(bluetoothLock.get("eq_c_id").toString());
                    } else if (actionType == ACTION_START_SCAN_LOCK_LEFT) {
                        getLoading().show(getString(R.string.setting) + " . . . ");
                        mBluetoothUtil.setLockDirection(bluetoothLock, 1);
                    } else if (actionType == ACTION_START_SCAN_LOCK_RIGHT) {
                        getLoading().show(getString(R.string.setting) + " . . . ");
                        mBluetoothUtil.setLockDirection(bluetoothLock, 2);
                    }else if (actionType == ACTION_START_SCAN_LOCK_WARN_OPEN) {
                        getLoading().show(getString(R.string.setting) + " . . . ");
                        mBluetoothUtil.gbSetAlarm(bluetoothLock, true);
                    }else if (actionType == ACTION_START_SCAN_LOCK_WARN_CLOSE) {
                        getLoading().show(getString(R.string.setting) + " . . . ");
                        mBluetoothUtil.gbSetAlarm(bluetoothLock, false);
                    }else if (actionType == ACTION_START_SCAN_LOCK_PUSH_OPEN) {
                        getLoading().show(getString(R.string.setting) + " . . . ");
                        mBluetoothUtil.gbSetPush(bluetoothLock, true);
                    }else if (actionType == ACTION_START_SCAN_LOCK_PUSH_CLOSE) {
                        getLoading().show(getString(R.string.setting) + " . . . ");
                        mBluetoothUtil.gbSetPush(bluetoothLock, false);
                    }else if (actionType == ACTION_START_SCAN_LOCK_SENSITIVE_0) {
                        getLoading().show(getString(R.string.setting) + " . . . ");
                        mBluetoothUtil.gbSetSensetive(bluetoothLock, 0);
                    }else if (actionType == ACTION_START_SCAN_LOCK_SENSITIVE_1) {
                        getLoading().show(getString(R.string.setting) + " . . . ");
                        mBluetoothUtil.gbSetSensetive(bluetoothLock, 1);
                    }else if (actionType == ACTION_START_SCAN_LOCK_SENSITIVE_2) {
                        getLoading().show(getString(R.string.setting) + " . . . ");
                        mBluetoothUtil.gbSetSensetive(bluetoothLock, 2);
                    }
                }
            });
        }

        @Override
        public void disconnectListener(String address, final String deviceId) {
            super.disconnectListener(address, deviceId);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isConnect = false;
                    showScanProgressBar(false);
                }
            });
        }

        @Override
        public void connectFailListener(int errorCode, String address) {
            super.connectFailListener(errorCode, address);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isConnect = false;
                    showScanProgressBar(false);
                    alert(R.string.connectOnFail);
                }
            });
        }

        @Override
        public void deviceClose(String address, String deviceId) {
            super.deviceClose(address, deviceId);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isConnect = false;
                    showScanProgressBar(false);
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
        public void onSetAdminPassword(final int result) {
            super.onSetAdminPassword(result);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mBluetoothUtil.stopScanAndDisconnect();
                    if (result == 0) {
                        alert(R.string.success);
                    } else {
                        alertErrorCode(result);
                    }
                }
            });
        }

        @Override
        public void onSetTime(final int result) {
            super.onSetTime(result);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (result == 0) {
                        mJYDHttpRequest.doSetDynPasswd1();
                    } else {
                        alertErrorCode(result);
                        mBluetoothUtil.stopScanAndDisconnect();
                    }
                }
            });
        }

        @Override
        public void onSetDynPassword(final int result) {
            super.onSetDynPassword(result);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mBluetoothUtil.stopScanAndDisconnect();
                    if (result == 0) {
                        mJYDHttpRequest.doSetDynPasswd2();
                    } else {
                        alertErrorCode(result);
                    }
                }
            });
        }

        @Override
        public void onResetDevice(final int result) {
            super.onResetDevice(result);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mBluetoothUtil.stopScanAndDisconnect();
                    if (result == 0) {
                        mJYDHttpRequest.doDeleteKey();
                    } else {
                        alertErrorCode(result);
                    }
                }
            });
        }

        @Override
        public void onSetLockDirection(final int result, final int direction) {
            super.onSetLockDirection(result, direction);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mBluetoothUtil.stopScanAndDisconnect();
                    if (result == 0) {
                        if (direction == 1)
                            alert(R.string.setDirectionLeftSuccess);
                        else if (direction == 2)
                            alert(R.string.setDirectionRightSuccess);
                    } else {
                        alertErrorCode(0);
                    }
                }
            });
        }

        @Override
        public void onGbSetAlarm(final int result, final Boolean isOpen) {
            super.onGbSetAlarm(result, isOpen);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mBluetoothUtil.stopScanAndDisconnect();
                    if (result == 0) {
                        updateGbState(actionType);
                    } else {
                        alertErrorCode(0);
                    }
                }
            });
        }

        @Override
        public void onGbSetPush(final int result, final Boolean isOpen) {
            super.onGbSetPush(result, isOpen);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mBluetoothUtil.stopScanAndDisconnect();
                    if (result == 0) {
                        updateGbState(actionType);
                    } else {
                        alertErrorCode(0);
                    }
                }
            });
        }

        @Override
        public void onGbSetSensetive(final int result, final Integer level) {
            super.onGbSetSensetive(result, level);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mBluetoothUtil.stopScanAndDisconnect();
                    if (result == 0) {
                        updateGbState(actionType);
                    } else {
                        alertErrorCode(0);
                    }
                }
            });
        }
    }

    /**
     * Created at field initialization, so it exists before any click or Bluetooth callback can
     * call it.
     */
    JYDHttpActionRequest mJYDHttpRequest = new JYDHttpActionRequest();
    String[] sensetiveArray;
    /**
     * Last stored sensitivity level, 0 when nothing is stored; used as the picker's preselection.
     */
    int gbGbSensitiveIndex=0;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 9999 with RESULT_OK restarts the scan; 7777 passes the chosen country number into the
        // open share dialog.
        if (requestCode == 9999 && RESULT_OK == resultCode) {
            /**设备打开后，重新搜索设备*/
            showScanProgressBar(true);
        } else if (resultCode == RESULT_OK && requestCode == 7777) {
            mDialog_ShareKey.setArea(data.getStringExtra("countryNumber"));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any denied permission stops here without scanning; an empty permissions array skips the
        // loop and starts the scan.
        if (requestCode == 9999) {
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                    return;
            }
            /**获取权限后，重新搜索设备*/
            showScanProgressBar(true);
        }
    }

    /**
     * Searches the boxes linearly for the one whose devId equals eq_network; a missing eq_network,
     * a null list or no match leaves the text empty.
     */
    void updateDeviceNetWork() {
        String net = "";
        if (bluetoothLock.get("eq_network") != null && tuyaDevice != null) {
            for (DeviceBean d : tuyaDevice) {
                if (d.getDevId().equals(bluetoothLock.get("eq_network").toString())) {
                    net = d.getName();
                    break;
                }
            }
        }
        textNetwork.setText(net);
    }

    void onScanFail() {
        alert(R.string.deviceNotFind);
    }

    /**
     * Saves the state for a GB action code and then reloads all three values into the UI. Null or
     * any other code only reloads. An empty stored push or alarm value counts as "true", and an
     * empty sensitivity counts as "0". For example, stored GbSensitive "2" selects index 2 and the
     * third label.
     */
    void updateGbState(Integer actionType){
        if(actionType!=null){
            switch (actionType){
                case ACTION_START_SCAN_LOCK_PUSH_OPEN:
                    DataManager.setDeviceState(bluetoothLock.get("eq_id").toString(),"GbPush","true");
                    break;
                case ACTION_START_SCAN_LOCK_PUSH_CLOSE:
                    DataManager.setDeviceState(bluetoothLock.get("eq_id").toString(),"GbPush","false");
                    break;
                case ACTION_START_SCAN_LOCK_WARN_OPEN:
                    DataManager.setDeviceState(bluetoothLock.get("eq_id").toString(),"GbWarning","true");
                    break;
                case ACTION_START_SCAN_LOCK_WARN_CLOSE:
                    DataManager.setDeviceState(bluetoothLock.get("eq_id").toString(),"GbWarning","false");
                    break;
                case ACTION_START_SCAN_LOCK_SENSITIVE_0:
                    DataManager.setDeviceState(bluetoothLock.get("eq_id").toString(),"GbSensitive","0");

                    break;
                case ACTION_START_SCAN_LOCK_SENSITIVE_1:
                    DataManager.setDeviceState(bluetoothLock.get("eq_id").toString(),"GbSensitive","1");

                    break;
                case ACTION_START_SCAN_LOCK_SENSITIVE_2:
                    DataManager.setDeviceState(bluetoothLock.get("eq_id").toString(),"GbSensitive","2");

                    break;
            }
        }
        String push=DataManager.getDeviceState(bluetoothLock.get("eq_id").toString(),"GbPush");
        String warning=DataManager.getDeviceState(bluetoothLock.get("eq_id").toString(),"GbWarning");
        String sensitive=DataManager.getDeviceState(bluetoothLock.get("eq_id").toString(),"GbSensitive");
        // new Boolean gives true only for "true" (any case), so any other stored text unchecks the
        // switch.
        sbGbPush.setChecked(new Boolean("".equals(push)?"true":push));
        sbGbWarning.setChecked(new Boolean("".equals(warning)?"true":warning));
        // The stored sensitivity has to be "0", "1" or "2" to index sensetiveArray on the next
        // line.
        gbGbSensitiveIndex=new Integer("".equals(sensitive)?"0":sensitive);
        textGbSensetive.setText(sensetiveArray[gbGbSensitiveIndex]);
    }
}

/*
 * Runs the control screen for one parking lock over Bluetooth. It takes the device record from the
 * data cache by the "eq_id" intent extra, and gives lock and unlock buttons plus menus for keys,
 * records, rename, share and delete. Button clicks become messages on the inner response handler,
 * which connects, sends open or close commands and times out the loading dialog. Bluetooth
 * callbacks return to the UI thread, set the shared isConnect flag and redraw through updateView.
 * Server requests go through one request object whose success callback branches on request id.
 */
package com.drasalin.elock.activity.main.next.device.doorLock;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.base.main.sys.Console;
import com.base.util.AndroidUtil;
import com.base.util.ResourceUtil;
import com.base.util.StringUtil;
import com.base.widgets.StatusBarUtil;
import com.drasalin.elock.R;
import com.drasalin.elock.activity.main.next.device.Activity_SendKey;
import com.drasalin.elock.activity.main.next.device.Activity_UnlockRecord;
import com.drasalin.elock.activity.main.next.device.Activity_UserKey;
import com.drasalin.elock.dialog.DialogListener;
import com.drasalin.elock.dialog.Dialog_A_Confirmation;
import com.drasalin.elock.dialog.Dialog_A_EditText;
import com.drasalin.elock.dialog.Dialog_ShareKey;
import com.drasalin.elock.main.activity.MyBaseActivity;
import com.drasalin.elock.main.bluetooth.BluetoothBaseResponse;
import com.drasalin.elock.main.bluetooth.BluetoothUtil;
import com.drasalin.elock.main.data.DataManager;
import com.drasalin.elock.main.data.DeviceManager;
import com.drasalin.elock.main.net.HttpAction;
import com.drasalin.elock.main.net.HttpActionResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class BT_Activity_Device_Park extends MyBaseActivity{

    /**
     * Views are bound in initView and setActionBar, so updateView and setTitle need those to have
     * run first.
     */
    TextView leftTime,textTip,textActionbarTitle;
    View viewAdminBox, viewDisconnect, viewBtn;
    ImageView btnPackUp, btnPackDown;
    /**
     * Device record from DataManager, keyed by strings such as "eq_id", "eq_name", "eq_address",
     * "eq_biz_id" and "eq_c_id"; several handlers here call toString on these values.
     */
    Map<String,Object> device;

    /**
     * Click handler shared by every button on the screen and the action bar.
     */
    private View.OnClickListener mOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnBack:
                    finish();
                    break;
                case R.id.btnRight:
                    new Dialog_MoreSetting(mContext, null).show();
                    break;
                // Each menu entry drops the Bluetooth link before it leaves, and passes this
                // screen's own intent on so the next screen gets the same "eq_id" extra.
                case R.id.btnMenu1:
                    mBluetoothUtil.stopScanAndDisconnect();
                    startNewActivity(getIntent(), Activity_SendKey.class);
                    break;
                case R.id.btnMenu2:
                    mBluetoothUtil.stopScanAndDisconnect();
                    startNewActivity(getIntent(), Activity_UserKey.class);
                    break;
                case R.id.btnMenu3:
                    mBluetoothUtil.stopScanAndDisconnect();
                    startNewActivity(getIntent(), Activity_UnlockRecord.class);
                    break;
                // The up button sends a close command and the down button sends an open command.
                // With no link, both start a new connection instead.
                case R.id.btnPackUp:
                    if(mBluetoothResponse.isConnect){
                        mBluetoothResponse.handler.sendEmptyMessage(mBluetoothResponse.ACTION_CLOSE);
                    }else{
                        mBluetoothResponse.handler.sendEmptyMessage(mBluetoothResponse.ACTION_START_SCAN);
                    }
                    break;
                case R.id.btnPackDown:
                    if(mBluetoothResponse.isConnect){
                        mBluetoothResponse.handler.sendEmptyMessage(mBluetoothResponse.ACTION_OPEN);
                    }else{
                        mBluetoothResponse.handler.sendEmptyMessage(mBluetoothResponse.ACTION_START_SCAN);
                    }
                    break;
                case R.id.viewDisconnect:
                    if(!mBluetoothResponse.isConnect){
                        mBluetoothResponse.handler.sendEmptyMessage(mBluetoothResponse.ACTION_START_SCAN);
                    }
                    break;
            }
        }
    };

    private JYDHttpActionRequest mJYDHttpRequest = new JYDHttpActionRequest();
    /**
     * Pending command kind: 1 after an open, 2 after a close, 0 once onUnlock has consumed it. It
     * picks which unlock log is uploaded.
     */
    private int action = 0;
    private BluetoothUtil mBluetoothUtil;
    private BT_Activity_Device_Park.BluetoothResponse mBluetoothResponse;

    /**
     * Both collaborators are built when the activity object is created, before onCreate, so the
     * click handler and callbacks can use them at once.
     */
    public BT_Activity_Device_Park(){
        this.mBluetoothUtil = BluetoothUtil.getInstance();
        this.mBluetoothResponse = new BluetoothResponse();
    }

    /**
     * Receives the Bluetooth callbacks and owns the handler that drives scanning, connecting and
     * commands. Callbacks may arrive off the UI thread, so each one posts its work through
     * runOnUiThread.
     */
    private class BluetoothResponse extends BluetoothBaseResponse {

        /**
         * True only between connectListener matching this device and a later disconnect, failure
         * or device close.
         */
        boolean isConnect = false;
        final int scanTimeOut = 5000;
        final int ACTION_START_SCAN = 1;
        final int ACTION_FINISH_SCAN = 3;
        final int ACTION_OPEN = 4;
        final int ACTION_CLOSE = 5;
        final int ACTION_CONNECT_DEVICE = 6;

        /**
         * The Handler is built without a Looper, so it binds to the thread that creates the
         * activity and handles messages there. What -11 means is a loading timeout: it only
         * dismisses the loading dialog.
         */
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case -11:
                        removeMessages(-11);
                        getLoading().dismiss();
                        break;
                    // If the link starts, this does not wait for a scan result. It calls
                    // leScanListener itself with the stored address and eq_id, and that name
                    // always matches, so a connect message is queued straight away.
                    case ACTION_START_SCAN:
                        if (mBluetoothUtil.start(BT_Activity_Device_Park.this, mBluetoothResponse)) {
                            mBluetoothResponse.leScanListener(device.get("eq_address").toString(),device.get("eq_id").toString());
                            getLoading().show(getString(R.string.connecting) + " . . . ");
                        }
                        break;
                    case ACTION_FINISH_SCAN:
                        // 未找到设备的处理
                        mBluetoothUtil.stopScanAndDisconnect();
                        getLoading().dismiss();
                        alert(R.string.deviceNotFind2);
                        break;
                    // The message object carries the device address that leScanListener put there.
                    case ACTION_CONNECT_DEVICE:
                        // 连接设备,
                        mBluetoothUtil.connect(msg.obj.toString(), mBluetoothResponse);
                        break;
                    // Open and close share a pattern: record the action, show loading, arm a 6000
                    // ms -11 timeout, then send the command. When disconnected, either one just
                    // restarts connection.
                    case ACTION_OPEN:
                        if (isConnect) {
                            action = 1;
                            getLoading().show(getString(R.string.opening) + " . . . ");
                            // 超时时间6秒
                            sendEmptyMessageDelayed(-11, 6000L);
                            mBluetoothUtil.openDoor(device);
                        } else {
                            // 重新连接
                            sendEmptyMessage(ACTION_START_SCAN);
                        }
                        break;
                    case ACTION_CLOSE:
                        if (isConnect) {
                            action = 2;
                            getLoading().show(getString(R.string.closing) + " . . . ");
                            // 超时时间6秒
                            sendEmptyMessageDelayed(-11, 6000L);
                            mBluetoothUtil.closeDoor(device);
                        } else {
                            // 重新连接
                            sendEmptyMessage(ACTION_START_SCAN);
                        }
                        break;
                }
            }

        };

        /**
         * Accepts a scan hit only when its name equals the device's eq_id. It then cancels any
         * pending ACTION_FINISH_SCAN and queues ACTION_CONNECT_DEVICE with the address 50 ms
         * later. Hits for other names are ignored.
         */
        @Override
        public void leScanListener(final String address,final String name) {
            // Locking on the activity serialises concurrent scan callbacks while the base class
            // records the hit.
            synchronized (BT_Activity_Device_Park.this) {
                super.leScanListener(address, name);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(name.equals(device.get("eq_id").toString())) {
                            handler.removeMessages(ACTION_FINISH_SCAN);
                            Message msg = new Message();
                            msg.what = ACTION_CONNECT_DEVICE;
                            msg.obj = address;
                            handler.sendMessageDelayed(msg, 50);
                        }
                    }
                });
            }
        }

        /**
         * A connection counts only if its name is this device's eq_id. Any other device that
         * connects is dropped at once.
         */
        @Override
        public void connectListener(String address, final String name) {
            super.connectListener(address, name);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getLoading().dismiss();
                    if (name.equals(device.get("eq_id").toString())) {
                        isConnect = true;
                        updateView();

                        // Only device admins send setTime after connecting; onSetTime just passes
                        // the result to the base class.
                        if (DeviceManager.isDeviceAdmin(device)) {
                            // 超管可以校准时间
                            mBluetoothUtil.setTime(device);
                        }
                    } else {
                        mBluetoothUtil.stopScanAndDisconnect();
                    }
                }
            });
        }

        /**
         * Any drop clears the connection flag and the pending -11 timeout, so a stale timeout
         * cannot close a later loading dialog.
         */
        @Override
        public void disconnectListener(String address, final String name) {
            super.disconnectListener(address, name);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isConnect = false;
                    handler.removeMessages(-11);
                    getLoading().dismiss();
                    updateView();
                }
            });
        }

        /**
         * Like disconnectListener, but it also tells the user the connection failed. The errorCode
         * is passed to the base class only.
         */
        @Override
        public void connectFailListener(final int errorCode, String address) {
            super.connectFailListener(errorCode, address);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isConnect = false;
                    handler.removeMessages(-11);
                    alert(R.string.connectOnFail);
                    getLoading().dismiss();
                    updateView();
                }
            });
        }

        /**
         * Handled like a failure but with the disconnect message, for when the lock itself ends
         * the session.
         */
        @Override
        public void deviceClose(String address, String name) {
            super.deviceClose(address, name);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isConnect = false;
                    handler.removeMessages(-11);
                    alert(R.string.disconnect);
                    getLoading().dismiss();
                    updateView();
                }
            });
        }

        /**
         * Unknown errors drop the link and alert. The connection flag and view are left to the
         * disconnect callback.
         */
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
        public void onSetTime(int result) {
            super.onSetTime(result);
        }

        /**
         * Result 0 is success: redraw and store the reported battery level on the device. Any
         * other code drops the link and shows that code's message.
         */
        @Override
        public void onQueryLockDetails(final int result, String address, final Float battery, String serial, final Integer status) {
            super.onQueryLockDetails(result, address, battery, serial, status);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getLoading().dismiss();
                    if (result == 0) {
                        updateView();
                        // 保存最新设备电量
                        DeviceManager.saveDeviceBattery(device, battery);
                    } else {
                        // 指令错误处理,现默认断开蓝牙。
                        mBluetoothUtil.stopScanAndDisconnect();
                        alertErrorCode(result);
                    }
                }
            });
        }

        /**
         * Result 0 means the command went through. The code then asks for lock details by
         * "eq_c_id" and uploads a log picked by action. For example, action 2 from ACTION_CLOSE
         * calls doUnlockLog2, which sends type 1. Resetting action to 0 stops a repeated callback
         * from logging twice.
         */
        @Override
        public void onUnlock(final int result) {
            super.onUnlock(result);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (result == 0) {
                        // 开锁成功后，获取锁最新状态
                        mBluetoothUtil.queryLockDetails(device.get("eq_c_id").toString());
                        // 上传开锁记录
                        if (action == 1){
                            mJYDHttpRequest.doUnlockLog1(device.get("eq_id").toString());
                        }else if(action == 2){
                            mJYDHttpRequest.doUnlockLog2(device.get("eq_id").toString());
                        }
                        action = 0;
                    } else {
                        // 指令错误处理,现默认断开蓝牙。
                        mBluetoothUtil.stopScanAndDisconnect();
                        alertErrorCode(result);
                    }
                }
            });
        }
    }

    /**
     * Looks up the device before any layout work. If it is missing, the caller gets RESULT_OK with
     * "deviceNotFount" true and the screen closes before init runs, so no view is ever bound.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        device = DataManager.getDeviceData().get(getIntent().getStringExtra("eq_id"));
        if(device == null) {
            setResult(RESULT_OK, new Intent().putExtra("deviceNotFount",true));
            forceFinish();
            return;
        }
        init(this, R.layout.activity_device_lock_park);
    }

    /**
     * Finds the views updateView switches between the connected and disconnected states.
     */
    @Override
    protected void initView() {
        leftTime = (TextView) findViewById(R.id.leftTime);
        textTip = (TextView) findViewById(R.id.textTip);
        viewAdminBox = (View) findViewById(R.id.viewAdminBox);
        btnPackUp = (ImageView) findViewById(R.id.btnPackUp);
        btnPackDown = (ImageView) findViewById(R.id.btnPackDown);
        viewDisconnect = findViewById(R.id.viewDisconnect);
        viewBtn = findViewById(R.id.viewBtn);
    }

    /**
     * Colours the status bar, wires back and settings, and sets the title, which needs device to
     * be loaded already.
     */
    @Override
    protected void setActionBar() {
        StatusBarUtil.setWindowStatusBarColor(this, R.color.app_style);
        textActionbarTitle = (TextView) findViewById(R.id.textActionbarTitle);
        findViewById(R.id.btnBack).setOnClickListener(mOnClick);
        setTitle();

        ((ImageView) findViewById(R.id.imgRight)).setImageDrawable(ResourceUtil.getDrawable(R.drawable.icon_setting));
        findViewById(R.id.btnRight).setOnClickListener(mOnClick);
    }

    /**
     * App style 2 always hides the admin box. Otherwise it shows only for users with admin rights
     * on this device.
     */
    @Override
    protected void initData() {
        int role = DataManager.getUser().getAppStyle();
        if (2 == role)
            viewAdminBox.setVisibility(View.GONE);
        else {
            // 系统用户管理根据是否管理员权限开放
            viewAdminBox.setVisibility(DeviceManager.isDeviceAdmin(device) ? View.VISIBLE : View.GONE);
        }
        // Draws the starting state, which is disconnected because isConnect starts false.
        updateView();
    }

    @Override
    protected void setListener() {
        findViewById(R.id.btnMenu1).setOnClickListener(mOnClick);
        findViewById(R.id.btnMenu2).setOnClickListener(mOnClick);
        findViewById(R.id.btnMenu3).setOnClickListener(mOnClick);
        btnPackUp.setOnClickListener(mOnClick);
        btnPackDown.setOnClickListener(mOnClick);
        viewDisconnect.setOnClickListener(mOnClick);
    }

    /**
     * Falls back to the eq_id when the stored name is empty, so the title is never blank.
     */
    private void setTitle() {
        if(StringUtil.isEmptyString(device.get("eq_name").toString())){
            textActionbarTitle.setText(device.get("eq_id").toString());
        }else{
            textActionbarTitle.setText(device.get("eq_name").toString());
        }
    }

    /**
     * Every finish path, including the back button, delete success and a DELETE result, drops the
     * Bluetooth link first.
     */
    @Override
    public void finish() {
        mBluetoothUtil.stopScanAndDisconnect();
        super.finish();
    }

    /**
     * Connected shows blue lock and unlock icons and the button row. Disconnected hides the row
     * and shows the tip and reconnect area with gray icons.
     */
    private void updateView() {
        if (mBluetoothResponse.isConnect) {
            textTip.setVisibility(View.INVISIBLE);
            viewDisconnect.setVisibility(View.INVISIBLE);
            viewBtn.setVisibility(View.VISIBLE);
            btnPackUp.setImageDrawable(ResourceUtil.getDrawable(R.drawable.lock_status_blue));
            btnPackDown.setImageDrawable(ResourceUtil.getDrawable(R.drawable.unlock_status_blue));
        } else {
            textTip.setVisibility(View.VISIBLE);
            viewDisconnect.setVisibility(View.VISIBLE);
            viewBtn.setVisibility(View.INVISIBLE);
            btnPackUp.setImageDrawable(ResourceUtil.getDrawable(R.drawable.lock_status_gray));
            btnPackDown.setImageDrawable(ResourceUtil.getDrawable(R.drawable.unlock_status_gray));
        }
    }

    /**
     * Request 9998 with RESULT_OK is ignored. Among OK results, 7777 passes the chosen
     * "countryNumber" to the open share dialog. 8888 either closes this screen when the lock was
     * deleted elsewhere, or reloads the title after a rename, since device may have changed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 9998 && RESULT_OK == resultCode)
            return;
        if(RESULT_OK == resultCode) {
            switch (requestCode) {
                case 7777:
                    mDialog_ShareKey.setArea(data.getStringExtra("countryNumber"));
                    break;
                case 8888:
                    if(data.getBooleanExtra("DELETE", false)){
                        finish();
                    }else{
                        setTitle();
                    }
                    break;
            }
        }
    }

    /**
     * For request 9999, the loop stops at the first permission not granted; when all are granted
     * it falls through to break.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 9999:
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                }
                break;
        }
    }

    /**
     * Sends this screen's server requests, each with a fixed id: 210 delete key, 211 unlock log,
     * 214 rename, 220 share. The response callbacks branch on that id.
     */
    private class JYDHttpActionRequest extends HttpActionResponse {
        /**
         * biz_id must be a decimal integer; new Integer throws NumberFormatException otherwise.
         * Admins send the id in the last list slot and other users in the one before it.
         */
        private void doDeleteKey(String biz_id){
            getLoading().show("");
            List<Integer> otas = new ArrayList<>();
            otas.add(new Integer(biz_id));
            if(DeviceManager.isDeviceAdmin(device))
                HttpAction.getInstance().doDeleteKey(this, 210, null, otas);
            else
                HttpAction.getInstance().doDeleteKey(this, 210, otas, null);

        }
        private void doUnlockLog1(String lockId){
            // Sends the current epoch milliseconds. The last argument is 2 for open and 1 for
            // close, as the unlock records read them. Request id 211 has no success or failure
            // handling, so upload errors are silent.
            HttpAction.getInstance().doUnlockLog(this, 211, lockId, new Date().getTime(), 2);
        }
        /**
         * Same as doUnlockLog1 except the last argument is 1, the value used after a close.
         */
        private void doUnlockLog2(String lockId){
            HttpAction.getInstance().doUnlockLog(this, 211, lockId, new Date().getTime(), 1);
        }
        /**
         * Admin rename. doSetLockName2 is the non-admin form; both use id 214, so one success
         * branch handles them.
         */
        private void doSetLockName(String eq_id, String new_eq_name){
            getLoading().show("");
            Console.log("doSetLockName", eq_id+" "+new_eq_name);
            HttpAction.getInstance().doSetLockName(this, 214, eq_id, new_eq_name);
        }
        private void doSetLockName2(String eq_id, String new_eq_name){
            getLoading().show("");
            HttpAction.getInstance().doSetLockName2(this, 214, eq_id, new_eq_name);
        }
        /**
         * Shows loading until a 220 response, then success closes the share dialog.
         */
        private void doShareUserKey(String receiveCellphone,String receiveCountycode,String eqBizId){
            getLoading().show("");
            HttpAction.getInstance().doShareUserKey(this, 220, receiveCellphone,receiveCountycode,eqBizId);
        }

        /**
         * Runs on the UI thread because it touches views and dialogs. For 214, the response data
         * becomes the new eq_name in the cached device map before the title is redrawn. Id 211 has
         * no case, so unlock log responses change nothing here.
         */
        @Override
        public void doResponseSuccess(final int requestId, final Object data) {
            super.doResponseSuccess(requestId, data);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (requestId){
                        case 220:
                            getLoading().dismiss();
                            mDialog_ShareKey.dismiss();
                            alert(R.string.success);
                            break;
                        case 210:
                            getLoading().dismiss();
                            finish();
                            break;
                        case 214:
                            getLoading().dismiss();
                            device.put("eq_name", data.toString());
                            setTitle();
                            break;
                    }
                }
            });
        }

        /**
         * Every failure clears loading, but only a rename failure tells the user.
         */
        @Override
        public void doResponseFalse(int requestId, String msg) {
            super.doResponseFalse(requestId, msg);
            getLoading().dismiss();
            switch (requestId){
                case 214:
                    alert(R.string.fail);
                    break;
            }
        }

        /**
         * A request with no response also just clears loading.
         */
        @Override
        public void doNoneResponse(int requestId) {
            super.doNoneResponse(requestId);
            getLoading().dismiss();
        }
    }

    /**
     * Kept as a field so the 220 success branch and the 7777 activity result can reach the share
     * dialog that is open.
     */
    private Dialog_ShareKey mDialog_ShareKey;
    /**
     * Settings sheet with rename, delete and, for some users, share; the password and reset
     * entries are always hidden.
     */
    private class Dialog_MoreSetting extends Dialog implements View.OnClickListener {

        View btnRename, btnShare;

        public Dialog_MoreSetting(Context context, DialogListener listener) {
            super(context, R.style.LoadingDialog);
            init(getContext());
            setBtnListener(listener);
        }

        private void init(Context context) {
            View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_more_setting_device, null);
            btnRename = contentView.findViewById(R.id.btnRename);
            btnShare = contentView.findViewById(R.id.btnShare);
            contentView.findViewById(R.id.changePassword).setVisibility(View.GONE);
            contentView.findViewById(R.id.resetDynPassword).setVisibility(View.GONE);
            contentView.findViewById(R.id.btnResetDevice).setVisibility(View.GONE);
            btnShare.setVisibility(View.GONE);
            btnRename.setOnClickListener(this);
            btnShare.setOnClickListener(this);
            contentView.findViewById(R.id.btnDelete).setOnClickListener(this);
            contentView.findViewById(R.id.btnCancel).setOnClickListener(this);
            // Share appears only for non-admin users whose device record has eq_isShareable equal
            // to "1".
            if(!DeviceManager.isDeviceAdmin(device) && "1".equals(device.get("eq_isShareable").toString())) {
                // 只有普通用户才可以分享
                btnShare.setVisibility(View.VISIBLE);
            }

            // Shows as a full-width sheet pinned to the bottom, with no decor padding, and it can
            // be cancelled by back or an outside touch.
            Dialog dlg = this;
            dlg.getWindow().getAttributes().windowAnimations = R.style.animation;
            dlg.setCancelable(true);
            dlg.setCanceledOnTouchOutside(true);
            dlg.setContentView(contentView);
            WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dlg.getWindow().getDecorView().setPadding(0, 0, 0, 0);
            dlg.getWindow().setAttributes(lp);
            dlg.getWindow().setGravity(Gravity.BOTTOM);
        }

        /**
         * The tag argument is ignored; it only shows the dialog.
         */
        public void show(int tag) {
            super.show();
        }

        public void setBtnListener(DialogListener listener) {

        }


        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.btnCancel:
                    dismiss();
                    break;
                // Delete asks for confirmation first. A 210 success then closes this screen
                // through finish.
                case R.id.btnDelete:
                    dismiss();
                    new Dialog_A_Confirmation(mContext, new DialogListener() {
                        @Override
                        public void onConfirm(Integer tag, Object data) {
                            mJYDHttpRequest.doDeleteKey(device.get("eq_biz_id").toString());
                        }

                        @Override
                        public void onCancel(Integer tag) {
                        }
                    }).show(getString(R.string.delete), null);
                    break;
                // The rename box starts with the current name and the cursor at its end, and the
                // keyboard is raised. The confirmed text is trimmed, and admin rights pick which
                // rename request is sent.
                case R.id.btnRename:
                    dismiss();
                    Dialog_A_EditText dialog =  new Dialog_A_EditText(mContext, new DialogListener() {
                        @Override
                        public void onConfirm(Integer tag, Object data) {
                            String newValue = ((String) data).trim();
                            if(DeviceManager.isDeviceAdmin(device)){
                                mJYDHttpRequest.doSetLockName(device.get("eq_id").toString(), newValue);
                            }else{
                                mJYDHttpRequest.doSetLockName2(device.get("eq_id").toString(), newValue);
                            }
                        }

                        @Override
                        public void onCancel(Integer tag) {

                        }
                    });
                    dialog.textEditText(device.get("eq_name").toString(),"");
                    AndroidUtil.lastEditText(dialog.getEditText());
                    AndroidUtil.showInput(mContext, 300);
                    dialog.show(getString(R.string.rename), null);
                    break;
                // The share dialog returns a country code and a phone number. For example, " +44 "
                // becomes "44" after trimming and removing "+". An empty phone closes the dialog
                // without sending a request.
                case R.id.btnShare:
                    dismiss();
                    mDialog_ShareKey = new Dialog_ShareKey(BT_Activity_Device_Park.this, new DialogListener() {
                        @Override
                        public void onConfirm(Integer tag, Object data) {
                            String[] datas = (String[]) data;
                            String countryCode = datas[0].trim().replace("+","");
                            String phone = datas[1].trim();
                            if(!StringUtil.isEmptyString(phone))
                                mJYDHttpRequest.doShareUserKey(phone,countryCode,device.get("eq_biz_id").toString());
                            else
                                mDialog_ShareKey.dismiss();
                        }

                        @Override
                        public void onCancel(Integer tag) {

                        }
                    });
                    mDialog_ShareKey.show(getString(R.string.shareTo), null);
                    break;
            }
        }

        @Override
        public void dismiss() {
            super.dismiss();
        }
    }

}

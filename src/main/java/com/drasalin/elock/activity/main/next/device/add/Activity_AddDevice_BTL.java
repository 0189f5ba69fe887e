/*
 * Scans for nearby Bluetooth locks, lists them, and takes the chosen one through a setup chain
 * that alternates server requests with Bluetooth commands. A scan runs for three seconds, timed by
 * a delayed handler message. Tapping a row does one of three things: opens the Wi-Fi add screen,
 * binds over HTTP alone (pair type 3), or posts ACTION_CONNECT. The Bluetooth path runs: connect,
 * query setting state, request 206, set admin, request 207, then for pair type 1 an unlock and
 * optionally requests 208 and 209. Steps share targetDevice, product, mInitState and the flags in
 * mBluetoothResponse.
 */
package com.drasalin.elock.activity.main.next.device.add;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.base.util.AndroidUtil;
import com.base.widgets.StatusBarUtil;
import com.drasalin.elock.R;
import com.drasalin.elock.dialog.DialogListener;
import com.drasalin.elock.dialog.Dialog_DeviceInit;
import com.drasalin.elock.main.activity.MyBaseActivity;
import com.drasalin.elock.main.bean.Product;
import com.drasalin.elock.main.bluetooth.BluetoothBaseResponse;
import com.drasalin.elock.main.bluetooth.BluetoothUtil;
import com.drasalin.elock.main.data.DeviceManager;
import com.drasalin.elock.main.net.HttpAction;
import com.drasalin.elock.main.net.HttpActionResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * 描述: 搜索蓝牙设备 界面
 **/
public class Activity_AddDevice_BTL extends MyBaseActivity {

    Dialog_DeviceInit mDialog_DeviceInit;
    /**
     * Progress record drawn by the dialog, replaced with a fresh instance on every ACTION_CONNECT;
     * openFinish turns any field still at -1 into 0.
     */
    Dialog_DeviceInit.InitState mInitState;
    ListView deviceList;
    NearbyDeviceAdapter mAdapter;

    /**
     * Handler message codes: -1 ends the current scan, 0 starts the Bluetooth connect for
     * targetDevice.
     */
    private final int ACTION_FINISH_SCAN = -1, ACTION_CONNECT = 0;

    /**
     * Used only to show initTime in the dialog after request 207; the pattern joins a string
     * resource, a space and AndroidUtil.getPointInTime().
     */
    SimpleDateFormat sdf = new SimpleDateFormat(getStr(R.string.timeFormat1) + " " + AndroidUtil.getPointInTime());
    /**
     * Built by the adapter's onClick with eq_id, eq_address and eq_timezone, and later given
     * eq_c_id and eq_type; the confirm listener sets it to null after a setup that did not
     * succeed.
     */
    private Map<String, Object> targetDevice;
    private Product product;   //当前选中设备的类型
    private List<Map<String, Object>> deviceData = new ArrayList<Map<String, Object>>();
    /**
     * Serialises the scan timeout and the connect start as messages on the handler's looper.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            switch (msg.what) {
                // Scan timeout: hides the loading view and stops scanning, so results stop only
                // after the 3000 ms delay set in showScanProgressBar.
                case ACTION_FINISH_SCAN: {
                    showScanProgressBar(false);
                    mBluetoothUtil.stopScanAndDisconnect();
                    break;
                }
                case ACTION_CONNECT: {

                    // Clearing isScan first makes leScanListener ignore results that still arrive
                    // while connecting.
                    mBluetoothResponse.isScan = false;
                    mInitState = new Dialog_DeviceInit.InitState();
                    mDialog_DeviceInit.cancel(false);
                    // The pair value picks the dialog model: pair 1 with fDyn1 or fDyn3 gives
                    // model 1, pair 1 without them gives 2, pair 2 gives 0. Any other value
                    // returns before the dialog or the connect, leaving only isScan cleared.
                    if (product.getPair() == 1) {

                        if (product.getFunction2().contains(DeviceManager.fDyn1) || product.getFunction2().contains(DeviceManager.fDyn3)) {

                            mDialog_DeviceInit.setModel(1);

                        } else {

                            mDialog_DeviceInit.setModel(2);
                        }

                    } else if (product.getPair() == 2) {

                        mDialog_DeviceInit.setModel(0);

                    } else {
                        return;
                    }
                    showDialog();
                    mBluetoothResponse.isConnect = true;
                    // The result arrives in connectListener, or in connectFailListener if the link
                    // cannot be made.
                    mBluetoothUtil.connect(targetDevice.get("eq_address").toString(), mBluetoothResponse);
                    break;
                }
            }
        }
    };

    /**************************** 扫描设备 *********************************************/
    String qrDevice = null;
    private BluetoothUtil mBluetoothUtil = BluetoothUtil.getInstance();
    private BluetoothResponse mBluetoothResponse = new BluetoothResponse();
    private JYDHttpActionRequest mJYDHttpRequest = new JYDHttpActionRequest();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        init(this, R.layout.activity_add_device);
        // When present, only this device id is listed and products flagged fOnlyQr are allowed.
        qrDevice = this.getIntent().getStringExtra("device");
        // showScanProgressBar notifies mAdapter, so the adapter must already be set up by init
        // before this call.
        showScanProgressBar(true);
    }

    @Override
    protected void initView() {

        deviceList = (ListView) findViewById(R.id.deviceList);
    }

    @Override
    protected void setActionBar() {
        StatusBarUtil.setWindowStatusBarColor(this, R.color.app_style);
        ((TextView) findViewById(R.id.textActionbarTitle)).setText(R.string.nearbyDevice);
        findViewById(R.id.btnBack).setOnClickListener(mOnClick);
    }

    @Override
    protected void initData() {

        mAdapter = new NearbyDeviceAdapter();
        deviceList.setAdapter(mAdapter);
        // On confirm, a finished setup closes the screen through finish(), which opens the
        // completion screen. Otherwise targetDevice is dropped so a new row must be chosen.
        mDialog_DeviceInit = new Dialog_DeviceInit(mContext, new DialogListener() {
            @Override
            public void onConfirm(Integer code, Object data) {
                if (mBluetoothResponse.initSuccess) {
                    finish();
                } else {
                    targetDevice = null;
                }
            }

            @Override
            public void onCancel(Integer code) {

            }
        });
    }



    /**
     * Shared by the back button (closes the screen) and the scan button (starts a fresh scan).
     */
    public View.OnClickListener mOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btnBack) {
                finish();
            } else if (id == R.id.btnScan) {
                showScanProgressBar(true);
            }
        }
    };

    @Override
    protected void setListener() {

        findViewById(R.id.btnScan).setOnClickListener(mOnClick);
    }

    /**
     * Bluetooth is always stopped first. Only after a successful setup does this open
     * Activity_Add_Finish and return RESULT_OK with the device id. That path needs targetDevice to
     * be non-null.
     */
    @Override
    public void finish() {

        mBluetoothUtil.stopScanAndDisconnect();
        if (mBluetoothResponse.initSuccess) {

            Intent intent = new Intent();
            intent.putExtra("eq_id", targetDevice.get("eq_id").toString());
            this.startNewActivity(intent, Activity_Add_Finish.class);
            intent.putExtra("device", targetDevice.get("eq_id").toString());
            this.setResult(RESULT_OK, intent);
        }
        super.finish();
    }

    void showDialog() {

        mDialog_DeviceInit.show(mInitState);
    }

    /**
     * Success is shown only if the init step reached 1; for example stateInit 1 gives stateSuccess
     * 1, while stateInit -1 gives stateSuccess 0 and stateInit 0. Unreached steps are shown as 0
     * before the dialog is redrawn and cancel(true) is called.
     */
    void openFinish() {
        mInitState.stateSuccess = mInitState.stateInit == 1 ? 1 : 0;
        if (mInitState.stateConnect == -1) {
            mInitState.stateConnect = 0;
        }
        if (mInitState.stateInit == -1) {
            mInitState.stateInit = 0;
        }
        if (mInitState.stateOpen == -1) {
            mInitState.stateOpen = 0;
        }
        if (mInitState.stateDyn == -1) {
            mInitState.stateDyn = 0;
        }
        showDialog();
        mDialog_DeviceInit.cancel(true);
    }

    /**
     * Common exit for failed steps and for the last step of the chain: stops scanning and drops
     * the connection.
     */
    public void closeInit() {
        mBluetoothUtil.stopScanAndDisconnect();
    }

    /**
     * A request to show first tries to start the scan; if mBluetoothUtil.start returns false it is
     * handled like a request to hide, so the loading view is dismissed.
     */
    private void showScanProgressBar(boolean isShow) {

        if (isShow)
            isShow = mBluetoothUtil.start(this, mBluetoothResponse);
        mBluetoothResponse.isScan = isShow;
        // Removing any pending timeout means that starting a scan again gives a new full 3000 ms
        // window.
        mHandler.removeMessages(ACTION_FINISH_SCAN);
        if (isShow) {

            mHandler.sendEmptyMessageDelayed(ACTION_FINISH_SCAN, 3000);
            getLoading().show(getString(R.string.scanning) + ". . .");
            // A new list is assigned and the adapter is notified, so the previous results are
            // cleared when a new scan starts.
            deviceData = new ArrayList<Map<String, Object>>();
            mAdapter.notifyDataSetChanged();

        } else {

            mAdapter.notifyDataSetChanged();
            getLoading().dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // A 9999 result with RESULT_OK retries the scan; other request codes or results are
        // ignored.
        if (requestCode == 9999 && RESULT_OK == resultCode) {

            this.showScanProgressBar(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 9999) {

            // A single denied permission returns without scanning; the scan restarts only when
            // every requested permission was granted.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            this.showScanProgressBar(true);
        }
    }

    /**
     * Stores the chosen device and looks up its product. Pair type 3 binds through HTTP request
     * code 0 with no Bluetooth step and finishes on success. Every other pair type posts
     * ACTION_CONNECT to the handler.
     */
    private void onBind(Map<String, Object> targetDevice) {

        this.targetDevice = targetDevice;

        product = DeviceManager.getProductByDevice(targetDevice);
        if (product.getPair() == 3) {

            getLoading().show("");
            HttpAction.getInstance().doSetLock0(new HttpActionResponse() {
                @Override
                public void doResponseSuccess(int code, Object data) {
                    super.doResponseSuccess(code, data);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            alert(R.string.success);
                            // The map is marked admin and initSuccess is set before finish(), so
                            // finish opens the completion screen.
                            Activity_AddDevice_BTL.this.targetDevice.put("eq_type", "admin");
                            getLoading().dismiss();
                            mBluetoothResponse.initSuccess = true;
                            finish();

                        }
                    });

                }

                @Override
                public void doResponseFalse(int code, String msg) {
                    super.doResponseFalse(code, msg);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getLoading().dismiss();
                            Activity_AddDevice_BTL.this.alert(R.string.fail);
                        }
                    });
                }

                @Override
                public void doNoneResponse(int code) {
                    super.doNoneResponse(code);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getLoading().dismiss();
                            Activity_AddDevice_BTL.this.alert(R.string.fail);
                        }
                    });
                }
            }, 0, this.targetDevice.get("eq_id").toString(), this.targetDevice.get("eq_address").toString(), this.targetDevice.get("eq_timezone").toString());

        } else {

            mHandler.sendEmptyMessage(ACTION_CONNECT);
        }
    }

    /**
     * Set from setAdmin's return value after request 206, and shown in the dialog after request
     * 207 for pair type 1.
     */
    private Date initTime = new Date();

    /**
     * Handles the server steps of the setup. Each request carries its step code (206 to 209), and
     * each callback switches on that code on the UI thread to start the next Bluetooth command.
     */
    private class JYDHttpActionRequest extends HttpActionResponse {

        private void doSetLock1() {

            // Needs eq_id, eq_address and eq_timezone in targetDevice; toString on a missing key
            // throws a NullPointerException.
            HttpAction.getInstance().doSetLock1(this, 206, targetDevice.get("eq_id").toString(), targetDevice.get("eq_address").toString(), targetDevice.get("eq_timezone").toString());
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
        public void doResponseSuccess(final int code, final Object data) {

            super.doResponseSuccess(code, data);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (code) {
                        case 206:
                            // The server's reply is stored as eq_c_id before setAdmin receives the
                            // same map; onSetAdmin then continues the chain.
                            targetDevice.put("eq_c_id", data);
                            initTime = mBluetoothUtil.setAdmin(targetDevice);
                            break;
                        case 207:
                            // From here the setup counts as done even though later steps may still
                            // fail; finish() and the confirm listener read this flag.
                            mBluetoothResponse.initSuccess = true;
                            mInitState.stateInit = 1;
                            targetDevice.put("eq_type", "admin");
                            if (product.getPair() == 1) {

                                // Pair type 1 continues by showing the init time, clearing stored
                                // fingerprint and password data, and sending an unlock that
                                // answers in onUnlock. Pair type 2 ends the session.
                                mDialog_DeviceInit.setTime(sdf.format(initTime));
                                showDialog();
                                DeviceManager.setDeviceFingerprint(targetDevice, null);
                                DeviceManager.cleanPassword(targetDevice);
                                mBluetoothUtil.openDoor(targetDevice);

                            } else if (product.getPair() == 2) {

                                closeInit();
                            }
                            break;
                        case 208:

                            // The reply for 208 must be an ArrayList<String>; any other type fails
                            // here with a ClassCastException.
                            @SuppressWarnings("unchecked")
                            ArrayList<String> list = (ArrayList<String>) data;
                            mBluetoothUtil.setPassword(targetDevice, list);
                            break;
                        case 209:
                            // Last dynamic password step: marks it done and ends the session.
                            mInitState.stateDyn = 1;
                            closeInit();
                            break;
                    }
                }
            });
        }

        @Override
        public void doResponseFalse(final int code, String msg) {

            super.doResponseFalse(code, msg);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A failed server reply for any setup step ends the session; other codes are
                    // ignored.
                    switch (code) {
                        case 206:
                        case 207:
                        case 208:
                        case 209:
                            closeInit();
                            break;
                    }
                }
            });
        }

        @Override
        public void doNoneResponse(final int code) {

            super.doNoneResponse(code);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // No reply at all is handled the same way as a failed reply for steps 206 to
                    // 209.
                    switch (code) {
                        case 206:
                        case 207:
                        case 208:
                        case 209:
                            closeInit();
                            break;
                    }
                }
            });
        }
    }


    /**
     * Bluetooth callbacks may arrive off the UI thread, so each one posts its work with
     * runOnUiThread. leScanListener adds to deviceData on the UI thread.
     */
    private class BluetoothResponse extends BluetoothBaseResponse {

        /**
         * isScan gates scan results, isConnect is set on connect and cleared on any link loss, and
         * initSuccess decides what finish() and the confirm listener do.
         */
        private boolean isScan = false;
        private boolean isConnect = false;
        private boolean initSuccess = false;

        @Override
        public void leScanListener(String address, String deviceId) {

            super.leScanListener(address, deviceId);
            if (isScan) {

                // With a QR id set, every other device id is dropped.
                if (qrDevice != null && !qrDevice.equals(deviceId)) {
                    return;
                }
                final Map<String, Object> targetItem = new HashMap<String, Object>();
                targetItem.put("eq_id", deviceId);
                targetItem.put("eq_address", address);
                Product product = DeviceManager.getProductByDevice(targetItem);
                // Devices whose product has no broadcast entries are never listed.
                if (product.getBroads().length == 0) {
                    return;
                }
                // Products flagged fOnlyQr are listed only when the screen was opened with a QR
                // id.
                if (qrDevice == null) {
                    if (product.getFunction2().contains(DeviceManager.fOnlyQr)) {
                        return;
                    }
                }
                targetItem.put("product", product);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // isScan is checked again because the scan may have stopped between the
                        // callback and this UI-thread run.
                        if (isScan) {
                            deviceData.add(targetItem);
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }

        @Override
        public void connectListener(String deviceId, String address) {

            super.connectListener(deviceId, address);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // After the link is up, the lock is asked for its setting state; the answer
                    // arrives in onQuerySet.
                    mInitState.stateConnect = 1;
                    showDialog();
                    mBluetoothUtil.isSetting();
                }
            });
        }

        @Override
        public void disconnectListener(String deviceId, String address) {

            super.disconnectListener(deviceId, address);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Disconnect, connect failure and device close all clear isConnect and end in
                    // openFinish, which shows the final dialog state.
                    isConnect = false;
                    openFinish();
                }
            });
        }

        @Override
        public void connectFailListener(int status, String deviceId) {

            super.connectFailListener(status, deviceId);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isConnect = false;
                    openFinish();
                }
            });
        }

        @Override
        public void deviceClose(String deviceId, String address) {

            // Both id arguments forward deviceId.
            super.deviceClose(deviceId, deviceId);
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
                    // Stops Bluetooth and shows a generic error; mInitState is not updated here.
                    mBluetoothUtil.stopScanAndDisconnect();
                    Activity_AddDevice_BTL.this.alert(R.string.unknownError);
                }
            });
        }

        @Override
        public void onQuerySet(int result, final boolean isSetting) {

            super.onQuerySet(result, isSetting);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only a lock that reports it can be set continues to request 206; otherwise
                    // the session ends.
                    if (isSetting) {
                        mJYDHttpRequest.doSetLock1();
                    } else {
                        closeInit();
                    }
                }
            });
        }

        @Override
        public void onSetAdmin(final int result) {

            super.onSetAdmin(result);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Result 0 means the admin was set on the lock and request 207 follows; any
                    // other result is shown as an error code and ends the session.
                    if (result == 0) {
                        mJYDHttpRequest.doSetLock2();
                    } else {
                        alertErrorCode(result);
                        closeInit();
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
                    // Result 0 marks the unlock as done. Products with fDyn1 or fDyn3 continue to
                    // request 208; the rest end the session.
                    mInitState.stateOpen = result == 0 ? 1 : 0;
                    if (product.getFunction2().contains(DeviceManager.fDyn1) || product.getFunction2().contains(DeviceManager.fDyn3)) {
                        showDialog();
                        mJYDHttpRequest.doSetDynPasswd1();
                    } else {
                        closeInit();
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
                    // Result 0 continues to request 209; any other result is shown as an error and
                    // ends the session.
                    if (0 == result) {
                        mJYDHttpRequest.doSetDynPasswd2();
                    } else {
                        alertErrorCode(result);
                        closeInit();
                    }
                }
            });
        }
    }

    /**
     * Reads deviceData directly on every call, so replacing or clearing that list and calling
     * notifyDataSetChanged redraws the rows. getItemId returns 0 for every row.
     */
    public class NearbyDeviceAdapter extends BaseAdapter implements View.OnClickListener {
        private LayoutInflater mInflater = LayoutInflater.from(mContext);

        @Override
        public int getCount() {
            return deviceData.size();
        }

        @Override
        public Object getItem(int position) {
            return deviceData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            if (convertView == null) {

                convertView = mInflater.inflate(R.layout.activity_add_device_list_adapter, null);
                holder = new ViewHolder();

                holder.text_device_id = (TextView) convertView.findViewById(R.id.textDeviceId);
                holder.text_device_type = (TextView) convertView.findViewById(R.id.textDeviceType);
                holder.device_icon = (ImageView) convertView.findViewById(R.id.deviceIcon);
                // The row view is its own click target; its ViewHolder tag carries the id and
                // address of the row's current item.
                convertView.setOnClickListener(this);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Holder fields are refreshed on every bind so that clicks on recycled rows use the
            // current item, not an earlier one.
            holder.address = deviceData.get(position).get("eq_address").toString();
            holder.eqId = deviceData.get(position).get("eq_id").toString();
            Product product = (Product) deviceData.get(position).get("product");
            holder.device_icon.setImageResource(product.getIconId());
            holder.text_device_id.setText(getString(R.string.id) + " : " + holder.eqId);
            holder.text_device_type.setText(getString(R.string.type) + " : " + getString(product.getName()));

            return convertView;
        }

        @Override
        public void onClick(View v) {

            ViewHolder holder = (ViewHolder) v.getTag();

            // The list is emptied at once, so the screen shows no rows while binding runs.
            deviceData.clear();
            mAdapter.notifyDataSetChanged();


            Map<String, Object> targetDevice = new HashMap<String, Object>();
            targetDevice.put("eq_id", holder.eqId);
            targetDevice.put("eq_address", holder.address);
            // The phone's default time zone id goes into every request that needs eq_timezone.
            targetDevice.put("eq_timezone", TimeZone.getDefault().getID());
            // Product 3 is handed to the Wi-Fi add screen with its eq_id, and this screen closes.
            // Because initSuccess is still false, finish only stops Bluetooth here.
            if (3 == DeviceManager.getProductByDevice(targetDevice).getProduct()) {

                startNewActivity(new Intent().putExtra("eq_id", holder.eqId), Activity_AddDevice_BTL_WIFI.class);
                finish();
            } else {
                onBind(targetDevice);
            }
        }

        /**
         * Holds the row views plus the id and address that onClick copies into a new targetDevice.
         */
        public final class ViewHolder {

            public String address;
            public String eqId;
            public ImageView device_icon;
            public TextView text_device_id, text_device_type;
        }
    }

}

/*
 * Scans for nearby TTLock locks over Bluetooth, lists each one once, and initializes the lock the
 * user taps, then registers it with the server and opens the finish screen. initData prepares the
 * SDK's Bluetooth service and starts a scan through showScanProgressBar, which also schedules
 * ACTION_FINISH_SCAN on mHandler to end the scan after 3 seconds. Scan callbacks fill deviceData
 * and deviceSet, which the adapter reads. A row tap stores the device in mExtendedBluetoothDevice
 * and posts ACTION_CONNECT, which runs initLock and then the server call. onDestroy stops the
 * Bluetooth service that initData started.
 */
package com.drasalin.tt.activity.add;

import android.annotation.SuppressLint;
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

import com.base.main.sys.Console;
import com.base.widgets.StatusBarUtil;
import com.drasalin.elock.R;
import com.drasalin.elock.activity.main.next.device.add.Activity_Add_Finish;
import com.drasalin.elock.main.activity.MyBaseActivity;
import com.drasalin.elock.main.bean.Product;
import com.drasalin.elock.main.bluetooth.BluetoothUtil;
import com.drasalin.elock.main.data.DeviceManager;
import com.drasalin.elock.main.net.HttpAction;
import com.drasalin.elock.main.net.HttpActionResponse;
import com.ttlock.bl.sdk.api.ExtendedBluetoothDevice;
import com.ttlock.bl.sdk.api.TTLockClient;
import com.ttlock.bl.sdk.callback.InitLockCallback;
import com.ttlock.bl.sdk.callback.ScanLockCallback;
import com.ttlock.bl.sdk.entity.LockError;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class Activity_AddLock extends MyBaseActivity {
    ListView deviceList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(this, R.layout.tt_activity_device_add);
    }

    @Override
    protected void initView() {
        deviceList = (ListView) findViewById(R.id.deviceList);
    }

    @Override
    protected void setActionBar() {
        StatusBarUtil.setWindowStatusBarColor(this, R.color.app_style);
        findViewById(R.id.btnBack).setOnClickListener(mOnClick);
    }

    NearbyDeviceAdapter mAdapter;

    @Override
    protected void initData() {
        // The adapter must exist before showScanProgressBar runs, because that method calls
        // mAdapter.notifyDataSetChanged on both of its branches.
        mAdapter = new NearbyDeviceAdapter();
        deviceList.setAdapter(mAdapter);
        TTLockClient.getDefault().prepareBTService(getApplicationContext());
        showScanProgressBar(true);
    }

    @Override
    protected void setListener() {
        findViewById(R.id.btnScan).setOnClickListener(mOnClick);
    }

    View.OnClickListener mOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btnBack:
                    finish();
                    break;
                case R.id.btnScan:
                    showScanProgressBar(true);
                    break;
            }
        }
    };

    /**
     * Records whether a scan was last started or stopped; it is only written in this class.
     */
    boolean isScan = false;

    private void showScanProgressBar(boolean isScan) {
        // The parameter shadows the field. A start request becomes false when the permission and
        // Bluetooth check fails, and the else branch then dismisses the loader. The scan is
        // retried from onRequestPermissionsResult once request code 9999 returns fully granted.
        if (isScan) isScan = BluetoothUtil.getInstance().checkPermissionsAndOpen(this);
        this.isScan = isScan;
        // Cancels any pending timeout, so a restarted scan gets a full 3 seconds and an early stop
        // is not followed by a second stop.
        mHandler.removeMessages(ACTION_FINISH_SCAN);
        if (isScan) {
            // The set and the list are cleared together, because the set decides what may enter
            // the list; leftover addresses would hide devices from the new scan.
            deviceSet.clear();
            deviceData.clear();
            mAdapter.notifyDataSetChanged();
            // Ends the scan after 3000 ms through the ACTION_FINISH_SCAN case, which also stops
            // the SDK scan.
            mHandler.sendEmptyMessageDelayed(ACTION_FINISH_SCAN, 3000);
            getLoading().show(getString(R.string.scanning) + ". . .");
            TTLockClient.getDefault().startScanLock(new ScanLockCallback() {
                @Override
                public void onScanLockSuccess(ExtendedBluetoothDevice device) {
                    // The lock makes the contains-then-add check atomic, so one Bluetooth address
                    // never gets two rows, even if callbacks overlap.
                    lock.lock();
                    if (!deviceSet.contains(device.getDevice().getAddress())) {
                        Console.log("TTLOCK", device.getDevice().getAddress() + " | " + device.getDevice().getName());
                        deviceSet.add(device.getDevice().getAddress());
                        deviceData.add(device);
                        mAdapter.notifyDataSetChanged();
                    }
                    lock.unlock();
                }

                // Scan failures are ignored; the loader stays up until the 3-second timeout
                // dismisses it.
                @Override
                public void onFail(LockError error) {

                }
            });
        } else {
            // This branch only refreshes the list and hides the loader; callers stop the SDK scan
            // themselves.
            mAdapter.notifyDataSetChanged();
            getLoading().dismiss();
        }
    }

    /**
     * Set by a row tap and read later by the ACTION_CONNECT case.
     */
    ExtendedBluetoothDevice mExtendedBluetoothDevice;

    public class NearbyDeviceAdapter extends BaseAdapter implements View.OnClickListener {
        private LayoutInflater mInflater;

        public NearbyDeviceAdapter() {
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = LayoutInflater.from(mContext);
        }

        public int getCount() {
            return deviceData.size();
        }

        public Object getItem(int position) {
            return deviceData.get(position);
        }

        public long getItemId(int position) {
            // Every row reports id 0, so nothing here may rely on stable item ids.
            return 0;
        }

        /**
         * Make a view to hold each row.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.activity_add_device_list_adapter, null);
                holder = new ViewHolder();
                holder.text_device_id = (TextView) convertView.findViewById(R.id.textDeviceId);
                holder.text_device_type = (TextView) convertView.findViewById(R.id.textDeviceType);
                holder.device_icon = (ImageView) convertView.findViewById(R.id.deviceIcon);
                convertView.setOnClickListener(this);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Views are recycled, so the position is rewritten on every bind; onClick uses it as
            // the index into deviceData.
            holder.id = position;
            holder.address = deviceData.get(position).getAddress();
            holder.eqId = deviceData.get(position).getName();

            // The product is resolved per row from the scanned device and supplies both the icon
            // and the type name.
            Product PRODUCT = DeviceManager.getProductByDevice(deviceData.get(position));

            holder.device_icon.setImageResource(PRODUCT.getIconId());
            holder.text_device_id.setText(getString(R.string.id) + " : " + holder.eqId);
            holder.text_device_type.setText(getString(R.string.type) + " : " + getString(PRODUCT.getName()));

            return convertView;
        }

        @Override
        public void onClick(View view) {
            ViewHolder holder = (ViewHolder) view.getTag();
            // The device must be read before deviceData is cleared below, or the stored index
            // would no longer match any entry.
            mExtendedBluetoothDevice = deviceData.get(holder.id);
            showScanProgressBar(false);
            TTLockClient.getDefault().stopScanLock();
            deviceData.clear();
            deviceSet.clear();
            mAdapter.notifyDataSetChanged();
            // Connecting is queued on mHandler instead of run inline, so it starts after this
            // click handler has returned.
            mHandler.sendEmptyMessage(ACTION_CONNECT);
        }

        public final class ViewHolder {
            int id;
            public TextView text_device_id, text_device_type;
            public ImageView device_icon;
            public String address, eqId;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every listed permission must be granted; any denial returns without scanning. An empty
        // result array skips the loop and restarts the scan.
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
     * Shared by the scan callback and the adapter: the list holds the rows in arrival order, and
     * the set holds their addresses to filter duplicates.
     */
    private List<ExtendedBluetoothDevice> deviceData = new ArrayList<>();
    private Set<String> deviceSet = new HashSet<>();
    ReentrantLock lock = new ReentrantLock();

    private final int ACTION_FINISH_SCAN = -1;
    private final int ACTION_CONNECT = 0;
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case ACTION_FINISH_SCAN:
                    showScanProgressBar(false);
                    TTLockClient.getDefault().stopScanLock();
                    break;
                case ACTION_CONNECT:
                    String name = mExtendedBluetoothDevice.getDevice().getName();
                    // A device without a name yields an empty id, which is still sent to the
                    // server and passed to the finish screen.
                    String ed_id=(name == null ? "" : name);
                    getLoading().show(getStr(R.string.setting));
                    TTLockClient.getDefault().initLock(mExtendedBluetoothDevice, new InitLockCallback() {
                        @Override
                        public void onInitLockSuccess(String lockData, int lockId) {
                            // Runs only after the lock accepted initialization; the returned
                            // lockData and the device name go to the server.
                            HttpAction.getInstance().doTTInitDevice(new HttpActionResponse(){
                                @Override
                                public void doResponseSuccess(int code, Object data) {
                                    super.doResponseSuccess(code, data);
                                    getLoading().dismiss();
                                    alert(R.string.success);
                                    // The response data is cast to an int array; its first element
                                    // becomes the "id" extra for the finish screen.
                                    int[] ids = (int[]) data;
                                    startNewActivity(new Intent().putExtra("eq_id", ed_id).putExtra("isTTLOCK", true).putExtra("id",ids[0]), Activity_Add_Finish.class);
                                    // The caller is told the device was added before this screen
                                    // closes.
                                    setResult(RESULT_OK, new Intent().putExtra("state", "success"));
                                    finish();
                                }

                                @Override
                                public void doResponseFalse(int errorNo, String backMsg) {
                                    super.doResponseFalse(errorNo, backMsg);
                                    getLoading().dismiss();
                                }

                                @Override
                                public void doNoneResponse(int requestCode) {
                                    super.doNoneResponse(requestCode);
                                    getLoading().dismiss();
                                }
                            },0,lockData,ed_id,1);
                        }

                        @Override
                        public void onFail(LockError error) {
                            // On initialization failure the loader closes and the SDK's error
                            // description is shown; the user can tap Scan to find devices again.
                            getLoading().dismiss();
                            alert(error.getDescription());
                        }
                    });
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Pairs with prepareBTService in initData.
        TTLockClient.getDefault().stopBTService();
        super.onDestroy();
    }
}

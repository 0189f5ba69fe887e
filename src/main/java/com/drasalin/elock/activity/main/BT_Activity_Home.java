/*
 * Home screen for the user's door locks. It lists the locks from DataManager, opens a side menu
 * and per-lock screens, and drives Bluetooth unlocking. Unlocking runs in one of two modes held in
 * clickAction: -1 is a one-key unlock the user starts, shown step by step in Dialog_DeviceOpening,
 * and 0 is background auto unlock during periodic scans. BluetoothResponse chains the lock
 * callbacks (connect, set time, read details, open, read records, delete records). Its handler
 * runs timed scans and an action-bar countdown that pauses scanning between attempts.
 * JYDHttpActionRequest reloads the key list and uploads the unlock records read from a lock.
 */
package com.drasalin.elock.activity.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.base.util.CommonUtils;
import com.base.util.ResourceUtil;
import com.base.widgets.SettingMenu;
import com.base.widgets.StatusBarUtil;
import com.drasalin.elock.R;
import com.drasalin.elock.activity.main.next.device.Activity_DynPasswordRecord;
import com.drasalin.elock.activity.main.next.device.Activity_SendKey;
import com.drasalin.elock.activity.main.next.device.Activity_SendPassword;
import com.drasalin.elock.activity.main.next.device.Activity_UnlockRecord;
import com.drasalin.elock.activity.main.next.device.Activity_UserKey;
import com.drasalin.elock.activity.main.next.device.add.Activity_AddDevice_WIFI;
import com.drasalin.elock.activity.main.next.device.add.Activity_Add_ModelSelect;
import com.drasalin.elock.activity.main.next.device.doorLock.BT_Activity_Device_MoreSettings;
import com.drasalin.elock.activity.main.sys.Activity_MenuAboutUs;
import com.drasalin.elock.activity.main.sys.Activity_MenuAccountingSetting;
import com.drasalin.elock.activity.main.sys.Activity_MenuSystemSetting;
import com.drasalin.elock.activity.main.sys.msg.Activity_MsgManager;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * onResume reloads the keys from the server. A successful reload rebuilds the list and starts the
 * scan cycle. Every Bluetooth result is handled inside BluetoothResponse, which reads and writes
 * this activity's device, clickAction, mOpenState and dialog fields.
 */
public class BT_Activity_Home extends MyBaseActivity {
    /**
     * Besides the title, the countdown in the handler writes the remaining seconds here, for
     * example "(7)", while scanning is paused.
     */
    TextView textActionbarTitle;
    private ListView mListView;
    private LocksAdapter mAdapter;
    private View viewOperationBox;
    private View viewConnectDevice;
    private View btnConnectToDevice;
    private SettingMenu settingMenu;
    private View btnAddDevice;
    private View wholeDialog;
    private ImageView imgMessage;
    /**
     * Date plus time-of-day format, used to show the time written to an admin lock in the opening
     * dialog; sdf2 is date only and sdf3 is time of day only, so a list row can combine or split
     * them.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat(getStr(R.string.timeFormat1) + " " + AndroidUtil.getPointInTime());
    private SimpleDateFormat sdf2 = new SimpleDateFormat(getStr(R.string.timeFormat1));
    private SimpleDateFormat sdf3 = new SimpleDateFormat(AndroidUtil.getPointInTime());
    private UnlockRecordManager mUnlockRecordManager;
    /**
     * Listens for the two local actions registered in initFilter; it is registered in initData and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "updateKey":
                    // Reloads keys from the server; doUpdateKeys itself skips the request while
                    // the activity is finishing or the app is in the background.
                    mJYDHttpRequest.doUpdateKeys();
                    break;
                case "updateMsgSize":
                    // Any unread count above zero switches to the read-state icon variant; a count
                    // of zero restores the plain icon.
                    if (DataManager.getLockMsgSize() > 0) {
                        imgMessage.setImageResource(R.drawable.icon_message_read);
                    } else {
                        imgMessage.setImageResource(R.drawable.icon_message);
                    }
                    break;
            }
        }
    };
    /**
     * Shared handler for the action bar, the side menu and the add and auto-unlock buttons. Each
     * branch is chosen by view id.
     */
    private View.OnClickListener mOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            // All of these clicks are ignored while a lock connection is open, so no screen change
            // or new unlock can start mid-operation.
            if (mBluetoothResponse.isConnect) return;
            if (id == R.id.btnMenu) {
                settingMenu.switchMenu(true);
            } else if (id == R.id.wholeDialog) {
                closeMenu(true);
            } else if (id == R.id.btnMessage) {
                startNewActivity(new Intent(), Activity_MsgManager.class);
            } else if (id == R.id.menu1) {
                startNewActivity(new Intent(), Activity_MenuSystemSetting.class);
                closeMenu(false);
            } else if (id == R.id.menu2) {
                startNewActivity(new Intent(), Activity_MenuAccountingSetting.class);
                closeMenu(false);
            } else if (id == R.id.menu3) {
                // Request code 8888 is handled in onActivityResult, which reports a binding and
                // pauses scanning for at least 5 seconds.
                startNewActivityForResult(new Intent(), Activity_Add_ModelSelect.class, 8888);
                closeMenu(false);
            } else if (id == R.id.menu4) {
                startNewActivity(new Intent(), Activity_MenuAboutUs.class);
                closeMenu(false);
            } else if (id == R.id.menu5) {
                startNewActivity(new Intent(), Activity_AddDevice_WIFI.class);
                closeMenu(false);
            } else if (id == R.id.btnConnectToDevice) {
                // This button has no action here
            } else if (id == R.id.btnAddDevice || id == R.id.btnAddDevice2) {
                startNewActivityForResult(new Intent(), Activity_Add_ModelSelect.class, 8888);
            } else if (id == R.id.btnAutoUnlock) {
                // A null device means "any lock": the first suitable lock found by the scan
                // becomes the target.
                oneKeyUnlock(null);
            }
        }
    };
    /**
     * Parse the server's validity fields in list rows: defSdf takes "yyyy-MM-dd HH:mm" day bounds
     * and defSdf2 takes "HH:mm" daily windows.
     */
    private SimpleDateFormat defSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private SimpleDateFormat defSdf2 = new SimpleDateFormat("HH:mm");
    /**
     * Backs the adapter. It is replaced by updateDeviceData and cleared in place when a key reload
     * fails.
     */
    private List<Map<String, Object>> locksData = new ArrayList<>();
    /**
     * Time in milliseconds of the last back press that only showed the exit hint; null until the
     * first press.
     */
    Long putFinish = null;

    /**
     * Toggles the menu only when it is open, so a call while it is closed never opens it.
     */
    private void closeMenu(boolean animate) {
        if (settingMenu.getIsShow()) {
            settingMenu.switchMenu(animate);
        }
    }

    /**
     * A single dialog instance is reused for every one-key unlock; mOpenState holds the step
     * results it shows and is replaced on each new run.
     */
    private Dialog_DeviceOpening mDialog_DeviceOpening;
    private Dialog_DeviceOpening.OpenState mOpenState;
    /**
     * Lock time written during a one-key unlock of an admin lock, shown in the dialog once
     * onSetTime reports success.
     */
    private Date initTime = new Date();
    /**
     * Battery text from the last one-key unlock of an admin lock, as returned by
     * DeviceManager.saveDeviceBattery.
     */
    private String batteryStr = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(this, R.layout.activity_home_2v);
        // Starts the record task once here; onUnlock starts it again after each successful unlock,
        // and finish tells the manager the activity is ending.
        mUnlockRecordManager = new UnlockRecordManager(this);
        mUnlockRecordManager.startTask();
    }

    @Override
    protected void setActionBar() {
        StatusBarUtil.setWindowStatusBarColor(this, com.drasalin.elock.R.color.app_style);
        textActionbarTitle = (TextView) findViewById(R.id.textActionbarTitle);
        textActionbarTitle.setText(R.string.devices);
    }

    @Override
    protected void initView() {
        settingMenu = (SettingMenu) findViewById(R.id.slideMenu);
        imgMessage = (ImageView) findViewById(R.id.imgMessage);
        wholeDialog = findViewById(R.id.wholeDialog);
        mListView = (ListView) findViewById(R.id.list);

        btnAddDevice = findViewById(R.id.btnAddDevice);
        viewConnectDevice = findViewById(R.id.viewConnectDevice);
        btnConnectToDevice = findViewById(R.id.btnConnectToDevice);
        viewOperationBox = findViewById(R.id.viewOperationBox);
    }


    @Override
    protected void initData() {
        ((TextView) findViewById(R.id.textSupport)).setText("");
        // Swaps the text title for the logo in the action bar.
        findViewById(R.id.imgActionbarLogo).setVisibility(View.VISIBLE);
        findViewById(R.id.textActionbarTitle).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.userName)).setText(DataManager.getAccount());

        // Created once and reused; oneKeyUnlock and the Bluetooth callbacks only change its model
        // and state before showing it again.
        mDialog_DeviceOpening = new Dialog_DeviceOpening(mContext, null);
        mAdapter = new LocksAdapter();
        mListView.setAdapter(mAdapter);

        // The menu reports when it opens or closes, and the full-screen overlay is shown or hidden
        // to match; a tap on the overlay reaches mOnClick and closes the menu.
        settingMenu.setWholeDialog(new SettingMenu.WholeDialog() {
            @Override
            public void showWholeDialog(boolean show) {
                if (show) {
                    wholeDialog.setVisibility(View.VISIBLE);
                } else {
                    wholeDialog.setVisibility(View.GONE);
                }
            }
        });
        // Registers the receiver and requests a message-count refresh right away.
        initFilter();
        // Hidden menu entry, so the Wi-Fi add screen is not offered from the menu even though
        // setListener wires a click handler for it.
        findViewById(R.id.menu5).setVisibility(View.GONE);
    }

    @Override
    protected void setListener() {
        findViewById(R.id.btnMenu).setOnClickListener(mOnClick);
        findViewById(R.id.btnMessage).setOnClickListener(mOnClick);
        findViewById(R.id.btnMessage).setOnClickListener(mOnClick);
        wholeDialog.setOnClickListener(mOnClick);
        btnAddDevice.setOnClickListener(mOnClick);
        btnConnectToDevice.setOnClickListener(mOnClick);
        findViewById(R.id.btnAddDevice2).setOnClickListener(mOnClick);
        findViewById(R.id.btnAutoUnlock).setOnClickListener(mOnClick);
        findViewById(R.id.menu1).setOnClickListener(mOnClick);
        findViewById(R.id.menu2).setOnClickListener(mOnClick);
        findViewById(R.id.menu3).setOnClickListener(mOnClick);
        findViewById(R.id.menu4).setOnClickListener(mOnClick);
        findViewById(R.id.menu5).setOnClickListener(mOnClick);
    }

    private void initFilter() {
        IntentFilter intFilter = new IntentFilter();
        intFilter.addAction("updateKey");
        intFilter.addAction("updateMsgSize");
        mContext.registerReceiver(mBroadcastReceiver, intFilter);
        // Sent right after registering so the message icon reflects the current count without
        // waiting for another sender.
        mContext.sendBroadcast(new Intent("updateMsgSize"));
    }

    /**
     * Target lock of the current operation. oneKeyUnlock, the scan callback, connectListener and
     * onActivityResult each replace it, and the later callbacks read eq_id, eq_c_id and
     * eq_timezone from it.
     */
    private Map<String, Object> device = null;

    /**
     * Starts a one-key unlock for the given lock, or for the first suitable lock seen when the
     * argument is null. It resets the dialog state and asks the handler to start a short scan.
     */
    private void oneKeyUnlock(Map<String, Object> device) {
        // Does nothing while a connection is open, so a second tap cannot start a run on top of
        // the current one.
        if (mBluetoothResponse.isConnect) return;
        // From here on, every Bluetooth callback takes its one-key branch until a finish, failure
        // or timeout sets clickAction back to 0.
        clickAction = -1;
        this.device = device;
        // A fresh state object, so step results from the previous run do not show in this one.
        mOpenState = new Dialog_DeviceOpening.OpenState();
        if (this.device != null) {
            // Model 1 is used for admin locks and model 0 otherwise; the same choice is made again
            // when the scan finds the target.
            if (DeviceManager.isDeviceAdmin(this.device)) {
                mDialog_DeviceOpening.setModel(1);
            } else {
                mDialog_DeviceOpening.setModel(0);
            }
        } else {
            mDialog_DeviceOpening.setModel(0);
        }
        // Each new run calls cancel(false) before showing; openFinish calls cancel(true) when the
        // run ends.
        mDialog_DeviceOpening.cancel(false);
        showDialog();
        // ACTION_OPEN_DOOR stops the periodic scan, starts a fresh scan and arms a timeout of
        // about 5 seconds.
        mBluetoothResponse.handler.sendEmptyMessage(mBluetoothResponse.ACTION_OPEN_DOOR);
    }

    /**
     * Reloads the list from DataManager. When it is empty, the list and operation box are hidden
     * and only the add-device button is shown.
     */
    public void updateDeviceData() {
        locksData = DataManager.getDeviceList();
        if (locksData.isEmpty()) {
            viewOperationBox.setVisibility(View.GONE);
            mListView.setVisibility(View.GONE);
            btnAddDevice.setVisibility(View.VISIBLE);
        } else {
            viewOperationBox.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.VISIBLE);
            btnAddDevice.setVisibility(View.GONE);
        }
        // The adapter reads locksData directly, so this notify is needed to redraw after the field
        // is replaced.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Binds one row per lock map in locksData. It is also the click listener for every button in
     * those rows, and it finds the row through the position stored in each button's tag.
     */
    public class LocksAdapter extends BaseAdapter implements View.OnClickListener {
        private LayoutInflater mInflater;

        public LocksAdapter() {
            mInflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            return locksData.size();
        }

        @Override
        public Object getItem(int position) {
            return locksData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows are not identified by id; each button carries its row position in its tag.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycles row views: a new view is inflated and its holder filled and attached as the
            // tag only when no convertView is supplied.
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.activity_home_device_adapter_v2, null);
                holder = new ViewHolder();
                holder.type = (TextView) convertView.findViewById(R.id.type);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.lock_img = (ImageView) convertView.findViewById(R.id.imgLock);
                holder.btnMoreSetting = convertView.findViewById(R.id.btnMoreSetting);
                // Listeners are attached once per inflated view; the position tags below are
                // refreshed on every bind, so a recycled button always reports its current row.
                holder.btnMoreSetting.setOnClickListener(this);
                holder.btnMenu1 = convertView.findViewById(R.id.btnMenu1);
                holder.btnMenu1.setOnClickListener(this);
                holder.btnMenu2 = convertView.findViewById(R.id.btnMenu2);
                holder.btnMenu2.setOnClickListener(this);
                holder.btnMenu3 = convertView.findViewById(R.id.btnMenu3);
                holder.btnMenu3.setOnClickListener(this);
                holder.btnMenu4 = convertView.findViewById(R.id.btnMenu4);
                holder.btnMenu4.setOnClickListener(this);
                holder.btnMenu5 = convertView.findViewById(R.id.btnMenu5);
                holder.btnMenu5.setOnClickListener(this);
                holder.btnOpenDoor = convertView.findViewById(R.id.btnOpenDoor);
                holder.btnOpenDoor.setOnClickListener(this);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Map<String, Object> item = locksData.get(position);
            Product product = (Product) item.get("product");
            // Tag each button with its row position for the click handler
            holder.btnMoreSetting.setTag(position);
            holder.btnMenu1.setTag(position);
            holder.btnMenu2.setTag(position);
            holder.btnMenu3.setTag(position);
            holder.btnMenu4.setTag(position);
            holder.btnMenu5.setTag(position);
            holder.btnOpenDoor.setTag(position);

            // Colours and visibilities are reset on each bind, because a recycled view may still
            // show a frozen lock's red text or another lock's time box.
            holder.name.setTextColor(ResourceUtil.getColor(R.color.baseBlack));
            holder.type.setTextColor(ResourceUtil.getColor(R.color.baseBlack));

            convertView.findViewById(R.id.viewTimeBox).setVisibility(View.GONE);
            convertView.findViewById(R.id.viewAdminBox).setVisibility(View.GONE);
            convertView.findViewById(R.id.textTimezone).setVisibility(View.GONE);
            // Admin rows show the admin label; other rows show their key type and validity time.
            if (DeviceManager.isDeviceAdmin(item)) {
                // Locks whose functions include fKR never show the admin button box.
                if (!product.getFunction2().contains(DeviceManager.fKR)) {
                    convertView.findViewById(R.id.viewAdminBox).setVisibility(View.VISIBLE);
                    // The send-password and dynamic-password-record buttons appear only on locks
                    // that support fDyn1 or fDyn3.
                    if (product.getFunction2().contains(DeviceManager.fDyn1) || product.getFunction2().contains(DeviceManager.fDyn3)) {
                        holder.btnMenu2.setVisibility(View.VISIBLE);
                        holder.btnMenu4.setVisibility(View.VISIBLE);
                    } else {
                        holder.btnMenu2.setVisibility(View.GONE);
                        holder.btnMenu4.setVisibility(View.GONE);
                    }
                }
                holder.type.setText(R.string.admin);
                holder.type.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.admin, 0, 0, 0);
            } else {
                holder.type.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.icon_time, 0, 0, 0);
                String s = "";
                // eq_key_type must be an Integer. 1 labels the key as unlimited, 0 as time-limited
                // with its validity shown, and any other value adds neither label.
                if ((Integer) item.get("eq_key_type") == 1) {
                    s += getString(R.string.notLimit);
                } else if ((Integer) item.get("eq_key_type") == 0) {
                    s += getString(R.string.timeLimit);
                    try {
                        // The lock's timezone is shown only when the map has one.
                        if (item.get("eq_timezone") != null) {
                            convertView.findViewById(R.id.textTimezone).setVisibility(View.VISIBLE);
                            ((TextView) convertView.findViewById(R.id.textTimezone)).setText(item.get("eq_timezone").toString());
                        }
                        // All six fields must be present and match defSdf or defSdf2. Any missing
                        // or malformed value throws into the catch below, and the time box then
                        // stays hidden.
                        Date startDay = defSdf.parse(item.get("eq_start_day").toString());
                        Date endDay = defSdf.parse(item.get("eq_end_day").toString());
                        Date startTime1 = defSdf2.parse(item.get("eq_start_time1").toString());
                        Date endTime1 = defSdf2.parse(item.get("eq_end_time1").toString());
                        Date startTime2 = defSdf2.parse(item.get("eq_start_time2").toString());
                        Date endTime2 = defSdf2.parse(item.get("eq_end_time2").toString());
                        // timeStr0 uses only the time of day of the start and end days; the full
                        // dates go to textDate.
                        String timeStr0 = sdf3.format(startDay) + " - " + sdf3.format(endDay);
                        String timeStr1 = sdf3.format(startTime1) + " - " + sdf3.format(endTime1);
                        String timeStr2 = sdf3.format(startTime2) + " - " + sdf3.format(endTime2);

                        ((TextView) convertView.findViewById(R.id.textDate)).setText(sdf2.format(startDay) + " " + sdf3.format(startDay) + " - " + sdf2.format(endDay) + " " + sdf3.format(endDay));
                        ((TextView) convertView.findViewById(R.id.textTime0)).setText(timeStr0);
                        ((TextView) convertView.findViewById(R.id.textTime1)).setText(timeStr1);
                        ((TextView) convertView.findViewById(R.id.textTime2)).setText(timeStr2);

                        // Duplicate windows are hidden. For example, if the day bounds and window
                        // 1 both run 08:00 to 18:00, timeStr1 equals timeStr0 and textTime1 is
                        // hidden; window 2 is likewise hidden when it matches either earlier
                        // string.
                        convertView.findViewById(R.id.textTime1).setVisibility(timeStr1.equals(timeStr0) ? View.GONE : View.VISIBLE);
                        convertView.findViewById(R.id.textTime2).setVisibility(timeStr2.equals(timeStr0) || timeStr2.equals(timeStr1) ? View.GONE : View.VISIBLE);

                        convertView.findViewById(R.id.viewTimeBox).setVisibility(View.VISIBLE);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Frozen keys get the block label appended and their name and type drawn in red.
                if ("freeze".equals(item.get("eq_state"))) {
                    s += " [ " + getString(R.string.block) + " ]";
                    holder.name.setTextColor(ResourceUtil.getColor(R.color.baseRed));
                    holder.type.setTextColor(ResourceUtil.getColor(R.color.baseRed));
                }
                holder.type.setText(s);
            }
            // Falls back to eq_id when eq_name is missing or blank after trimming.
            if (item.get("eq_name") != null && !"".equals(item.get("eq_name").toString().trim())) {
                holder.name.setText(item.get("eq_name").toString());
            } else {
                holder.name.setText(item.get("eq_id").toString());
            }
            holder.lock_img.setImageResource(product.getIconId());
            return convertView;
        }

        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (mBluetoothResponse.isConnect) return;
            // The position was stored in the button's tag by getView on the last bind.
            int position = (Integer) view.getTag();
            Map<String, Object> item = locksData.get(position);
            // For a frozen key, every button in the row opens the more-settings screen and nothing
            // else.
            if ("freeze".equals(item.get("eq_state"))) {
                startNewActivity(new Intent().putExtra("eq_id", item.get("eq_id").toString()), BT_Activity_Device_MoreSettings.class);
                return;
            }
            if (id == R.id.btnMoreSetting) {
                startNewActivity(new Intent().putExtra("eq_id", item.get("eq_id").toString()), BT_Activity_Device_MoreSettings.class);
            } else if (id == R.id.btnMenu1) {
                startNewActivity(new Intent().putExtra("eq_id", item.get("eq_id").toString()), Activity_SendKey.class);
            } else if (id == R.id.btnMenu2) {
                startNewActivity(new Intent().putExtra("eq_id", item.get("eq_id").toString()), Activity_SendPassword.class);
            } else if (id == R.id.btnMenu3) {
                startNewActivity(new Intent().putExtra("eq_id", item.get("eq_id").toString()), Activity_UserKey.class);
            } else if (id == R.id.btnMenu4) {
                startNewActivity(new Intent().putExtra("eq_id", item.get("eq_id").toString()), Activity_DynPasswordRecord.class);
            } else if (id == R.id.btnMenu5) {
                startNewActivity(new Intent().putExtra("eq_id", item.get("eq_id").toString()), Activity_UnlockRecord.class);
            } else if (id == R.id.btnOpenDoor) {
                // Locks without one-key support, and one-key locks that also have fKR, open their
                // own controller screen with request code 1234. Only the remaining one-key locks
                // unlock directly from this screen.
                Product product = (Product) item.get("product");
                if (!product.getFunction2().contains(DeviceManager.fOneKeyUnlock)) {
                    startNewActivityForResult(new Intent().putExtra("eq_id", item.get("eq_id").toString()), product.getControllerClass(), 1234);
                } else {
                    if (product.getFunction2().contains(DeviceManager.fKR)) {
                        startNewActivityForResult(new Intent().putExtra("eq_id", item.get("eq_id").toString()), product.getControllerClass(), 1234);
                    } else {
                        oneKeyUnlock(item);
                    }
                }
            }
        }

        /**
         * Caches the row's views so a recycled row skips the findViewById lookups.
         */
        public final class ViewHolder {
            public TextView name;
            public TextView type;
            public ImageView lock_img;
            public View btnMoreSetting;
            public View btnOpenDoor;
            public View btnMenu1;
            public View btnMenu2;
            public View btnMenu3;
            public View btnMenu4;
            public View btnMenu5;
        }
    }

    /**
     * Unlock mode shared by the activity and the Bluetooth callbacks: -1 while a one-key unlock
     * runs, 0 for background auto unlock. No other values are assigned.
     */
    private int clickAction = 0;
    private BluetoothUtil mBluetoothUtil = BluetoothUtil.getInstance();
    /**
     * Receives every Bluetooth event for this screen and owns the handler that schedules scans and
     * countdowns.
     */
    private BluetoothResponse mBluetoothResponse = new BluetoothResponse();
    /**
     * Sends the key reload (code 203) and the unlock-record upload (code 212), and handles their
     * replies.
     */
    private JYDHttpActionRequest mJYDHttpRequest = new JYDHttpActionRequest();

    /**
     * Each callback posts its work to the UI thread and branches on clickAction. An admin lock
     * goes connect, set time, query details, open, read records, delete records, then upload;
     * other locks skip straight from connect to open. A failing step stops the chain through
     * stopScanAndDisconnect.
     */
    private class BluetoothResponse extends BluetoothBaseResponse {

        /**
         * Set true just before connecting and false on disconnect, connect failure or device
         * close. While true, clicks and new scan results are ignored.
         */
        private boolean isConnect = false;
        /**
         * Handler message codes. The countdown uses -11, which is outside this set.
         */
        final int ACTION_START_SCAN = 1;
        final int ACTION_START_SCAN2 = 2;
        final int ACTION_OPEN_DOOR = 3;
        final int ACTION_OPEN_DOOR_DURATION = 4;
        /**
         * Seconds left in the pause before scanning resumes. Auto unlock connects only when it is
         * zero or below, and the -11 countdown counts it down once a second.
         */
        int leftTime = 0;
        /**
         * Length of the one-key scan window, counted down once a second by
         * ACTION_OPEN_DOOR_DURATION.
         */
        int openDoorDuration = 5;

        @Override
        public void leScanListener(final String mac, final String deviceId) {
            // The lock only covers posting the Runnable; the checks inside run later on the UI
            // thread.
            synchronized (BT_Activity_Home.this) {
                super.leScanListener(mac, deviceId);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only locks present in DataManager's device data are considered, and only
                        // while no connection is open and onStart is set.
                        if (!isConnect && onStart && DataManager.getDeviceData().containsKey(deviceId)) {
                            if (clickAction == -1) {
                                // With no device chosen, the first known one-key device seen that
                                // is not frozen becomes the target; later results must then match
                                // that device.
                                if (device == null) {
                                    // With no target chosen, a scan result becomes the target only
                                    // when it is not frozen and supports one-key unlock; otherwise
                                    // it is skipped and later results are tried.
                                    Map<String, Object> found = DataManager.getDeviceData().get(deviceId);
                                    if (found == null || "freeze".equals(found.get("eq_state"))
                                            || !((Product) found.get("product")).getFunction2().contains(DeviceManager.fOneKeyUnlock)) return;
                                    device = found;
                                }
                            }
                            // Frozen locks are never connected in either mode.
                            if ("freeze".equals(DataManager.getDeviceData().get(deviceId).get("eq_state"))) {
                                return;
                            }
                            if (clickAction == -1) {
                                if ((((Product) DataManager.getDeviceData().get(deviceId).get("product")).getFunction2().contains(DeviceManager.fOneKeyUnlock))) {
                                    // In one-key mode, only the target lock is connected; other
                                    // locks seen in the same scan are ignored.
                                    if (device.get("eq_id").equals(deviceId)) {
                                        // Cancels the roughly 5-second scan timeout, because the
                                        // target has been found.
                                        handler.removeMessages(ACTION_OPEN_DOOR_DURATION);
                                        // Marked connected before the scan stops, so further
                                        // results and clicks are dropped from this point on.
                                        isConnect = true;
                                        mBluetoothUtil.stopScanAndDisconnect();
                                        mOpenState.stateFind = 1;
                                        if (DeviceManager.isDeviceAdmin(device)) {
                                            mDialog_DeviceOpening.setModel(1);
                                        } else {
                                            mDialog_DeviceOpening.setModel(0);
                                        }
                                        Object eqName = device.get("eq_name");
                                        mDialog_DeviceOpening.setDevice(eqName == null ? device.get("eq_id").toString() : eqName.toString());
                                        showDialog();
                                        mBluetoothUtil.connect(mac, BT_Activity_Home.this.mBluetoothResponse);
                                    }
                                }
                            } else {
                                // Auto unlock needs the lock to support fAutoUnlock, the user's
                                // auto-scan setting to be on, and no pause still counting down.
                                if (clickAction == 0
                                        && ((Product) DataManager.getDeviceData().get(deviceId).get("product")).getFunction2().contains(DeviceManager.fAutoUnlock)
                                        && DataManager.getUser().getAutoScanLock()
                                        && leftTime <= 0) {
                                    isConnect = true;
                                    mBluetoothUtil.stopScanAndDisconnect();
                                    getLoading().show(getString(R.string.opening) + " . . . ");
                                    mBluetoothUtil.connect(mac, BT_Activity_Home.this.mBluetoothResponse);
                                }
                            }
                        }
                    }
                });
            }
        }

        @Override
        public void connectListener(final String mac, final String deviceId) {
            super.connectListener(mac, deviceId);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The target is looked up again by the connected deviceId, and every later
                        // step uses this map. When the lock is not in DataManager, the attempt
                        // fails like a connect failure.
                        device = DataManager.getDeviceData().get(deviceId);
                        if (device != null) {
                            if (clickAction == -1) {
                                mOpenState.stateConnect = 1;
                                showDialog();
                                if (DeviceManager.isDeviceAdmin(device)) {
                                    // Admin locks are sent the current time first. In one-key
                                    // mode, the time written is kept for the dialog.
                                    initTime = mBluetoothUtil.setTime(device);
                                } else {
                                    mBluetoothUtil.openDoor(device);
                                }
                            } else {
                                if (DeviceManager.isDeviceAdmin(device)) {
                                    mBluetoothUtil.setTime(device);
                                } else {
                                    mBluetoothUtil.openDoor(device);
                                }
                            }
                        } else {
                            onConnectFail();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }

        /**
         * Used in auto mode: alerts, stops Bluetooth, and pauses scanning for 10 seconds through
         * the -11 countdown.
         */
        void onConnectFail() {
            alert(R.string.connectOnFail);
            getLoading().dismiss();
            mBluetoothUtil.stopScanAndDisconnect();
            leftTime = 10;
            handler.sendEmptyMessage(-11);
        }

        @Override
        public void disconnectListener(String mac, String deviceId) {
            super.disconnectListener(mac, deviceId);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Runs after every disconnect report, so clicks and scanning resume once the
                    // countdown ends.
                    isConnect = false;
                    if (clickAction == -1) {
                        openFinish();
                        Message message = new Message();
                        message.what = -11;
                        // In one-key mode, obj 10 is a minimum: the countdown keeps any longer
                        // pause already set.
                        message.obj = 10;
                        handler.sendMessage(message);
                        clickAction = 0;
                    } else {
                        getLoading().dismiss();
                        // In auto mode, a disconnect forces a 30-second pause, replacing any
                        // shorter or longer value.
                        leftTime = 30;
                        handler.sendEmptyMessage(-11);
                    }
                }
            });
        }

        @Override
        public void connectFailListener(int statusCode, String statusString) {
            super.connectFailListener(statusCode, statusString);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isConnect = false;
                    if (clickAction == -1) {
                        openFinish();
                        clickAction = 0;
                        Message message = new Message();
                        message.what = -11;
                        message.obj = 10;
                        handler.sendMessage(message);
                    } else {
                        // An auto-mode connection failure falls back to the 10-second pause in
                        // onConnectFail.
                        onConnectFail();
                    }
                }
            });
        }

        @Override
        public void deviceClose(String mac, String deviceId) {
            super.deviceClose(mac, deviceId);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isConnect = false;
                    if (clickAction == -1) {
                        openFinish();
                        clickAction = 0;
                        Message message = new Message();
                        message.what = -11;
                        message.obj = 10;
                        handler.sendMessage(message);
                    } else {
                        onConnectFail();
                    }
                }
            });
        }

        @Override
        public void onUnknownError() {
            super.onUnknownError();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Stops Bluetooth and alerts. No pause is started and clickAction is left
                    // unchanged.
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
                    if (clickAction == -1) {
                        // In one-key mode, result 0 on an admin lock marks the time step done and
                        // shows the written time. Result -2 marks the step as not done but still
                        // continues to the lock details. Any other result stops the chain.
                        if (result == 0 && DeviceManager.isDeviceAdmin(device)) {
                            mOpenState.stateInitTime = 1;
                            mDialog_DeviceOpening.setTime(sdf.format(initTime));
                            showDialog();
                            mBluetoothUtil.queryLockDetails(device.get("eq_c_id").toString());
                        } else if (result == -2) {
                            mOpenState.stateInitTime = 0;
                            showDialog();
                            mBluetoothUtil.queryLockDetails(device.get("eq_c_id").toString());
                        } else {
                            mBluetoothUtil.stopScanAndDisconnect();
                            alertErrorCode(result);
                        }
                    } else {
                        // Auto mode continues only on result 0 for an admin lock; every other
                        // result stops with an error alert.
                        if (result == 0 && DeviceManager.isDeviceAdmin(device)) {
                            mBluetoothUtil.queryLockDetails(device.get("eq_c_id").toString());
                        } else {
                            mBluetoothUtil.stopScanAndDisconnect();
                            alertErrorCode(result);
                        }
                    }
                }
            });
        }

        @Override
        public void onQueryLockDetails(final int result, String softVersion, final Float batteryVoltage, String hardVersion, Integer keyCount) {
            super.onQueryLockDetails(result, softVersion, batteryVoltage, hardVersion, keyCount);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (clickAction == -1) {
                        // Result 0 stores the battery voltage through DeviceManager and shows the
                        // returned text. Result -2 on an admin lock opens the door without a
                        // battery reading. Anything else stops the chain.
                        if (result == 0 && DeviceManager.isDeviceAdmin(device)) {
                            mOpenState.stateBattery = 1;
                            batteryStr = DeviceManager.saveDeviceBattery(device, batteryVoltage);
                            mDialog_DeviceOpening.setBattery(batteryStr);
                            showDialog();
                            mBluetoothUtil.openDoor(device);
                        } else if (result == -2 && DeviceManager.isDeviceAdmin(device)) {
                            mOpenState.stateBattery = 0;
                            showDialog();
                            mBluetoothUtil.openDoor(device);
                        } else {
                            mBluetoothUtil.stopScanAndDisconnect();
                            alertErrorCode(result);
                        }
                    } else {
                        if (result == 0 && DeviceManager.isDeviceAdmin(device)) {
                            mBluetoothUtil.openDoor(device);
                            // In auto mode the door is opened before the battery value is saved;
                            // no text is shown.
                            DeviceManager.saveDeviceBattery(device, batteryVoltage);
                        } else {
                            mBluetoothUtil.stopScanAndDisconnect();
                            alertErrorCode(result);
                        }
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
                    if (clickAction == -1) {
                        if (result == 0) {
                            // Marks the open step; the one-key run is reported finished through
                            // openFinish when the lock disconnects.
                            mOpenState.stateOpen = 1;
                            showDialog();
                            // Cleared before the record query so the upload holds only the records
                            // from this read.
                            unlockList.clear();
                            // Reading the lock's records leads to onQueryUnlockRecord and then
                            // onDeleteRecord, which disconnects.
                            mBluetoothUtil.unlockRecord(device.get("eq_c_id").toString());
                            if (DataManager.getUser().getBuzzerUnLock()) {
                                DeviceManager.openMusic(mContext);
                            }
                            if (DataManager.getUser().getShockUnlock()) {
                                DeviceManager.openShock(mContext);
                            }
                            // Adds a local unlock record for this lock and restarts the task that
                            // handles stored records.
                            UnlockRecordManager.getInstance().addRecord(device);
                            mUnlockRecordManager.startTask();
                        } else {
                            mBluetoothUtil.stopScanAndDisconnect();
                            alertErrorCode(result);
                        }
                    } else {
                        if (result == 0) {
                            unlockList.clear();
                            mBluetoothUtil.unlockRecord(device.get("eq_c_id").toString());
                            if (DataManager.getUser().getBuzzerUnLock()) {
                                DeviceManager.openMusic(mContext);
                            }
                            if (DataManager.getUser().getShockUnlock()) {
                                DeviceManager.openShock(mContext);
                            }
                            UnlockRecordManager.getInstance().addRecord(device);
                            mUnlockRecordManager.startTask();
                        } else {
                            mBluetoothUtil.stopScanAndDisconnect();
                            alertErrorCode(result);
                        }
                    }
                }
            });
        }

        /**
         * Records read from the lock during this connection. onUnlock clears it,
         * onQueryUnlockRecord fills it, and onDeleteRecord uploads it.
         */
        List<UnlockRecordDO> unlockList = new ArrayList<>();
        /**
         * Layout of record times read from the lock: two-digit year, month, day, hour, minute.
         */
        public final SimpleDateFormat unlockdate = new SimpleDateFormat("yyMMddHHmm");

        @Override
        public void onQueryUnlockRecord(final int result, final List<UnlockRecord> records) {
            super.onQueryUnlockRecord(result, records);
            // One-key results are converted on the UI thread; auto-mode results are converted on
            // the thread that delivered the callback.
            if (clickAction == -1) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Results 0 and 1 are both treated as a successful read. Any other
                            // result stops Bluetooth without deleting or uploading.
                            if (result == 0 || result == 1) {
                                if (records != null) {
                                    for (UnlockRecord record : records) {
                                        UnlockRecordDO urdo = new UnlockRecordDO();
                                        urdo.setLat(null);
                                        urdo.setLon(null);
                                        urdo.setType(2);
                                        urdo.setOperationType(record.getOperationType());
                                        urdo.setUser(record.getAdditionalMsg());
                                        // Each record time is read in the lock's eq_timezone and
                                        // converted to the phone's default timezone, then stored
                                        // as epoch milliseconds. A missing eq_timezone throws and
                                        // drops the whole batch.
                                        urdo.setUnlockTime(CommonUtils.changeDateTimezone(unlockdate.parse(record.getTime()), device.get("eq_timezone").toString(), TimeZone.getDefault().getID()).getTime());
                                        unlockList.add(urdo);
                                    }
                                    // The lock's records are deleted only after every record has
                                    // been converted. The upload waits for the delete to succeed.
                                    mBluetoothUtil.deleteRecord(device.get("eq_c_id").toString());
                                }
                            } else {
                                mBluetoothUtil.stopScanAndDisconnect();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A single bad record empties the list and stops Bluetooth, so nothing
                            // is deleted from the lock or uploaded.
                            unlockList.clear();
                            mBluetoothUtil.stopScanAndDisconnect();
                        }
                    }
                });
            } else {
                if (result == 0 || result == 1) {
                    if (records != null) {
                        try {
                            for (UnlockRecord record : records) {
                                UnlockRecordDO urdo = new UnlockRecordDO();
                                urdo.setLat(null);
                                urdo.setLon(null);
                                urdo.setType(2);
                                urdo.setOperationType(record.getOperationType());
                                urdo.setUser(record.getAdditionalMsg());
                                urdo.setUnlockTime(CommonUtils.changeDateTimezone(unlockdate.parse(record.getTime()), device.get("eq_timezone").toString(), TimeZone.getDefault().getID()).getTime());
                                unlockList.add(urdo);
                            }
                        } catch (Exception e) {
                            unlockList.clear();
                            mBluetoothUtil.stopScanAndDisconnect();
                            return;
                        }
                        mBluetoothUtil.deleteRecord(device.get("eq_c_id").toString());
                    }
                } else {
                    mBluetoothUtil.stopScanAndDisconnect();
                }
            }
        }

        @Override
        public void onDeleteRecord(final int result) {
            super.onDeleteRecord(result);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Bluetooth is stopped in both modes. Records are uploaded only when the lock
                    // confirmed the delete and at least one record was read.
                    if (clickAction == -1) {
                        mBluetoothUtil.stopScanAndDisconnect();
                        if (result == 0 && !unlockList.isEmpty()) {
                            mJYDHttpRequest.doUnlockBatch(device.get("eq_id").toString(), unlockList);
                        }
                    } else {
                        getLoading().dismiss();
                        mBluetoothUtil.stopScanAndDisconnect();
                        if (result == 0 && !unlockList.isEmpty()) {
                            mJYDHttpRequest.doUnlockBatch(device.get("eq_id").toString(), unlockList);
                        }
                    }
                }
            });
        }

        /**
         * Drives all timing on the main looper: the 60-second scan cycle, the one-key scan window
         * and the -11 pause countdown.
         */
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case ACTION_START_SCAN:
                        // Starts a scan only when idle in auto mode with no cycle already pending.
                        // The actual Bluetooth scan also needs auto scan enabled and onStart set.
                        if (!isConnect && !hasMessages(ACTION_START_SCAN2) && clickAction == 0) {
                            if (DataManager.getUser().getAutoScanLock() && onStart) {
                                mBluetoothUtil.start(BT_Activity_Home.this, BT_Activity_Home.this.mBluetoothResponse);
                            }
                            mDialog_DeviceOpening.dismiss();
                            removeMessages(ACTION_START_SCAN2);
                            // Arms the next scan in 60 seconds, so an auto scan restarts once a
                            // minute.
                            sendEmptyMessageDelayed(ACTION_START_SCAN2, 60000);
                        } else if (!isConnect && hasMessages(ACTION_START_SCAN2)) {
                            removeMessages(ACTION_START_SCAN2);
                            sendEmptyMessage(ACTION_START_SCAN);
                        }
                        break;
                    // Fires 60 seconds after a scan start: it clears pending scan messages and
                    // starts a new scan.
                    case ACTION_START_SCAN2:
                        removeMessages(ACTION_START_SCAN);
                        removeMessages(ACTION_START_SCAN2);
                        sendEmptyMessage(ACTION_START_SCAN);
                        break;
                    // Replaces the periodic scan with a one-key scan. The timeout is armed only if
                    // the scan actually started.
                    case ACTION_OPEN_DOOR:
                        removeMessages(ACTION_START_SCAN);
                        removeMessages(ACTION_START_SCAN2);
                        mBluetoothUtil.stopScanAndDisconnect();
                        boolean rtn = mBluetoothUtil.start(BT_Activity_Home.this, BT_Activity_Home.this.mBluetoothResponse);
                        removeMessages(ACTION_OPEN_DOOR_DURATION);
                        if (rtn) {
                            openDoorDuration = 5;
                            sendEmptyMessage(ACTION_OPEN_DOOR_DURATION);
                        }
                        break;
                    case ACTION_OPEN_DOOR_DURATION:
                        // Counts the one-key window. Starting from 5, the immediate message and
                        // one message per second take it to 0 after about 5 seconds. It then ends
                        // the run as failed, returns to auto mode, and pauses scanning for at
                        // least 5 seconds.
                        if (openDoorDuration <= 0) {
                            clickAction = 0;
                            openFinish();
                            mBluetoothUtil.stopScanAndDisconnect();
                            Message message = new Message();
                            message.what = -11;
                            message.obj = 5;
                            handler.sendMessage(message);
                        } else {
                            sendEmptyMessageDelayed(ACTION_OPEN_DOOR_DURATION, 1000);
                            openDoorDuration--;
                        }
                        break;
                    // Pause countdown. An obj value raises leftTime to at least that many seconds.
                    // Each tick shows the number in the title and subtracts one; at 0 it restores
                    // the title and restarts scanning.
                    case -11:
                        if (msg.obj != null) {
                            int time = (int) msg.obj;
                            if (time > leftTime) {
                                leftTime = time;
                            }
                        }
                        // Removing pending ticks first keeps one chain of ticks running, so a
                        // second -11 message restarts the count instead of doubling its speed.
                        removeMessages(-11);
                        if (leftTime > 0) {
                            sendEmptyMessageDelayed(-11, 1000);
                            textActionbarTitle.setText(getString(R.string.devices) + " (" + leftTime + ") ");
                            leftTime--;
                        } else {
                            // Hides the connect view and clamps leftTime to 0, so a value such as
                            // -1 from onActivityResult ends as 0.
                            viewConnectDevice.setVisibility(View.GONE);
                            leftTime = 0;
                            textActionbarTitle.setText(getString(R.string.devices));
                            sendEmptyMessage(ACTION_START_SCAN);
                        }
                        break;
                }
            }
        };
    }

    /**
     * Reply code 203 is the key reload and 212 is the record upload. Only 203 changes the screen.
     */
    private class JYDHttpActionRequest extends HttpActionResponse {

        private void doUpdateKeys() {
            // Skipped while the activity is finishing or the app is in the background, so the
            // loading dialog is never shown then.
            if (!isFinishing() && !AndroidUtil.isBackground()) {
                getLoading().show("");
                HttpAction.getInstance().doUpdateKeys(this, 203);
            }
        }

        private void doUnlockBatch(String deviceId, List<UnlockRecordDO> array) {
            // The records are encoded by HttpAction before being sent for the given lock.
            HttpAction.getInstance().doUnlockBatch(this, 212, deviceId, HttpAction.getInstance().unlockBatchEncode(array));
        }

        @Override
        public void doNoneResponse(int code) {
            super.doNoneResponse(code);
            getLoading().dismiss();
            if (code == 203) {
                // When the reload returns nothing, the stored devices are replaced with an empty
                // map and the list is emptied on the UI thread.
                DataManager.updateDeviceData(new HashMap<String, Map<String, Object>>());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        locksData.clear();
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        }

        @Override
        public void doResponseFalse(int code, String message) {
            super.doResponseFalse(code, message);
            getLoading().dismiss();
            if (code == 203) {
                // A failed reload clears the stored devices and the list in the same way as an
                // empty reply.
                DataManager.updateDeviceData(new HashMap<String, Map<String, Object>>());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        locksData.clear();
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        }

        @Override
        public void doResponseSuccess(final int code, Object data) {
            super.doResponseSuccess(code, data);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getLoading().dismiss();
                    if (code == 203) {
                        // After a successful reload, the list is rebuilt and the scan cycle or
                        // one-key scan starts according to clickAction.
                        updateDeviceData();
                        showScanProgressBar(true);
                    }
                }
            });
        }
    }

    /**
     * Redraws the dialog from mOpenState; each step calls it after updating a state field.
     */
    private void showDialog() {
        mDialog_DeviceOpening.show(mOpenState);
    }

    /**
     * Ends a one-key run. Success follows stateOpen, and any step still at -1 is marked 0 before
     * the final dialog is shown.
     */
    private void openFinish() {
        mOpenState.stateSuccess = mOpenState.stateOpen == 1 ? 1 : 0;
        if (mOpenState.stateFind == -1) mOpenState.stateFind = 0;
        if (mOpenState.stateConnect == -1) mOpenState.stateConnect = 0;
        if (mOpenState.stateInitTime == -1) mOpenState.stateInitTime = 0;
        if (mOpenState.stateBattery == -1) mOpenState.stateBattery = 0;
        if (mOpenState.stateOpen == -1) mOpenState.stateOpen = 0;
        mDialog_DeviceOpening.cancel(true);
        showDialog();
    }

    /**
     * Back must be pressed twice to leave. Only the second press stops Bluetooth, clears the
     * handler and ends the record manager.
     */
    @Override
    public void finish() {
        Long now = System.currentTimeMillis();
        // A press within 2000 ms of the hint exits. For example, hint at t and a press at t+1500
        // closes the screen; a press at t+2500 shows the hint again and restarts the timer.
        if (putFinish == null || !(now - putFinish < 2000)) {
            putFinish = now;
            alert(R.string.touchAgainToExitApp);
        } else {
            mBluetoothUtil.stopScanAndDisconnect();
            mBluetoothResponse.handler.removeCallbacksAndMessages(null);
            mUnlockRecordManager.onActivityFinish();
            super.finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to this screen reloads keys. Its success path rebuilds the list and starts
        // scanning.
        mJYDHttpRequest.doUpdateKeys();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only scanning stops when the screen is no longer visible; pending handler messages stay
        // queued.
        mBluetoothUtil.stopScan();
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration from initFilter, then stops Bluetooth and drops all pending
        // handler messages so none run after destroy.
        mContext.unregisterReceiver(mBroadcastReceiver);
        mBluetoothUtil.stopScanAndDisconnect();
        mBluetoothResponse.handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Starts Bluetooth work for the current mode. In auto mode a scan starts only when none is
     * queued and no pause is counting down; in one-key mode a new one-key scan starts.
     */
    private void showScanProgressBar(boolean showProgress) {
        if (clickAction == 0) {
            if (!mBluetoothResponse.handler.hasMessages(mBluetoothResponse.ACTION_START_SCAN) && mBluetoothResponse.leftTime <= 0) {
                mBluetoothResponse.handler.sendEmptyMessage(mBluetoothResponse.ACTION_START_SCAN);
            }
        } else if (clickAction == -1) {
            mBluetoothResponse.handler.sendEmptyMessage(mBluetoothResponse.ACTION_OPEN_DOOR);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 9998 with an OK result restarts scanning.
        if (requestCode == 9998 && RESULT_OK == resultCode) {
            showScanProgressBar(true);
        } else if (requestCode == 8888) {
            if (resultCode == RESULT_OK) {
                if ("success".equals(data.getStringExtra("state"))) {
                    alert(R.string.bindingSuccess);
                } else if ("passwordSuccess".equals(data.getStringExtra("state"))) {
                    alert(R.string.bindingSuccess);
                }
                device = DataManager.getDeviceData().get(data.getStringExtra("device"));
                if (device != null) {
                    if (5 > mBluetoothResponse.leftTime) {
                        mBluetoothResponse.leftTime = 5;
                    }
                    mBluetoothResponse.handler.removeMessages(-11);
                    mBluetoothResponse.handler.sendEmptyMessage(-11);
                }
            }
        } else if (requestCode == 1234) {
            // A lock's controller screen returns either deviceNotFount or a time in seconds. Not
            // found sets leftTime to -1, so auto unlock may connect at once. A nonzero time
            // extends the pause only when it is longer than the current one, but the countdown
            // restarts either way.
            if (resultCode == RESULT_OK) {
                if (data.getBooleanExtra("deviceNotFount", false)) {
                    alert(R.string.deviceNotFind);
                    mBluetoothResponse.leftTime = -1;
                } else {
                    int time = data.getIntExtra("time", 0);
                    if (time != 0) {
                        if (time > mBluetoothResponse.leftTime) {
                            mBluetoothResponse.leftTime = time;
                            device = DataManager.getDeviceData().get(data.getStringExtra("device"));
                        }
                        mBluetoothResponse.handler.removeMessages(-11);
                        mBluetoothResponse.handler.sendEmptyMessage(-11);
                    }
                }
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Scanning starts only when every requested permission was granted; an empty permission
        // list also counts as granted, because the loop does not run.
        if (requestCode == 9999) {
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            showScanProgressBar(true);
        }
    }
}

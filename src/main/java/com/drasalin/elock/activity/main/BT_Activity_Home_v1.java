/*
 * Shows the user's door locks and network boxes in one list, runs Bluetooth scanning and unlocking
 * for those locks, and handles the side menu and avatar upload. Each resume sends request 203 to
 * fetch keys. On success it refreshes the home list, rebuilds locksData from three sources and
 * starts the scan loop. One Handler inside BluetoothResponse runs every timed step: the 60-second
 * rescan, the 5-second one-tap watchdog and the per-second cooldown shown in the title. The shared
 * fields clickAction, isConnect, leftTime, openDoorDuration and mOpenState decide which branch
 * each Bluetooth callback takes. A session runs connect, then set time for admins, lock details,
 * open door, read records, delete records and upload.
 */
package com.drasalin.elock.activity.main;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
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
import com.base.util.AndroidUtil;
import com.base.util.CommonUtils;
import com.base.util.ResourceUtil;
import com.base.widgets.SettingMenu;
import com.base.widgets.StatusBarUtil;
import com.drasalin.elock.R;
import com.drasalin.elock.activity.main.next.device.add.Activity_AddDevice_WIFI;
import com.drasalin.elock.activity.main.next.device.add.Activity_Add_ModelSelect;
import com.drasalin.elock.activity.main.next.device.doorLock.BT_Activity_Device_MoreSettings;
import com.drasalin.elock.activity.main.next.device.doorNetwork.Activity_Device_NetBox;
import com.drasalin.elock.activity.main.sys.Activity_CS;
import com.drasalin.elock.activity.main.sys.Activity_MenuAboutUs;
import com.drasalin.elock.activity.main.sys.Activity_MenuSystemSetting;
import com.drasalin.elock.activity.main.sys.Activity_PR;
import com.drasalin.elock.activity.main.sys.msg.Activity_MsgList;
import com.drasalin.elock.dialog.Dialog_A_SelectPhoto;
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
import com.drasalin.elock.main.net.tuya.BaseTuyaUserProxyFactory;
import com.drasalin.elock.main.net.tuya.IGetHome;
import com.drasalin.elock.main.net.tuya.IGetHomeList;
import com.drasalin.elock.util.ImageLoaderUtils;
import com.drasalin.tt.activity.bean.TTDevice;
import com.lannerix.bean.UnlockRecord;
import com.tuya.smart.android.user.api.IBooleanCallback;
import com.tuya.smart.android.user.api.ILoginCallback;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class BT_Activity_Home_v1 extends MyBaseActivity {
    /**
     * Request code for the crop step: passed to ResourceUtil.startPhotoZoom and matched in
     * onActivityResult, which then uploads the cropped file.
     */
    public static final int PHOTORESOULT = 7575;

    private ListView list;
    private BT_Activity_Home_v1.LocksAdapter mAdapter;
    private View btnAddDevice;
    private View btnConnectToDevice;
    private View viewConnectDevice;
    private View wholeDialog;
    private SettingMenu settingMenu;

    /**
     * Pattern is the timeFormat1 resource, a space, then whatever AndroidUtil.getPointInTime()
     * returns; it is used only to format initTime for the opening dialog.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat(getStr(R.string.timeFormat1) + " " + AndroidUtil.getPointInTime());
    private Dialog_DeviceOpening mDialog_DeviceOpening;
    /**
     * Progress record for one one-tap unlock. oneKeyUnlock replaces it each time, callbacks set a
     * step field to 1 as that step succeeds, and openFinish turns steps still at -1 into 0.
     */
    private Dialog_DeviceOpening.OpenState mOpenState;

    TextView textActionbarTitle;
    ImageView imgMessage;

    /**
     * Registered in initFilter and unregistered in onDestroy. "updateKey" runs the key fetch
     * again, and "updateMsgSize" refreshes the header message icon.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "updateKey":
                    mJYDHttpRequest.doUpdateKeys();
                    break;
                case "updateMsgSize":
                    // A message count above zero selects icon_message_read; zero or less selects
                    // icon_message.
                    if (DataManager.getLockMsgSize() > 0)
                        imgMessage.setImageResource(R.drawable.icon_message_read);
                    else
                        imgMessage.setImageResource(R.drawable.icon_message);
                    break;
            }
        }
    };

    ImageView userIcon;
    /**
     * Per-activity record uploader. startTask runs here and again after every successful unlock,
     * and onActivityFinish is called only on a confirmed exit in finish().
     */
    UnlockRecordManager mUnlockRecordManager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init(this, R.layout.activity_home_1v);
        mUnlockRecordManager = new UnlockRecordManager(this);
        // Starts the upload task right away so records stored earlier are handled without waiting
        // for a new unlock.
        mUnlockRecordManager.startTask();
    }

    @Override
    protected void setActionBar() {
        StatusBarUtil.setWindowStatusBarColor(this, R.color.app_style);

        // Kept as a field because the -11 countdown in the handler writes "devices (n)" into this
        // view every second.
        textActionbarTitle = (TextView) findViewById(R.id.textActionbarTitle);
        textActionbarTitle.setText(R.string.devices);
    }

    @Override
    protected void initView() {
        settingMenu = findViewById(R.id.slideMenu);
        imgMessage = findViewById(R.id.imgMessage);

        wholeDialog = findViewById(R.id.wholeDialog);
        list = findViewById(R.id.list);
        btnAddDevice = findViewById(R.id.btnAddDevice);
        viewConnectDevice = findViewById(R.id.viewConnectDevice);
        btnConnectToDevice = findViewById(R.id.btnConnectToDevice);
        userIcon = findViewById(R.id.userIcon);
    }

    @Override
    protected void initData() {
        ((TextView) findViewById(R.id.textSupport)).setText("");
        findViewById(R.id.imgActionbarLogo).setVisibility(View.VISIBLE);
        findViewById(R.id.textActionbarTitle).setVisibility(View.GONE);

        // A single dialog instance is reused for every one-tap unlock. Callbacks update it through
        // setModel, setDevice, setTime and setBattery and redraw it with showDialog.
        mDialog_DeviceOpening = new Dialog_DeviceOpening(mContext, null);
        ((TextView) findViewById(R.id.userName)).setText(DataManager.getAccount());
        // The adapter reads locksData directly, so any change to that list must be followed by
        // notifyDataSetChanged on the UI thread.
        mAdapter = new LocksAdapter();
        list.setAdapter(mAdapter);

        // The menu reports when it opens or closes, and the full-screen wholeDialog overlay
        // follows it. A tap on the overlay reaches mOnClick and closes the menu.
        settingMenu.setWholeDialog(new SettingMenu.WholeDialog() {
            @Override
            public void showWholeDialog(boolean isShow) {
                if (isShow) wholeDialog.setVisibility(View.VISIBLE);
                else wholeDialog.setVisibility(View.GONE);
            }
        });

        // initFilter needs imgMessage, which initView has already found, because it sends an
        // "updateMsgSize" broadcast that sets the icon.
        initFilter();
        // menu5 and menu7 are hidden here, although setListener still attaches mOnClick to them.
        findViewById(R.id.menu5).setVisibility(View.GONE);
        findViewById(R.id.menu7).setVisibility(View.GONE);
        // Loads the avatar and may push the icon URL to the server; see updateInfo.
        updateInfo();
    }

    @Override
    protected void setListener() {

        findViewById(R.id.btnMenu).setOnClickListener(mOnClick);
        findViewById(R.id.btnMessage).setOnClickListener(mOnClick);
        wholeDialog.setOnClickListener(mOnClick);
        btnAddDevice.setOnClickListener(mOnClick);
        btnConnectToDevice.setOnClickListener(mOnClick);

        findViewById(R.id.menu1).setOnClickListener(mOnClick);
        findViewById(R.id.menu2).setOnClickListener(mOnClick);
        findViewById(R.id.menu3).setOnClickListener(mOnClick);
        findViewById(R.id.menu4).setOnClickListener(mOnClick);
        findViewById(R.id.menu5).setOnClickListener(mOnClick);
        findViewById(R.id.menu6).setOnClickListener(mOnClick);
        findViewById(R.id.menu7).setOnClickListener(mOnClick);

        userIcon.setOnClickListener(mOnClick);
    }

    private void initFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("updateKey");
        filter.addAction("updateMsgSize");
        // The receiver is registered on mContext, so onDestroy must unregister it on the same
        // context.
        mContext.registerReceiver(mBroadcastReceiver, filter);
        // Broadcasts to itself right after registering, so the message icon shows the current
        // count the first time the screen appears.
        mContext.sendBroadcast(new Intent("updateMsgSize"));
    }

    /**
     * switchMenu toggles, so the getIsShow check keeps a closed menu from being opened by a close
     * request.
     */
    private void closeMenu(boolean isAnim) {
        if (settingMenu.getIsShow())
            settingMenu.switchMenu(isAnim);
    }

    /**
     * One listener for the header, side menu, empty-list button and avatar; it dispatches on the
     * view id.
     */
    private View.OnClickListener mOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Every tap is dropped while a Bluetooth session holds isConnect, so the user cannot
            // navigate away in the middle of an unlock.
            if (mBluetoothResponse.isConnect) return;
            if (id == R.id.btnMenu) {
                settingMenu.switchMenu(true);
            } else if (id == R.id.wholeDialog) {
                closeMenu(true);
            } else if (id == R.id.btnMessage) {
                startNewActivity(new Intent(), Activity_MsgList.class);
            } else if (id == R.id.menu1) {
                startNewActivity(new Intent(), Activity_MenuSystemSetting.class);
                closeMenu(false);
            } else if (id == R.id.menu2) {
                startNewActivity(new Intent(), Activity_MsgList.class);
                closeMenu(false);
            } else if (id == R.id.menu3) {
                // Request code 8888 marks the add-device flow. Its result may start a cooldown and
                // show the connect panel for the newly bound device.
                startNewActivityForResult(new Intent(), Activity_Add_ModelSelect.class, 8888);
                closeMenu(false);
            } else if (id == R.id.menu4) {
                startNewActivity(new Intent(), Activity_MenuAboutUs.class);
                closeMenu(false);
            } else if (id == R.id.menu5) {
                startNewActivity(new Intent(), Activity_AddDevice_WIFI.class);
                closeMenu(false);
            } else if (id == R.id.menu6) {
                startNewActivity(new Intent(), Activity_CS.class);
                closeMenu(false);
            } else if (id == R.id.menu7) {
                startNewActivity(new Intent(), Activity_PR.class);
            } else if (id == R.id.btnConnectToDevice) {
                // Opens whichever device mBluetoothResponse.device holds. onActivityResult sets
                // it, and the scan and connect callbacks overwrite it. The button's panel is
                // visible only while the -11 countdown runs.
                goNext(mBluetoothResponse.device);
            } else if (id == R.id.btnAddDevice) {
                startNewActivityForResult(new Intent(), Activity_Add_ModelSelect.class, 8888);
            } else if(id == R.id.userIcon){
                // If checkCamera returns false, request code 1111 lets onRequestPermissionsResult
                // open the same photo dialog once every result is granted.
                if (AndroidUtil.checkCamera(BT_Activity_Home_v1.this, 1111)) {
                    new Dialog_A_SelectPhoto(BT_Activity_Home_v1.this).show();
                }
            }
        }
    };

    /**
     * Mixed list that backs the adapter, filled by updateDeviceData in this order: DeviceBean
     * entries, then map records from getDeviceList, then TTDevice entries. Row positions index
     * straight into it.
     */
    private List<Object> locksData = new ArrayList<Object>();

    /**
     * Binds each row by the runtime type of its element and also handles the row's open button and
     * unlock icon. The row position is stored in each view's tag.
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
            // Every row reports id 0; nothing here looks rows up by id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            Object obj = null;
            // Standard recycling: a holder is built only when a row is inflated, and recycled rows
            // reuse it through the tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.activity_home_device_adapter_v1, null);
                holder = new ViewHolder();
                holder.type = convertView.findViewById(R.id.type);
                holder.name = convertView.findViewById(R.id.name);
                holder.electricity = convertView.findViewById(R.id.electricity);
                holder.lock_img = convertView.findViewById(R.id.imgLock);
                holder.valid = convertView.findViewById(R.id.valid);
                holder.netState = convertView.findViewById(R.id.netState);
                holder.btn = convertView.findViewById(R.id.btn);
                holder.imgUnlock = convertView.findViewById(R.id.imgUnlock);

                holder.btn.setOnClickListener(this);
                holder.imgUnlock.setOnClickListener(this);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            obj = locksData.get(position);
            // Tags are reset on every bind, so a click on a recycled row resolves to the position
            // it shows now.
            holder.btn.setTag(position);
            holder.imgUnlock.setTag(position);
            // Three kinds of row: DeviceBean, TTDevice, and any other element, which is cast to a
            // Map record holding "product", "eq_id", "eq_name", "eq_state" and "eq_key_type".
            if (obj instanceof DeviceBean) {
                DeviceBean bean = (DeviceBean) obj;
                holder.type.setText(R.string.admin);
                holder.type.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.admin, 0, 0, 0);
                holder.valid.setText("");
                holder.name.setTextColor(ResourceUtil.getColor(R.color.baseBlack));
                holder.lock_img.setImageResource(R.drawable.logo_netbox);
                holder.name.setText(bean.getName());
                String netState = "";
                // An offline box leaves netState empty but visible.
                if (bean.getIsOnline()) {
                    netState = getString(R.string.online);
                }
                holder.netState.setVisibility(View.VISIBLE);
                holder.netState.setText(netState);
                holder.imgUnlock.setVisibility(View.GONE);
            } else if (obj instanceof TTDevice) {
                TTDevice bean = (TTDevice) obj;
                Product product = bean.getProduct();
                holder.name.setTextColor(ResourceUtil.getColor(R.color.baseBlack));
                holder.name.setText(bean.getLockAlias());
                holder.netState.setVisibility(View.GONE);

                if (bean.isAdmin()) {
                    holder.type.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.admin, 0, 0, 0);
                    holder.type.setText(R.string.admin);
                } else {
                    holder.type.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.icon_time, 0, 0, 0);
                    String str = "";
                    // A key counts as unlimited only when end and start are both 0. For example,
                    // start 0 and end 0 gives notLimit, while start 100 and end 0 gives timeLimit.
                    if (bean.getEndDate() == 0 && bean.getEndDate() == bean.getStartDate()) {
                        str += getString(R.string.notLimit);
                    } else {
                        str += getString(R.string.timeLimit);
                    }
                    holder.type.setText(str);
                }
                // The icon comes from the lock's Product, so getProduct must return a non-null
                // value for every TTDevice in the list.
                holder.lock_img.setImageResource(product.getIconId());
                holder.imgUnlock.setVisibility(View.GONE);
            } else {
                Map<String, Object> data = (Map<String, Object>) obj;
                Product product = (Product) data.get("product");
                holder.name.setTextColor(ResourceUtil.getColor(R.color.baseBlack));
                holder.type.setTextColor(ResourceUtil.getColor(R.color.baseBlack));
                holder.netState.setVisibility(View.GONE);
                // The one-tap unlock icon is hidden for products whose function2 contains
                // DeviceManager.fKR and shown for all other map records.
                holder.imgUnlock.setVisibility(product.getFunction2().contains(DeviceManager.fKR) ? View.GONE : View.VISIBLE);

                if (DeviceManager.isDeviceAdmin(data)) {
                    holder.type.setText(R.string.admin);
                    holder.type.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.admin, 0, 0, 0);
                    holder.valid.setText("");
                } else {
                    holder.valid.setText("");
                    holder.type.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.icon_time, 0, 0, 0);
                    String str = "";
                    // eq_key_type 1 gives notLimit and 0 gives timeLimit; any other value leaves
                    // the text empty. The value is unboxed, so a missing key throws.
                    if ((Integer) data.get("eq_key_type") == 1) {
                        str += getString(R.string.notLimit);
                    } else if ((Integer) data.get("eq_key_type") == 0) {
                        str += getString(R.string.timeLimit);
                    }

                    // Frozen keys get a " [ block ]" suffix and red text. The colors are set back
                    // to black at the top of this branch because rows are recycled.
                    if ("freeze".equals(data.get("eq_state"))) {
                        str += " [ " + getString(R.string.block) + " ]";
                        holder.name.setTextColor(ResourceUtil.getColor(R.color.baseRed));
                        holder.type.setTextColor(ResourceUtil.getColor(R.color.baseRed));
                    }
                    holder.type.setText(str);
                }
                // Falls back to eq_id when eq_name is missing or only whitespace; for example, an
                // eq_name of "  " shows the eq_id.
                if (data.get("eq_name") == null || "".equals(data.get("eq_name").toString().trim())) {
                    holder.name.setText(data.get("eq_id").toString());
                } else {
                    holder.name.setText(data.get("eq_name").toString());
                }
                holder.lock_img.setImageResource(product.getIconId());
            }
            return convertView;
        }

        public void updateDeviceBattery(View parent, String battery) {

        }

        public final class ViewHolder {
            public TextView type;
            public TextView name;
            public TextView valid;
            public ImageView lock_img;
            public TextView electricity;
            public TextView netState;
            public View btn;
            public ImageView imgUnlock;
        }

        /**
         * Row clicks are ignored while connected. btn opens the device screen, and imgUnlock
         * starts a one-tap unlock for map rows only; the other two kinds hide that icon.
         */
        @Override
        public void onClick(View v) {
            if (mBluetoothResponse.isConnect) return;
            int position = (Integer) v.getTag();
            Object object = locksData.get(position);
            int id = v.getId();
            if (id == R.id.btn) {
                goNext(object);
            } else if (id == R.id.imgUnlock && !(object instanceof DeviceBean)) {
                // A positive leftTime means the cooldown is still counting down, and unlocking is
                // refused until it reaches zero.
                if (mBluetoothResponse.leftTime > 0) return;
                Map<String, Object> d = (Map<String, Object>) object;
                oneKeyUnlock(d);
            }
        }
    }

    /**
     * Routes by element type. A network box opens Activity_Device_NetBox with its devId, and a
     * TTDevice opens its product's controller with its lock name. A frozen map record opens the
     * settings screen. Any other map record opens its product's controller for result 1234, and
     * that result can start a cooldown.
     */
    private void goNext(Object object) {
        if (object instanceof DeviceBean) {
            startNewActivity(new Intent().putExtra("id", ((DeviceBean) object).getDevId()), Activity_Device_NetBox.class);
        } else if (object instanceof TTDevice) {
            TTDevice bean = (TTDevice) object;
            startNewActivity(new Intent().putExtra("id", bean.getLockName()), bean.getProduct().getControllerClass());
        } else if (object instanceof Map) {
            Object device = object;
            if (device == null) {
                alert(R.string.deviceDeleted);
                return;
            }
            Intent intent = new Intent().putExtra("eq_id", ((Map<String, Object>) device).get("eq_id").toString());
            if ("freeze".equals(((Map<String, Object>) device).get("eq_state"))) {
                startNewActivity(intent, BT_Activity_Device_MoreSettings.class);
            } else {
                startNewActivityForResult(intent, ((Product) ((Map<String, Object>) device).get("product")).getControllerClass(), 1234);
            }
        }
    }

    /**
     * Shared singleton; every path here calls stopScanAndDisconnect before starting a new scan or
     * when a session ends.
     */
    private BluetoothUtil mBluetoothUtil = BluetoothUtil.getInstance();
    private BluetoothResponse mBluetoothResponse = new BluetoothResponse();
    private JYDHttpActionRequest mJYDHttpRequest = new JYDHttpActionRequest();
    /**
     * Lock chosen for the current one-tap unlock; leScanListener compares each scanned name with
     * its eq_id.
     */
    private Map<String, Object> targetDevice = null;
    /**
     * Mode flag read by every callback: 0 means background scanning with optional auto-unlock, and
     * -1 means a one-tap unlock is running. The finish, fail and timeout paths set it back to 0.
     */
    private int clickAction = 0;

    // 简单的一键开锁
    private void oneKeyUnlock(Map<String, Object> d) {
        // Switches to one-tap mode with a fresh OpenState. Dialog model 1 is used for admin keys,
        // which also go through the set-time and battery steps, and 0 for the rest. The
        // ACTION_OPEN_DOOR message stops the periodic scan and starts the targeted scan and its
        // watchdog.
        if (mBluetoothResponse.isConnect) return;
        clickAction = -1;
        targetDevice = d;
        mOpenState = new Dialog_DeviceOpening.OpenState();
        if (targetDevice != null) {
            if (DeviceManager.isDeviceAdmin(targetDevice)) {
                mDialog_DeviceOpening.setModel(1);
            } else {
                mDialog_DeviceOpening.setModel(0);
            }
        } else {
            mDialog_DeviceOpening.setModel(0);
        }
        mDialog_DeviceOpening.cancel(false);
        showDialog();

        //超时处理
        mBluetoothResponse.handler.sendEmptyMessage(mBluetoothResponse.ACTION_OPEN_DOOR);
    }

    /**
     * Redraws the dialog from mOpenState; it is called after every step change so the progress
     * stays current.
     */
    private void showDialog() {
        mDialog_DeviceOpening.show(mOpenState);
    }


    /**
     * Receives BluetoothUtil callbacks and drives the unlock sequence. Most handlers post their
     * work to the UI thread before touching views or the shared fields.
     */
    private class BluetoothResponse extends BluetoothBaseResponse {
        /**
         * True from the moment a matching lock is chosen for connection until a disconnect,
         * connect-fail or device-close callback clears it. It blocks clicks, scan handling and the
         * periodic scan.
         */
        public boolean isConnect = false;
        /**
         * Device record of the current or last session, looked up by scanned name.
         * onActivityResult also sets it for the connect panel.
         */
        Map<String, Object> device;
        /**
         * Cooldown in seconds, counted down by message -11. It is set to 5, 6, 10 or 20 depending
         * on how a session ended. While above zero it blocks one-tap unlock, auto-unlock and a new
         * scan loop.
         */
        int leftTime = 0;

        /**
         * In one-tap mode it closes the dialog as failed and returns to mode 0. Otherwise it
         * alerts, hides the loading view and disconnects. Both paths start a 10-second cooldown.
         */
        void onConnectFail() {
            if (BT_Activity_Home_v1.this.clickAction == -1) {
                openFinish();
                BT_Activity_Home_v1.this.clickAction = 0;
                leftTime = 10;
                handler.sendEmptyMessage(-11);
            } else {
                alert(R.string.connectOnFail);
                getLoading().dismiss();
                mBluetoothUtil.stopScanAndDisconnect();
                leftTime = 10;
                handler.sendEmptyMessage(-11);
            }
        }

        /**
         * Message codes: 1 runs a scan pass, 2 re-arms it every 60 s, 3 starts a one-tap scan, and
         * 4 is the one-second watchdog tick. -11 is the cooldown tick.
         */
        final int ACTION_START_SCAN = 1;
        final int ACTION_START_SCAN2 = 2;
        final int ACTION_OPEN_DOOR = 3;
        final int ACTION_OPEN_DOOR_DURATION = 4;

        @SuppressLint("HandlerLeak")
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case ACTION_START_SCAN:
                        // A scan pass needs no session, no pending re-arm and mode 0. The scan
                        // starts only if auto-scan is enabled and the activity is started, but the
                        // 60-second re-arm is queued either way, so the loop keeps ticking.
                        if (!isConnect && !hasMessages(ACTION_START_SCAN2) && BT_Activity_Home_v1.this.clickAction == 0) {
                            if (DataManager.getUser().getAutoScanLock() && BT_Activity_Home_v1.this.onStart)
                                mBluetoothUtil.start(BT_Activity_Home_v1.this, mBluetoothResponse);
                            removeMessages(ACTION_START_SCAN2);
                            sendEmptyMessageDelayed(ACTION_START_SCAN2, 60000);
                        } else if (!isConnect && hasMessages(ACTION_START_SCAN2)) {
                            removeMessages(ACTION_START_SCAN2);
                            sendEmptyMessage(ACTION_START_SCAN);
                        }
                        break;
                    case ACTION_START_SCAN2:
                        // Clears any queued pass before posting one, so only one scan loop is ever
                        // queued.
                        removeMessages(ACTION_START_SCAN);
                        removeMessages(ACTION_START_SCAN2);
                        sendEmptyMessage(ACTION_START_SCAN);
                        break;
                    case ACTION_OPEN_DOOR://openDoor
                        removeMessages(ACTION_START_SCAN);
                        removeMessages(ACTION_START_SCAN2);
                        // Disconnects first so a background scan or an old link cannot take the
                        // radio from the targeted scan.
                        mBluetoothUtil.stopScanAndDisconnect();
                        boolean result = mBluetoothUtil.start(BT_Activity_Home_v1.this, mBluetoothResponse);
                        removeMessages(ACTION_OPEN_DOOR_DURATION);
                        // The watchdog runs only if the scan actually started. If start returns
                        // false, the dialog stays open with no timeout from here.
                        if (result) {
                            openDoorDuration = 5;
                            sendEmptyMessage(ACTION_OPEN_DOOR_DURATION);
                        }
                        break;
                    case ACTION_OPEN_DOOR_DURATION:
                        // Trace with openDoorDuration 5: ticks at 0, 1, 2, 3 and 4 s decrement it
                        // to 0, and the tick at 5 s gives up. It closes the dialog, disconnects
                        // and sets a 5-second cooldown. Finding the target removes these ticks.
                        if (openDoorDuration <= 0) {
                            clickAction = 0;
                            openFinish();
                            mBluetoothUtil.stopScanAndDisconnect();
                            leftTime = 5;
                            handler.sendEmptyMessage(-11);
                        } else {
                            sendEmptyMessageDelayed(ACTION_OPEN_DOOR_DURATION, 1000);
                            openDoorDuration--;
                        }
                        break;
                    case -11:
                        // With leftTime 5 the title shows 5, 4, 3, 2, 1 and 0 over about six
                        // seconds. The next tick sees -1, so it hides the panel, resets the title,
                        // restarts the scan loop and dismisses the dialog.
                        if (leftTime >= 0) {
                            sendEmptyMessageDelayed(-11, 1000);
                            textActionbarTitle.setText(getString(R.string.devices) + " (" + leftTime + ") ");
                            viewConnectDevice.setVisibility(View.VISIBLE);
                            leftTime--;
                        } else {
                            viewConnectDevice.setVisibility(View.GONE);
                            leftTime = 0;
                            textActionbarTitle.setText(getString(R.string.devices));
                            sendEmptyMessage(ACTION_START_SCAN);
                            mDialog_DeviceOpening.dismiss();
                        }
                        break;
                }
            }
        };

        @Override
        public void leScanListener(final String address, final String name) {
            // Scan results are serialized on the activity. isConnect is checked again inside the
            // UI runnable because it may change between posting and running.
            synchronized (BT_Activity_Home_v1.this) {
                super.leScanListener(address, name);
                if (isConnect) return;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only devices present in DataManager.getDeviceData(), keyed by advertised
                        // name, go further; other advertisements are ignored.
                        device = DataManager.getDeviceData().get(name);
                        if (!isConnect && device != null) {
                            if (BT_Activity_Home_v1.this.clickAction == -1) {//single mBluetoothUtil
                                // In one-tap mode only the target lock counts. Other known locks
                                // are skipped and the watchdog keeps running.
                                if (name.equals(targetDevice.get("eq_id"))) {
                                    handler.removeMessages(ACTION_OPEN_DOOR_DURATION);
                                    // A frozen key aborts the attempt with a 6-second cooldown and
                                    // a failed dialog, without connecting.
                                    if ("freeze".equals(device.get("eq_state"))) {//锁定
                                        BT_Activity_Home_v1.this.clickAction = 0;
                                        mBluetoothUtil.stopScanAndDisconnect();
                                        leftTime = 6;
                                        handler.sendEmptyMessage(-11);
                                        openFinish();
                                        return;
                                    }
                                    // isConnect is set before stopping the scan and connecting, so
                                    // scan results still in flight are dropped.
                                    isConnect = true;
                                    mBluetoothUtil.stopScanAndDisconnect();
                                    mOpenState.stateFind = 1;
                                    if (DeviceManager.isDeviceAdmin(device)) {
                                        mDialog_DeviceOpening.setModel(1);
                                    } else {
                                        mDialog_DeviceOpening.setModel(0);
                                    }
                                    Object eqName = device.get("eq_name");
                                    // The dialog names the lock by eq_name, or by eq_id when
                                    // eq_name is absent.
                                    mDialog_DeviceOpening.setDevice(eqName == null ? device.get("eq_id").toString() : eqName.toString());
                                    showDialog();
                                    mBluetoothUtil.connect(address, mBluetoothResponse);
                                }
                            } else {//mBluetoothUtil.start
                                // Auto-unlock skips frozen keys. It needs the auto-scan setting
                                // on, the activity started, no cooldown, and a product whose
                                // function2 includes fAutoUnlock.
                                if ("freeze".equals(device.get("eq_state"))) return;//锁定
                                if (DataManager.getUser().getAutoScanLock() && BT_Activity_Home_v1.this.onStart && leftTime <= 0) {
                                    //前提是产品支持自动开锁
                                    if (DeviceManager.getProductByDevice(device).getFunction2().contains(DeviceManager.fAutoUnlock)) {
                                        isConnect = true;
                                        mBluetoothUtil.stopScanAndDisconnect();
                                        getLoading().show(getString(R.string.opening) + " . . . ");
                                        mBluetoothUtil.connect(address, mBluetoothResponse);
                                    }
                                }
                            }
                        }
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
                    try {
                        device = DataManager.getDeviceData().get(name);
                        if (device != null) {
                            if (BT_Activity_Home_v1.this.clickAction == -1) {//single mBluetoothUtil
                                mOpenState.stateConnect = 1;
                                showDialog();
                                if (DeviceManager.isDeviceAdmin(device))
                                    initTime = mBluetoothUtil.setTime(device);
                                else mBluetoothUtil.openDoor(device);
                            } else {
                                if (DeviceManager.isDeviceAdmin(device))
                                    mBluetoothUtil.setTime(device);
                                else mBluetoothUtil.openDoor(device);
                            }
                        } else {
                            onConnectFail();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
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
                    if (BT_Activity_Home_v1.this.clickAction == -1) {//single mBluetoothUtil

                        openFinish();
                        BT_Activity_Home_v1.this.clickAction = 0;
                        leftTime = 5;
                        handler.sendEmptyMessage(-11);
                    } else {
                        getLoading().dismiss();
                        leftTime = 20;
                        handler.sendEmptyMessage(-11);
                    }
                }
            });
        }

        @Override
        public void connectFailListener(int errorCode, String error) {
            super.connectFailListener(errorCode, error);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isConnect = false;
                    onConnectFail();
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
                    onConnectFail();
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
                    if (BT_Activity_Home_v1.this.clickAction == -1) {//single mBluetoothUtil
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
        public void onQueryLockDetails(final int result, String version, Float battery, String pType, Integer pState) {
            super.onQueryLockDetails(result, version, battery, pType, pState);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (BT_Activity_Home_v1.this.clickAction == -1) {//single mBluetoothUtil
                        if (result == 0 && DeviceManager.isDeviceAdmin(device)) {
                            mOpenState.stateBattery = 1;
                            batteryStr = DeviceManager.saveDeviceBattery(device, battery);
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
                            DeviceManager.saveDeviceBattery(device, battery);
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
                    if (BT_Activity_Home_v1.this.clickAction == -1) {
                        if (result == 0) {
                            mOpenState.stateOpen = 1;
                            showDialog();
                            unlockList.clear();
                            mBluetoothUtil.unlockRecord(device.get("eq_c_id").toString());
                            if (DataManager.getUser().getBuzzerUnLock())
                                DeviceManager.openMusic(mContext);
                            if (DataManager.getUser().getShockUnlock())
                                DeviceManager.openShock(mContext);

                            UnlockRecordManager.getInstance().addRecord(device);
                            mUnlockRecordManager.startTask();
                        } else {
                            mBluetoothUtil.stopScanAndDisconnect();
                            alertErrorCode(result);
                        }
                    } else {//start
                        if (result == 0) {
                            unlockList.clear();
                            mBluetoothUtil.unlockRecord(device.get("eq_c_id").toString());
                            if (DataManager.getUser().getBuzzerUnLock())
                                DeviceManager.openMusic(mContext);
                            if (DataManager.getUser().getShockUnlock())
                                DeviceManager.openShock(mContext);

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
         * Parses lock timestamps of ten digits: two each for year, month, day, hour and minute.
         */
        public final SimpleDateFormat unlockdate = new SimpleDateFormat("yyMMddHHmm");
        /**
         * Filled by onQueryUnlockRecord, cleared at each successful unlock or on a parse error,
         * and uploaded by onDeleteRecord.
         */
        List<UnlockRecordDO> unlockList = new ArrayList<>();

        @Override
        public void onQueryUnlockRecord(final int result, final List<UnlockRecord> records) {
            super.onQueryUnlockRecord(result, records);
            if (BT_Activity_Home_v1.this.clickAction == -1) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (result == 0 || result == 1) {
                                if (records != null) {
                                    for (UnlockRecord record : records) {
                                        UnlockRecordDO urdo = new UnlockRecordDO();
                                        urdo.setLat(null);
                                        urdo.setLon(null);
                                        // Records read over Bluetooth are tagged type 2 with no
                                        // location.
                                        urdo.setType(2);
                                        urdo.setOperationType(record.getOperationType());
                                        urdo.setUser(record.getAdditionalMsg());
                                        // The lock's time is read in the device's eq_timezone and
                                        // shifted to the phone's default zone before being stored
                                        // as epoch milliseconds.
                                        urdo.setUnlockTime(CommonUtils.changeDateTimezone(unlockdate.parse(record.getTime()), device.get("eq_timezone").toString(), TimeZone.getDefault().getID()).getTime());
                                        unlockList.add(urdo);
                                    }
                                    // Records are deleted from the lock only after all of them
                                    // converted, so a parse error leaves them on the lock for a
                                    // later session.
                                    mBluetoothUtil.deleteRecord(device.get("eq_c_id").toString());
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
                    if (BT_Activity_Home_v1.this.clickAction == -1) {
                        mBluetoothUtil.stopScanAndDisconnect();
                        if (result == 0 && !unlockList.isEmpty()) {
                            mJYDHttpRequest.doUnlockBatch(device.get("eq_id").toString(), unlockList);
                        }
                    } else {//start
                        getLoading().dismiss();
                        mBluetoothUtil.stopScanAndDisconnect();
                        if (result == 0 && !unlockList.isEmpty()) {
                            mJYDHttpRequest.doUnlockBatch(device.get("eq_id").toString(), unlockList);
                        }
                    }
                }
            });
        }
    }

    /**
     * initTime holds the time returned by setTime, shown after onSetTime succeeds; batteryStr
     * keeps the last battery text shown.
     */
    private Date initTime = new Date();
    private String batteryStr = "";

    private void openFinish() {
        // Success is reported only when the open step reached 1. Every step still at -1 becomes 0,
        // so the dialog draws it as done-or-failed rather than leaving it open.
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
        // Marks the dialog finished and redraws it; the -11 countdown end dismisses it.
        mDialog_DeviceOpening.cancel(true);
        showDialog();
    }

    /**
     * Network callbacks for request 203, the key update, and 212, the unlock-record upload.
     */
    private class JYDHttpActionRequest extends HttpActionResponse {

        private void doUpdateKeys() {
            // Skipped while the activity is finishing or the app is in the background, so a
            // broadcast or resume then does nothing.
            if (!BT_Activity_Home_v1.this.isFinishing() && !AndroidUtil.isBackground()) {
                getLoading().show("");
                HttpAction.getInstance().doUpdateKeys(this, 203);
            }
        }

        private void doUnlockBatch(String eq_id, List<UnlockRecordDO> list) {
            // The list is encoded by HttpAction.unlockBatchEncode before sending; responses with
            // code 212 trigger no action here.
            HttpAction.getInstance().doUnlockBatch(this, 212, eq_id, HttpAction.getInstance().unlockBatchEncode(list));
        }

        @Override
        public void doResponseSuccess(final int requestCode, Object response) {
            super.doResponseSuccess(requestCode, response);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getLoading().dismiss();
                    if (requestCode == 203) {
                        // The home refresh needs a logged-in home SDK session. If none exists it
                        // logs in with the stored code, encoded account and password first, and
                        // login errors are ignored.
                        if (BaseTuyaUserProxyFactory.getInstance().isLogin()) {
                            updateTuyaHome();
                        } else {
                            BaseTuyaUserProxyFactory.getInstance().login(DataManager.getUser().getTuyaCode()
                                    , DataManager.tuyaAccountEncode(DataManager.getUser().getAccount())
                                    , DataManager.getUser().getTuyaPassword()
                                    , new ILoginCallback() {
                                        @Override
                                        public void onSuccess(User user) {
                                            updateTuyaHome();
                                        }

                                        @Override
                                        public void onError(String code, String error) {
                                        }
                                    });
                        }
                        // Runs without waiting for the home refresh: the list is rebuilt at once
                        // from the cached tuyaList and rebuilt again when updateTuyaHome finishes,
                        // and the scan loop restarts.
                        updateDeviceData(null);
                        showScanProgressBar(true);
                    }
                }
            });
        }

        @Override
        public void doResponseFalse(int requestCode, final String error) {
            super.doResponseFalse(requestCode, error);
            getLoading().dismiss();
            if (requestCode == 203) {
                // A failed or empty key fetch empties both the stored device map and the visible
                // list.
                DataManager.updateDeviceData(new HashMap<>());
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
        public void doNoneResponse(int requestCode) {
            super.doNoneResponse(requestCode);
            getLoading().dismiss();
            if (requestCode == 203) {
                DataManager.updateDeviceData(new HashMap<>());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        locksData.clear();
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    public void updateDeviceData(HomeBean homeBean) {
        // A null homeBean keeps the previous tuyaList, so a refresh with null still shows the last
        // known boxes.
        locksData.clear();
        if (homeBean != null) tuyaList = DataManager.getTuyaDevice(homeBean);
        if (tuyaList != null) locksData.addAll(tuyaList);
        locksData.addAll(DataManager.getDeviceList());
        locksData.addAll(DataManager.getTTLockList());

        // An empty list swaps the list view for the add-device button.
        if (locksData.isEmpty()) {
            list.setVisibility(View.GONE);
            btnAddDevice.setVisibility(View.VISIBLE);
        } else {
            list.setVisibility(View.VISIBLE);
            btnAddDevice.setVisibility(View.GONE);
        }
        mAdapter.notifyDataSetChanged();
    }

    private List<DeviceBean> tuyaList;

    @Override
    protected void onResume() {
        super.onResume();
        // Keys are fetched again on every resume, which also rebuilds the list and restarts
        // scanning on success.
        mJYDHttpRequest.doUpdateKeys();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array counts as granted, because the loop never runs.
        boolean isPermissionResult = true;
        // 9999 starts scanning once every permission is granted; 1111 opens the photo dialog.
        if (requestCode == 9999) {
            for (int r : grantResults) {
                if (r != PackageManager.PERMISSION_GRANTED) {
                    isPermissionResult = false;
                    break;
                }
            }
            if (isPermissionResult) {
                showScanProgressBar(true);
            }
        } else if (requestCode == 1111) {
            for (int r : grantResults) {
                if (r != PackageManager.PERMISSION_GRANTED) {
                    isPermissionResult = false;
                    break;
                }
            }
            if (isPermissionResult) {
                new Dialog_A_SelectPhoto(BT_Activity_Home_v1.this).show();
            }
        }
    }

    /**
     * Time of the last unconfirmed back press, in epoch milliseconds; null until the first one.
     */
    Long putFinish = null;

    @Override
    public void finish() {
        Long currentTime = System.currentTimeMillis();
        // Exiting needs two calls within 2000 ms. With a first call at t, a second at t+1500
        // exits, while one at t+2500 only resets the timer and shows the hint again.
        if (putFinish != null && currentTime - putFinish < 2000) {
            mBluetoothUtil.stopScanAndDisconnect();

            // Clears every queued scan, watchdog and countdown message so none fires after the
            // activity goes.
            mBluetoothResponse.handler.removeCallbacksAndMessages(null);
            mUnlockRecordManager.onActivityFinish();
            super.finish();
        } else {
            putFinish = currentTime;
            alert(R.string.touchAgainToExitApp);
        }
    }

    @Override
    protected void onDestroy() {
        mContext.unregisterReceiver(mBroadcastReceiver);
        mBluetoothUtil.stopScanAndDisconnect();
        // Removes pending handler work as well, since delayed -11 messages touch views of this
        // activity.
        mBluetoothResponse.handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 9998 with OK restarts scanning and returns. The other branches fall through to the photo
        // checks below.
        if (requestCode == 9998 && RESULT_OK == resultCode) {
            showScanProgressBar(true);
            return;
        } else if (requestCode == 8888) {
            if (resultCode == RESULT_OK) {
                if ("success".equals(data.getStringExtra("state"))) {
                    alert(R.string.bindingSuccess);
                } else if ("passwordSuccess".equals(data.getStringExtra("state"))) {
                    alert(R.string.bindingSuccess);
                }
                if (data.getStringExtra("device") != null) {
                    mBluetoothResponse.device = DataManager.getDeviceData().get(data.getStringExtra("device"));
                    if (mBluetoothResponse.device != null) {
                        // The cooldown is raised to at least 5 seconds and never lowered; for
                        // example, 2 becomes 5 and 8 stays 8. It is restarted at once so the
                        // connect panel for the new device appears.
                        if (5 > mBluetoothResponse.leftTime) {
                            mBluetoothResponse.leftTime = 5;
                        }
                        mBluetoothResponse.handler.removeMessages(-11);
                        mBluetoothResponse.handler.sendEmptyMessage(-11);
                    }
                }
            }
        } else if (requestCode == 1234) {
            if (resultCode == RESULT_OK) {
                if (data.getBooleanExtra("deviceNotFount", false)) {
                    alert(R.string.deviceNotFind);
                    // -1 makes the next countdown tick finish at once and resume scanning.
                    mBluetoothResponse.leftTime = -1;
                } else {
                    int time = data.getIntExtra("time", 0);
                    if (time != 0) {
                        // The controller's time only extends the cooldown. The device is replaced
                        // only when that time is larger, and the countdown restarts either way.
                        if (time > mBluetoothResponse.leftTime) {
                            mBluetoothResponse.leftTime = time;
                            mBluetoothResponse.device = DataManager.getDeviceData().get(data.getStringExtra("device"));
                        }
                        mBluetoothResponse.handler.removeMessages(-11);
                        mBluetoothResponse.handler.sendEmptyMessage(-11);
                    }
                }
            }
        } else if (resultCode != RESULT_OK) {
            return;
        }
        // 11001 is the camera and 11002 the gallery. Both pass the image to the crop screen, whose
        // output path goes into filename.
        if (requestCode == 11001 && resultCode == RESULT_OK) {
            Uri imageUri = ResourceUtil.filePath2Uri(Dialog_A_SelectPhoto.fileName);
            filename = ResourceUtil.startPhotoZoom(getCurrentActivity(), imageUri, PHOTORESOULT);
            return;
        }
        if (requestCode == 11002 && resultCode == RESULT_OK) {
            Uri selectImageUri = data.getData();
            filename = ResourceUtil.startPhotoZoom(getCurrentActivity(), selectImageUri, PHOTORESOULT);
            return;

        }
        if (requestCode == PHOTORESOULT && resultCode == RESULT_OK) {
            // The cropped file at filename is uploaded as the new avatar.
            selectPicFinish(new File(filename));
            return;
        }
    }

    /**
     * Static, so the cropped image path survives a new instance of this screen; updateInfo prefers
     * it over the remote URL.
     */
    public static String filename;

    /**
     * Uploads the file through the home SDK user proxy. Success reloads the avatar, and an error
     * alerts with the SDK's message.
     */
    void selectPicFinish(File file) {
        BaseTuyaUserProxyFactory.getInstance().uploadIcon(file, new IBooleanCallback() {
            @Override
            public void onSuccess() {
                updateInfo();
            }

            @Override
            public void onError(String code, String error) {
                alert(error + "");
            }
        });
    }

    void updateInfo() {
        // When the account's icon URL differs from the one stored for the home SDK user, it is
        // sent to the server and saved locally only after success.
        String thirdIcon = DataManager.getIconUrl();
        String tuyaIcon = DataManager.getUser().getTuyaIconUrl();
        Console.log("icon", thirdIcon);
        Console.log("icon", tuyaIcon);
        if (thirdIcon != null && !thirdIcon.equals(tuyaIcon)) {
            HttpAction.getInstance().doUpdateUserInfo(new HttpActionResponse() {
                @Override
                public void doResponseSuccess(int requestCode, Object response) {
                    super.doResponseSuccess(requestCode, response);
                    DataManager.getUser().setTuyaIconUrl(thirdIcon);
                    DataManager.updateUser();
                }
            }, 1, thirdIcon, null,null);
        }

        // A local crop, once made, is shown instead of the remote icon, with the portrait drawable
        // as placeholder.
        if (filename == null) {
            ImageLoaderUtils.loadUserIcon(DataManager.getIconUrl(), userIcon, R.drawable.portrait);
        } else {
            ImageLoaderUtils.loadUserIcon("file://" + filename, userIcon, R.drawable.portrait);
        }
    }

    /**
     * Watchdog counter for a one-tap scan, reset to 5 by each ACTION_OPEN_DOOR and decremented
     * once per second.
     */
    private int openDoorDuration = 5;

    private void showScanProgressBar(boolean state) {
        // In mode 0 a scan loop starts only when none is queued, no watchdog is running and no
        // cooldown remains, so repeated calls don't stack loops. In mode -1 the targeted scan is
        // restarted.
        if (clickAction == 0 && !mBluetoothResponse.handler.hasMessages(mBluetoothResponse.ACTION_START_SCAN) &&
                !mBluetoothResponse.handler.hasMessages(mBluetoothResponse.ACTION_OPEN_DOOR_DURATION) && mBluetoothResponse.leftTime <= 0) {
            mBluetoothResponse.handler.sendEmptyMessage(mBluetoothResponse.ACTION_START_SCAN);
        } else if (clickAction == -1) {
            mBluetoothResponse.handler.sendEmptyMessage(mBluetoothResponse.ACTION_OPEN_DOOR);
        }
    }

    /**
     * Refreshes the home list, then the current home's details, then rebuilds the device list from
     * the current home. It stops quietly when there is no current home and only logs failures.
     */
    private void updateTuyaHome() {
        try {
            DataManager.updateHomeList(new IGetHomeList() {
                @Override
                public void onStart() {
                }

                @Override
                public void onFinish(boolean b, String s, String error) {
                    if (b) {
                        if (DataManager.getCurrentHome() == null) return;
                        DataManager.updateHome(DataManager.getCurrentHome().getHomeId(), new IGetHome() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onFinish(boolean b, HomeBean homeBean, String s, String error) {
                                if (b) {
                                    updateDeviceData(DataManager.getCurrentHome());
                                } else {
                                    Console.log("updateHomeList2", s + " " + error);
                                }
                            }
                        });
                    } else {
                        Console.log("updateHomeList", s + " " + error);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

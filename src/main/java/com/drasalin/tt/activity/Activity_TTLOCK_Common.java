/*
 * Screen for one TTLock lock, found by the id extra. A tap on unlock starts a Bluetooth scan
 * behind a spinning cover. The scan callback ignores repeat addresses and, on a device matching
 * the lock's name and stored MAC, posts a finish-scan message and then a connect message. The
 * handler stops the scan and sends the unlock command. The admin menu is shown only to admins.
 * Each menu item first stops any scan, then opens a sub-screen with this screen's intent.
 */
package com.drasalin.tt.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;

import com.base.widgets.StatusBarUtil;
import com.drasalin.elock.R;
import com.drasalin.elock.main.activity.MyBaseActivity;
import com.drasalin.elock.main.bean.Product;
import com.drasalin.elock.main.bluetooth.BluetoothUtil;
import com.drasalin.elock.main.data.DataManager;
import com.drasalin.tt.activity.bean.TTDevice;
import com.ttlock.bl.sdk.api.ExtendedBluetoothDevice;
import com.ttlock.bl.sdk.api.TTLockClient;
import com.ttlock.bl.sdk.callback.ControlLockCallback;
import com.ttlock.bl.sdk.callback.ScanLockCallback;
import com.ttlock.bl.sdk.entity.LockError;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 门锁
 */
public class Activity_TTLOCK_Common extends MyBaseActivity{

    /**
     * Looked up in initData and read by the scan callback and the unlock command.
     */
    TTDevice ttDevice;
    Product product;
    
    View btnUnlock;
    View imgCover;
    LinearLayout viewAdminBox;
    View btnMenu1,btnMenu2,btnMenu3,btnMenu4,btnMenu5,btnMenu6,btnMenu7,btnMenu8;
    
    View.OnClickListener mOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btnBack) {
                finish();
            } else if (id == R.id.btnUnlock) {//开锁
                showScanProgressBar(true);
            } else if (id == R.id.btnMenu1) {//发送电子钥匙
                // Stops a running scan and hides the cover before leaving. Passing getIntent()
                // gives the next screen the same id extra.
                mHandler.sendEmptyMessage(ACTION_FINISH_SCAN);
                startNewActivity(getIntent(), Activity_TTLOCK_SendKey.class);
            } else if (id == R.id.btnMenu5) {//查看开锁记录
                mHandler.sendEmptyMessage(ACTION_FINISH_SCAN);
                startNewActivity(getIntent(), Activity_TTLOCK_UnlockRecord.class);
            } else if (id == R.id.btnMenu2) {//发送密码
                mHandler.sendEmptyMessage(ACTION_FINISH_SCAN);
                startNewActivity(getIntent(), Activity_TTLOCK_SendPassword.class);
            } else if (id == R.id.btnMenu3) {//查看钥匙列表
                mHandler.sendEmptyMessage(ACTION_FINISH_SCAN);
                startNewActivity(getIntent(), Activity_TTLOCK_UserKey.class);
            } else if (id == R.id.btnMenu4) {//查看密码列表
                mHandler.sendEmptyMessage(ACTION_FINISH_SCAN);
                startNewActivity(getIntent(), Activity_TTLOCK_DynPasswordRecord.class);
            }
        }
    };

    /**
     * True while a scan runs; it keeps a second tap on unlock from starting another scan.
     */
    boolean isScan = false;

    /**
     * MAC addresses already seen in the current scan, cleared whenever a scan starts.
     */
    private Set<String> deviceSet = new HashSet<>();
    /**
     * Held across the contains-then-add on deviceSet, so two callbacks for one address cannot both
     * pass the check.
     */
    ReentrantLock lock = new ReentrantLock();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(this, R.layout.tt_activity_common);
    }

    @Override
    protected void setActionBar() {
        StatusBarUtil.setWindowStatusBarColor(Activity_TTLOCK_Common.this, R.color.app_style);
        findViewById(R.id.btnBack).setOnClickListener(mOnClick);
    }

    @Override
    protected void initView() {
        btnUnlock = findViewById(R.id.btnUnlock);
        imgCover = findViewById(R.id.imgCover);
        viewAdminBox = (LinearLayout) findViewById(R.id.viewAdminBox);
        // The menu buttons live in this inflated layout, so they are looked up on viewAdminBox. A
        // button missing from it stays null, hence the null checks in setListener.
        viewAdminBox.addView(View.inflate(mContext, R.layout.tt_activity_device_common_menu_common, null));

        btnMenu1 = viewAdminBox.findViewById(R.id.btnMenu1);
        btnMenu2 = viewAdminBox.findViewById(R.id.btnMenu2);
        btnMenu3 = viewAdminBox.findViewById(R.id.btnMenu3);
        btnMenu4 = viewAdminBox.findViewById(R.id.btnMenu4);
        btnMenu5 = viewAdminBox.findViewById(R.id.btnMenu5);
        btnMenu6 = viewAdminBox.findViewById(R.id.btnMenu6);
        btnMenu7 = viewAdminBox.findViewById(R.id.btnMenu7);
        btnMenu8 = viewAdminBox.findViewById(R.id.btnMenu8);
    }

    @Override
    protected void initData() {
        // Precondition: the id extra must be a key of the TT device map, or ttDevice is null and
        // the next line throws.
        ttDevice = (TTDevice) DataManager.getTTDeviceData().get(getIntent().getStringExtra("id"));
        product = ttDevice.getProduct();
        viewAdminBox.setVisibility(ttDevice.isAdmin()?View.VISIBLE:View.GONE);
        
        initAnim();
        // Paired with stopBTService in onDestroy; it runs before any scan can start.
        TTLockClient.getDefault().prepareBTService(getApplicationContext());
        // Puts the cover in its idle state: hidden and not animating.
        showScanProgressBar(false);
    }

    @Override
    protected void setListener() {
        btnUnlock.setOnClickListener(mOnClick);
        if(btnMenu1!=null) btnMenu1.setOnClickListener(mOnClick);
        if(btnMenu2!=null) btnMenu2.setOnClickListener(mOnClick);
        if(btnMenu3!=null) btnMenu3.setOnClickListener(mOnClick);
        if(btnMenu4!=null) btnMenu4.setOnClickListener(mOnClick);
        if(btnMenu5!=null) btnMenu5.setOnClickListener(mOnClick);
        if(btnMenu6!=null) btnMenu6.setOnClickListener(mOnClick);
        if(btnMenu7!=null) btnMenu7.setOnClickListener(mOnClick);
        if(btnMenu8!=null) btnMenu8.setOnClickListener(mOnClick);
    }
    private Animation operatingAnim;
    private void initAnim()
    {
        operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.loading_dialog_progressbar);
        // A linear interpolator keeps the spin at constant speed.
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);

    }
    
    private void showScanProgressBar(boolean isStart) {
        // A start request while a scan is running is ignored.
        if(isStart && isScan) return;
        if(isStart){
            // If permissions or Bluetooth are not ready, the start becomes a stop. A result for
            // request code 9999 with every permission granted retries the start.
            isStart = BluetoothUtil.getInstance().checkPermissionsAndOpen(this);
        }
        isScan = isStart;
        // Drops queued finish messages so an earlier queued stop cannot end the scan just started.
        mHandler.removeMessages(ACTION_FINISH_SCAN);
        if(isStart){
            imgCover.setVisibility(View.VISIBLE);
            if(operatingAnim==null){
                initAnim();
            }
            imgCover.startAnimation(operatingAnim);

            deviceSet.clear();
            TTLockClient.getDefault().startScanLock(new ScanLockCallback() {
                @Override
                public void onScanLockSuccess(ExtendedBluetoothDevice device) {
                    lock.lock();
                    //筛选重复设备
                    if (!deviceSet.contains(device.getDevice().getAddress()))
                    {
                        deviceSet.add(device.getDevice().getAddress());
                        // The name must equal the lock's name. With no stored MAC any such device
                        // matches; otherwise the address must also match, which tells apart two
                        // locks with the same name.
                        if(device.getDevice().getName() != null && device.getDevice().getName().equals(ttDevice.getLockName())){
                            if(ttDevice.getLockMac()==null || ttDevice.getLockMac().equals(device.getDevice().getAddress())) {
                                // Finish is queued before connect, so the scan is stopped before
                                // the unlock command is sent.
                                mHandler.sendEmptyMessage(ACTION_FINISH_SCAN);
                                mHandler.sendEmptyMessage(ACTION_CONNECT);
                            }
                        }
                    }
                    lock.unlock();
                }

                @Override
                public void onFail(LockError lockError) {
                    // A scan failure stops the scan and cover before the error is shown.
                    mHandler.sendEmptyMessage(ACTION_FINISH_SCAN);
                    alert(lockError.getDescription());
                }
            });
           
        }else{
            imgCover.setVisibility(View.GONE);
            imgCover.clearAnimation();
        }
    }

    /**
     * Message codes for mHandler; both messages run on the main thread.
     */
    private final int ACTION_FINISH_SCAN = -1;
    private final int ACTION_CONNECT = 0;
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case ACTION_FINISH_SCAN:{
                    // Hides the cover, clears isScan and drops other queued finish messages before
                    // the SDK scan stops.
                    showScanProgressBar(false);
                    TTLockClient.getDefault().stopScanLock();

                }break;
                case ACTION_CONNECT:{
                    getLoading().show(getStr(R.string.opening));
                    //3：开锁
                    TTLockClient.getDefault().controlLock(3, ttDevice.getLockData(), ttDevice.getLockMac(), new ControlLockCallback() {
                        @Override
                        public void onControlLockSuccess(int lockAction, int electricQuantity, int uniqueid) {
                            alert(R.string.success);
                            getLoading().dismiss();
                        }

                        @Override
                        public void onFail(LockError lockError) {
                            alert(lockError.getDescription());
                            getLoading().dismiss();
                        }
                    });

                }break;

            }
        }
    };
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // The scan restarts only if no permission was denied. An empty result skips the loop,
            // and showScanProgressBar then checks permissions again.
            case 9999: {
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                }
                showScanProgressBar(true);
            } break;
            default:break;
        }
    }

    @Override
    public void finish() {
        // Queues a stop so a running scan ends when the screen closes, including through the back
        // button.
        mHandler.sendEmptyMessage(ACTION_FINISH_SCAN);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        TTLockClient.getDefault().stopBTService();
        super.onDestroy();
    }
}

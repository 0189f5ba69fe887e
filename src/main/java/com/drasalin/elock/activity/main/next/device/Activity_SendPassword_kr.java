/*
 * Runs the screen that sets a new password on one Bluetooth lock, found by the "eq_id" extra, and
 * then shares that password. It has two pager tabs, and each tab's fragment collects a password
 * and calls startConnect with its type (1 or 4). startConnect keeps type and newPassword and
 * starts a scan with a three-second timeout. The first scan result whose name equals eq_id stops
 * the timeout and connects. The connect callback then sends a one-time (type 1) or non-expiring
 * (type 4) password command. On result 0 the shared mPassword is filled in and a reused dialog
 * shows it, and dismissing that dialog saves it with DeviceManager.setPassword.
 */
package com.drasalin.elock.activity.main.next.device;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.base.util.ResourceUtil;
import com.base.util.StringUtil;
import com.base.widgets.StatusBarUtil;
import com.drasalin.elock.R;
import com.drasalin.elock.activity.main.other.Activity_EditView;
import com.drasalin.elock.bean.DynPassword;
import com.drasalin.elock.main.activity.MyBaseFragmentActivity;
import com.drasalin.elock.main.bean.Product;
import com.drasalin.elock.main.bluetooth.BluetoothBaseResponse;
import com.drasalin.elock.main.bluetooth.BluetoothUtil;
import com.drasalin.elock.main.data.DataManager;
import com.drasalin.elock.main.data.DeviceManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 发送动态密码
 */
public class Activity_SendPassword_kr extends MyBaseFragmentActivity {


    /**
     * The lock's data map. The rest of the screen reads eq_id, eq_name and eq_address from it.
     */
    Map<String, Object> bluetoothLock;
    /**
     * Product of the lock. showScanProgressBar checks its function2 list to decide whether to
     * connect without waiting for a scan result.
     */
    Product product;
    TextView textActionbarTitle;
    /**
     * Filled in initData with the screen size, which sets the tab indicator width.
     */
    private DisplayMetrics dm = new DisplayMetrics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Looks up the lock by the "eq_id" extra; when it is absent the activity reports
        // "deviceNotFount" with RESULT_OK and closes before any view is built, so later code can
        // assume bluetoothLock is non-null.
        bluetoothLock = (Map) DataManager.getDeviceData().get(getIntent().getStringExtra("eq_id"));
        if (bluetoothLock == null) {
            setResult(RESULT_OK, new Intent().putExtra("deviceNotFount", true));
            forceFinish();
        } else {
            // product must be set before init builds the screen, because the scan code reads it.
            product = DeviceManager.getProductByDevice(bluetoothLock);
            init(this, R.layout.activity_device_send_password_kr);
        }
    }

    @Override
    protected void initView() {
        mViewPager = (ViewPager) findViewById(R.id.viewPage);
        imgTabLine = (ImageView) findViewById(R.id.imgTabLine);
        btnMenu1 = (Button) findViewById(R.id.btnMenu1);
        btnMenu4 = (Button) findViewById(R.id.btnMenu4);

        // The first tab starts highlighted because the pager opens on page 0.
        btnMenu1.setTextColor(ResourceUtil.getColor(R.color.app_dyn_selection_text));
    }

    @Override
    protected void setActionBar() {
        StatusBarUtil.setWindowStatusBarColor(this, R.color.app_style);
        textActionbarTitle = (TextView) findViewById(R.id.textActionbarTitle);
        findViewById(R.id.btnBack).setOnClickListener(mOnClick);
        setTitle();
    }

    /**
     * One listener is shared by the back button and both tab buttons. btnMenu1 opens page 0 and
     * btnMenu4 opens page 1.
     */
    View.OnClickListener mOnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnBack:
                    finish();
                    break;
                case R.id.btnMenu1:
                    getCV(0);
                    break;
                case R.id.btnMenu4:
                    getCV(1);
                    break;

            }
        }
    };

    private KeyFragmentAdapter adapter = null;
    List<Fragment> mFragments = new ArrayList<>();

    @Override
    protected void initData() {
        // The adapter constructor fills mFragments, so it must run before the division below. With
        // an empty list the division by mFragments.size() would divide by zero.
        adapter = new KeyFragmentAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(adapter);
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Each tab gets an equal share of the screen width. For example, a width of 1080 px with
        // two fragments gives tabWidth 540, so the bitmap below is 540×10 px.
        tabWidth = dm.widthPixels / mFragments.size();
        Bitmap mBitmap = Bitmap.createBitmap(tabWidth, 10, Bitmap.Config.ARGB_8888);
        mBitmap.eraseColor(ResourceUtil.getColor(R.color.app_dyn_selection_text));
        imgTabLine.setImageBitmap(mBitmap);
    }

    @Override
    protected void setListener() {
        btnMenu1.setOnClickListener(mOnClick);
        btnMenu4.setOnClickListener(mOnClick);
        mViewPager.addOnPageChangeListener(new PageListener());
    }


    private void setTitle() {
        // Shows eq_name, or eq_id when the name is empty. The eq_name entry must be present,
        // because toString is called on it directly.
        if (StringUtil.isEmptyString(bluetoothLock.get("eq_name").toString())) {
            textActionbarTitle.setText(bluetoothLock.get("eq_id").toString());
        } else {
            textActionbarTitle.setText(bluetoothLock.get("eq_name").toString());
        }
    }

    private ViewPager mViewPager;// 页卡内容
    private ImageView imgTabLine;// 动画图片
    /**
     * This value is both the indicator width and the distance the indicator moves per page.
     */
    private int tabWidth;// 动画图片偏移量

    private Button btnMenu1;

    private Button btnMenu4;

    /**
     * Moves the tab indicator as the pages scroll. The button colors change only in getCV.
     */
    public class PageListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // The indicator moves to the page's base offset plus the scrolled fraction. For
            // example, position 0 with positionOffset 0.5 and tabWidth 540 translates it 270 px.
            // Position 1 starts at 540.
            Matrix matrix = new Matrix();
            switch (position) {
                case 0:
                    matrix.setTranslate(0, 0);
                    break;
                case 1:
                    matrix.setTranslate(tabWidth, 0);
                    break;
            }
            matrix.postTranslate(tabWidth * positionOffset, 0);
            imgTabLine.setImageMatrix(matrix);
        }


        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /**
     * Sets both buttons to gray, highlights the chosen one, then moves the pager. The page change
     * triggers onPageScrolled, which moves the indicator.
     */
    private void getCV(int id) {
        resetTab();
        switch (id) {
            case 0:
                btnMenu1.setTextColor(ResourceUtil.getColor(R.color.app_dyn_selection_text));
                break;
            case 1:
                btnMenu4.setTextColor(ResourceUtil.getColor(R.color.app_dyn_selection_text));
                break;
        }
        mViewPager.setCurrentItem(id);
    }

    private void resetTab() {
        btnMenu1.setTextColor(ResourceUtil.getColor(R.color.baseGray_font));
        btnMenu4.setTextColor(ResourceUtil.getColor(R.color.baseGray_font));
    }

    /**
     * Serves the two tab fragments from mFragments. The fragment manager shows them when they are
     * instantiated and hides them when they are destroyed, so each fragment and its dialogs stay
     * alive between page switches.
     */
    public class KeyFragmentAdapter extends FragmentPagerAdapter {

        private FragmentManager fragmentManager;

        public KeyFragmentAdapter(FragmentManager fm) {
            super(fm);
            // The index given to each fragment is the password type it later passes to
            // startConnect: 1 for the one-time password and 4 for the non-expiring one.
            Activity_SendPassword_kr_Fragment f1 = new Activity_SendPassword_kr_Fragment().setIndex(1);
            mFragments.add(f1);
            Activity_SendPassword_kr_Fragment f2 = new Activity_SendPassword_kr_Fragment().setIndex(4);
            mFragments.add(f2);
            fragmentManager = fm;
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment f = (Fragment) super.instantiateItem(container, position);
            fragmentManager.beginTransaction().show(f).commit();
            return f;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            Fragment f = mFragments.get(position);
            fragmentManager.beginTransaction().hide(f).commit();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every item as changed whenever the data set is
            // reported as changed.
            return POSITION_NONE;
        }
    }

    /**
     * type and newPassword are kept in fields because the later Bluetooth callbacks read them to
     * choose the command and to fill the dialog.
     */
    public void startConnect(int type, String newPassword) {
        this.type = type;
        this.newPassword = newPassword;
        showScanProgressBar(true);
    }


    /**
     * The argument must be a String. An empty or null password only shows an alert. Otherwise the
     * remark is cleared, the created time is set again to now, and the dialog is created once and
     * reused.
     */
    private void getPassword(Object object) {
        String password = (String) object;
        if (password != null && !"".equals(password)) {//获得添加后的动态密码
            mPassword.setRemark("");
            mPassword.setPassword(object.toString());
            mPassword.setCreatedTime(Calendar.getInstance().getTime().getTime());
            if (mDialogDynPassword == null) {
                mDialogDynPassword = new DialogDynPassword(getContext());
            }
            mDialogDynPassword.show();
        } else {
            alert(R.string.passwordIsEmpty);
        }
    }

    /**
     * The password type of the current request. It picks both the Bluetooth command and the share
     * message template.
     */
    private int type = 1;
    private String newPassword = "";
    private DialogDynPassword mDialogDynPassword;
    /**
     * A single DynPassword is reused for every successful result. Each result overwrites its
     * fields before the dialog shows it.
     */
    private DynPassword mPassword = new DynPassword();

    /**
     * Shows the new password with confirm, copy, share and remark buttons. It reads mPassword
     * directly, so it always shows the latest result.
     */
    private class DialogDynPassword extends Dialog implements View.OnClickListener {
        TextView text_dyn_password;
        View btn_confirm;
        View btn_send;
        View btn_copy;
        View btnRemark;

        public DialogDynPassword(Context context) {
            super(context, R.style.LoadingDialog);
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_dyn_password, null);
            text_dyn_password = (TextView) view.findViewById(R.id.textDynPassword);
            btn_confirm = view.findViewById(R.id.btnConfirm);
            btn_send = view.findViewById(R.id.btnShare);
            btn_copy = view.findViewById(R.id.btnCopy);
            btnRemark = view.findViewById(R.id.btnRemark);
            btn_confirm.setOnClickListener(this);
            btn_send.setOnClickListener(this);
            btn_copy.setOnClickListener(this);
            btnRemark.setOnClickListener(this);
            setContentView(view);
        }

        @Override
        public void show() {
            // The text is refreshed on every show because the dialog instance is reused across
            // results.
            text_dyn_password.setText(mPassword.getPassword());
            super.show();
        }

        @Override
        public void dismiss() {
            // Every dismissal, not just the confirm button, saves mPassword under the lock's
            // eq_id, including any remark set in the meantime.
            DeviceManager.setPassword(bluetoothLock.get("eq_id").toString(), mPassword);
            super.dismiss();
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnConfirm:
                    dismiss();
                    break;
                case R.id.btnCopy:
                    ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("simple text copy", mPassword.getPassword());
                    clipboard.setPrimaryClip(clip);
                    alert(R.string.copied);
                    break;
                case R.id.btnRemark:
                    // The edited text returns through onActivityResult with request code 789 and
                    // becomes mPassword's remark. The dialog stays open, so dismissing it later
                    // saves the remark.
                    startActivityForResult(new Intent().putExtra("text", mPassword.getRemark()).setClass(getContext(), Activity_EditView.class), 789);
                    break;
                case R.id.btnShare:
                    // 发送短信
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    // The template gets eq_id and the password as its format arguments. A type
                    // other than 1 or 4 shares with no text.
                    switch (type) {
                        case 1:
                            sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.smsDynOnce), bluetoothLock.get("eq_id").toString(), mPassword.getPassword()));
                            break;
                        case 4:
                            sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.smsDynNeverExpires), bluetoothLock.get("eq_id").toString(), mPassword.getPassword()));
                            break;
                    }
                    sendIntent.setType("text/plain");
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.shareTo)));
                    break;
            }
        }
    }


    /**
     * With true, the scan actually starts only if mBluetoothUtil.start returns true. Otherwise the
     * call follows the "not scanning" path and hides the loading view. Each call first removes any
     * pending timeout, so at most one timeout is ever queued.
     */
    private void showScanProgressBar(boolean bool) {
        if (bool) {
            bool = mBluetoothUtil.start(this, mBluetoothResponse);
        }
        // isScan must be set before the direct leScanListener call below, so that the call passes
        // the isScan check and connects.
        mBluetoothResponse.isScan = bool;
        mHandler.removeMessages(ACTION_FINISH_SCAN);
        if (bool) {
            mHandler.sendEmptyMessageDelayed(ACTION_FINISH_SCAN, 1000 * 3);
            getLoading().show(getString(R.string.connecting) + " . . . ");
            // When the product supports connecting without a scan and an address is stored, the
            // stored address and eq_id are fed straight into the scan callback. This connects at
            // once instead of waiting for a scan result.
            if (product.getFunction2().contains(DeviceManager.fWithOutScanConnect) && bluetoothLock.get("eq_address") != null) {
                mBluetoothResponse.leScanListener(bluetoothLock.get("eq_address").toString(), bluetoothLock.get("eq_id").toString());
            }
        } else {
            getLoading().dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 9999 with RESULT_OK starts the scan again. Code 789 carries the remark
        // typed in Activity_EditView.
        if (requestCode == 9999 && Activity.RESULT_OK == resultCode) {
            showScanProgressBar(true);
        } else if (requestCode == 789 && resultCode == Activity.RESULT_OK) {
            mPassword.setRemark(data.getStringExtra("text"));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 9999) {
            // Every requested permission must be granted before the scan is retried. Any denial
            // returns without doing anything.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            showScanProgressBar(true);
        }
    }

    final int ACTION_FINISH_SCAN = -1;
    /**
     * Handles the scan timeout. A device match cancels it at connect time, so the timeout only
     * limits the scan phase.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ACTION_FINISH_SCAN:
                    showScanProgressBar(false);
                    mBluetoothUtil.stopScanAndDisconnect();
                    alert(R.string.deviceNotFind);
                    break;
            }
        }
    };

    private BluetoothUtil mBluetoothUtil = BluetoothUtil.getInstance();
    private BluetoothResponse mBluetoothResponse = new BluetoothResponse();


    /**
     * Receives the Bluetooth scan, connection and command-result events. Each override posts its
     * UI work to the UI thread through runOnUiThread.
     */
    private class BluetoothResponse extends BluetoothBaseResponse {
        private boolean isScan = false;

        private boolean isConnect = false;

        @Override
        public void leScanListener(String address, String name) {
            // Locking on the activity and clearing isScan ensure that only the first result
            // matching eq_id starts a connection. Later scan results are ignored.
            synchronized (Activity_SendPassword_kr.this) {
                super.leScanListener(address, name);
                if (isScan && name.equals(bluetoothLock.get("eq_id").toString())) {
                    isScan = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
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
        public void connectListener(final String address, final String name) {
            super.connectListener(address, name);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only a connection to the device named eq_id sends a command. Type 4 calls
                    // password_, type 1 calls passwordOnce_, and any other type just disconnects.
                    if (name.equals(bluetoothLock.get("eq_id").toString())) {
                        if (type == 4) {
                            getLoading().show(getString(R.string.setting) + " . . . ");
                            mBluetoothUtil.password_(newPassword);
                        } else if (type == 1) {
                            getLoading().show(getString(R.string.setting) + " . . . ");
                            mBluetoothUtil.passwordOnce_(newPassword);
                        } else {
                            mBluetoothUtil.stopScanAndDisconnect();
                        }
                    }
                }
            });
        }


        @Override
        public void disconnectListener(String address, String name) {
            super.disconnectListener(address, name);
            // These callbacks post through getCurrentActivity() instead of this activity. They
            // mark the connection closed and hide the loading view.
            getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isConnect = false;
                    getLoading().dismiss();
                }
            });
        }


        @Override
        public void connectFailListener(int errorCode, String name) {
            super.connectFailListener(errorCode, name);
            getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isConnect = false;
                    getLoading().dismiss();
                    alert(R.string.connectOnFail);
                }
            });
        }

        @Override
        public void deviceClose(String address, String name) {
            super.deviceClose(address, name);
            getCurrentActivity().runOnUiThread(new Runnable() {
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

        /**
         * Result of the non-expiring password command. The connection is dropped first whatever
         * the result. Result 0 stores time 0xFFFF and unit 6, then shows the password. Any other
         * code is passed to alertErrorCode.
         */
        @Override
        public void onPassword_(final int result) {
            super.onPassword_(result);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mBluetoothUtil.stopScanAndDisconnect();
                    switch (result) {
                        case 0:
                            mPassword.setTime(0xFFFF);
                            mPassword.setUnit(6);
                            mPassword.setCreatedTime(new Date().getTime());
                            getPassword(newPassword);
                            break;
                        default:
                            alertErrorCode(result);
                            break;
                    }
                }
            });
        }

        /**
         * Result of the one-time password command. It works like onPassword_, but a result of 0
         * stores time 0 and unit 5.
         */
        @Override
        public void onPasswordOnce_(final int result) {
            super.onPassword_(result);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mBluetoothUtil.stopScanAndDisconnect();
                    switch (result) {
                        case 0:
                            mPassword.setTime(0);
                            mPassword.setUnit(5);
                            mPassword.setCreatedTime(new Date().getTime());
                            getPassword(newPassword);
                            break;
                        default:
                            alertErrorCode(result);
                            break;
                    }
                }
            });
        }
    }

}

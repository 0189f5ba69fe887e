/*
 * Sends door-lock commands for one lock through the network box it is attached to and prints the
 * box's data point updates on screen. initData reads the lock map by the "eq_id" extra, looks up
 * the Tuya device named in its "eq_network", and wraps it in a DeviceControllerDoorLock with
 * mDeviceListener attached. Each button passes the lock map and the shared mIResultCallback to one
 * controller method, and updates from the device arrive through onDpUpdate as new text lines in
 * viewLL. The controller is released in onDestroy.
 */
package com.drasalin.elock.activity.main.next.device.doorNetwork;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.base.main.sys.Console;
import com.base.util.ResourceUtil;
import com.base.util.StringUtil;
import com.base.widgets.StatusBarUtil;
import com.drasalin.elock.R;
import com.drasalin.elock.main.activity.MyBaseActivity;
import com.drasalin.elock.main.bean.Product;
import com.drasalin.elock.main.data.DataManager;
import com.drasalin.elock.main.data.DeviceManager;
import com.tuya.smart.sdk.api.IDevListener;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.text.SimpleDateFormat;
import java.util.Map;

public class Activity_Device_NetBox_Controller extends MyBaseActivity
{
    TextView textActionbarTitle;
    DeviceBean deviceBean;

    /**
     * Lock entry from the shared device data; it must exist for the "eq_id" extra, since initData
     * reads from it without a null check.
     */
    Map<String, Object> bluetoothLock;
    LinearLayout viewLL;
    Product product;
    EditText editFinger,editCard,editPassword;
    DeviceControllerDoorLock mController;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        init(this, R.layout.activity_device_net_box_controller);
    }

    @Override
    protected void setActionBar()
    {
        StatusBarUtil.setWindowStatusBarColor(this, R.color.app_style);
        textActionbarTitle = (TextView) findViewById(R.id.textActionbarTitle);
        findViewById(R.id.btnBack).setOnClickListener(mOnClick);
        ImageView imgRight= (ImageView)findViewById(R.id.imgRight);
        imgRight.setImageDrawable(ResourceUtil.getDrawable(R.drawable.icon_setting));
        findViewById(R.id.btnRight).setOnClickListener(mOnClick);
    }

    @Override
    protected void initView()
    {
        viewLL = (LinearLayout) findViewById(R.id.viewLL);

        editFinger = (EditText) findViewById(R.id.editFinger);
        editCard = (EditText) findViewById(R.id.editCard);
        editPassword = (EditText) findViewById(R.id.editPassword);
    }

    @Override
    protected void initData()
    {
        // 获取设备
        bluetoothLock = DataManager.getDeviceData().get(getIntent().getStringExtra("eq_id"));

        // A lock with no "eq_network" value leaves deviceBean null.
        if (bluetoothLock.get("eq_network") != null)
        {
            deviceBean = DataManager.getTuyaDevice(bluetoothLock.get("eq_network").toString());
        }

        // 获取设备类型
        product = DeviceManager.getProductByDevice(bluetoothLock);

        mController = new DeviceControllerDoorLock(deviceBean);
        // Registers the listener whose callbacks print data point updates and pass status changes
        // on to the controller.
        mController.setDeviceListener(mDeviceListener);
    }

    @Override
    protected void setListener()
    {
        findViewById(R.id.btnOpen).setOnClickListener(mOnClick);
        findViewById(R.id.btnQuery).setOnClickListener(mOnClick);
        findViewById(R.id.btnSetTime).setOnClickListener(mOnClick);
        findViewById(R.id.btnDeleteFinger).setOnClickListener(mOnClick);
        findViewById(R.id.btnDeleteCard).setOnClickListener(mOnClick);
        findViewById(R.id.btnDeleteDynPassword).setOnClickListener(mOnClick);
        findViewById(R.id.btnBLESignalStrength).setOnClickListener(mOnClick);
        
    }

    /**
     * Read from the shared lock map, so calling it on each resume picks up a name changed
     * elsewhere while this screen was hidden.
     */
    void setTitle()
    {
        // A missing or empty name falls back to the lock id.
        if (bluetoothLock.get("eq_name") == null || StringUtil.isEmptyString(bluetoothLock.get("eq_name").toString()))
        {
            textActionbarTitle.setText(bluetoothLock.get("eq_id").toString());
        } else
        {
            textActionbarTitle.setText(bluetoothLock.get("eq_name").toString());
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        setTitle();
        
    }
    
    @Override
    protected void onDestroy()
    {
        // The controller is released while the activity is still intact, before the base class's
        // own teardown.
        mController.onDestroy();
        super.onDestroy();
    }
    
    View.OnClickListener mOnClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            switch (view.getId())
            {
                case R.id.btnBLESignalStrength:
                    mController.queryLockBLESignalStrength(bluetoothLock, mIResultCallback);
                    break;
                case R.id.btnDeleteCard:
                    String tempCard = editCard.getText().toString();
                    // An empty field sends a null card number (every card); otherwise the typed
                    // card number is sent.
                    String cardNo = tempCard;
                    if ("".equals(tempCard))
                    {
                        cardNo = null;
                    }
                    mController.deleteCard(bluetoothLock, cardNo, mIResultCallback);
                    break;
                case R.id.btnDeleteFinger:
                    // The finger and password fields must hold whole numbers; empty or other text
                    // is reported and nothing is sent.
                    try
                    {
                        // new Integer parses in base 10: "12" sends finger 12, while "1a" throws
                        // and its message is shown.
                        mController.deleteFinger(bluetoothLock, new Integer(editFinger.getText().toString()), mIResultCallback);
                    } catch (NumberFormatException e)
                    {
                        alert(e.getMessage());
                    }
                    break;
                case R.id.btnDeleteDynPassword:
                    try
                    {
                        // The parsed int widens to the long parameter of deleteDynPassword.
                        mController.deleteDynPassword(bluetoothLock, new Integer(editPassword.getText().toString()), mIResultCallback);
                    } catch (NumberFormatException e)
                    {
                        alert(e.getMessage());
                    }
                    break;
                case R.id.btnBack:
                    finish();
                    break;
                case R.id.btnOpen: //开门
                    mController.openDoor(bluetoothLock, mIResultCallback);
                    break;
                case R.id.btnQuery: //查询
                    mController.queryLockDetails(bluetoothLock, mIResultCallback);
                    break;
                case R.id.btnSetTime: //同步时间
                    mController.setTime(bluetoothLock, mIResultCallback);
                    break;
            }
        }
    };
    /**
     * Listener for the box's device events: data point updates are added as lines, and status,
     * network and info changes ask the controller to refresh. Removal is ignored.
     */
    IDevListener mDeviceListener = new IDevListener()
    {

        private SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss sss");

        @Override
        public void onDpUpdate(String s, final String s1)
        {
            // Views may only be changed on the UI thread, so the line is added through
            // runOnUiThread.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    TextView textView = new TextView(mContext);
                    textView.setTextColor(ResourceUtil.getColor(R.color.baseBlack));
                    // Each line is the current time followed by the raw update payload s1; the
                    // device id s is not shown. Lines are only added, never cleared.
                    textView.setText(sdf.format(System.currentTimeMillis()) + " " + s1);
                    viewLL.addView(textView);
                }
            });
        }

        @Override
        public void onRemoved(String s)
        {

        }

        @Override
        public void onStatusChanged(String s, boolean b)
        {
            mController.onDeviceUpdate();
        }

        @Override
        public void onNetworkStatusChanged(String s, boolean b)
        {
            mController.onDeviceUpdate();
        }

        @Override
        public void onDevInfoUpdate(String s)
        {
            mController.onDeviceUpdate();
        }
    };
    /**
     * Shared by every command: an error is shown and logged as code plus message, while success
     * does nothing here, so a sent command gets no on-screen confirmation from this callback.
     */
    IResultCallback mIResultCallback = new IResultCallback()
    {
        @Override
        public void onError(String s, String s1)
        {
            alert(s + " " + s1);
            Console.log("onError", s + " " + s1);
        }

        @Override
        public void onSuccess()
        {
        }
    };
}

/*
 * Entry screen for adding a device, offering a QR scan and a Bluetooth scan, with the TT lock
 * button hidden at start. Each choice runs as a child activity for a result. Request 8888 covers
 * Bluetooth adds, and its RESULT_OK data is passed up unchanged before this screen closes. Request
 * 6666 covers QR scans: the "result" string is Base64-decoded and parsed as JSON, and a
 * "deviceName" key starts the Bluetooth add with that name as the "device" extra, again under
 * 8888.
 */
package com.drasalin.elock.activity.main.next.device.add;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.base.main.sys.Console;
import com.base.safe.Base64Utils;
import com.base.util.AndroidUtil;
import com.base.widgets.StatusBarUtil;
import com.drasalin.elock.R;
import com.drasalin.elock.activity.main.other.Activity_QrScan;
import com.drasalin.elock.main.activity.MyBaseActivity;
import com.drasalin.elock.main.bluetooth.BluetoothUtil;
import com.drasalin.tt.activity.add.Activity_AddLock;

public class Activity_Add_ModelSelect  extends MyBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(this, R.layout.activity_add_model_select);
    }

    @Override
    protected void setActionBar() {
        StatusBarUtil.setWindowStatusBarColor(this, R.color.app_style);
        ((TextView) findViewById(R.id.textActionbarTitle)).setText(R.string.addDevice);
        findViewById(R.id.btnBack).setOnClickListener(mOnClick);
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initData() {
        // Stops any Bluetooth scan still running before the user picks a method.
        BluetoothUtil.getInstance().stopScan();
        //隐藏TTLock入口
        findViewById(R.id.btnBtlScanTTLock).setVisibility(View.GONE);
        // The listener for the hidden TT button is still registered, but a gone view cannot be
        // tapped.
        findViewById(R.id.btnBtlScan).setVisibility(View.VISIBLE);
    }

    @Override
    protected void setListener() {
        findViewById(R.id.btnBack).setOnClickListener(mOnClick);
        findViewById(R.id.btnQrScan).setOnClickListener(mOnClick);
        findViewById(R.id.btnBtlScan).setOnClickListener(mOnClick);
        findViewById(R.id.btnBtlScanTTLock).setOnClickListener(mOnClick);
    }

    /**
     * 点击事件绑定
     */
    public View.OnClickListener mOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btnBack:
                    finish();
                    break;
                //二维码
                case R.id.btnQrScan:
                    // The scanner opens only when checkCamera returns true; 7777 is the request
                    // code passed along with the activity.
                    if (AndroidUtil.checkCamera(Activity_Add_ModelSelect.this, 7777)) {
                        startNewActivityForResult(new Intent(), Activity_QrScan.class, 6666);
                    }
                    break;
                //蓝牙
                case R.id.btnBtlScan:
                    // Both Bluetooth paths share 8888, so onActivityResult treats either one's
                    // result the same way.
                    startNewActivityForResult(new Intent(), Activity_AddDevice_BTL.class, 8888);
                    break;
                //蓝牙TT
                case R.id.btnBtlScanTTLock:
                    startNewActivityForResult(new Intent(), Activity_AddLock.class, 8888);
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //添加后返回结果
        if (requestCode == 8888) {
            // A cancelled or failed add leaves this screen open so another method can be chosen.
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        }
        //扫码结果
        else if (requestCode == 6666) {
            // The scan's resultCode is not checked; null data, bad Base64 or invalid JSON all
            // throw here and are only printed, leaving the screen as it was.
            try {
                Bundle bundle = data.getExtras();
                String str = bundle.getString("result");
                JSONObject json = JSONObject.parseObject(new String(Base64Utils.decode(str)));
                Console.log("QRCODE", json.toJSONString());
                // A decoded payload such as {"deviceName":"A1"} opens the Bluetooth add screen
                // with device "A1"; JSON without that key does nothing.
                if (json.containsKey("deviceName")) {
                    startNewActivityForResult(new Intent().putExtra("device", json.getString("deviceName")), Activity_AddDevice_BTL.class, 8888);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

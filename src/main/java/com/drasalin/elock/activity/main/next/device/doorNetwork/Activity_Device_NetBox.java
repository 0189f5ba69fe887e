/*
 * Shows one network box taken from the Tuya device list by the "id" extra, and offers rename,
 * delete and opening the bind screen in bind or unbind mode. The base-activity hooks set up the
 * views, the title bar and the click handlers, while initData builds mController around the device
 * bean; every later action goes through that controller or through the shared mOnClick listener. A
 * missing device leaves mController and the labels unset, and onResume then finishes the screen.
 * Rename and delete run asynchronously behind a loading indicator that each callback dismisses.
 */
package com.drasalin.elock.activity.main.next.device.doorNetwork;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.base.main.sys.Console;
import com.base.util.AndroidUtil;
import com.base.widgets.StatusBarUtil;
import com.drasalin.elock.R;
import com.drasalin.elock.dialog.DialogListener;
import com.drasalin.elock.dialog.Dialog_A_Confirmation;
import com.drasalin.elock.dialog.Dialog_A_EditText;
import com.drasalin.elock.main.activity.MyBaseActivity;
import com.drasalin.elock.main.data.DataManager;
import com.drasalin.elock.main.net.tuya.BaseTuyaDeviceProxyFactory;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.bean.DeviceBean;

public class Activity_Device_NetBox extends MyBaseActivity
{
    /**
     * Built only in initData once the device is found; it stays null when the lookup fails.
     */
    BaseTuyaDeviceProxyFactory mController;
    /**
     * Local device record; setLockName writes the new name into it after a successful rename, so
     * the title set on resume matches the device.
     */
    DeviceBean deviceBean;
    TextView name;
    TextView type;
    TextView textActionbarTitle;
    ImageView imgLock;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        init(this, R.layout.activity_device_net_box);
    }

    @Override
    protected void initView()
    {
        imgLock = (ImageView) findViewById(R.id.imgLock);
        name = (TextView) findViewById(R.id.name);
        type = (TextView) findViewById(R.id.type);
    }

    @Override
    protected void setActionBar()
    {
        StatusBarUtil.setWindowStatusBarColor(this, R.color.app_style);
        textActionbarTitle = (TextView) findViewById(R.id.textActionbarTitle);
        findViewById(R.id.btnBack).setOnClickListener(mOnClick);
    }

    @Override
    protected void initData()
    {
        // The lookup may return null; a missing device skips the setup here and onResume then
        // closes the screen.
        deviceBean = DataManager.getTuyaDevice(getIntent().getStringExtra("id"));
        if (deviceBean == null)
        {
            return;
        }
        mController = new BaseTuyaDeviceProxyFactory(deviceBean);
        imgLock.setImageResource(R.drawable.logo_netbox);
        // The name label shows the device id, while the title bar shows the editable name.
        name.setText(deviceBean.getDevId());
        type.setText(R.string.netbox);
    }

    @Override
    protected void setListener()
    {
        findViewById(R.id.btnRename).setOnClickListener(mOnClick);
        findViewById(R.id.btnDelete).setOnClickListener(mOnClick);
        findViewById(R.id.btnBind).setOnClickListener(mOnClick);
        findViewById(R.id.btnDisband).setOnClickListener(mOnClick);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (deviceBean == null)
        {
            forceFinish();
        } else
        {
            // Set on every resume from the bean, so a name changed by setLockName is still shown
            // when the screen comes back.
            textActionbarTitle.setText(deviceBean.getName());
        }
    }
    /**
     * One listener serves the back button and all four action buttons, switching on the view id.
     */
    View.OnClickListener mOnClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            switch (view.getId())
            {

                case R.id.btnBack: // 返回
                    finish();
                    break;
                case R.id.btnRename:
                    Dialog_A_EditText renameDialog = new Dialog_A_EditText(mContext, new DialogListener()
                    {
                        @Override
                        public void onConfirm(Integer obj, Object data)
                        {
                            // The dialog's data is turned into text and trimmed, so surrounding
                            // spaces never reach the device name.
                            String inputText = data.toString().trim();
                            setLockName(inputText);
                        }

                        @Override
                        public void onCancel(Integer obj)
                        {

                        }
                    });
                    // Prefills the edit field with the current name, trimmed.
                    renameDialog.textEditText(deviceBean.getName().trim(), "");
                    renameDialog.show(R.string.nickname, null);
                    AndroidUtil.lastEditText(renameDialog.getEditText());
                    AndroidUtil.showInput(mContext, 300);
                    break;
                case R.id.btnDelete:
                    Dialog_A_Confirmation confirmationDialog = new Dialog_A_Confirmation(mContext, new DialogListener()
                    {
                        @Override
                        public void onConfirm(Integer obj, Object data)
                        {
                            onDelete();
                        }

                        @Override
                        public void onCancel(Integer obj)
                        {

                        }
                    });
                    confirmationDialog.show(R.string.confirmDelete, null);
                    break;
                case R.id.btnBind:
                    // Both buttons open the same bind screen and differ only in the boolean "flag"
                    // extra: true lists locks to bind, false lists locks to unbind. Because
                    // getIntent() returns this activity's own intent, the flag is written onto it
                    // and its "id" extra is passed along too.
                    startNewActivity(getIntent().putExtra("flag", true), Activity_Device_NetBoxBind.class);
                    break;
                case R.id.btnDisband:
                    startNewActivity(getIntent().putExtra("flag", false), Activity_Device_NetBoxBind.class);
                    break;
            }
        }
    };
    /**
     * Renames the device through the controller behind a loading indicator. On success the bean
     * and the title take the new name; on failure the code and message are shown and logged, and
     * nothing local changes.
     */
    private void setLockName(final String name)
    {
        getLoading().show("");
        mController.editDeviceName(name, new IResultCallback()
        {
            @Override
            public void onError(String code, String error)
            {
                alert(code + " " + error);
                Console.log("E", code + " " + error);
                getLoading().dismiss();
            }

            @Override
            public void onSuccess()
            {
                getLoading().dismiss();
                deviceBean.setName(name);
                textActionbarTitle.setText(name);
            }
        });
    }

    /**
     * Removes the device and, on success, returns RESULT_OK and closes so the caller can refresh.
     * A device whose getIsShare() is false goes through deleteDevice, a shared one through
     * deleteDevice2; either failure only shows the error code and keeps the screen open.
     */
    private void onDelete()
    {
        // 删除设备
        getLoading().show("");
        if (!deviceBean.getIsShare())
        {
            // 解配设备
            mController.deleteDevice(new IResultCallback()
            {
                @Override
                public void onError(String code, String error)
                {
                    getLoading().dismiss();
                    alert(code);
                }

                @Override
                public void onSuccess()
                {
                    getLoading().dismiss();
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            });
        } else
        {
            mController.deleteDevice2(new IResultCallback()
            {
                @Override
                public void onError(String code, String error)
                {
                    getLoading().dismiss();
                    alert(code);
                }

                @Override
                public void onSuccess()
                {
                    getLoading().dismiss();
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            });
        }
    }
}

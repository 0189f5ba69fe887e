/*
 * Walks the user through adding a Wi-Fi device across three panels: an instruction panel, a Wi-Fi
 * name and password form, and a binding panel with two spinning status icons and a circular
 * progress bar. Submitting hands the typed SSID and password, with the current home, to the
 * network-bind proxy, and its callback object drives the rest. onStart starts the activator and a
 * Handler tick loop for the progress bar, onStep marks the device found, onFailure stops
 * everything and offers rebind, and onSuccess marks completion and goes home after three seconds.
 * The isBinding and isSuccess flags are shared by the click listener, onResume and finish to block
 * input after success and to confirm before leaving mid-bind.
 */
package com.drasalin.elock.activity.main.next.device.add;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.base.main.sys.Console;
import com.base.util.AndroidUtil;
import com.base.util.ResourceUtil;
import com.base.widgets.StatusBarUtil;
import com.base.widgets.circleView.CircleProgress;
import com.drasalin.elock.R;
import com.drasalin.elock.dialog.DialogListener;
import com.drasalin.elock.dialog.Dialog_A_Confirmation;
import com.drasalin.elock.main.activity.MyActivityManager;
import com.drasalin.elock.main.activity.MyBaseActivity;
import com.drasalin.elock.main.data.DataManager;
import com.drasalin.elock.main.net.tuya.BaseTuyaBindNetworkProxyFactory;
import com.tuya.smart.android.device.utils.WiFiUtil;
import com.tuya.smart.sdk.api.ITuyaActivator;
import com.tuya.smart.sdk.bean.DeviceBean;

public class Activity_AddDevice_WIFI extends MyBaseActivity {
    EditText editCurrentWifi;
    EditText editCurrentWifiPassword;
    ImageView imgSeePassword;
    /**
     * Whether the password is currently shown in plain text; flipped on each tap of
     * imgSeePassword.
     */
    boolean seePassword = false;

    View viewStep1;
    View viewStep2;
    View viewBind;
    ImageView imgInitDevice;
    ImageView imgFoundDevice;
    View reBind;
    /**
     * Rebuilt on every onBind and shared by both status icons, so clearing one icon's animation
     * does not stop the other.
     */
    Animation mAnimation;
    CircleProgress circleProgress;
    TextView textProgress;
    View viewReBind;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(this, R.layout.activity_device_add_wifi);
    }

    @Override
    protected void initView() {
        editCurrentWifi = (EditText) findViewById(R.id.editCurrentWifi);
        editCurrentWifiPassword = (EditText) findViewById(R.id.editCurrentWifiPassword);
        imgSeePassword = (ImageView) findViewById(R.id.imgSeePassword);

        viewStep1 = findViewById(R.id.viewStep1);
        viewStep2 = findViewById(R.id.viewStep2);
        viewBind = findViewById(R.id.viewBind);
        imgInitDevice = (ImageView) findViewById(R.id.imgInitDevice);
        imgFoundDevice = (ImageView) findViewById(R.id.imgFoundDevice);
        reBind = findViewById(R.id.reBind);
        circleProgress = (CircleProgress) findViewById(R.id.circleProgress);
        textProgress = (TextView) findViewById(R.id.textProgress);
        viewReBind = findViewById(R.id.viewReBind);
    }

    @Override
    protected void setActionBar() {
        StatusBarUtil.setWindowStatusBarColor(this, R.color.app_style);
        TextView title = ((TextView) findViewById(R.id.textActionbarTitle));
        title.setText(R.string.addDevice);
        findViewById(R.id.btnBack).setOnClickListener(mOnClick);
        ((TextView) findViewById(R.id.textBack)).setText(R.string.cancel);

        TextView title2 = ((TextView) findViewById(R.id.textActionbarTitle2));
        title2.setText(R.string.addDevice);
        findViewById(R.id.btnBack2).setOnClickListener(mOnClick);
        TextView back2 = ((TextView) findViewById(R.id.textBack2));
        back2.setText(R.string.cancel);

        title2.setTextColor(ResourceUtil.getColor(R.color.baseWhite));

        back2.setTextColor(ResourceUtil.getColor(R.color.baseWhite));
    }

    @Override
    protected void initData() {
        int wight = 0;
        // Circle height is the window width minus 260, floored at 160; a 1080-wide window gives
        // 820, a 400-wide window gives 140 which clamps to 160.
        wight = AndroidUtil.getWindowWidth(mContext) - 260;
        if (wight < 160) {
            wight = 160;
        }
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, wight);
        circleProgress.setLayoutParams(layoutParams);

        // A maximum of 100 lets the value read as a percentage; the tick Handler and fullProgress
        // both read this maximum back.
        circleProgress.setMaxValue(100);

        onStep1();
    }

    @Override
    protected void setListener() {
        findViewById(R.id.btnSubmit).setOnClickListener(mOnClick);
        findViewById(R.id.btnNext1).setOnClickListener(mOnClick);
        findViewById(R.id.imgSelectWifi).setOnClickListener(mOnClick);
        imgSeePassword.setOnClickListener(mOnClick);
        reBind.setOnClickListener(mOnClick);
    }

    /**
     * 点击事件绑定
     */
    View.OnClickListener mOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Once binding has succeeded every click is ignored, back included, so the delayed
            // jump to the home screen is the only way out.
            if (isSuccess) {
                return;
            }
            switch (view.getId()) {
                case R.id.btnBack:
                case R.id.btnBack2:
                    finish();
                    break;
                case R.id.btnNext1:
                    onStep2();
                    break;
                case R.id.btnSubmit:
                    onBind();
                    break;
                case R.id.imgSelectWifi:
                    // Opens the system Wi-Fi settings; coming back triggers onResume, which
                    // rereads the connected SSID.
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    break;
                case R.id.imgSeePassword:
                    seePassword = !seePassword;
                    if (seePassword) {
                        // A plain text class shows the characters, while adding the password
                        // variation masks them again.
                        editCurrentWifiPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                        imgSeePassword.setImageResource(R.drawable.icon_mima_xianshi);
                    } else {
                        editCurrentWifiPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        imgSeePassword.setImageResource(R.drawable.icon_mima_buxianshi);
                    }
                    AndroidUtil.lastEditText(editCurrentWifiPassword);
                    break;
                // Rebind returns to the form panel rather than binding at once, so the credentials
                // can be changed before submitting again.
                case R.id.reBind:
                    onStep2();
                    break;
            }
        }
    };

    void getWifi() {
        try {
            // A null SSID or any thrown exception leaves the field untouched, keeping whatever the
            // user typed.
            String ssid = WiFiUtil.getCurrentSSID(mContext);

            if (ssid == null) {
                return;
            }

            editCurrentWifi.setText(ssid);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped while a bind runs so the SSID field is not rewritten under an active request.
        if (!isBinding) {
            getWifi();
        }
    }

    void onStep1() {
        viewStep1.setVisibility(View.VISIBLE);
        viewStep2.setVisibility(View.GONE);
        viewBind.setVisibility(View.GONE);
        // The lamp image's drawable must be an AnimationDrawable, otherwise this cast throws.
        ImageView img = (ImageView) findViewById(R.id.imgLamp);
        ((AnimationDrawable) img.getDrawable()).start();
    }

    void onStep2() {
        viewStep1.setVisibility(View.GONE);
        viewStep2.setVisibility(View.VISIBLE);
        viewBind.setVisibility(View.GONE);
    }

    void onBind() {
        viewStep1.setVisibility(View.GONE);
        viewStep2.setVisibility(View.GONE);
        viewBind.setVisibility(View.VISIBLE);
        // One turn about the icon's centre per second, linear and repeating forever until
        // clearAnimation is called.
        mAnimation = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mAnimation.setDuration(1000);
        mAnimation.setInterpolator(new LinearInterpolator());
        mAnimation.setRepeatMode(Animation.RESTART);//不停顿
        mAnimation.setRepeatCount(Animation.INFINITE);//重复次数

        imgInitDevice.setImageResource(R.drawable.jiazai);
        imgInitDevice.startAnimation(mAnimation);

        imgFoundDevice.setImageResource(R.drawable.jiazai);
        // Both icons spin until a callback settles them: onStep finishes the found icon, onSuccess
        // finishes the init icon, and onFailure resets both.
        imgFoundDevice.startAnimation(mAnimation);

        // Set before the request so a back press now asks for confirmation; isSuccess is reset so
        // a rebind after failure starts clean.
        isBinding = true;
        isSuccess = false;
        viewReBind.setVisibility(View.GONE);

        String wifi = editCurrentWifi.getText().toString();
        String pass = editCurrentWifiPassword.getText().toString();
        Console.log("wifi", wifi);

        // Stays up until onStart or onFailure dismisses it.
        getLoading().show("");
        BaseTuyaBindNetworkProxyFactory.bindNetwork(DataManager.getCurrentHome(), wifi, pass, iBindNetwork);
    }

    /**
     * Assigned in onStart and null until then; finish checks for null before stopping it.
     */
    ITuyaActivator mTuyaActivator;

    /**
     * Current bar value, from 0 up to the circle's maximum.
     */
    float progress = 0;

    boolean isSuccess;
    boolean isBinding;
    /**
     * Each message adds 0.2 and reposts itself after 200 ms, so going from 0 to 100 takes 500
     * ticks, about 100 seconds, before fullProgress ends the loop.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            //每次增长0.2
            progress += 0.2f;
            if (progress <= circleProgress.getMaxValue()) {
                // Only the integer part is shown, so 37.8 displays as 37.
                textProgress.setText("" + (int) progress);
                circleProgress.setValue(progress, 200);
                //延时200毫秒发一下消息
                sendEmptyMessageDelayed(0, 200);
            } else {
                fullProgress();
            }
        }
    };

    /**
     * 进度条完成
     */
    void fullProgress() {
        // Dropping queued ticks stops the loop before the bar is pinned to the maximum; failure,
        // success and finish all call this.
        mHandler.removeCallbacksAndMessages(null);
        progress = circleProgress.getMaxValue();
        textProgress.setText("" + (int) progress);
        circleProgress.setValue(progress, 500);
    }

    private BaseTuyaBindNetworkProxyFactory.IBindNetwork iBindNetwork = new BaseTuyaBindNetworkProxyFactory.IBindNetwork() {
        @Override
        public void onStart(ITuyaActivator activator) {
            getLoading().dismiss();
            // If the activity is already closing, the activator is neither kept nor started, so
            // mTuyaActivator stays null.
            if (!isFinishing()) {
                mTuyaActivator = activator;

                // 发送开始并且起始值为0
                progress = 0;
                circleProgress.setValue(progress, 0);

                mHandler.sendEmptyMessage(0);

                // The tick loop is started first, so the bar begins moving as soon as the
                // activator starts.
                mTuyaActivator.start();
            }

        }

        @Override
        public void onStep(String step, Object data) {
            // Any reported step marks the found icon done; the step name and data are only logged.
            Console.log("STEP", step + "|" + data.toString());

            imgFoundDevice.clearAnimation();
            imgFoundDevice.setImageResource(R.drawable.jiazwancheng);
        }

        @Override
        public void onFailure(String errorCode, String errorMsg) {
            getLoading().dismiss();

            // Failure also fills the bar to the maximum, so a full bar alone does not mean
            // success.
            fullProgress();
            Console.log("E", errorCode + "|" + errorMsg);

            // Failure shows the rebind entry and clears isBinding, so back closes directly and
            // onResume refills the Wi-Fi name again.
            viewReBind.setVisibility(View.VISIBLE);
            isBinding = false;
            imgInitDevice.clearAnimation();
            imgInitDevice.setImageResource(R.drawable.jiazweiwancheng);

            imgFoundDevice.clearAnimation();
            imgFoundDevice.setImageResource(R.drawable.jiazweiwancheng);
        }

        @Override
        public void onSuccess(DeviceBean deviceBean) {
            // RESULT_OK is handed to whichever activity started this one for a result.
            setResult(Activity.RESULT_OK);
            // Uses the activator stored in onStart.
            mTuyaActivator.stop();

            // A cancel confirmation left open is closed, since leaving is no longer allowed once
            // binding has succeeded.
            if (mDialog_A_Confirmation != null) {
                mDialog_A_Confirmation.dismiss();
            }

            imgInitDevice.clearAnimation();
            imgInitDevice.setImageResource(R.drawable.jiazwancheng);

            // isSuccess makes both the click listener and finish return early from now on.
            isSuccess = true;
            isBinding = false;

            deviceBean.getDevId();

            fullProgress();
            // Waits 3000 ms so the completed bar stays visible, then goes home unless the activity
            // is already finishing.
            new Handler().postDelayed(new Runnable(){
                public void run() {
                    if (!isFinishing()) {
                        MyActivityManager.startHomeActivity(false);
                    }
                }
            }, 3000);
        }
    };

    @Override
    public void finish() {
        // After success, finish does nothing, so back and cancel cannot close the screen.
        if (isSuccess) {
            return;
        }
        // While binding, closing needs confirmation; onConfirm clears isBinding and calls finish
        // again, which then takes the teardown branch.
        if (isBinding) {
            // Built once on first use and reused on later back presses.
            if (mDialog_A_Confirmation == null) {
                mDialog_A_Confirmation = new Dialog_A_Confirmation(mContext, new DialogListener() {
                    @Override
                    public void onConfirm(Integer code, Object data) {
                        isBinding = false;
                        finish();
                    }

                    @Override
                    public void onCancel(Integer code) {

                    }
                });
            }
            mDialog_A_Confirmation.show(R.string.cancelBind, null);
        } else {
            // Teardown stops the tick loop, then stops and destroys the activator only if onStart
            // stored one.
            fullProgress();
            if (mTuyaActivator != null) {
                mTuyaActivator.stop();
                mTuyaActivator.onDestroy();
            }
            super.finish();
        }
    }

    Dialog_A_Confirmation mDialog_A_Confirmation;
}

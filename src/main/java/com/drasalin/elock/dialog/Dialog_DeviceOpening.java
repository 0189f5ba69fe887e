/*
 * Shows a non-cancelable progress dialog for opening a device, with rows for find, connect,
 * optional time-init and battery steps, and open. The caller updates an OpenState and calls
 * show(OpenState) again on each change: -1 shows a spinner, 0 a fail icon, and other values a
 * success icon. While a step is pending, show rewrites its text to the base string, and setDevice,
 * setTime and setBattery append a result to it afterwards. The confirm button works only after
 * cancel(true) has tagged it.
 */
package com.drasalin.elock.dialog;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.base.widgets.finish.TickView;
import com.drasalin.elock.R;

public class Dialog_DeviceOpening extends BaseDialog implements View.OnClickListener
{
    private ImageView viewStep0, viewStep1, viewStep2, viewStep21,viewStep3;
    private ProgressBar progressStep0,progressStep1,progressStep2,progressStep21,progressStep3;
    private TextView textStep0,textStep2, textStep21;
    private TextView btnConfirm;
    private View layoutStep2,layoutStep21;
    private TickView mTickView;
    /**
     * No method here assigns it, so the listener's onConfirm gets null for the request code.
     */
    private Integer requestCode;

    public Dialog_DeviceOpening(Context context, DialogListener listener)
    {
        super(context, R.style.LoadingDialog2, R.layout.dialog_device_open);
        setBtnListener(listener);
    }

    @Override
    void initDialog()
    {
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);
    }

    @Override
    void initView()
    {
        mTickView = (TickView) findViewById(R.id.mTickView);

        textStep0 = (TextView) findViewById(R.id.textStep0);
        textStep2 = (TextView) findViewById(R.id.textStep2);
        textStep21 = (TextView) findViewById(R.id.textStep21);

        viewStep0 = (ImageView) findViewById(R.id.viewStep0);
        viewStep1 = (ImageView) findViewById(R.id.viewStep1);
        viewStep2 = (ImageView) findViewById(R.id.viewStep2);
        viewStep3 = (ImageView) findViewById(R.id.viewStep3);
        viewStep21 = (ImageView) findViewById(R.id.viewStep21);

        progressStep0 = (ProgressBar) findViewById(R.id.progressStep0);
        progressStep1 = (ProgressBar) findViewById(R.id.progressStep1);
        progressStep2 = (ProgressBar) findViewById(R.id.progressStep2);
        progressStep3 = (ProgressBar) findViewById(R.id.progressStep3);
        progressStep21 = (ProgressBar) findViewById(R.id.progressStep21);

        layoutStep2 = findViewById(R.id.layoutStep2);
        layoutStep21 = findViewById(R.id.layoutStep21);

        btnConfirm = (TextView) findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btnConfirm:
                // The tag is null until cancel(boolean) has been called, and a null tag is
                // treated as not yet confirmable.
                Boolean isSuccess = (Boolean) btnConfirm.getTag();
                if(Boolean.TRUE.equals(isSuccess))
                {
                    if (mDialogListener != null) mDialogListener.onConfirm(requestCode, null);
                    dismiss();
                }
                break;
        }
    }

    @Override
    public void dismiss()
    {
        requestCode = null;
        super.dismiss();
    }

    /**
     * 1 shows the time-init and battery rows; any other value hides both, unlike the three-way
     * choice in the init dialog.
     */
    int model = 1;

    public void setModel(int model)
    {
        this.model = model;
    }

    /**
     * Call this after stateInitTime has left -1, because while that step is pending the next
     * show(OpenState) replaces this text with the bare base string.
     */
    public void setTime(String time)
    {
        textStep2.setText(getContext().getText(R.string.tryInitTime) + time);
    }

    /**
     * Appends the battery reading to the finish text; like setTime, it is overwritten if shown
     * again while stateBattery is -1.
     */
    public void setBattery(String battery)
    {
        textStep21.setText(getContext().getText(R.string.tryGetBatteryFinish) + battery);
    }

    /**
     * Appends the MAC to the base text; call it once stateFind is no longer -1, or the next show
     * resets the text.
     */
    public void setDevice(String mac)
    {
        textStep0.setText(getContext().getText(R.string.findDevice) + mac);
    }

    public void show(OpenState state)
    {
        // tick view index: 0 loading, 3 failed, 1 succeeded
        if(state.stateSuccess == -1) mTickView.setIndex(0);
        if(state.stateSuccess == 0) mTickView.setIndex(3);
        if(state.stateSuccess == 1) mTickView.setIndex(1);

        // Row rules: -1 shows the spinner and hides the icon; 0 shows the fail icon; any other
        // value shows the success icon.
        if (model == 1)
        {
            layoutStep2.setVisibility(View.VISIBLE);
            layoutStep21.setVisibility(View.VISIBLE);

            progressStep2.setVisibility(state.stateInitTime == -1 ? View.VISIBLE : View.GONE);
            progressStep21.setVisibility(state.stateBattery == -1 ? View.VISIBLE : View.GONE);

            viewStep2.setVisibility(state.stateInitTime == -1 ? View.GONE : View.VISIBLE);
            viewStep21.setVisibility(state.stateBattery == -1 ? View.GONE : View.VISIBLE);

            if (state.stateInitTime != -1)
            {
                viewStep2.setImageResource(state.stateInitTime == 0 ? R.drawable.fail : R.drawable.success);
            }

            if (state.stateBattery != -1)
            {
                viewStep21.setImageResource(state.stateBattery == 0 ? R.drawable.fail : R.drawable.success);
            }

            // Resetting pending rows to the bare text clears values appended by an earlier
            // attempt, for example a battery reading from a previous open.
            if (state.stateInitTime == -1)
            {
                textStep2.setText(getContext().getText(R.string.tryInitTime));
            }

            if (state.stateBattery == -1)
            {
                textStep21.setText(getContext().getText(R.string.tryGetBattery));
            }

        } else
        {
            layoutStep2.setVisibility(View.GONE);
            layoutStep21.setVisibility(View.GONE);
        }

        // The find, connect and open rows are updated whatever the model.
        progressStep0.setVisibility(state.stateFind == -1 ? View.VISIBLE : View.GONE);
        progressStep1.setVisibility(state.stateConnect == -1 ? View.VISIBLE : View.GONE);
        progressStep3.setVisibility(state.stateOpen == -1 ? View.VISIBLE : View.GONE);

        viewStep0.setVisibility(state.stateFind == -1 ? View.GONE : View.VISIBLE);
        viewStep1.setVisibility(state.stateConnect == -1 ? View.GONE : View.VISIBLE);
        viewStep3.setVisibility(state.stateOpen == -1 ? View.GONE : View.VISIBLE);

        if (state.stateFind != -1)
        {
            viewStep0.setImageResource(state.stateFind == 0 ? R.drawable.fail : R.drawable.success);
        }

        if (state.stateConnect != -1)
        {
            viewStep1.setImageResource(state.stateConnect == 0 ? R.drawable.fail : R.drawable.success);
        }

        if (state.stateOpen != -1)
        {
            viewStep3.setImageResource(state.stateOpen == 0 ? R.drawable.fail : R.drawable.success);
        }

        // Only the find row has text to reset; the connect and open rows show only a spinner or an
        // icon.
        if (state.stateFind == -1)
        {
            textStep0.setText(getContext().getText(R.string.findDevice));
        }

        super.show();
    }

    /**
     * All fields default to -1, so a new OpenState shows every step as pending and the tick as
     * loading.
     */
    public static class OpenState
    {
        public int stateSuccess = -1;
        public int stateFind = -1;
        public int stateConnect = -1;
        public int stateInitTime = -1;
        public int stateBattery = -1;
        public int stateOpen = -1;
    }

    /**
     * Sets the tag that onClick checks and the button label: true means OK and closable, while
     * false shows "please wait" and keeps taps inert.
     */
    public void cancel(boolean isSuccess)
    {
        btnConfirm.setTag(isSuccess);
        btnConfirm.setText(isSuccess ? R.string.ok : R.string.pleaseWait);
    }
}

/*
 * Shows a non-cancelable progress dialog for device initialization, with rows for connect, init
 * (two rows), and the optional open and third steps. The caller fills an InitState and calls
 * show(InitState) again on each change: -1 shows a spinner, 0 a fail icon, and any other value a
 * success icon. setModel picks which optional rows appear. The confirm button does nothing until
 * cancel(true) tags it, so the caller decides when the user may close the dialog.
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

public class Dialog_DeviceInit extends BaseDialog implements View.OnClickListener
{
    private ImageView viewStep1,viewStep2,viewStep21,viewStep3,viewStep4;
    private ProgressBar progressStep1,progressStep2,progressStep21,progressStep3,progressStep4;
    private TextView textStep21;
    private TextView btnConfirm;
    private View layoutStep3,layoutStep4;
    private TickView mTickView;
    /**
     * No method here assigns it, so onConfirm always receives null for both arguments.
     */
    private Integer requestCode;

    public Dialog_DeviceInit(Context context, DialogListener listener)
    {
        super(context, R.style.LoadingDialog2, R.layout.dialog_device_init);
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

        textStep21 = (TextView) findViewById(R.id.textStep21);
        layoutStep3 = findViewById(R.id.layoutStep3);
        layoutStep4 = findViewById(R.id.layoutStep4);

        viewStep1 = (ImageView) findViewById(R.id.viewStep1);
        viewStep2 = (ImageView) findViewById(R.id.viewStep2);
        viewStep21 = (ImageView) findViewById(R.id.viewStep21);
        viewStep3 = (ImageView) findViewById(R.id.viewStep3);
        viewStep4 = (ImageView) findViewById(R.id.viewStep4);

        progressStep1 = (ProgressBar) findViewById(R.id.progressStep1);
        progressStep2 = (ProgressBar) findViewById(R.id.progressStep2);
        progressStep21 = (ProgressBar) findViewById(R.id.progressStep21);
        progressStep3 = (ProgressBar) findViewById(R.id.progressStep3);
        progressStep4 = (ProgressBar) findViewById(R.id.progressStep4);

        btnConfirm = (TextView) findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btnConfirm:
                // The tag is set only by cancel(boolean); tapping before that call leaves it null,
                // and the tap does nothing.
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
     * Chooses the optional rows: 1 shows steps 3 and 4, 2 shows step 3 only, and 0 hides both; any
     * other value leaves their visibility as last set. It takes effect on the next
     * show(InitState).
     */
    int model = 1;

    public void setModel(int model)
    {
        this.model = model;
    }

    public void setTime(String time)
    {
        // Appends the time to the base text; show(InitState) never rewrites this text, so it stays
        // until setTime is called again.
        textStep21.setText(getContext().getText(R.string.tryInitTime) + time);
    }

    /**
     * Meant to be called repeatedly as steps finish; each call re-applies the whole state and then
     * shows the dialog.
     */
    public void show(InitState state)
    {
        // tick view index: 0 loading, 3 failed, 1 succeeded
        if(state.stateSuccess == -1) mTickView.setIndex(0);
        // Values other than -1, 0 and 1 leave the tick view at its previous index.
        if(state.stateSuccess == 0) mTickView.setIndex(3);
        if(state.stateSuccess == 1) mTickView.setIndex(1);

        if(model == 1)
        {
            layoutStep3.setVisibility(View.VISIBLE);
            layoutStep4.setVisibility(View.VISIBLE);

            // The spinner and the icon of each row are exclusive: stateOpen -1 shows only the
            // spinner, and 0 or 1 shows only the icon, set to fail or success below.
            progressStep3.setVisibility(state.stateOpen == -1 ? View.VISIBLE : View.GONE);
            progressStep4.setVisibility(state.stateDyn == -1 ? View.VISIBLE : View.GONE);
            viewStep3.setVisibility(state.stateOpen == -1 ? View.GONE : View.VISIBLE);
            viewStep4.setVisibility(state.stateDyn == -1 ? View.GONE : View.VISIBLE);

            if(state.stateOpen != -1)
            {
                // Only 0 means failure; any other non-pending value, such as 2, shows success.
                viewStep3.setImageResource(state.stateOpen == 0 ? R.drawable.fail : R.drawable.success);
            }

            if(state.stateDyn != -1)
            {
                viewStep4.setImageResource(state.stateDyn == 0 ? R.drawable.fail : R.drawable.success);
            }

        }
        else if(model == 2)
        {
            layoutStep3.setVisibility(View.VISIBLE);
            layoutStep4.setVisibility(View.GONE);

            progressStep3.setVisibility(state.stateOpen == -1 ? View.VISIBLE : View.GONE);
            viewStep3.setVisibility(state.stateOpen == -1 ? View.GONE : View.VISIBLE);

            if(state.stateOpen != -1)
            {
                viewStep3.setImageResource(state.stateOpen == 0 ? R.drawable.fail : R.drawable.success);
            }
        }
        else if(model == 0)
        {
            layoutStep3.setVisibility(View.GONE);
            layoutStep4.setVisibility(View.GONE);
        }


        // The connect and init rows are updated whatever the model, and stateInit drives both step
        // 2 and step 21.
        progressStep1.setVisibility(state.stateConnect == -1 ? View.VISIBLE : View.GONE);
        progressStep2.setVisibility(state.stateInit == -1 ? View.VISIBLE : View.GONE);
        progressStep21.setVisibility(state.stateInit == -1 ? View.VISIBLE : View.GONE);
        viewStep1.setVisibility(state.stateConnect == -1 ? View.GONE : View.VISIBLE);
        viewStep2.setVisibility(state.stateInit == -1 ? View.GONE : View.VISIBLE);
        viewStep21.setVisibility(state.stateInit == -1 ? View.GONE : View.VISIBLE);

        if(state.stateConnect != -1)
        {
            viewStep1.setImageResource(state.stateConnect == 0 ? R.drawable.fail : R.drawable.success);
        }

        if(state.stateInit != -1)
        {
            viewStep2.setImageResource(state.stateInit == 0 ? R.drawable.fail : R.drawable.success);
        }

        if(state.stateInit != -1)
        {
            viewStep21.setImageResource(state.stateInit == 0 ? R.drawable.fail : R.drawable.success);
        }

        super.show();
    }

    /**
     * Every field starts at -1, so a new InitState shows all rows as pending and the tick as
     * loading.
     */
    public static class InitState
    {
        public int stateSuccess = -1;
        public int stateConnect = -1;
        public int stateInit = -1;
        public int stateOpen = -1;
        public int stateDyn = -1;
    }

    /**
     * Stores the flag that onClick reads as the button tag: true relabels the button OK and
     * enables closing, while false shows "please wait" and leaves taps inert. It does not close
     * the dialog.
     */
    public void cancel(boolean isSuccess)
    {
        btnConfirm.setTag(isSuccess);
        btnConfirm.setText(isSuccess ? R.string.ok : R.string.pleaseWait);
    }
}

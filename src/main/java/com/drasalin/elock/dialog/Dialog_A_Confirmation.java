/*
 * Yes/no dialog showing a message. Each show stores a request code along with the text. A button
 * tap hands that code to the DialogListener's onCancel or onConfirm (with a null payload) and then
 * dismisses, which clears the code so a later plain show starts without one.
 */
package com.drasalin.elock.dialog;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.drasalin.elock.R;

public class Dialog_A_Confirmation extends BaseDialog implements View.OnClickListener {

    private TextView textTitle;
    private View btnConfirm;
    private View btnCancel;
    private Integer requestCode;

    public Dialog_A_Confirmation(Context context, DialogListener listener) {
        super(context, R.style.LoadingDialog, R.layout.dialog_a_confirm);
        setBtnListener(listener);
    }

    @Override
    void initDialog() {
        // Neither the back key nor an outside touch closes it, so only the two buttons or a call
        // to dismiss end it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);
    }

    @Override
    void initView() {
        textTitle = (TextView) findViewById(R.id.textTitle);
        btnConfirm = findViewById(R.id.btnConfirm);
        btnCancel = findViewById(R.id.btnCancel);
        btnConfirm.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
    }

    @Override
    public void show() {
        // Plain show clears both the code and the message so nothing from an earlier use lingers.
        requestCode = null;
        textTitle.setText("");
        super.show();
    }

    public void show(String message, Integer requestCode) {
        this.requestCode = requestCode;
        textTitle.setText(message);
        super.show();
    }

    /** message:string id */
    public void show(int message, Integer requestCode) {
        this.requestCode = requestCode;
        textTitle.setText(message);
        super.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCancel:
                if (mDialogListener != null) {
                    mDialogListener.onCancel(requestCode);
                }
                // The listener runs before dismiss, so it receives the request code before it is
                // cleared.
                dismiss();
                break;
            case R.id.btnConfirm:
                if (mDialogListener != null) {
                    mDialogListener.onConfirm(requestCode, null);
                }
                dismiss();
                break;
        }
    }

    @Override
    public void dismiss() {
        // Clearing here covers every exit, including a dismiss called from outside the buttons.
        requestCode = null;
        super.dismiss();
    }

}

/*
 * Asks the user to choose a lock direction, reusing the generic confirm layout with its two
 * buttons relabelled left and right. The confirm button, shown as left, calls
 * onConfirm(requestCode, null), and the cancel button, shown as right, calls
 * onCancel(requestCode); each then dismisses. The back key and outside taps also close the dialog
 * through dismiss, which clears the request code without notifying the listener, so a listener
 * sees neither direction in that case.
 */
package com.drasalin.elock.dialog;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.drasalin.elock.R;

public class Dialog_LockDirection extends BaseDialog implements View.OnClickListener
{
    private TextView textTitle,textConfirm,textCancel;
    private View btnConfirm, btnCancel;

    /**
     * Set by the show overloads, cleared by show() and dismiss(), and reported with either button.
     */
    private Integer requestCode;

    public Dialog_LockDirection(Context context, DialogListener listener)
    {
        super(context, R.style.LoadingDialog, R.layout.dialog_a_confirm);
        setBtnListener(listener);
    }

    @Override
    void initDialog()
    {
        // Unlike the picker dialog, this one can be closed with the back key or an outside tap;
        // neither path reports a choice.
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);
    }

    @Override
    void initView()
    {
        textTitle = (TextView) findViewById(R.id.textTitle);
        btnConfirm = findViewById(R.id.btnConfirm);
        btnCancel = findViewById(R.id.btnCancel);
        btnConfirm.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        textConfirm = (TextView) findViewById(R.id.textConfirm);
        textCancel = (TextView) findViewById(R.id.textCancel);

        // Relabels the shared layout so that the confirm slot reads left and the cancel slot reads
        // right; listeners must map onConfirm to left and onCancel to right.
        textConfirm.setText(R.string.directionLeft);
        textCancel.setText(R.string.directionRight);

    }

    @Override
    public void show()
    {
        // The plain show() gives no request code and an empty title, so the listener receives null
        // as the code.
        requestCode = null;
        textTitle.setText("");
        super.show();
    }

    public void show(String title, Integer requestCode)
    {
        this.requestCode = requestCode;
        textTitle.setText(title);
        super.show();
    }

    public void show(int title, Integer requestCode)
    {
        this.requestCode = requestCode;
        textTitle.setText(title);
        super.show();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btnCancel:
                // Cancel here means the right direction was chosen; the listener runs before
                // dismiss so that requestCode is still set.
                if (mDialogListener != null) mDialogListener.onCancel(requestCode);
                dismiss();
                break;

            case R.id.btnConfirm:
                if (mDialogListener != null) mDialogListener.onConfirm(requestCode, null);
                dismiss();
                break;
        }
    }

    @Override
    public void dismiss()
    {
        // Clearing the code here also covers back-key and outside-tap closing.
        requestCode = null;
        super.dismiss();
    }
}

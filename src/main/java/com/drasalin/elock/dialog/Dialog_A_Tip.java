/*
 * Shows a one-button message dialog whose confirm tap notifies the listener with the caller's
 * request code and a null value, then closes the dialog. The back key closes it, and Dialog routes
 * that through the overridden dismiss, so the request code is cleared without notifying the
 * listener. Outside taps are ignored.
 */
package com.drasalin.elock.dialog;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.drasalin.elock.R;

public class Dialog_A_Tip extends BaseDialog implements View.OnClickListener
{
    private TextView textTitle;
    private View btnConfirm;

    /**
     * Set by the show overloads, cleared by show() and dismiss(), and passed back to the listener
     * on confirm.
     */
    private Integer requestCode;

    public Dialog_A_Tip(Context context, DialogListener listener)
    {
        super(context, R.style.LoadingDialog, R.layout.dialog_a_tip);
        setBtnListener(listener);
    }

    @Override
    void initDialog()
    {
        setCancelable(true);
        setCanceledOnTouchOutside(false);

        // Sizes the window to the content of its layout; getWindow() must be non-null at this
        // point.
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
        btnConfirm.setOnClickListener(this);
    }

    @Override
    public void show()
    {
        requestCode = null;
        textTitle.setText("");
        super.show();
    }

    public void show(String title,Integer requestCode)
    {
        this.requestCode = requestCode;
        textTitle.setText(title);
        super.show();
    }

    /**
     * The int overload takes a string resource ID for the title.
     */
    public void show(int title,Integer requestCode)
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
            case R.id.btnConfirm:
                // Notifies the listener before calling dismiss, because dismiss sets requestCode
                // to null and the listener would otherwise receive null.
                if (mDialogListener != null) mDialogListener.onConfirm(requestCode,null);
                dismiss();
                break;
        }
    }

    @Override
    public void dismiss()
    {
        // Clearing the code here covers the back-key path too, so a later show() without a code
        // cannot report a stale one.
        requestCode = null;
        super.dismiss();
    }
}

/*
 * Shows a number-picker dialog and reports the user's choice back together with a caller-supplied
 * request code. The caller loads labels with setData, which sets the picker range to 0..length-1,
 * then opens the dialog with a show overload that sets the title, the request code and the
 * starting index. Either button notifies the listener with the request code and then dismisses,
 * and confirm also passes the picked index rather than its label. The back key and outside taps
 * are both disabled, so the user can only close the dialog with a button.
 */
package com.drasalin.elock.dialog;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.drasalin.elock.R;

public class Dialog_A_TextPicker extends BaseDialog implements View.OnClickListener
{
    private TextView textTitle, textUnit;
    private NumberPicker numberPicker;
    private View btnCancel, btnConfirm;

    /**
     * Echoed to the listener so that one listener can tell apart several dialogs; the no-argument
     * show() sets it to null.
     */
    private Integer requestCode;

    public Dialog_A_TextPicker(Context context, DialogListener listener)
    {
        super(context, R.style.LoadingDialog, R.layout.dialog_a_text_picker);
        setBtnListener(listener);
    }

    @Override
    void initDialog()
    {
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        // Sizes the window to its content; this needs getWindow() to be non-null when initDialog
        // runs.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);
    }

    @Override
    void initView()
    {
        textTitle = (TextView) findViewById(R.id.textTitle);
        textUnit = (TextView) findViewById(R.id.textUnit);
        numberPicker = (NumberPicker) findViewById(R.id.numberPicker);

        btnCancel = findViewById(R.id.btnCancel);
        btnConfirm = findViewById(R.id.btnConfirm);

        btnCancel.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);
    }

    @Override
    public void show()
    {
        // Clears only the request code and the title; the picker value, the labels and the unit
        // stay as the last caller left them.
        requestCode = null;
        textTitle.setText("");
        super.show();
    }

    public void show(String title, Integer requestCode,int value)
    {
        this.requestCode = requestCode;
        textTitle.setText(title);
        // The value is an index into the array passed to setData, so it should lie in
        // 0..data.length-1.
        numberPicker.setValue(value);
        super.show();
    }

    public void show(int title, Integer requestCode,int value)
    {
        this.requestCode = requestCode;
        textTitle.setText(title);
        numberPicker.setValue(value);
        super.show();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btnCancel:
                if (mDialogListener != null) mDialogListener.onCancel(requestCode);
                dismiss();
                break;

            case R.id.btnConfirm:
                // Passes the index, not the label: with data {"5","10","15"} and "15" picked, the
                // listener receives 2.
                if (mDialogListener != null) mDialogListener.onConfirm(requestCode, numberPicker.getValue());
                dismiss();
                break;
        }
    }

    public void setData(String[] data)
    {
        // Clears the old labels first so the picker does not index the previous array while the
        // range changes, for example when growing from 3 to 5 labels; an empty array gives max -1,
        // which NumberPicker rejects.
        numberPicker.setDisplayedValues(null);
        numberPicker.setMaxValue(data.length - 1);
        numberPicker.setDisplayedValues(data);
    }

    /**
     * Takes a string resource ID, not literal text.
     */
    public void setUnit(int string)
    {
        textUnit.setText(string);
    }
}

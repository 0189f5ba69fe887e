/*
 * Text-input dialog with a title message, one EditText and two buttons. Callers pick the input
 * kind and fill text and hint through one of four setter methods, then show it with a message and
 * a request code. Confirm passes the typed text as a String to the listener's onConfirm and cancel
 * calls onCancel. Both are followed by dismiss, which clears the request code.
 */
package com.drasalin.elock.dialog;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.drasalin.elock.R;

public class Dialog_A_EditText extends BaseDialog implements View.OnClickListener {

    private TextView textTitle;
    private EditText editText;
    private View btnCancel;
    private View btnConfirm;
    private Integer requestCode;

    public Dialog_A_EditText(Context context, DialogListener listener) {
        super(context, R.style.LoadingDialog, R.layout.dialog_a_confirm_edit);
        setBtnListener(listener);
    }

    @Override
    void initDialog() {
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
        editText = (EditText) findViewById(R.id.editText);
        btnConfirm = findViewById(R.id.btnConfirm);
        btnCancel = findViewById(R.id.btnCancel);
        btnConfirm.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        // Starts as empty plain text, so the field is in a known state until a setter changes it.
        editText.setText("");
        editText.setHint("");
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
    }

    /**
     * Null text or hint becomes an empty string. Each of the four setters also replaces the input
     * type, so the last one called decides it.
     */
    public void textEditText(String text, String hint) {
        editText.setText(text == null ? "" : text);
        editText.setHint(hint == null ? "" : hint);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
    }

    public void passwordEditText(String text, String hint) {
        editText.setText(text == null ? "" : text);
        editText.setHint(hint == null ? "" : hint);
        // Text class with the password variation, which masks the characters.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    public void numPasswordEditText(String text, String hint) {
        editText.setText(text == null ? "" : text);
        editText.setHint(hint == null ? "" : hint);
        // Digits only, masked as a numeric password.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

    }

    public void numEditText(String text, String hint) {
        editText.setText(text == null ? "" : text);
        editText.setHint(hint == null ? "" : hint);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    public EditText getEditText() {
        return editText;
    }

    @Override
    public void show() {
        // Plain show clears the code and title but keeps whatever text the field holds.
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
                // Dismiss comes after the callback, which receives the code as an argument before
                // it is cleared.
                dismiss();
                break;
            case R.id.btnConfirm:
                if (mDialogListener != null) {
                    // The text is read at tap time. The field is not cleared on close, so
                    // reopening the dialog shows the old text again unless a setter resets it.
                    mDialogListener.onConfirm(requestCode, editText.getText().toString());
                }
                dismiss();
                break;
        }
    }

    @Override
    public void dismiss() {
        // Reset on every close so a later plain show reports a null code.
        requestCode = null;
        super.dismiss();
    }

}

package com.drasalin.elock.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.drasalin.elock.R;
import com.drasalin.elock.activity.main.other.Activity_Country;
import com.drasalin.elock.main.data.DataManager;

/**
 * Asks for the account to share a key with. Confirm passes String[]{area, account} as obj and
 * leaves the dialog open; the caller dismisses it. The area is picked in Activity_Country, whose
 * result (request 7777) the host activity hands back through setArea.
 */
public class Dialog_ShareKey extends BaseDialog implements View.OnClickListener {

    private TextView textTitle, textAreaNum;
    private EditText editUsername;
    /**
     * Handed back unchanged to the listener so the caller can tell which show() opened the dialog;
     * it may be null.
     */
    private Integer requestCode;

    public Dialog_ShareKey(Context context, DialogListener listener) {
        super(context, R.style.LoadingDialog, R.layout.dialog_share_key);
        setBtnListener(listener);
    }

    @Override
    void initDialog() {
        // Only the buttons close it: neither the back key nor a touch outside does.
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
        textAreaNum = (TextView) findViewById(R.id.textAreaNum);
        editUsername = (EditText) findViewById(R.id.editUsername);
        textAreaNum.setOnClickListener(this);
        findViewById(R.id.btnCancel).setOnClickListener(this);
        findViewById(R.id.btnConfirm).setOnClickListener(this);
        // The user's own area when it is a known one, as in the send-key screens.
        String area = DataManager.getAppData().getArea();
        // The stored area has no "+" while the map keys do. An unknown or empty area falls back to
        // the default: "86" shows "+86", an area not in the map shows "+" and the default.
        setArea("+" + (DataManager.getAreaMap().get("+" + area) == null ? DataManager.getAppData().getDefaultArea() : area));
    }

    public void setArea(String area) {
        textAreaNum.setText(area);
    }

    public void show(String title, Integer requestCode) {
        this.requestCode = requestCode;
        textTitle.setText(title);
        // Clears the last account on each show; the area stays as last picked.
        editUsername.setText("");
        super.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.textAreaNum:
                ((Activity) mContext).startActivityForResult(new Intent(mContext, Activity_Country.class), 7777);
                break;
            case R.id.btnCancel:
                // The listener hears of the cancel before the dialog closes.
                if (mDialogListener != null) mDialogListener.onCancel(requestCode);
                dismiss();
                break;
            case R.id.btnConfirm:
                if (mDialogListener != null)
                    mDialogListener.onConfirm(requestCode, new String[]{textAreaNum.getText().toString(), editUsername.getText().toString()});
                break;
        }
    }
}

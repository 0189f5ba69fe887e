/*
 * Holds one tab's input for a new lock password, and its index sets the password type. Index 1
 * opens a numeric dialog that accepts exactly 4 digits, and index 4 opens a text dialog that
 * accepts 4 to 12 characters. Valid input is passed to the hosting activity's startConnect along
 * with the index. Both dialogs are created on first use and reused afterwards.
 */
package com.drasalin.elock.activity.main.next.device;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.base.util.AndroidUtil;
import com.drasalin.elock.R;
import com.drasalin.elock.dialog.DialogListener;
import com.drasalin.elock.dialog.Dialog_A_EditText;
import com.drasalin.elock.dialog.Dialog_A_NumPassword;
import com.drasalin.elock.main.activity.MyBaseFragment;

public class Activity_SendPassword_kr_Fragment extends MyBaseFragment {

    Dialog_A_EditText mDialog_A_EditText;
    Dialog_A_NumPassword mDialog_A_NumPassword;

    /**
     * Set through setIndex before the fragment is added. For any value other than 1 or 4, the
     * submit button does nothing.
     */
    int index;

    /**
     * Returns this so the index can be set in the same expression that creates the fragment.
     */
    public Activity_SendPassword_kr_Fragment setIndex(int index) {
        this.index = index;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_device_send_password_kr_fragment, container, false);
    }

    Activity_SendPassword_kr mActivity;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The hosting activity must be Activity_SendPassword_kr, because it is cast here and later
        // called through startConnect.
        init(mActivity = (Activity_SendPassword_kr) getCurrentActivity(), view);
    }

    @Override
    public void initView() {
        btnSubmit = findViewById(R.id.btnSubmit);
    }


    @Override
    protected void setActionBar() {
    }

    @Override
    public void initData() {

    }

    View btnSubmit;

    @Override
    public void setListener() {
        btnSubmit.setOnClickListener(mOnClick);
    }

    View.OnClickListener mOnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnSubmit:
                    onSubmit();
                    break;
            }
        }

    };

    private void onSubmit() {
        switch (index) {
            case 1:
                showPasswordDialog();
                break;
            case 4:
                showEditTextDialog();
                break;
        }
    }

    /**
     * The last input that passed validation.
     */
    String newPassword = "";

    void showPasswordDialog() {
        if (mDialog_A_NumPassword == null) {
            (mDialog_A_NumPassword = new Dialog_A_NumPassword(getContext(), new DialogListener() {
                @Override
                public void onConfirm(Integer index, Object object) {
                    String text = (String) object;
                    // Input must be exactly 4 characters long. For example, "123" only shows the
                    // enter4bitPassword alert.
                    if (text.length() != 4) {
                        alert(R.string.enter4bitPassword);
                    } else {
                        newPassword = text;
                        AndroidUtil.hiddenInput(getActivity());
                        // The outer class name is needed because the listener's own index
                        // parameter hides the fragment's index field.
                        mActivity.startConnect(Activity_SendPassword_kr_Fragment.this.index, newPassword);
                    }
                }

                @Override
                public void onCancel(Integer index) {

                }
            })).setPasswordSize(4);
        }
        mDialog_A_NumPassword.show();
        AndroidUtil.lastEditText(mDialog_A_NumPassword.getEditText());
        // The cursor is placed at the end of the text and the soft keyboard is opened after a
        // delay.
        AndroidUtil.showInput(getContext(), 300);
    }

    void showEditTextDialog() {
        if (mDialog_A_EditText == null) {
            (mDialog_A_EditText = new Dialog_A_EditText(getContext(), new DialogListener() {
                @Override
                public void onConfirm(Integer index, Object object) {
                    String text = (String) object;
                    int len = text.length();
                    // Input must be 4 to 12 characters long. For example, lengths 3 and 13 are
                    // rejected with passwordTip1.
                    if (len < 4 || len > 12) {
                        alert(R.string.passwordTip1);
                    } else {
                        newPassword = text;
                        AndroidUtil.hiddenInput(getActivity());
                        mActivity.startConnect(Activity_SendPassword_kr_Fragment.this.index, newPassword);
                    }
                }

                @Override
                public void onCancel(Integer index) {

                }
            })).numPasswordEditText("", getString(R.string.passwordTip1));
        }
        // The text is cleared on every opening because the dialog is reused and would otherwise
        // still hold the previous entry.
        mDialog_A_EditText.getEditText().setText("");
        mDialog_A_EditText.show(getString(R.string.newPassword), null);
        AndroidUtil.lastEditText(mDialog_A_EditText.getEditText());
        AndroidUtil.showInput(getContext(), 300);
    }

}

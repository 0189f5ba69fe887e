/*
 * Numeric PIN dialog with up to six boxes. An EditText holds the digits, and a text watcher shows
 * one indicator view for each typed character. The expected length, 6 unless changed, sets an
 * input length filter and how many boxes are visible; two methods add digit filters as well.
 * Confirm reports the typed text to the listener with a null request code but closes the dialog
 * only when the length matches. Tapping the entry area passes focus and input to the field through
 * AndroidUtil.
 */
package com.drasalin.elock.dialog;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.base.util.AndroidUtil;
import com.drasalin.elock.R;

import java.util.ArrayList;
import java.util.List;

public class Dialog_A_NumPassword extends BaseDialog implements View.OnClickListener {

    EditText editPassword;
    TextView passwordNoti;
    /**
     * Indicator views tagged 1 to 6; initBox compares each tag with the text length.
     */
    View viewNum1, viewNum2, viewNum3, viewNum4, viewNum5, viewNum6;
    /**
     * numBoxView holds the six box views and numView the indicators, both in position order.
     */
    List<View> numBoxView;
    List<View> numView;
	/**
	 * Length that confirm requires before closing. setPasswordSize and
	 * setInputFilterAndPasswordSize change it together with the filter and boxes;
	 * setInputFilterFor07 reads it for its length limit.
	 */
	int passwordSize = 6;

    public Dialog_A_NumPassword(Context context, DialogListener listener) {
        super(context, R.style.LoadingDialog, R.layout.dialog_a_num_password);
        setBtnListener(listener);
    }

    @Override
    void initDialog() {
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Removes the window's decor padding so no extra space surrounds the wrap-content layout.
        getWindow().getDecorView().setPadding(0, 0, 0, 0);
        getWindow().setAttributes(lp);
        getWindow().setGravity(Gravity.CENTER);

    }

    @Override
    void initView() {
        passwordNoti = (TextView) mDialogView.findViewById(R.id.passwordNoti);
        editPassword = (EditText) mDialogView.findViewById(R.id.editPassword);
        viewNum1 = mDialogView.findViewById(R.id.viewNum1);
        viewNum2 = mDialogView.findViewById(R.id.viewNum2);
        viewNum3 = mDialogView.findViewById(R.id.viewNum3);
        viewNum4 = mDialogView.findViewById(R.id.viewNum4);
        viewNum5 = mDialogView.findViewById(R.id.viewNum5);
        viewNum6 = mDialogView.findViewById(R.id.viewNum6);
        viewNum1.setTag(1);
        viewNum2.setTag(2);
        viewNum3.setTag(3);
        viewNum4.setTag(4);
        viewNum5.setTag(5);
        viewNum6.setTag(6);
        numView = new ArrayList<View>();
        numBoxView = new ArrayList<View>();
        numView.add(viewNum1);
        numView.add(viewNum2);
        numView.add(viewNum3);
        numView.add(viewNum4);
        numView.add(viewNum5);
        numView.add(viewNum6);
        numBoxView.add(mDialogView.findViewById(R.id.view1));
        numBoxView.add(mDialogView.findViewById(R.id.view2));
        numBoxView.add(mDialogView.findViewById(R.id.view3));
        numBoxView.add(mDialogView.findViewById(R.id.view4));
        numBoxView.add(mDialogView.findViewById(R.id.view5));
        numBoxView.add(mDialogView.findViewById(R.id.view6));
        editPassword.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, including the setText("") in show, so the indicators
                // always follow the text length.
                initBox(s.toString().length());

            }
        });
        mDialogView.findViewById(R.id.viewEdit).setOnClickListener(this);

        mDialogView.findViewById(R.id.btnCancel).setOnClickListener(this);
        mDialogView.findViewById(R.id.btnConfirm).setOnClickListener(this);

    }

    @Override
    public void show() {
        // super.show() comes first; clearing the text afterwards fires the watcher and hides every
        // indicator.
        super.show();
        editPassword.setText("");
    }

    public void show(int passwordSize) {
        super.show();
        // The length is applied after the dialog is shown and before the text is cleared.
        setPasswordSize(passwordSize);
        editPassword.setText("");
    }

    void initBox(int length) {
        for (View v : numView) {
            // For length 2, tags 1 and 2 are shown and tags 3 to 6 become INVISIBLE, which keeps
            // their space in the layout.
            if ((Integer) v.getTag() <= length) {
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void setPasswordSize(int passwordSize) {
        this.passwordSize = passwordSize;
        // Replaces all filters, including a digit filter set by either of the other two methods.
        editPassword.setFilters(new InputFilter[] { new InputFilter.LengthFilter(this.passwordSize) });
        for (int i = 0; i < numBoxView.size(); i++) {
            // Boxes past the length become GONE: for size 4, indexes 0 to 3 stay visible and the
            // last two collapse. Any size of 6 or more shows all six.
            numBoxView.get(i).setVisibility(i + 1 > passwordSize ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Shows the notice text and accepts only input that parses as an integer other than 0 or 9:
     * "7" passes, while "9", "0" and non-digits are dropped. The length limit uses the current
     * passwordSize, and box visibility is not changed.
     */
    public void setInputFilterFor07() {
        passwordNoti.setVisibility(View.VISIBLE);
        passwordNoti.setText(R.string.passwordNumber2);
        editPassword.setFilters(new InputFilter[] { new InputFilter() {

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                String s = source.toString();
                try {
                    if (Integer.parseInt(s) != 0 && Integer.parseInt(s) != 9)
                        return source;
                } catch (Exception e) {
                }
                return "";
            }
        }, new InputFilter.LengthFilter(passwordSize) });
    }

    /**
     * Sets a new length and accepts only input that parses to an integer from 1 to 5: "3" passes,
     * while "0", "6" and non-digits are dropped. Boxes are resized as in setPasswordSize. The
     * notice is made visible, but its text is left as it is.
     */
    public void setInputFilterAndPasswordSize(int passwordSize) {
        passwordNoti.setVisibility(View.VISIBLE);
        this.passwordSize = passwordSize;
        editPassword.setFilters(new InputFilter[] { new InputFilter() {

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                String s = source.toString();
                try {
                    if (Integer.parseInt(s) > 5 || Integer.parseInt(s) <= 0)
                        return "";
                } catch (Exception e) {
                    return "";
                }
                return source;
            }
        }, new InputFilter.LengthFilter(this.passwordSize) });
        for (int i = 0; i < numBoxView.size(); i++) {
            numBoxView.get(i).setVisibility(i + 1 > passwordSize ? View.GONE : View.VISIBLE);
        }
    }

    public EditText getEditText() {
        return editPassword;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCancel:
                if (mDialogListener != null) {
                    mDialogListener.onCancel(null);
                }
                dismiss();
                break;
            case R.id.btnConfirm:
                // A short entry keeps the dialog open, but the listener is still called with the
                // partial text either way. Here dismiss runs before the callback, unlike the
                // cancel case.
                if (editPassword.getText().toString().length() == passwordSize)
                    dismiss();
                if (mDialogListener != null) {
                    mDialogListener.onConfirm(null, editPassword.getText().toString());
                }
                break;
            case R.id.viewEdit:
                AndroidUtil.lastEditText(editPassword);
                AndroidUtil.showInput(mContext, 300);
                break;
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

}

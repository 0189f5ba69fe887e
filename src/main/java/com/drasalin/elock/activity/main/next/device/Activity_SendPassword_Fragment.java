/*
 * One page of the send-password pager, with index 1 to 4 set through setIndex choosing what the
 * page shows and sends. Index 2 shows a count wheel and a unit wheel, index 3 an end-date picker,
 * and indexes 1 and 4 neither. onSubmit turns the choice into a minute count and unit code, stores
 * them in mPassword and requests a password from HttpAction with request code 213. A non-empty
 * answer fills mPassword and opens DialogDynPassword to copy, share or annotate it. Dismissing
 * that dialog saves mPassword under the lock's "eq_id". mPassword is the state shared by onSubmit,
 * the response handler, onActivityResult and the dialog.
 */
package com.drasalin.elock.activity.main.next.device;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.base.util.AndroidUtil;
import com.base.widgets.WheelView;
import com.drasalin.elock.R;
import com.drasalin.elock.activity.main.other.Activity_EditView;
import com.drasalin.elock.bean.DynPassword;
import com.drasalin.elock.dialog.DialogListener;
import com.drasalin.elock.dialog.Dialog_A_DateTime;
import com.drasalin.elock.main.activity.MyBaseFragment;
import com.drasalin.elock.main.data.DeviceManager;
import com.drasalin.elock.main.net.HttpAction;
import com.drasalin.elock.main.net.HttpActionResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Activity_SendPassword_Fragment extends MyBaseFragment {
    /**
     * Page kind from 1 to 4, read by initData, onSubmit and the share text choice.
     */
    int index;
    /**
     * Used together in setDate to show the end date and then the time.
     */
    SimpleDateFormat sdfDate = new SimpleDateFormat(getStr(R.string.timeFormat1));
    SimpleDateFormat sdfTime = new SimpleDateFormat(AndroidUtil.getPointInTime());

    @Override
    protected void setActionBar() {
    }

    /**
     * Returns this so the pager can create and configure the page in one expression; it must be
     * called before the view is built, because initData reads the index.
     */
    public Activity_SendPassword_Fragment setIndex(int index) {
        this.index = index;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_device_send_password_fragment, container, false);
    }

    Activity_SendPassword mActivity;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The host must be Activity_SendPassword; its bluetoothLock is used for the request, the
        // share name and saving.
        mActivity = (Activity_SendPassword) getCurrentActivity();
        init(mActivity, view);
    }

    View boxLimitTime;
    View btnSubmit;
    View boxCyclicTime;

    @Override
    public void initView() {
        boxLimitTime = findViewById(R.id.boxLimitTime);
        boxCyclicTime = findViewById(R.id.boxCyclicTime);
        btnSubmit = findViewById(R.id.btnSubmit);
        countWheel = (WheelView) findViewById(R.id.wheelview);
        unitWheel = (WheelView) findViewById(R.id.wheelview2);
        textEndDate = (TextView) findViewById(R.id.textEndDate);
    }

    @Override
    public void initData() {
        // Hides both option boxes first, so only the box for this index becomes visible.
        boxLimitTime.setVisibility(View.GONE);
        boxCyclicTime.setVisibility(View.GONE);
        switch (index) {
            case 2:
                boxLimitTime.setVisibility(View.VISIBLE);
                initWeel();
                break;
            case 3:
                boxCyclicTime.setVisibility(View.VISIBLE);
                // The default end time is today at 23:59:00.
                Calendar c = Calendar.getInstance();
                c.set(Calendar.HOUR_OF_DAY, 23);
                c.set(Calendar.MINUTE, 59);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                // setDate also stores the millis in the view's tag, which onSubmit and the date
                // dialog read back.
                setDate(c.getTime().getTime());
                break;
        }
    }

    @Override
    public void setListener() {
        btnSubmit.setOnClickListener(mOnClick);
        findViewById(R.id.btnEndDate).setOnClickListener(mOnClick);
    }

    Dialog_A_DateTime mDialog_A_DateTime;

    View.OnClickListener mOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnSubmit:
                    onSubmit();
                    break;
                case R.id.btnEndDate:
                    // Created once and reused; confirming a time routes it through setDate.
                    if (mDialog_A_DateTime == null)
                        mDialog_A_DateTime = new Dialog_A_DateTime(getContext(), new DialogListener() {
                            @Override
                            public void onConfirm(Integer what, Object tag) {
                                setDate((Long) tag);
                            }

                            @Override
                            public void onCancel(Integer what) {
                            }
                        });
                    // Passes the current time and the end time now shown to the dialog before each
                    // display.
                    mDialog_A_DateTime.setMinDate(new Date().getTime(), (Long) textEndDate.getTag());
                    mDialog_A_DateTime.show();
                    break;
            }
        }
    };

    private WheelView countWheel;
    private WheelView unitWheel;

    private String[] unitNames;
    /**
     * Count lists for each unit, swapped into countWheel when the unit changes.
     */
    private List<String> minuteCounts, hourCounts, dayCounts, monthCounts;


    /**
     * Sets up the count and unit wheels for index 2 and records choices into num and unit. Unit
     * index 1 to 4 maps to the 60, 24, 45 and 1-entry count lists. onSubmit turns these into
     * minutes.
     */
    void initWeel() {
        unitNames = new String[]{getString(R.string.mm), getString(R.string.hh), getString(R.string.dd), getString(R.string.MM)};
        minuteCounts = num(60);
        hourCounts = num(24);
        dayCounts = num(45);
        // Holds the single entry "1"; onSubmit ignores num for this unit anyway.
        monthCounts = num(1);
        countWheel.setOffset(1);
        countWheel.setItems(num(60));
        unitWheel.setOffset(1);
        unitWheel.setItems(Arrays.asList(unitNames));
        unitWheel.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                // A unit change puts num back to 1, because the count list is replaced.
                num = 1;
                unit = selectedIndex;
                switch (selectedIndex) {
                    case 1:
                        countWheel.updateView(minuteCounts);
                        break;
                    case 2:
                        countWheel.updateView(hourCounts);
                        break;
                    case 3:
                        countWheel.updateView(dayCounts);
                        break;
                    case 4:
                        countWheel.updateView(monthCounts);
                        break;
                }
            }
        });

        countWheel.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                // The selected index is used as the count itself; for example, index 5 gives num
                // 5.
                num = selectedIndex;
            }
        });
    }

    /**
     * Defaults match a count of 1 in unit 1, which onSubmit treats as minutes.
     */
    private int num = 1;
    private int unit = 1;

    /**
     * Builds the labels "1" through count; for example, count 3 gives "1", "2", "3", and count 0
     * gives an empty list.
     */
    private List<String> num(int count) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            list.add(i + 1 + "");
        }
        return list;
    }

    DynPassword mPassword = new DynPassword();

    /**
     * Sets minute and unit per page kind, rejects bad end dates for index 3 before any request,
     * then stores the values in mPassword and requests the password.
     */
    private void onSubmit() {
        int minute = 0;
        switch (index) {
            case 1:
                // Unit code 5 with minute left at 0.
                unit = 5;
                break;
            case 2:
                // Index 2 keeps the unit chosen on the wheel (1 to 4) and converts the count to
                // minutes. For example, unit 2 with num 3 gives 180, and unit 3 with num 2 gives
                // 2880.
                switch (unit) {
                    case 1:
                        minute = num;
                        break;
                    case 2:
                        minute = num * 60;
                        break;
                    case 3:
                        minute = num * 60 * 24;
                        break;
                    case 4:
                        // A fixed 43200 minutes, whatever num holds.
                        minute = 60 * 24 * 30;
                        break;
                }
                break;
            case 3:
                unit = 7;
                // Both times are floored to whole minutes before subtracting. For example, an end
                // of 23:59:00 and a current time of 23:30:40 give 29.
                minute = (int) ((Long) textEndDate.getTag() / (60000) - new Date().getTime() / (60000));
                if (minute <= 0) {
                    alert(R.string.endMoreThenStart);
                    return;
                } else if (minute >= 60 * 24 * 45) {
                    alert(R.string.lessThen45Day);
                    return;
                }
                break;
            case 4:
                unit = 6;
                // Unit code 6 with the value 65535 sent as the minute count.
                minute = 0xFFFF;
                break;
        }

        mPassword.setTime(minute);
        mPassword.setUnit(unit);
        mPassword.setEndDate((Long) textEndDate.getTag());

        // Only the minute count and the lock record go to the server; unit and end date stay local
        // in mPassword.
        mJYDHttpRequest.doGetDynPasswd(minute);
    }

    private JYDHttpActionRequest mJYDHttpRequest = new JYDHttpActionRequest();

    /**
     * Handles request code 213; every outcome path dismisses the loading indicator shown when the
     * request starts.
     */
    private class JYDHttpActionRequest extends HttpActionResponse {
        private void doGetDynPasswd(Integer minute) {
            getLoading().show("");
            HttpAction.getInstance().doGetDynPasswd(this, 213, mActivity.bluetoothLock, minute);
        }

        @Override
        public void doResponseSuccess(int code, final Object data) {
            super.doResponseSuccess(code, data);
            getLoading().dismiss();
            // Posts the result to the UI thread, since getPassword shows alerts and the dialog.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (code) {
                        case 213:
                            getPassword(data);
                            break;
                    }
                }
            });
        }

        @Override
        public void doResponseFalse(int httpCode, String data) {
            super.doResponseFalse(httpCode, data);
            getLoading().dismiss();
        }

        @Override
        public void doNoneResponse(int code) {
            super.doNoneResponse(code);
            getLoading().dismiss();
        }


        /**
         * An empty or null answer only raises an alert and no dialog opens. Otherwise mPassword
         * gets the password and the current creation time, and its remark is cleared so that no
         * earlier remark carries over.
         */
        void getPassword(Object password) {
            final String pwd = (String) password;
            if (pwd == null || "".equals(pwd)) {
                alert(R.string.passwordIsEmpty);
                return;
            }
            mPassword.setRemark("");
            mPassword.setPassword(password.toString());
            mPassword.setCreatedTime(new Date().getTime());
            if (mDialogDynPassword == null)
                mDialogDynPassword = new DialogDynPassword(getContext());
            mDialogDynPassword.show();
        }
    }

    TextView textEndDate;

    /**
     * The text shows the date and time for the user, and the tag keeps the raw millis for
     * onSubmit's arithmetic and the date dialog.
     */
    void setDate(Long endDateLong) {
        textEndDate.setText(sdfDate.format(endDateLong) + " " + sdfTime.format(endDateLong));
        textEndDate.setTag(endDateLong);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // 789 is the request code used by btnRemark; the remark changes only when the editor
            // returns RESULT_OK.
            case 789:
                if (resultCode == Activity.RESULT_OK)
                    mPassword.setRemark(data.getStringExtra("text"));
                break;
        }
    }

    DialogDynPassword mDialogDynPassword;

    /**
     * Reused dialog for the latest password; copy, share, remark and confirm all work from
     * mPassword.
     */
    class DialogDynPassword extends Dialog implements View.OnClickListener {
        TextView text_dyn_password;
        View btn_confirm;
        View btn_send;
        View btn_copy;
        View btnRemark;

        public DialogDynPassword(Context context) {
            super(context, R.style.LoadingDialog);
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_dyn_password, null);

            text_dyn_password = (TextView) view.findViewById(R.id.textDynPassword);
            btn_confirm = view.findViewById(R.id.btnConfirm);
            btn_send = view.findViewById(R.id.btnShare);
            btn_copy = view.findViewById(R.id.btnCopy);
            btnRemark = view.findViewById(R.id.btnRemark);

            btn_confirm.setOnClickListener(this);
            btn_send.setOnClickListener(this);
            btn_copy.setOnClickListener(this);
            btnRemark.setOnClickListener(this);

            setContentView(view);
        }

        @Override
        public void show() {
            // Refreshes the text on every show, because one instance serves all later passwords.
            text_dyn_password.setText(mPassword.getPassword());
            super.show();
        }


        @Override
        public void dismiss() {
            // Every dismissal, including btnConfirm, saves the current mPassword under the lock's
            // "eq_id", along with any remark set meanwhile.
            DeviceManager.setPassword(mActivity.bluetoothLock.get("eq_id").toString(), mPassword);
            super.dismiss();
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnCopy:
                    ClipboardManager cmb = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    cmb.setPrimaryClip(ClipData.newPlainText("simple text copy", mPassword.getPassword()));
                    alert(R.string.copied);
                    break;
                case R.id.btnShare:
                    Intent textIntent = new Intent();
                    textIntent.setAction(Intent.ACTION_SEND);
                    // Falls back to "eq_id" when "eq_name" is missing or blank.
                    String name = mActivity.bluetoothLock.get("eq_name") == null ? null : mActivity.bluetoothLock.get("eq_name").toString();
                    if (name == null || "".equals(name.trim()))
                        name = mActivity.bluetoothLock.get("eq_id").toString();
                    // Indexes 2 and 3 share the same message template.
                    switch (index) {
                        case 1:
                            textIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.smsDynOnce), name, mPassword.getPassword()));
                            break;
                        case 2:
                            textIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.smsDynLimit), name, mPassword.getPassword()));
                            break;
                        case 3:
                            textIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.smsDynLimit), name, mPassword.getPassword()));
                            break;
                        case 4:
                            textIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.smsDynNeverExpires), name, mPassword.getPassword()));
                            break;
                    }
                    textIntent.setType("text/plain");
                    startActivity(Intent.createChooser(textIntent, getString(R.string.shareTo)));
                    break;
                case R.id.btnConfirm:
                    dismiss();
                    break;
                case R.id.btnRemark:
                    // Opens the editor with the current remark; its result returns under 789 to
                    // this fragment's onActivityResult.
                    startActivityForResult(new Intent().putExtra("text", mPassword.getRemark()).setClass(getContext(), Activity_EditView.class), 789);
                    break;
            }
        }
    }
}

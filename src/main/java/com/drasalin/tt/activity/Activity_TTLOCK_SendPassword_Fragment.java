/*
 * Lets the user request a dynamic password for the current lock in one of four modes chosen by
 * index: 1 once, 2 for a limited number of hours/days/months, 3 until a chosen end time, and 4
 * with no expiry. Submitting turns the chosen mode into a unit code and count, records them on
 * mPassword, and sends request 213 through JYDHttpActionRequest. The unit code decides which
 * request type is sent and how the start and end times are built. A successful reply fills
 * mPassword and opens DialogDynPassword, where the user can share, copy or remark the password.
 * Closing that dialog saves mPassword to DeviceManager under the lock name.
 */
package com.drasalin.tt.activity;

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

import com.base.main.sys.Console;
import com.base.util.AndroidUtil;
import com.base.util.CommonUtils;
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
import java.util.TimeZone;

/**
 * Reads the lock from the hosting Activity_TTLOCK_SendPassword, so it must be attached to that
 * activity; the cast in onViewCreated fails otherwise.
 */
public class Activity_TTLOCK_SendPassword_Fragment extends MyBaseFragment {

    Activity_TTLOCK_SendPassword mActivity;

    View btnSubmit, boxLimitTime, boxCyclicTime;
    TextView textEndDate;

    private WheelView countWheel, unitWheel;

    private String[] unitNames;
    private List<String> hourCounts;
    private List<String> dayCounts, monthCounts;

    /**
     * Mode selector, 1 to 4, set through setIndex before the view is created; initData, onSubmit
     * and the share text all branch on it.
     */
    int index;

    Dialog_A_DateTime mDialog_A_DateTime;

    SimpleDateFormat sdfDate = new SimpleDateFormat(this.getStr(R.string.timeFormat1));
    SimpleDateFormat sdfTime = new SimpleDateFormat(AndroidUtil.getPointInTime());

    /**
     * Returns this so the mode can be set while the fragment is being built.
     */
    public Activity_TTLOCK_SendPassword_Fragment setIndex(int index) {
        this.index = index;
        return this;
    }

    @Override
    protected void setActionBar() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tt_activity_device_send_password_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mActivity = (Activity_TTLOCK_SendPassword) getCurrentActivity();
        init(mActivity, view);
    }

    @Override
    public void initView() {
        boxLimitTime = findViewById(R.id.boxLimitTime);
        boxCyclicTime = findViewById(R.id.boxCyclicTime);
        btnSubmit = findViewById(R.id.btnSubmit);
        countWheel = (WheelView) this.findViewById(R.id.wheelview);
        unitWheel = (WheelView) this.findViewById(R.id.wheelview2);
        textEndDate = (TextView) this.findViewById(R.id.textEndDate);
    }

    @Override
    public void initData() {
        // Both option panels start hidden; only mode 2 shows the wheels and only mode 3 shows the
        // end-date row, so modes 1 and 4 show neither.
        boxLimitTime.setVisibility(View.GONE);
        boxCyclicTime.setVisibility(View.GONE);

        if (index == 2) {
            boxLimitTime.setVisibility(View.VISIBLE);
            initWeel();

        } else if (index == 3) {
            boxCyclicTime.setVisibility(View.VISIBLE);

            // Default end time for mode 3 is today at 23:00:00.000, so textEndDate's tag already
            // holds a value before the first submit or date-picker open.
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, 23);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);

            this.setDate(c.getTime().getTime());
        }

    }

    @Override
    public void setListener() {
        btnSubmit.setOnClickListener(mOnClick);
        findViewById(R.id.btnEndDate).setOnClickListener(mOnClick);
    }

    View.OnClickListener mOnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnSubmit:
                    onSubmit();
                    break;
                case R.id.btnEndDate:
                    // The picker is built once and reused; its confirm callback goes through
                    // setDate, which keeps the label and the tag in step.
                    if (mDialog_A_DateTime == null)
                        mDialog_A_DateTime = new Dialog_A_DateTime(getContext(), new DialogListener() {
                            @Override
                            public void onCancel(Integer id) {
                            }

                            @Override
                            public void onConfirm(Integer id, Object obj) {
                                setDate((Long) obj);
                            }
                        });
                    // The lower bound is recomputed from the current time on every open, and the
                    // current end time in the tag is passed in as well.
                    mDialog_A_DateTime.setMinDate(new Date().getTime(), (Long) textEndDate.getTag());
                    mDialog_A_DateTime.hiddenMin();
                    mDialog_A_DateTime.show();
                    break;
            }
        }
    };
    /**
     * Count from the count wheel, starting at 1 to match the first wheel entry.
     */
    private int num = 1;

    /**
     * Unit from the unit wheel: 1 hours, 2 days, 3 months. In mode 2, onSubmit raises it by one
     * for the request and lowers it again afterwards; modes 1, 3 and 4 overwrite it with 5, 7 or
     * 6.
     */
    private int unit = 1;

    /**
     * Fills both wheels for mode 2; changing the unit swaps the count list to 24 hours, 45 days or
     * 12 months.
     */
    void initWeel() {
        unitNames = new String[]{this.getString(R.string.hh), this.getString(R.string.dd), this.getString(R.string.MM)};
        hourCounts = num(24);
        dayCounts = num(45);
        monthCounts = num(12);

        countWheel.setOffset(1);
        countWheel.setItems(hourCounts);
        unitWheel.setOffset(1);
        unitWheel.setItems(Arrays.asList(unitNames));
        unitWheel.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            public void onSelected(int selectedIndex, String item) {
                // The count list is replaced, so the stored count returns to 1 rather than keeping
                // a value that may not exist in the new list.
                num = 1;
                unit = selectedIndex;
                switch (selectedIndex) {
                    case 1:
                        countWheel.updateView(hourCounts);
                        break;
                    case 2:
                        countWheel.updateView(dayCounts);
                        break;
                    case 3:
                        countWheel.updateView(monthCounts);
                        break;
                }
            }
        });
        // The selected position is stored directly as the count; the unit listener's switch treats
        // position 1 as the first entry, so position 1 means a count of 1.
        countWheel.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                num = selectedIndex;
            }
        });

    }

    /**
     * Builds the labels "1" to "n"; for example, num(24) gives "1" through "24".
     */
    private List<String> num(int n) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < n; i++)
            list.add(1 + i + "");
        return list;
    }

    private void onSubmit() {

        // Stays 0 in mode 1 and in any index outside 1 to 4.
        int c = 0;
        switch (index) {
            case 1:
                unit = 5; //ONCE 限一次
                break;
            case 2:
                // Moves the wheel unit 1/2/3 onto request codes 2/3/4 (hours/days/months), the
                // codes doGetDynPasswd checks.
                unit++;
                c = num; //LIMIT 多少H、DATE
                break;
            case 3://cycle
                unit = 7;//cycle 周期

                //计算两个时间的相差小时数
                long h = (Long) textEndDate.getTag() / 3600000;
                // Both times are turned into whole epoch hours before subtracting. For example,
                // now at 10:30 and an end at 23:00 the same day gives 13; an end earlier in the
                // current hour gives 0.
                long h2 = new Date().getTime() / 3600000;
                c = (int) (h - h2);
                // Stops before any request is sent, so mPassword and the network stay untouched.
                if (c <= 0) {
                    alert(R.string.endMoreThenStart);
                    return;
                }
                break;
            case 4:
                unit = 6; //ALWAYS 永久
                c = 65535;
                break;
        }
        // Records what was requested on the shared password object; the dialog shows it and
        // dismiss saves it.
        mPassword.setTime(c);
        mPassword.setUnit(unit);
        mPassword.setEndDate((Long) textEndDate.getTag());

        // Reads unit and, in mode 3, the end tag while building the request, so it must run before
        // the mode-2 unit is put back.
        mJYDHttpRequest.doGetDynPasswd(c);
        // Put unit back to the wheel position, so the next submit starts from the same choice.
        if (index == 2)
            unit--;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 789 is the request code used by the dialog's remark button; the edited text is stored on
        // mPassword and saved when the dialog is dismissed.
        if (requestCode == 789 && resultCode == Activity.RESULT_OK) {
            mPassword.setRemark(data.getStringExtra("text"));
        }
    }

    DialogDynPassword mDialogDynPassword;
    /**
     * One object reused for every request; getPassword overwrites its password, remark and created
     * time on each success.
     */
    DynPassword mPassword = new DynPassword();

    /**
     * Created on the first successful reply and reused afterwards; show refreshes the displayed
     * password each time.
     */
    class DialogDynPassword extends Dialog implements View.OnClickListener {

        TextView text_dyn_password;
        View btn_confirm, btn_send, btn_copy, btnRemark;

        public DialogDynPassword(Context context) {
            super(context, R.style.LoadingDialog);
            View v = LayoutInflater.from(context).inflate(R.layout.dialog_dyn_password, null);

            text_dyn_password = (TextView) v.findViewById(R.id.textDynPassword);
            btn_confirm = v.findViewById(R.id.btnConfirm);
            btn_send = v.findViewById(R.id.btnShare);
            btn_copy = v.findViewById(R.id.btnCopy);
            btnRemark = v.findViewById(R.id.btnRemark);

            btn_confirm.setOnClickListener(this);
            btn_send.setOnClickListener(this);
            btn_copy.setOnClickListener(this);
            btnRemark.setOnClickListener(this);

            setContentView(v);
        }

        @Override
        public void show() {
            text_dyn_password.setText(mPassword.getPassword());
            super.show();
        }

        @Override
        public void dismiss() {
            // Every dismiss goes through here, including the confirm button, so the password and
            // any remark are saved under the lock name.
            DeviceManager.setPassword(mActivity.ttDevice.getLockName(), mPassword);
            super.dismiss();
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnConfirm:
                    dismiss();
                    break;
                case R.id.btnShare:
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);

                    // The alias is used when it holds non-blank text; otherwise the lock name is
                    // used.
                    String lockName = mActivity.ttDevice.getLockAlias();
                    if (lockName == null || "".equals(lockName.trim()))
                        lockName = mActivity.ttDevice.getLockName();

                    switch (index) {
                        case 1:
                            intent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.smsDynOnce), lockName, mPassword.getPassword()));
                            break;
                        case 2:
                            intent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.smsDynLimit), lockName, mPassword.getPassword()));
                            break;
                        // Mode 3 shares with the same message template as mode 2.
                        case 3:
                            intent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.smsDynLimit), lockName, mPassword.getPassword()));
                            break;
                        case 4:
                            intent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.smsDynNeverExpires), lockName, mPassword.getPassword()));
                            break;
                    }

                    intent.setType("text/plain");
                    startActivity(Intent.createChooser(intent, getString(R.string.shareTo)));

                    break;
                case R.id.btnCopy:
                    ClipboardManager clipboard = (ClipboardManager) this.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("simple text copy", mPassword.getPassword());
                    clipboard.setPrimaryClip(clip);
                    alert(R.string.copied);
                    break;

                case R.id.btnRemark:
                    // The current remark is passed in under "text" so the editor starts from it;
                    // the result comes back through onActivityResult with code 789.
                    startActivityForResult(new Intent().putExtra("text", mPassword.getRemark()).setClass(this.getContext(), Activity_EditView.class), 789);
                    break;
            }
        }
    }

    private JYDHttpActionRequest mJYDHttpRequest = new JYDHttpActionRequest();

    private class JYDHttpActionRequest extends HttpActionResponse {
        //消息请求=================================================================================
        private void doGetDynPasswd(int c) {
            // The loading indicator is dismissed in each of the three response callbacks.
            getLoading().show("");
            // Unit 5 sends request type 1 and unit 6 sends type 2, both without start or end
            // times; units 2, 3, 4 and 7 send type 3 with a time window.
            if (unit == 5)
                HttpAction.getInstance().doGetTTDynPassword(this, 213, mActivity.ttDevice.getLockId(),
                        1, null, null, mActivity.ttDevice.getDynPasswordVersion());
            else if (unit == 6)
                HttpAction.getInstance().doGetTTDynPassword(this, 213, mActivity.ttDevice.getLockId(),
                        2, null, null, mActivity.ttDevice.getDynPasswordVersion());
            else if (unit == 7) {
                // Mode 3's window runs from now to the end time in the tag, both passed through
                // changeDateTimezone with the default zone id and the lock's timezone offset.
                HttpAction.getInstance().doGetTTDynPassword(this, 213, mActivity.ttDevice.getLockId(),
                        3, CommonUtils.changeDateTimezone(new Date(), TimeZone.getDefault().getID(),
                                mActivity.ttDevice.getTimezoneOffset()).getTime(),
                        CommonUtils.changeDateTimezone(new Date((Long) textEndDate.getTag()), TimeZone.getDefault().getID(),
                                mActivity.ttDevice.getTimezoneOffset()).getTime(),
                        mActivity.ttDevice.getDynPasswordVersion());
            } else {
                // Units 2 to 4 build the window from now; any other unit falls through with
                // endTime left at 0.
                long startTime = new Date().getTime();
                long endTime = 0l;
                if (unit == 2)
                    endTime = startTime + c * 60 * 60 * 1000;
                // Uses a long multiplier because days can reach 45: 45 × 86,400,000 ms is
                // 3,888,000,000, which is above the int range. The hours case stays within int,
                // since 24 × 3,600,000 is 86,400,000.
                if (unit == 3)
                    endTime = startTime + (c * 24L * 60 * 60 * 1000);
                if (unit == 4) {
                    Calendar instance = Calendar.getInstance();
                    instance.setTime(new Date(startTime));
                    // Months are zero-based and the count is at most 12, so one wrap is enough.
                    // For example, November (10) plus 3 gives 13, which becomes year + 1 and month
                    // 1, February. The day of the month and the time are kept.
                    int c_MM = instance.get(Calendar.MONTH) + c;
                    int c_YY = instance.get(Calendar.YEAR);
                    if (c_MM > 11) {
                        c_YY += 1;
                        c_MM -= 12;
                    }
                    instance.set(Calendar.MONTH, c_MM);
                    instance.set(Calendar.YEAR, c_YY);
                    endTime = instance.getTime().getTime();
                    Console.log("END:", instance.get(Calendar.YEAR) + "|" + (instance.get(Calendar.MONTH) + 1) + instance.get(Calendar.DATE));
                }

                HttpAction.getInstance().doGetTTDynPassword(this, 213, mActivity.ttDevice.getLockId(),
                        3, CommonUtils.changeDateTimezone(new Date(startTime), TimeZone.getDefault().getID(),
                                mActivity.ttDevice.getTimezoneOffset()).getTime(),
                        CommonUtils.changeDateTimezone(new Date(endTime), TimeZone.getDefault().getID(),
                                mActivity.ttDevice.getTimezoneOffset()).getTime(),
                        mActivity.ttDevice.getDynPasswordVersion());
            }
        }

        //消息返回=================================================================================
        @Override
        public void doResponseSuccess(final int requestCode, final Object o) {
            super.doResponseSuccess(requestCode, o);
            getLoading().dismiss();
            // Handling is posted to the UI thread because getPassword shows an alert or a dialog.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (requestCode == 213) {
                        getPassword(o);
                    }
                }
            });
        }

        @Override
        public void doResponseFalse(int requestCode, String info) {
            super.doResponseFalse(requestCode, info);
            getLoading().dismiss();
        }

        @Override
        public void doNoneResponse(int requestCode) {
            super.doNoneResponse(requestCode);
            getLoading().dismiss();
        }

        /**
         * Treats the reply as a String; a null or empty value only raises an alert and leaves
         * mPassword and the dialog as they were.
         */
        void getPassword(Object o) {
            String pwd = (String) o;
            if (pwd == null || "".equals(pwd)) {
                alert(R.string.passwordIsEmpty);
            } else {
                // The remark is cleared so a new password does not carry over the previous one's
                // note before it is saved on dismiss.
                mPassword.setRemark("");
                mPassword.setPassword(o.toString());
                mPassword.setCreatedTime(new Date().getTime());

                if (mDialogDynPassword == null)
                    mDialogDynPassword = new DialogDynPassword(getContext());
                mDialogDynPassword.show();
            }
        }
    }

    /**
     * The tag holds the raw millis that onSubmit, the request and the picker read back; the text
     * is only for display.
     */
    void setDate(Long millis) {

        textEndDate.setText(sdfDate.format(millis) + " " + sdfTime.format(millis));
        textEndDate.setTag(millis);
    }


}

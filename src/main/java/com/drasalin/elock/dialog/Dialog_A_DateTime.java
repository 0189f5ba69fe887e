/*
 * Date-and-time picker dialog that reports the choice as epoch milliseconds. Callers can bound the
 * date range with setMaxDate and setMinDate, which also preselects a start time, and can call
 * hiddenMin to lock minutes at zero. On confirm the pickers are read into a Calendar, and the
 * millisecond value goes to the listener's onConfirm with the request code given to show; cancel
 * goes to onCancel. The code is replaced by each show and reset only by the plain show.
 */
package com.drasalin.elock.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.base.util.AndroidUtil;
import com.drasalin.elock.R;

import java.util.Calendar;
import java.util.Date;

public class Dialog_A_DateTime extends BaseDialog implements View.OnClickListener {

    private TextView textTitle;
    private DatePicker datePicker;
    private TimePicker timePicker;
    private View btnCancel;
    private View btnConfirm;
    private Integer requestCode;

    public Dialog_A_DateTime(Context context, DialogListener listener) {
        super(context, R.style.LoadingDialog, R.layout.dialog_a_date_time_picker);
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
        datePicker = (DatePicker) findViewById(R.id.datePicker);
        timePicker = (TimePicker) findViewById(R.id.timePicker);
        btnCancel = findViewById(R.id.btnCancel);
        btnConfirm = findViewById(R.id.btnConfirm);
        btnCancel.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);
        timePicker.setIs24HourView(AndroidUtil.is24Hour());
    }

    @Override
    public void show() {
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
                dismiss();
                break;
            case R.id.btnConfirm:
                if (mDialogListener != null) {
                    // Starts from the current instant but overwrites every field down to
                    // milliseconds, so the result depends only on the pickers. DatePicker months
                    // are zero-based like Calendar.MONTH, so no shift is needed.
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.YEAR, datePicker.getYear());
                    calendar.set(Calendar.MONTH, datePicker.getMonth());
                    calendar.set(Calendar.DATE, datePicker.getDayOfMonth());
                    calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                    // Once hiddenMin has run, the minute is forced to 0 whatever the picker holds.
                    calendar.set(Calendar.MINUTE, isNoMin?0:timePicker.getCurrentMinute());
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    mDialogListener.onConfirm(requestCode, calendar.getTime().getTime());
                }
                dismiss();
                break;
        }
    }

    public void hiddenMin() {
        try {
            // Looks up the platform's internal minute NumberPicker by resource name; if no such
            // view is found the spinner is left alone, but minutes are still forced to 0 on
            // confirm.
            int id = Resources.getSystem().getIdentifier("minute", "id", "android");
            NumberPicker mMinuteSpinner = (NumberPicker) timePicker.findViewById(id);

            if (mMinuteSpinner != null) {
                mMinuteSpinner.setEnabled(false);
                // A range of 1..1 with a single displayed label leaves the spinner showing 00 and
                // unchangeable.
                mMinuteSpinner.setMinValue(1);
                mMinuteSpinner.setMaxValue(1);
                mMinuteSpinner.setDisplayedValues(new String[] { "00" });
            }
            isNoMin = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Set by hiddenMin and read on confirm and by setMinDate.
     */
    boolean isNoMin = false;

    public void setMaxDate(Long time) {
        datePicker.setMaxDate(time);
    }

    /**
     * Sets the earliest selectable date and preselects a start time. If current is null or at most
     * one minute after time, the start becomes time plus three minutes: with time 0 and current
     * 30000, the start is 180000. Returns this for chaining.
     */
    public Dialog_A_DateTime setMinDate(Long time,Long current) {
        Calendar calendar = Calendar.getInstance();
        if (current == null || current - time <= 60000) {
            current = time + 3 * 60000;
        }
        calendar.setTime(new Date(current));
        int year = calendar.get(Calendar.YEAR);// 获得年份
        int month = calendar.get(Calendar.MONTH);// 获得月份
        int day = calendar.get(Calendar.DATE);// 获得日期
        int hour = calendar.get(Calendar.HOUR_OF_DAY);// 获得小时
        int minute = calendar.get(Calendar.MINUTE);// 获得分钟
        datePicker.updateDate(year, month, day);
        timePicker.setCurrentHour(hour);

        // Minutes are left untouched when hiddenMin has locked them.
        if (!isNoMin) {
            timePicker.setCurrentMinute(minute);
        }

        try {
            // A time of 0 skips the lower bound but is still used for the start time above; a
            // rejected bound only prints its stack trace.
            if (time != 0) {
                datePicker.setMinDate(time);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

}

/*
 * Date-and-time picker dialog whose subclass receives the chosen values through onAffirm. The
 * constructor only stores the starting date, with hour and minute at zero. onCreate inflates the
 * layout, seeds the time picker and then wires listeners, and every picker change writes back to
 * the fields and refreshes the formatted preview text. Confirm passes the stored fields, with the
 * month counted from 1, and closes the dialog; cancel just closes it.
 */
package com.drasalin.elock.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.base.util.AndroidUtil;
import com.drasalin.elock.R;
import com.drasalin.elock.main.app.MyBaseApplication;

import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class DateTimeDialog extends AlertDialog {
    /**
     * Display pattern for the preview: a date format from string resources followed by the time
     * pattern from AndroidUtil.getPointInTime().
     */
    SimpleDateFormat sdf2 = new SimpleDateFormat(MyBaseApplication.getInstance().getString(R.string.timeFormat1) + " " + AndroidUtil.getPointInTime());
    /**
     * Parses the unpadded string that setTitle assembles from the fields.
     */
    SimpleDateFormat sdfInitFormat = new SimpleDateFormat("yyyy/M/d HH:mm:ss");
    Context context;

    /**
     * month is expected counted from 1; setListener converts it for the DatePicker.
     */
    protected DateTimeDialog(Context context, final int year, final int month, final int dayOfMonth) {
        super(context, R.style.LoadingDialog);
        this.context = context;
        this.year = year;
        this.month = month;
        this.day = dayOfMonth;
        this.hour = 0;
        this.minute = 0;

    }

    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private DatePicker datePicker;
    private TimePicker timePicker;
    private TextView txtPatient;

    private View btnCancel;
    private View btnConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.date_time_picker);
        datePicker = (DatePicker) findViewById(R.id.datePicker);
        timePicker = (TimePicker) findViewById(R.id.timePicker);
        txtPatient = (TextView) findViewById(R.id.txtPatient);
        btnCancel = findViewById(R.id.btnCancel);
        btnConfirm = findViewById(R.id.btnConfirm);
        timePicker.setIs24HourView(AndroidUtil.is24Hour());
        // Hour and minute are pushed before setListener attaches the time listener, so these calls
        // do not reach it.
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
        setTitle();
        setListener();
    }

    private void setListener() {
        // DatePicker months start at 0, so 1 is subtracted here and added back in onDateChanged: a
        // stored month of 3 is shown as index 2.
        datePicker.init(year, month - 1, day, new DatePicker.OnDateChangedListener() {

            @Override
            public void onDateChanged(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                DateTimeDialog.this.year = year;
                DateTimeDialog.this.month = monthOfYear + 1;
                DateTimeDialog.this.day = dayOfMonth;
                setTitle();
            }
        });
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                DateTimeDialog.this.hour = hourOfDay;
                DateTimeDialog.this.minute = minute;
                setTitle();
            }
        });
        btnCancel.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateTimeDialog.this.dismiss();
            }
        });
        btnConfirm.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the last values written by the picker listeners, not values read from
                // the pickers at tap time.
                onAffirm(year, month, day, hour, minute);
                DateTimeDialog.this.dismiss();
            }
        });
    }

    public abstract void onAffirm(int year, int month, int dayOfMonth, int hourOfDay, int minute);

    public TimePicker getTimePicker() {
        return timePicker;
    }

    private void setTitle() {
        try {
            // Seconds are fixed at 00; on a parse or format failure the exception is dropped and
            // the previous preview text stays.
            String time = year + "/" + month + "/" + day + " " + hour + ":" + minute + ":" + "00";
            Date d = sdfInitFormat.parse(time);
            time = sdf2.format(d);
            txtPatient.setText(time);
        } catch (Exception e) {
        }
    }
}

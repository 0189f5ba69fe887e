/*
 * Lets the user share a lock key with another account for a limited date range. Date and time
 * pickers write their choices into view tags: a Long midnight timestamp for each date and a
 * two-digit {hour, minute} String array for each time. The labels are only formatted copies of
 * those tags. The recipient is typed, chosen from the address book, or filled from a scanned QR
 * payload, and the country code is picked separately. submit validates the recipient, adds the
 * chosen times to the chosen dates, shifts both into the lock's time zone and sends them through
 * the inner request object, whose success callback closes the host screen.
 */
package com.drasalin.tt.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.alibaba.fastjson.JSONObject;
import com.base.main.sys.Console;
import com.base.safe.Base64Utils;
import com.base.util.AndroidUtil;
import com.base.util.CommonUtils;
import com.base.util.StringUtil;
import com.drasalin.elock.R;
import com.drasalin.elock.activity.main.other.Activity_AddressBook;
import com.drasalin.elock.activity.main.other.Activity_Country;
import com.drasalin.elock.activity.main.other.Activity_QrScan;
import com.drasalin.elock.main.activity.MyBaseFragment;
import com.drasalin.elock.main.data.DataManager;
import com.drasalin.elock.main.net.HttpAction;
import com.drasalin.elock.main.net.HttpActionResponse;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Fragment page hosted by Activity_TTLOCK_SendKey; its state lives in view tags plus the action
 * and currentDialog fields, which tell the shared picker listeners which view to update.
 */
public class Activity_TTLOCK_SendKey_Fragment2 extends MyBaseFragment {

    /**
     * Host activity, cast in onViewCreated; submit reads the lock id and time zone offset from its
     * device, and doShareKey reads its action bar title.
     */
    Activity_TTLOCK_SendKey mActivity;
    CheckBox checkShareable;
    EditText editUsername;
    TextView textAreaNum;
    ImageView btnAddressBook;
    View btnQrScan;
    View btnSubmit;
    View btnStartDate;
    View btnEndDate;
    TextView textStartDate;
    TextView textEndDate;
    TextView startTime0, endTime0, startTime1, endTime1, startTime2, endTime2;
    /**
     * The date label pattern comes from a string resource; these formatters only render labels,
     * while the values submit uses are the tags.
     */
    SimpleDateFormat sdfDate = new SimpleDateFormat(getStr(R.string.timeFormat1)); //日期格式化
    SimpleDateFormat sdfTime = new SimpleDateFormat(AndroidUtil.getPointInTime());  //时间格式化
    /**
     * Parses the "hh:mm" string rebuilt from a time tag so that sdfTime can render it with its own
     * pattern.
     */
    SimpleDateFormat tFormat = new SimpleDateFormat("HH:mm");
    /**
     * One listener serves every clickable view. The indexes passed to showTimeDialog (1/2 for
     * startTime1/endTime1, 3/4 for startTime2/endTime2, 5/6 for startTime0/endTime0) are the same
     * ones setTime and onTimeSet use. Request codes 1111, 2222 and 3333 are matched again in
     * onActivityResult.
     */
    View.OnClickListener mOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btnStartDate) {//选择起始日期
                showDialog1();
            } else if (id == R.id.btnEndDate) {
                showDialog2();
            } else if (id == R.id.startTime1) {
                showTimeDialog(1);
            } else if (id == R.id.endTime1) {
                showTimeDialog(2);
            } else if (id == R.id.startTime2) {
                showTimeDialog(3);
            } else if (id == R.id.endTime2) {
                showTimeDialog(4);
            } else if(id==R.id.startTime0){
                showTimeDialog(5);
            }else if (id == R.id.endTime0) {
                showTimeDialog(6);
            } else if (id == R.id.btnSubmit) {//提交
                submit();
            } else if (id == R.id.textAreaNum) {
                startActivityForResult(new Intent().setClass(getContext(), Activity_Country.class), 1111);
            } else if (id == R.id.btnAddressBook) {//打开通讯录
                startActivityForResult(new Intent().setClass(getContext(), Activity_AddressBook.class), 2222);
            } else if (id == R.id.btnQrScan) {//扫描二维码
                // The scanner is started only when AndroidUtil.checkCamera returns true; otherwise
                // the click does nothing here.
                if (AndroidUtil.checkCamera(getCurrentActivity(), 1))
                    startActivityForResult(new Intent().setClass(getContext(), Activity_QrScan.class), 3333);
            }
        }
    };
    /**
     * Sends the share request and receives its callbacks; the same instance is reused for every
     * submit.
     */
    JYDHttpActionRequest mJYDHttpRequest = new JYDHttpActionRequest();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tt_activity_device_send_key_fragment2, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The cast requires the host to be Activity_TTLOCK_SendKey; init comes from
        // MyBaseFragment.
        mActivity = (Activity_TTLOCK_SendKey) getCurrentActivity();
        init(mActivity, view);
    }

    @Override
    protected void setActionBar() {

    }

    @Override
    public void initView() {
        btnStartDate = findViewById(R.id.btnStartDate);
        btnEndDate = findViewById(R.id.btnEndDate);
        checkShareable = (CheckBox) findViewById(R.id.checkShareable);
        btnSubmit = findViewById(R.id.btnSubmit);
        btnQrScan = findViewById(R.id.btnQrScan);
        textStartDate = (TextView) findViewById(R.id.textStartDate);
        textEndDate = (TextView) findViewById(R.id.textEndDate);
        startTime0 = (TextView) findViewById(R.id.startTime0);
        endTime0 = (TextView) findViewById(R.id.endTime0);
        startTime1 = (TextView) findViewById(R.id.startTime1);
        endTime1 = (TextView) findViewById(R.id.endTime1);
        startTime2 = (TextView) findViewById(R.id.startTime2);
        endTime2 = (TextView) findViewById(R.id.endTime2);
        editUsername = (EditText) findViewById(R.id.editUsername);
        textAreaNum = (TextView) findViewById(R.id.textAreaNum);
        btnAddressBook = (ImageView) findViewById(R.id.btnAddressBook);

        // Hides the shareable option, both extra time ranges and the QR button. What stays visible
        // is the recipient, the country code, the two dates and the startTime0/endTime0 range,
        // which are the values submit reads.
        findViewById(R.id.viewShareable).setVisibility(View.GONE);
        findViewById(R.id.viewTime1).setVisibility(View.GONE);
        findViewById(R.id.viewTime2).setVisibility(View.GONE);
        findViewById(R.id.btnQrScan).setVisibility(View.GONE);
    }

    @Override
    public void initData() {
        // initData reads views looked up in initView, so initView must have run first.
        checkShareable.setChecked(false);
        initDefaultTime();
        // The stored area is used only if the area map knows it as "+code"; otherwise the default
        // area is shown. The label always carries a leading "+", which submit strips again.
        if (DataManager.getAreaMap().get("+" + DataManager.getAppData().getArea()) == null) {
            textAreaNum.setText("+" + DataManager.getAppData().getDefaultArea());
        } else {
            textAreaNum.setText("+" + DataManager.getAppData().getArea());
        }
    }

    @Override
    public void setListener() {
        btnStartDate.setOnClickListener(mOnClick);
        btnEndDate.setOnClickListener(mOnClick);
        startTime0.setOnClickListener(mOnClick);
        endTime0.setOnClickListener(mOnClick);
        startTime1.setOnClickListener(mOnClick);
        endTime1.setOnClickListener(mOnClick);
        startTime2.setOnClickListener(mOnClick);
        endTime2.setOnClickListener(mOnClick);
        btnSubmit.setOnClickListener(mOnClick);
        textAreaNum.setOnClickListener(mOnClick);
        btnAddressBook.setOnClickListener(mOnClick);
        btnQrScan.setOnClickListener(mOnClick);
    }


    /**
     * Each time tag is set before its setTime call because setTime reads the tag. With no tag the
     * cast array is null, the exception is caught and the label stays blank. Both dates start at
     * today's local midnight, so the default window runs from 00:00 to 23:59 today.
     */
    void initDefaultTime() {
        startTime0.setTag(new String[]{"00", "00"});
        setTime(5);
        endTime0.setTag(new String[]{"23", "59"});
        setTime(6);
        Calendar calendar = Calendar.getInstance();
        Long dStart = setDayText(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH), 0, 0);
        Long dEnd = setDayText(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH), 0, 0);
        setDate(dStart, 1);
        setDate(dEnd, 2);
        startTime1.setTag(new String[]{"00", "00"});
        setTime(1);
        endTime1.setTag(new String[]{"23", "59"});
        setTime(2);
        startTime2.setTag(new String[]{"00", "00"});
        setTime(3);
        endTime2.setTag(new String[]{"23", "59"});
        setTime(4);
    }

    /**
     * t selects the field, 1 for the start date and 2 for the end date; any other value changes
     * nothing. The Long tag is what submit and the date dialogs read back.
     */
    void setDate(Long longDate, int t) {
        if (t == 1) {
            textStartDate.setText(sdfDate.format(longDate));
            textStartDate.setTag(longDate);
        } else if (t == 2) {
            textEndDate.setText(sdfDate.format(longDate));
            textEndDate.setTag(longDate);
        }
    }

    /**
     * Index i maps to views as in mOnClick. Any failure, such as a missing tag or a non-numeric
     * part, is only printed, and the old label is kept.
     */
    void setTime(int i) {
        try {
            switch (i) {
                case 1:
                    String[] startTime1Arr = (String[]) startTime1.getTag();
                    Date t1 = tFormat.parse(startTime1Arr[0] + ":" + startTime1Arr[1]);
                    startTime1.setText(sdfTime.format(t1));
                    break;
                case 2:
                    String[] endTime1Arr = (String[]) endTime1.getTag();
                    Date t2 = tFormat.parse(endTime1Arr[0] + ":" + endTime1Arr[1]);
                    endTime1.setText(sdfTime.format(t2));
                    break;
                case 3:
                    String[] startTime2Arr = (String[]) startTime2.getTag();
                    Date t3 = tFormat.parse(startTime2Arr[0] + ":" + startTime2Arr[1]);
                    startTime2.setText(sdfTime.format(t3));
                    break;
                case 4:
                    String[] endTime2Arr = (String[]) endTime2.getTag();
                    Date t4 = tFormat.parse(endTime2Arr[0] + ":" + endTime2Arr[1]);
                    endTime2.setText(sdfTime.format(t4));
                    break;
                case 5:
                    String[] startTime3Arr = (String[]) startTime0.getTag();
                    Date t5 = tFormat.parse(startTime3Arr[0] + ":" + startTime3Arr[1]);
                    startTime0.setText(sdfTime.format(t5));
                    break;
                case 6:
                    String[] endTime3Arr = (String[]) endTime0.getTag();
                    Date t6 = tFormat.parse(endTime3Arr[0] + ":" + endTime3Arr[1]);
                    endTime0.setText(sdfTime.format(t6));
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1111) {
                textAreaNum.setText(data.getExtras().getString("countryNumber"));
            } else if (requestCode == 2222) {
                editUsername.setText(data.getStringExtra("userName"));
            } else if (requestCode == 3333) {
                // The QR payload is Base64 text holding UTF-8 JSON. Any decode or parse failure is
                // logged under "QRCODE" and the scan is dropped without telling the user.
                String result = null;
                try {
                    Bundle bundle = data.getExtras();
                    result = bundle.getString("result");
                    JSONObject jsonObject = JSONObject.parseObject(new String(Base64Utils.decode(result), "utf-8"));
                    getQrCode(jsonObject);
                } catch (Exception e) {
                    Console.log("QRCODE", e.getMessage());
                }
            }
        }
    }

    /**
     * Acts only when both "username" and "uid" are present; otherwise the field is left unchanged.
     * The uid stored as the tag marks the recipient as scanned, which makes submit skip the format
     * and self checks. Editing the text afterwards does not clear the tag in this code;
     * clearQrCode does.
     */
    public void getQrCode(JSONObject jsonObject) {
        if (jsonObject.containsKey("username") && jsonObject.containsKey("uid")) {
            String nickname = CommonUtils.unicode2Str(jsonObject.getString("username"));
            editUsername.setText(nickname);
            AndroidUtil.lastEditText(editUsername);
            editUsername.setTag(jsonObject.getLongValue("uid"));
        }
    }

    /**
     * Removing the tag makes the next submit validate the typed username again.
     */
    public void clearQrCode() {
        editUsername.setTag(null);
    }

    /**
     * Validation runs only for typed recipients, whose tag is null. Start and end are each date
     * tag (local midnight) plus the chosen time in milliseconds. For 08:30 that is (8*60+30)*60000
     * = 30,600,000. The default end of 23:59 adds 1439*60000 = 86,340,000, which still fits in an
     * int before the Long tag is added.
     */
    public void submit() {
        String username = editUsername.getText().toString().trim();
        String areaNum = textAreaNum.getText().toString().replace("+", "").trim();
        if (editUsername.getTag() == null) {
            if (!StringUtil.isEmail(username) && !StringUtil.isMobileNO(username)) {
                alert(R.string.usernameFormatError);
                return;
            }
            // An email recipient equal to the logged-in account is refused.
            if (username.equals(DataManager.getAccount())
                    && StringUtil.isEmail(username)) {
                alert(R.string.cannotSendSelf);
                return;
            }
            // A phone recipient is compared as "area-number". With label "+44" and username "7000"
            // the key is "44-7000", which is refused if it equals the account.
            if ((areaNum+"-"+username).equals(DataManager.getAccount())) {
                alert(R.string.cannotSendSelf);
                return;
            }
        }
        //起始时间=起始日期 + 开始时间
        String[] startTimeArr = (String[]) startTime0.getTag();
        long startTimeLong = 1000*60* (new Integer(startTimeArr[0]) * 60 + (new Integer(startTimeArr[1]))) + (Long) textStartDate.getTag();
        String[] endTimeArr = (String[]) endTime0.getTag();
        long endDateLong =  1000*60*(new Integer(endTimeArr[0]) * 60 + (new Integer(endTimeArr[1]))) + (Long) textEndDate.getTag();
        // Both instants go to CommonUtils.changeDateTimezone with the phone's default zone id and
        // the lock's offset. The resulting milliseconds are sent to doShareKey with the lock id.
        mJYDHttpRequest.doShareKey(areaNum, username, mActivity.device.getLockId(), CommonUtils.changeDateTimezone(
                new Date(startTimeLong), TimeZone.getDefault().getID(), mActivity.device.getTimezoneOffset()).getTime(),
                CommonUtils.changeDateTimezone(new Date(endDateLong), TimeZone.getDefault().getID(),
                        mActivity.device.getTimezoneOffset()).getTime());
    }

    /**
     * Parses the zero-padded string built in setDayText; it uses the default time zone, so the
     * result is local time.
     */
    SimpleDateFormat tFormat2 = new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * month is 1-based, so callers add 1 to the zero-based Calendar or DatePicker month. Each part
     * is zero-padded: month 3, day 7, hour 0 and minute 0 become "03", "07", "00", "00", followed
     * by "00" seconds. On a parse failure the current time is returned instead of midnight.
     */
    private Long setDayText(int year, int month, int day, int hour, int minute) {
        try {
            Date d = tFormat2.parse(year + "" + (month < 10 ? "0" : "") + month + "" +
                    (day < 10 ? "0" : "") + day + (hour < 10 ? "0" : "") + hour +
                    (minute < 10 ? "0" : "") + minute + "00");
            return d.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return new Date().getTime();
    }

    /**
     * Values stored in action so the shared date listener knows which date the open dialog edits.
     */
    final int DATE_DIALOG_start = 1, DATE_DIALOG_end = 2;

    /**
     * Each date dialog is built once and reused, and updateDate runs on every show so the picker
     * starts from the current tag rather than its last selection. The OK button uses the dialog
     * itself as listener, which passes the picked date to mDateListener.
     */
    void showDialog1() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date((long) textStartDate.getTag()));
        if (mDatePickerDialog1 == null) {
            mDatePickerDialog1 = new DatePickerDialog(mContext, 0, mDateListener,
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
            mDatePickerDialog1.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                        mDatePickerDialog1.dismiss();
                    }
                }
            });
            mDatePickerDialog1.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), mDatePickerDialog1);
        }
        // action must be set before show, because mDateListener reads it when OK is pressed.
        action = DATE_DIALOG_start;

        mDatePickerDialog1.getDatePicker().updateDate(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        mDatePickerDialog1.show();
    }

    /**
     * Same steps as showDialog1 for the end date, with its own dialog instance and
     * DATE_DIALOG_end.
     */
    void showDialog2() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date((long) textEndDate.getTag()));
        if (mDatePickerDialog2 == null) {
            mDatePickerDialog2 = new DatePickerDialog(mContext, 0, mDateListener,
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
            mDatePickerDialog2.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                        mDatePickerDialog2.dismiss();
                    }
                }
            });
            mDatePickerDialog2.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), mDatePickerDialog2);
        }
        action = DATE_DIALOG_end;

        mDatePickerDialog2.getDatePicker().updateDate(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        mDatePickerDialog2.show();
    }

    /**
     * Stays 0 until a date dialog opens; onDateSet ignores any value other than the two constants.
     */
    int action = 0;
    DatePickerDialog mDatePickerDialog1, mDatePickerDialog2;

    /**
     * Turns the picked day into local midnight through setDayText, adding 1 to the zero-based
     * month, then stores it with setDate.
     */
    private DatePickerDialog.OnDateSetListener mDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
            if (action == DATE_DIALOG_start) {
                Long dateLong = setDayText(year, monthOfYear + 1, dayOfMonth, 0, 0);
                setDate(dateLong, 1);

            } else if (action == DATE_DIALOG_end) {
                Long dateLong = setDayText(year, monthOfYear + 1, dayOfMonth, 0, 0);
                setDate(dateLong, 2);

            }
        }
    };


    /**
     * One time dialog is shared by all six time fields; it is created on first use with the
     * 24-hour setting AndroidUtil.is24Hour gives at that moment.
     */
    private TimePickerDialog timeDialog;

    /**
     * currentDialog records which field opened the dialog so onTimeSet writes back to it. The
     * "00","00" default is replaced by the field's tag for positions 1 to 6. updateTime runs on
     * every show because the dialog is reused.
     */
    private void showTimeDialog(int position) {
        currentDialog = position;
        String[] timeArr = new String[2];
        timeArr[0] = "00";
        timeArr[1] = "00";
        if (position == 1) {
            timeArr = (String[]) startTime1.getTag();
        } else if (position == 2) {
            timeArr = (String[]) endTime1.getTag();
        } else if (position == 3) {
            timeArr = (String[]) startTime2.getTag();
        } else if (position == 4) {
            timeArr = (String[]) endTime2.getTag();
        } else if (position == 5) {
            timeArr = (String[]) startTime0.getTag();
        } else if (position == 6) {
            timeArr = (String[]) endTime0.getTag();
        }
        if (timeDialog == null) {
            timeDialog = new TimePickerDialog(getContext(), TimePickerDialog.THEME_HOLO_LIGHT, mTimeListener,
                    new Integer(timeArr[0]), new Integer(timeArr[1]), AndroidUtil.is24Hour());
            timeDialog.setTitle("");
            timeDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                        timeDialog.dismiss();
                    }
                }
            });
            timeDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), timeDialog);
        }
        timeDialog.updateTime(new Integer(timeArr[0]), new Integer(timeArr[1]));
        timeDialog.show();
    }

    /**
     * Index of the time field whose dialog is open, 0 before any opens; it uses the same mapping
     * as setTime.
     */
    int currentDialog = 0;
    private TimePickerDialog.OnTimeSetListener mTimeListener = new TimePickerDialog.OnTimeSetListener() {

        // Zero-pads the picked values, so 9 and 5 are stored as {"09","05"} and setTime and submit
        // always get two-digit parts. A new array is stored each time, so no two fields share a
        // tag object.
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            String[] timeArr = new String[2];
            timeArr[0] = (hourOfDay < 10 ? "0" : "") + hourOfDay;
            timeArr[1] = (minute < 10 ? "0" : "") + minute;
            switch (currentDialog) {
                case 1:
                    startTime1.setTag(timeArr);
                    setTime(1);
                    break;
                case 2:
                    endTime1.setTag(timeArr);
                    setTime(2);
                    break;
                case 3:
                    startTime2.setTag(timeArr);
                    setTime(3);
                    break;
                case 4:
                    endTime2.setTag(timeArr);
                    setTime(4);
                    break;
                case 5:
                    startTime0.setTag(timeArr);
                    setTime(5);
                    break;
                case 6:
                    endTime0.setTag(timeArr);
                    setTime(6);
                    break;
            }
        }
    };


    /**
     * Inner class so its callbacks can reach the fragment's loading dialog, alerts and host
     * activity.
     */
    class JYDHttpActionRequest extends HttpActionResponse {
        /**
         * 215 is the request code, and doResponseSuccess acts only when it gets that same code
         * back. Loading is shown before the call, and each of the three callbacks dismisses it.
         */
        private void doShareKey(String userAreaNumber, String userName, int lockId, long startDate, long endDate) {
            getLoading().show("");
            HttpAction.getInstance().doTTShareDevice(this, 215, userAreaNumber, userName, lockId, startDate, endDate,
                    mActivity.textActionbarTitle.getText().toString());
        }

        /**
         * The result is handled through runOnUiThread, so the alert and navigation run on the UI
         * thread whichever thread delivers the callback.
         */
        @Override
        public void doResponseSuccess(final int code, Object response) {
            super.doResponseSuccess(code, response);
            getLoading().dismiss();
            // On success the user gets an alert, then this screen is closed and
            // Activity_TTLOCK_UserKey is opened with the same intent.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (code == 215) {
                        alert(R.string.success);
                        mActivity.finish();
                        startNewActivity(mActivity.getIntent(), Activity_TTLOCK_UserKey.class);
                    }
                }
            });
        }

        @Override
        public void doResponseFalse(int code, String message) {
            super.doResponseFalse(code, message);
            getLoading().dismiss();
        }

        @Override
        public void doNoneResponse(int code) {
            super.doNoneResponse(code);
            getLoading().dismiss();
        }
    }

}

/*
 * Provides the form for sharing a device's electronic key with another user and sends the share
 * request to the server. Each time field keeps its value as a String[] {"HH","mm"} tag, and each
 * date field keeps a Long of millis as its tag. The visible text is only a formatted copy of the
 * tag, and submit reads the tags. One time picker and two date pickers are reused, and the
 * currentDialog and action fields record which field a pick is for. initDefaultTime must fill
 * every tag before any picker opens or submit runs, because those read the tags directly.
 */
package com.drasalin.elock.activity.main.next.device;

import android.app.Activity;
import android.app.AlertDialog;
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
import com.drasalin.elock.main.net.bean.ShareEkeyDO;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Activity_SendKey_Fragment2 extends MyBaseFragment {

	/**
	 * Host activity; submit reads the device's "eq_id" and "eq_timezone" entries from its device
	 * map.
	 */
	Activity_SendKey mActivity;
	/**
	 * The six time views hold String[] hour/minute tags, the two date views hold Long millisecond
	 * tags, and textAreaNum shows the area code with a leading "+".
	 */
	TextView textStartDate,textEndDate,startTime0,endTime0,startTime1,endTime1,startTime2,endTime2,textAreaNum;
	View btnStartDate,btnEndDate,btnSubmit,btnQrScan;
	EditText editUsername;
	CheckBox checkShareable;
	ImageView btnAddressBook;
	
	@Override
	protected void setActionBar() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_device_send_key_fragment2, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		mActivity = (Activity_SendKey) getCurrentActivity();
		init(mActivity, view);
	}

	@Override
	public void initView() {
		this.btnStartDate = findViewById(R.id.btnStartDate);
		this.btnEndDate = findViewById(R.id.btnEndDate);
		this.checkShareable = (CheckBox) findViewById(R.id.checkShareable);
		this.btnSubmit = findViewById(R.id.btnSubmit);
		this.btnQrScan = findViewById(R.id.btnQrScan);
		this.textStartDate = (TextView) findViewById(R.id.textStartDate);
		this.textEndDate = (TextView) findViewById(R.id.textEndDate);
		this.startTime0 = (TextView) findViewById(R.id.startTime0);
		this.endTime0 = (TextView) findViewById(R.id.endTime0);
		this.startTime1 = (TextView) findViewById(R.id.startTime1);
		this.endTime1 = (TextView) findViewById(R.id.endTime1);
		this.startTime2 = (TextView) findViewById(R.id.startTime2);
		this.endTime2 = (TextView) findViewById(R.id.endTime2);
		this.editUsername = (EditText) findViewById(R.id.editUsername);
		this.textAreaNum = (TextView) findViewById(R.id.textAreaNum);
		this.btnAddressBook = (ImageView) findViewById(R.id.btnAddressBook);
	}

	@Override
	public void initData() {
		this.checkShareable.setChecked(false);
		initDefaultTime();
		// The area map is keyed with the "+" prefix, so an area of "86" is looked up as "+86"; an
		// unknown area falls back to the default area.
		if(DataManager.getAreaMap().get("+"+DataManager.getAppData().getArea())==null){
			this.textAreaNum.setText("+"+DataManager.getAppData().getDefaultArea());
		}else{
			this.textAreaNum.setText("+"+DataManager.getAppData().getArea());
		}
		// The QR scan button is hidden whenever the layout contains it, so the scan path only runs
		// if something else shows it.
		if(this.btnQrScan!=null){
			this.btnQrScan.setVisibility(View.GONE);
		}
	}

	@Override
	public void setListener() {
		this.btnStartDate.setOnClickListener(mOnClick);
		this.btnEndDate.setOnClickListener(mOnClick);
		this.startTime0.setOnClickListener(mOnClick);
		this.endTime0.setOnClickListener(mOnClick);
		this.startTime1.setOnClickListener(mOnClick);
		this.endTime1.setOnClickListener(mOnClick);
		this.startTime2.setOnClickListener(mOnClick);
		this.endTime2.setOnClickListener(mOnClick);
		this.btnSubmit.setOnClickListener(mOnClick);
		this.textAreaNum.setOnClickListener(mOnClick);
		this.btnAddressBook.setOnClickListener(mOnClick);
		this.btnQrScan.setOnClickListener(mOnClick);
	}

	/**
	 * 监听
	 */
	View.OnClickListener mOnClick = new View.OnClickListener() {
		// Ids map to picker selectors: 1/2 are the first daily window, 3/4 the second window, and
		// 5/6 the start and end times of the whole validity period. Request codes 1111, 2222 and
		// 3333 are handled in onActivityResult.
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnStartDate:
				showDialog1();
				break;
			case R.id.btnEndDate:
				showDialog2();
				break;
			case R.id.startTime1:
				showTimeDialog(1);
				break;
			case R.id.endTime1:
				showTimeDialog(2);
				break;
			case R.id.startTime2:
				showTimeDialog(3);
				break;
			case R.id.endTime2:
				showTimeDialog(4);
				break;
			case R.id.startTime0:
				showTimeDialog(5);
				break;
			case R.id.endTime0:
				showTimeDialog(6);
				break;
			case R.id.btnSubmit:
				submit();
				break;
			case R.id.textAreaNum:
				startActivityForResult(new Intent().setClass(getContext(),Activity_Country.class), 1111);
				break;
			case R.id.btnAddressBook:
				startActivityForResult(new Intent().setClass(getContext(),Activity_AddressBook.class), 2222);
				break;
			case R.id.btnQrScan:
				// The scanner opens only when the camera check passes.
				if (AndroidUtil.checkCamera(getCurrentActivity(), 1)) {
					startActivityForResult(new Intent().setClass(getContext(), Activity_QrScan.class), 3333);
				}
				break;
			}
		}
	};

	JYDHttpActionRequest mJYDHttpRequest = new JYDHttpActionRequest();

	private TimePickerDialog timeDialog;
	/**
	 * sdfDate and sdfTime build the display text, and tFormat turns an "HH:mm" tag back into a
	 * Date so it can be shown in the display pattern.
	 */
	SimpleDateFormat sdfDate = new SimpleDateFormat(getStr(R.string.timeFormat1));
	SimpleDateFormat sdfTime = new SimpleDateFormat(AndroidUtil.getPointInTime());
	SimpleDateFormat tFormat = new SimpleDateFormat("HH:mm");
	
	/**
	 * Both dates start as today at local midnight, and each time pair starts as 00:00 to 23:59.
	 * Each tag is set before its setTime call because setTime formats from the tag.
	 */
	void initDefaultTime() {
		this.startTime0.setTag(new String[] { "00", "00" });
		setTime(5);
		this.endTime0.setTag(new String[] { "23", "59" });
		setTime(6);
		Calendar calendar = Calendar.getInstance();
		// Calendar.MONTH is zero-based, hence the +1, and hour and minute 0 give midnight.
		Long startDate = setDayText(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH)+1,calendar.get(Calendar.DAY_OF_MONTH),0,0);
		Long endDate = setDayText(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH)+1,calendar.get(Calendar.DAY_OF_MONTH),0,0);
		setDate(startDate,1);
		setDate(endDate,2);
		this.startTime1.setTag(new String[] { "00", "00" });
		setTime(1);
		this.endTime1.setTag(new String[] { "23", "59" });
		setTime(2);
		this.startTime2.setTag(new String[] { "00", "00" });
		setTime(3);
		this.endTime2.setTag(new String[] { "23", "59" });
		setTime(4);
	}

	/**
	 * The millis go into the tag because showDialog1/2 and submit read it back. Any type other
	 * than 1 or 2 does nothing.
	 */
	void setDate(Long time,int type) {
		if(type==1){
			this.textStartDate.setText(sdfDate.format(time));
			textStartDate.setTag(time);
		}else if(type==2){
			this.textEndDate.setText(sdfDate.format(time));
			textEndDate.setTag(time);
		}
	}

	/**
	 * Picks the view for the selector, parses its tag as "HH:mm" and rewrites its text in the
	 * display pattern. If parsing fails, the trace is printed and the text stays as it was.
	 */
	void setTime(int which) {
		try {
			if (which == 1) {
				String[] ss = (String[]) this.startTime1.getTag();
				Date date = tFormat.parse(ss[0] + ":" + ss[1]);
				this.startTime1.setText(sdfTime.format(date));
			} else if (which == 2) {
				String[] ss = (String[]) this.endTime1.getTag();
				Date date = tFormat.parse(ss[0] + ":" + ss[1]);
				this.endTime1.setText(sdfTime.format(date));
			} else if (which == 3) {
				String[] ss = (String[]) this.startTime2.getTag();
				Date date = tFormat.parse(ss[0] + ":" + ss[1]);
				this.startTime2.setText(sdfTime.format(date));
			} else if (which == 4) {
				String[] ss = (String[]) this.endTime2.getTag();
				Date date = tFormat.parse(ss[0] + ":" + ss[1]);
				this.endTime2.setText(sdfTime.format(date));
			} else if (which == 5) {
				String[] ss = (String[]) this.startTime0.getTag();
				Date date = tFormat.parse(ss[0] + ":" + ss[1]);
				this.startTime0.setText(sdfTime.format(date));
			} else if (which == 6) {
				String[] ss = (String[]) this.endTime0.getTag();
				Date date = tFormat.parse(ss[0] + ":" + ss[1]);
				this.endTime0.setText(sdfTime.format(date));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored, leaving the form unchanged.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 1111) {
				// The country number is shown as returned; submit strips any "+" before sending.
				this.textAreaNum.setText(data.getExtras().getString("countryNumber"));
			} else if (requestCode == 2222) {
				this.editUsername.setText(data.getStringExtra("userName"));
			} else if (requestCode == 3333) {// 添加扫描返回添加结果
				try {
					String result = data.getExtras().getString("result");
					byte[] decode = Base64Utils.decode(result);
					JSONObject json = JSONObject.parseObject(new String(decode,"utf-8"));
					getQrCode(json);
				} catch (Exception e) {
					Console.log("QRCODE", e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Acts only when both "username" and "uid" are present. The uid is stored as a Long tag on the
	 * username field, which later makes submit skip its format and self-send checks and send the
	 * uid.
	 */
	public void getQrCode(JSONObject json) {
		if(json.containsKey("username")&&json.containsKey("uid")){
			String str = CommonUtils.unicode2Str(json.getString("username"));
			this.editUsername.setText(str);
			AndroidUtil.lastEditText(this.editUsername);
			this.editUsername.setTag(json.getLongValue("uid"));
		}
	}
	
	/**
	 * Removing the uid tag makes submit validate the typed username again and send no uid.
	 */
	public void clearQrCode() {
		this.editUsername.setTag(null);
	}
	
	public void submit() {
		String username = this.editUsername.getText().toString().trim();
		String areaCode = this.textAreaNum.getText().toString().replace("+", "").trim();
		// Validation runs only for a typed username; a username filled from a QR code is accepted
		// as is.
		if(this.editUsername.getTag()==null){
			if(!StringUtil.isEmail(username)&&!StringUtil.isMobileNO(username)){
				alert(R.string.usernameFormatError);
				return;
			}else if(username.equals(DataManager.getAccount())&&StringUtil.isEmail(username)){
				alert(R.string.cannotSendSelf);
				return;
			}else if((areaCode+"-"+username).equals(DataManager.getAccount())){
				alert(R.string.cannotSendSelf);
				return;
			}
		}
		
		ShareEkeyDO shareDO = new ShareEkeyDO();
		shareDO.setEquipmentId(mActivity.device.get("eq_id").toString());
		shareDO.setUserName(username);
		shareDO.setAreaCode(areaCode);
		// The shareable flag is sent as 1 or 0, and type is always 0 here.
		shareDO.setShareable(this.checkShareable.isChecked()?1:0);
		shareDO.setType(0);
		// The timezone is null when the device map has no "eq_timezone" entry.
		shareDO.setTimezone(mActivity.device.get("eq_timezone")==null?null:mActivity.device.get("eq_timezone").toString());
		
		// The time tag becomes an offset from midnight: minutes = hours*60+minutes, then *60*1000.
		// For example, {"23","59"} gives 1439 minutes, or 86,340,000 ms.
		String[] ss = (String[]) this.startTime0.getTag();
		long shour = new Integer(ss[0])*60+new Integer(ss[1]);
		shour = shour*60*1000;
		ss = (String[]) this.endTime0.getTag();
		long ehour = new Integer(ss[0])*60+new Integer(ss[1]);
		ehour = ehour*60*1000;
		
		// The start instant is the start date's midnight millis plus the start-time offset. It is
		// passed to changeDateTimezone with the device timezone and the phone's default zone id,
		// and the returned millis are sent.
		Long sdf = (Long) this.textStartDate.getTag();
		Date date = new Date(sdf+shour);
		date = CommonUtils.changeDateTimezone(date,shareDO.getTimezone(),TimeZone.getDefault().getID());
		shareDO.setStartDay(date.getTime());
		
		// The end instant is built the same way from the end date and the end-time offset.
		Long edf = (Long) this.textEndDate.getTag();
		Date date2 = new Date(edf+ehour);
		date2 = CommonUtils.changeDateTimezone(date2,shareDO.getTimezone(),TimeZone.getDefault().getID());
		shareDO.setEndDay(date2.getTime());
		
		// The daily windows are sent as raw "HH:mm" tag strings, not in the display pattern.
		shareDO.setStartTime1(((String[]) startTime1.getTag())[0] + ":" + ((String[]) startTime1.getTag())[1]);
		shareDO.setEndTime1(((String[]) endTime1.getTag())[0] + ":" + ((String[]) endTime1.getTag())[1]);
		shareDO.setStartTime2(((String[]) startTime2.getTag())[0] + ":" + ((String[]) startTime2.getTag())[1]);
		shareDO.setEndTime2(((String[]) endTime2.getTag())[0] + ":" + ((String[]) endTime2.getTag())[1]);
		// A uid is sent only when the recipient came from a QR code.
		if(this.editUsername.getTag()!=null){
			shareDO.setUid((Long) this.editUsername.getTag());
		}
		// The request is asynchronous, and the result arrives in the JYDHttpActionRequest
		// callbacks.
		mJYDHttpRequest.doShareKey(shareDO);
	}
	
	DatePickerDialog mDatePickerDialog1,mDatePickerDialog2;
	final int DATE_DIALOG_start = 1;
	final int DATE_DIALOG_end = 2;
	
	/**
	 * Set to 1 or 2 by showDialog1/showDialog2 before showing, so the shared date listener knows
	 * whether the start or the end date was picked.
	 */
	int action = 0;
    private DatePickerDialog.OnDateSetListener mDateListener =
        new DatePickerDialog.OnDateSetListener() {
        // The picked day is stored as local midnight millis; if action is 0, nothing changes.
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        	if(action==1){
        		Long time = setDayText(year,monthOfYear+1,dayOfMonth,0,0);
        		setDate(time,1);
        	}else if(action==2){
        		Long time = setDayText(year,monthOfYear+1,dayOfMonth,0,0);
        		setDate(time,2);
        	}
        }
    };
	
	/**
	 * Wraps the share call with request code 215. Every callback dismisses the loading indicator
	 * that doShareKey shows.
	 */
	class JYDHttpActionRequest extends HttpActionResponse {

		private void doShareKey(ShareEkeyDO shareDO) {
			getLoading().show("");
			HttpAction.getInstance().doShareKey(this, 215, shareDO);
		}

		@Override
		public void doResponseSuccess(final int code, Object objectData) {
			super.doResponseSuccess(code, objectData);
			getLoading().dismiss();
			// UI work is posted to the UI thread. On success it alerts, closes this activity and
			// opens Activity_UserKey with the same intent.
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					if (code == 215) {
						alert(R.string.success);
						mActivity.finish();
						startNewActivity(mActivity.getIntent(),Activity_UserKey.class);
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
	
	/**
	 * Builds a zero-padded "yyyyMMddHHmmss" string and parses it in the default zone. For example,
	 * month 3, day 7 and hour 0 become "03", "07" and "00". If parsing fails, it returns the
	 * current time instead.
	 */
	private Long setDayText(int year, int month, int day, int hour, int minute) {
		StringBuilder sb = new StringBuilder();
		sb.append(year);
		sb.append(month < 10 ? "0" : "").append(month);
		sb.append(day < 10 ? "0" : "").append(day);
		sb.append(hour < 10 ? "0" : "").append(hour);
		sb.append(minute < 10 ? "0" : "").append(minute);
		sb.append("00");
		try {
			Date date = tFormat2.parse(sb.toString());
			return date.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return new Date().getTime();
	}
	
	SimpleDateFormat tFormat2 = new SimpleDateFormat("yyyyMMddHHmmss");
	/**
	 * The dialog is created only on first use, and its positive button uses the dialog itself as
	 * the click listener. DatePickerDialog's own handling then delivers the date to mDateListener.
	 */
	void showDialog1() {
		Calendar calendar = Calendar.getInstance();
		Long start = (Long) this.textStartDate.getTag();
		Date date = new Date(start);
		calendar.setTime(date);
		if (mDatePickerDialog1 == null) {
			mDatePickerDialog1 = new DatePickerDialog(mContext, 0, mDateListener,calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));
			mDatePickerDialog1.setButton(DatePickerDialog.BUTTON_NEGATIVE,getString(R.string.cancel), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_NEGATIVE) {
						mDatePickerDialog1.dismiss();
					}
				}
			});
			mDatePickerDialog1.setButton(DatePickerDialog.BUTTON_POSITIVE,getString(R.string.ok), mDatePickerDialog1);
		}
		// Must be set before the dialog can report a date, otherwise the listener would update the
		// wrong field.
		this.action = 1;
		// The dialog is reused, so the date from its constructor applies only the first time;
		// updateDate resyncs it with the current tag on every show.
		mDatePickerDialog1.getDatePicker().updateDate(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));
		mDatePickerDialog1.show();
	}
	
	void showDialog2() {
		Calendar calendar = Calendar.getInstance();
		Long end = (Long) this.textEndDate.getTag();
		Date date = new Date(end);
		calendar.setTime(date);
		if (mDatePickerDialog2 == null) {
			mDatePickerDialog2 = new DatePickerDialog(mContext, 0, mDateListener,calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));
			mDatePickerDialog2.setButton(DatePickerDialog.BUTTON_NEGATIVE,getString(R.string.cancel), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_NEGATIVE) {
						mDatePickerDialog2.dismiss();
					}
				}
			});
			mDatePickerDialog2.setButton(DatePickerDialog.BUTTON_POSITIVE,getString(R.string.ok), mDatePickerDialog2);
		}
		// Marks the pick as the end date for the shared listener.
		this.action = 2;
		// Resyncs the reused end-date dialog with the current end tag.
		mDatePickerDialog2.getDatePicker().updateDate(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));
		mDatePickerDialog2.show();
	}
	
	/**
	 * Selector (1 to 6) of the time view the open time picker will update; showTimeDialog sets it.
	 */
	int currentDialog = 0;
	private TimePickerDialog.OnTimeSetListener mTimeListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// Pads the picked values to two digits, so 9:05 becomes {"09","05"}, the same shape
			// the tags use everywhere.
			String[] time = new String[] { (hourOfDay < 10 ? "0" : "") + hourOfDay,(minute < 10 ? "0" : "") + minute };
			switch (currentDialog) {
			case 1:
				startTime1.setTag(time);
				setTime(1);
				break;
			case 2:
				endTime1.setTag(time);
				setTime(2);
				break;
			case 3:
				startTime2.setTag(time);
				setTime(3);
				break;
			case 4:
				endTime2.setTag(time);
				setTime(4);
				break;
			case 5:
				startTime0.setTag(time);
				setTime(5);
				break;
			case 6:
				endTime0.setTag(time);
				setTime(6);
				break;
			}
		}
	};
	
	/**
	 * Loads the current tag of the chosen view, falling back to 00:00 for an unknown selector. It
	 * then shows the single shared time picker at that value.
	 */
	private void showTimeDialog(int dialog) {
		this.currentDialog = dialog;
		String[] hhmm = new String[] { "00", "00" };
		if (dialog == 1) {
			hhmm = (String[]) this.startTime1.getTag();
		} else if (dialog == 2) {
			hhmm = (String[]) this.endTime1.getTag();
		} else if (dialog == 3) {
			hhmm = (String[]) this.startTime2.getTag();
		} else if (dialog == 4) {
			hhmm = (String[]) this.endTime2.getTag();
		} else if (dialog == 5) {
			hhmm = (String[]) this.startTime0.getTag();
		} else if (dialog == 6) {
			hhmm = (String[]) this.endTime0.getTag();
		}
		if (this.timeDialog == null) {
			// Created once, with the 24-hour setting taken from AndroidUtil; later calls only
			// update its time.
			this.timeDialog = new TimePickerDialog(getContext(), AlertDialog.THEME_HOLO_LIGHT,mTimeListener, new Integer(hhmm[0]), new Integer(hhmm[1]),AndroidUtil.is24Hour());
			timeDialog.setTitle("");
			timeDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE,getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_NEGATIVE) {
						timeDialog.dismiss();
					}
				}
			});
			// Using the dialog as its own positive listener lets TimePickerDialog pass the chosen
			// time to mTimeListener.
			timeDialog.setButton(DatePickerDialog.BUTTON_POSITIVE,getString(R.string.ok), timeDialog);
		}
		// Needed because the dialog is reused across all six fields.
		timeDialog.updateTime(Integer.valueOf(hhmm[0]), Integer.valueOf(hhmm[1]));
		timeDialog.show();
	}
}

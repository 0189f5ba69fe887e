/*
 * Fragment that asks the server for a dynamic lock password and shows the result in a dialog. The
 * index passed to setIndex picks the mode. Index 3 shows an end-time picker and sends the chosen
 * time; index 4 sends 65535; any other index sends 0. onSubmit fills the shared DynPassword, then
 * doGetDynPasswd issues request 213. A non-empty reply opens DialogDynPassword, and dismissing
 * that dialog saves the password through DeviceManager under the lock's eq_id. The remark is
 * edited in Activity_EditView, and its result (request 789) writes into the same DynPassword.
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * 发送密码
 **/
public class Activity_SendPassword_Fragment2 extends MyBaseFragment {
	/**
	 * index defaults to 0, which matches no case in initData, onSubmit or the share text, so the
	 * caller sets it before the view is created. It returns this so it can be chained onto the
	 * constructor.
	 */
	public Activity_SendPassword_Fragment2 setIndex(int _index) {
		index = _index;
		return this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_device_send_password_fragment, container, false);
	}

	Activity_SendPassword mActivity;
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The cast ties this fragment to Activity_SendPassword, whose bluetoothLock map is read
		// for eq_timezone, eq_id and eq_name.
		mActivity = (Activity_SendPassword) getCurrentActivity();
		init(mActivity, view);
	}

	SimpleDateFormat sdfDate = new SimpleDateFormat(getStr(R.string.timeFormat1));
	SimpleDateFormat sdfTime = new SimpleDateFormat(AndroidUtil.getPointInTime());
	int index;
	View boxLimitTime, boxCyclicTime, btnSubmit;
	WheelView wva, wva2;
	TextView textEndDate;
	@Override
	public void initView() {
		boxLimitTime = findViewById(R.id.boxLimitTime);
		boxCyclicTime = findViewById(R.id.boxCyclicTime);
		btnSubmit = findViewById(R.id.btnSubmit);
		wva = (WheelView) findViewById(R.id.wheelview);
		wva2 = (WheelView) findViewById(R.id.wheelview2);
		textEndDate = (TextView) findViewById(R.id.textEndDate);

		findViewById(R.id.textDynTip).setVisibility(View.INVISIBLE);
	}

	@Override
	public void initData() {
		// Both boxes are hidden first, so only index 3 shows the cyclic-time box. Nothing here
		// shows boxLimitTime again.
		boxLimitTime.setVisibility(View.GONE);
		boxCyclicTime.setVisibility(View.GONE);
		switch(index){
		case 3:
			boxCyclicTime.setVisibility(View.VISIBLE);
			// The default end time is today at 23:00:00.000; opened at 14:30, that is 23:00 the
			// same day. Opened after 23:00, the default is already past, and submit rejects it
			// until a new time is picked.
			Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, 23);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			setDate(c.getTime().getTime());
			break;
		}
	}

	void setDate(Long d){
		textEndDate.setText(sdfDate.format(d) + " " + sdfTime.format(d));
		// The tag holds the epoch millis as a Long, and the picker and onSubmit read it back by
		// casting. The tag, not the formatted text, is the value that gets used. It is set only
		// for index 3.
		textEndDate.setTag(d);
	}

	@Override
	protected void setActionBar() {
	}

	View.OnClickListener mOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnSubmit:
				onSubmit();
				break;
			case R.id.btnEndDate:
				// The picker is built once and reused, so hiddenMin runs only when it is first
				// created.
				if(mDialog_A_DateTime==null){
					mDialog_A_DateTime = new Dialog_A_DateTime(getContext(), new DialogListener() {
						@Override
						public void onConfirm(Integer type_origin, Object obj) {
							setDate((Long) obj);
						}
						@Override
						public void onCancel(Integer type_origin) {
						}
					});
					mDialog_A_DateTime.hiddenMin();
				}
				// On each open, the picker gets the current time and the stored end time.
				mDialog_A_DateTime.setMinDate(new Date().getTime(), (Long) textEndDate.getTag());
				mDialog_A_DateTime.show();
				break;
			}

		}
	};

	Dialog_A_DateTime mDialog_A_DateTime;

	/**
	 * index 1 maps to 5, index 3 to 7 and index 4 to 6. Index 2 leaves unit at its last value,
	 * initially 1.
	 */
	private int unit = 1;// 5:单次 6:不限次数 7:限时段
	DynPassword mPassword = new DynPassword();
	private void onSubmit(){
		int time = 0;
		long end_time = 0;
		switch(index){
		case 1:
			unit = 5;
			break;
		case 3:
			unit = 7;
			// Long.compare gives only a sign, so time becomes 1 when the end is in the future. For
			// example, an end of 23:00 checked at 14:30 gives 1, and that 1 is what setTime
			// stores.
			time = Long.compare((Long) textEndDate.getTag(), new Date().getTime());
			if(time<=0){
				alert(R.string.endMoreThenStart);
				return;
			}
			end_time = (Long) textEndDate.getTag();
			// Only when the lock record has eq_timezone is end_time converted by
			// changeDateTimezone between that zone and the device's default zone.
			if(mActivity.bluetoothLock.get("eq_timezone")!=null)
				end_time = CommonUtils.changeDateTimezone(new Date(end_time), mActivity.bluetoothLock.get("eq_timezone").toString(), TimeZone.getDefault().getID()).getTime();
			break;
		case 4:
			unit = 6;
			time = 65535;
			// The never-expires mode sends 65535 both as the time field and as the end time passed
			// to the request.
			end_time = 65535;
			break;
		}
		mPassword.setTime(time);
		mPassword.setUnit(unit);
		// The stored end date is the unconverted tag value, which can differ from the
		// zone-adjusted end_time sent to the server.
		mPassword.setEndDate((Long) textEndDate.getTag());
		mJYDHttpRequest.doGetDynPasswd(end_time);
	}

	SimpleDateFormat tFormat2 = new SimpleDateFormat("yyyyMMddHHmmss");

	/**
	 * Builds a yyyyMMddHHmmss string with two-digit padding: month 3 becomes "03", minute 7
	 * becomes "07", and seconds are always "00". If parsing fails, it returns the current time
	 * instead.
	 */
	private Long setDayText(int y, int M, int d, int h, int m){
		String r = y + (M<10?"0":"") + M + (d<10?"0":"") +d + (h<10?"0":"") +h + (m<10?"0":"") +m + "00";
		try {
			return tFormat2.parse(r).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return new Date().getTime();
	}
	private class JYDHttpActionRequest extends HttpActionResponse {
		private void doGetDynPasswd(long tt) {
			// The loading indicator opens before the request, and each of the three callbacks
			// below dismisses it.
			getLoading().show("");
			HttpAction.getInstance().doGetDynPasswd(this, 213, mActivity.bluetoothLock, tt);
		}
		@Override
		public void doResponseSuccess(final int requestCode, final Object data) {
			super.doResponseSuccess(requestCode, data);
			getLoading().dismiss();
			// The reply is handled on the UI thread because it shows dialogs and alerts. Only
			// request code 213 is acted on.
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (requestCode == 213)
						getPassword(data);
				}
			});
		}
		@Override
		public void doResponseFalse(int requestCode, String msg) {
			super.doResponseFalse(requestCode, msg);
			getLoading().dismiss();
		}
		@Override
		public void doNoneResponse(int requestCode) {
			super.doNoneResponse(requestCode);
			getLoading().dismiss();
		}
		/**
		 * The reply is cast to String. A null or empty value only raises an alert. Otherwise the
		 * remark is cleared for the new password and the creation time is set to now.
		 */
		void getPassword(Object data){
			String nwps = (String) data;
			if(nwps!=null&&!"".equals(nwps)){
				mPassword.setRemark("");
				mPassword.setPassword(data.toString());
				mPassword.setCreatedTime(Calendar.getInstance().getTime().getTime());
				// The dialog is created once and reused for later passwords.
				if (mDialogDynPassword == null)
					mDialogDynPassword = new DialogDynPassword(getContext());
				mDialogDynPassword.show();
			}else{
				alert(R.string.passwordIsEmpty);
			}
		}
	}
	private JYDHttpActionRequest mJYDHttpRequest = new JYDHttpActionRequest();
	DialogDynPassword mDialogDynPassword;

	class DialogDynPassword extends Dialog implements View.OnClickListener {
		TextView text_dyn_password;
		View btn_confirm, btn_send, btn_copy, btnRemark;

		public DialogDynPassword(Context context) {
			super(context, R.style.LoadingDialog);
			View v = LayoutInflater.from(context).inflate(R.layout.dialog_dyn_password, null);
			text_dyn_password = (TextView) v.findViewById(R.id.textDynPassword);
			btn_confirm = (View) v.findViewById(R.id.btnConfirm);
			btn_send = (View) v.findViewById(R.id.btnShare);
			btn_copy = (View) v.findViewById(R.id.btnCopy);
			btnRemark = (View) v.findViewById(R.id.btnRemark);
			btn_confirm.setOnClickListener(this);
			btn_send.setOnClickListener(this);
			btn_copy.setOnClickListener(this);
			btnRemark.setOnClickListener(this);
			setContentView(v);
		}

		@Override
		public void show() {
			// The text is refreshed from mPassword on every show, so a reused dialog displays the
			// newest password.
			text_dyn_password.setText(mPassword.getPassword());
			super.show();
		}

		@Override
		public void dismiss() {
			// Each dismissal stores the current password and remark under the lock's eq_id. A
			// remark edited before confirming is therefore saved.
			DeviceManager.setPassword(mActivity.bluetoothLock.get("eq_id").toString(), mPassword);
			super.dismiss();
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnConfirm:
				dismiss();
				break;
			case R.id.btnCopy:
				ClipboardManager cmb = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("simple text copy", mPassword.getPassword());
				cmb.setPrimaryClip(clip);
				alert(R.string.copied);
				break;
			case R.id.btnRemark:
				// The fragment, not the dialog, starts the editor, so the result comes back to the
				// fragment's onActivityResult with code 789.
				startActivityForResult(new Intent().putExtra("text", mPassword.getRemark()).setClass(getContext(), Activity_EditView.class), 789);
				break;
			case R.id.btnShare:
				Intent it = new Intent();
				it.setAction(Intent.ACTION_SEND);
				String mName = mActivity.bluetoothLock.get("eq_name").toString();
				// A blank lock name falls back to eq_id in the shared message.
				if(mName==null||"".equals(mName.trim())) mName = mActivity.bluetoothLock.get("eq_id").toString();
				// Indexes 2 and 3 share the limited-time message. Any other index sends the
				// chooser with no EXTRA_TEXT.
				switch(index){
					case 1:
						it.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.smsDynOnce), mName, mPassword.getPassword()));
						break;
					case 2:
						it.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.smsDynLimit), mName, mPassword.getPassword()));
						break;
					case 3:
						it.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.smsDynLimit), mName, mPassword.getPassword()));
						break;
					case 4:
						it.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.smsDynNeverExpires), mName, mPassword.getPassword()));
						break;
				}
				it.setType("text/plain");
				startActivity(Intent.createChooser(it, getString(R.string.shareTo)));
				break;
			}
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result from the remark editor changes the remark; a cancelled edit keeps the
		// old text.
		if (requestCode == 789 && resultCode == Activity.RESULT_OK) {
			mPassword.setRemark(data.getStringExtra("text"));
		}
	}

	@Override
	public void setListener() {
		btnSubmit.setOnClickListener(mOnClick);
		// The end-date button gets its listener in every mode, although its box is visible only
		// for index 3.
		findViewById(R.id.btnEndDate).setOnClickListener(mOnClick);
	}

}

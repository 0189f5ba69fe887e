/*
 * Shows the e-keys shared on one device and lets the user freeze, unfreeze or delete each one.
 * onCreate finds the device from the "eq_id" intent extra. The fetch request (code 217) then fills
 * dataList with one map per key, converting its validity dates into the device's time zone, and
 * updateData refreshes RecordAdapter and the empty tip. Tapping a row opens Dialog_Confirmation
 * with the key's details, and its confirm button opens Dialog_MoreSetting. Block and delete there
 * send the alter request (code 216), and its success reloads the list. The adapter, both dialogs
 * and the response handler all read the same dataList by position.
 */
package com.drasalin.elock.activity.main.next.device;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.base.util.AndroidUtil;
import com.base.util.CommonUtils;
import com.base.util.StringUtil;
import com.base.widgets.StatusBarUtil;
import com.drasalin.elock.R;
import com.drasalin.elock.dialog.DialogListener;
import com.drasalin.elock.main.activity.MyBaseActivity;
import com.drasalin.elock.main.data.DataManager;
import com.drasalin.elock.main.net.HttpAction;
import com.drasalin.elock.main.net.HttpActionResponse;
import com.drasalin.elock.main.net.bean.ShareEkeyVO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class Activity_UserKey extends MyBaseActivity{
	
	ListView recordList;
	RecordAdapter mRecordAdapter;
	View tip;
	TextView textActionbarTitle;
	
	/**
	 * Device record looked up in DataManager by the id passed in the intent; its eq_id, eq_name
	 * and eq_timezone entries are read in this class.
	 */
	Map<String, Object> targetDevice;
	Dialog_Confirmation mDialog_Confirmation;
	
	/**
	 * Date pattern from the timeFormat1 resource followed by the time-of-day pattern from
	 * AndroidUtil.getPointInTime; it renders a full timestamp and parses it back so the date and
	 * the time can be split apart.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat(getStr(R.string.timeFormat1)+" "+AndroidUtil.getPointInTime());
	/**
	 * Date-only pattern that the split-out day strings end up in.
	 */
	SimpleDateFormat sdf3 = new SimpleDateFormat(getStr(R.string.timeFormat1));
	
	//-------------------------------------系统-------------------------------------//
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		targetDevice = DataManager.getDeviceData().get(getIntent().getStringExtra("eq_id"));
		// When the device is not in DataManager, the activity leaves before any layout is set and
		// returns deviceNotFount so the caller can react; the return keeps getUserData from
		// running on a null device.
		if(targetDevice == null){
			setResult(RESULT_OK, new Intent().putExtra("deviceNotFount", true));
			forceFinish();
			return;
		}
		init(this,R.layout.activity_user_key);
		getUserData();
	}
	
	@Override
	protected void initView() {
		recordList = (ListView) findViewById(R.id.recordList);
		tip = findViewById(R.id.tip);
	}
	
	@Override
	protected void setActionBar() {
		StatusBarUtil.setWindowStatusBarColor(this, R.color.app_style);
		textActionbarTitle = (TextView) findViewById(R.id.textActionbarTitle);
		setTitle();
		findViewById(R.id.btnBack).setOnClickListener(mOnClick);
	}
	
	void setTitle(){
		// An empty device name falls back to showing the device id.
		if (StringUtil.isEmptyString(targetDevice.get("eq_name").toString())) {
			textActionbarTitle.setText(targetDevice.get("eq_id").toString());
		}else {
			textActionbarTitle.setText(targetDevice.get("eq_name").toString());
		}
	}
	
	@Override
	protected void setListener() {
		
	}

	@Override
	protected void initData() {
		mRecordAdapter = new RecordAdapter();
		recordList.setAdapter(mRecordAdapter);
	}
	
	/**
	 * Called after each fetch: shows the tip view when no keys came back, then tells the adapter
	 * to redraw from dataList.
	 */
	protected void updateData(){
		if (dataList.isEmpty()) {
			tip.setVisibility(View.VISIBLE);
		}else {
			tip.setVisibility(View.GONE);
		}
		mRecordAdapter.notifyDataSetChanged();
	}
	
	public View.OnClickListener mOnClick= new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnBack:
				finish();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * One map per shared key, using the eq_* names filled in by the 217 handler; it is cleared and
	 * rebuilt on every fetch and indexed by list position in the adapter and both dialogs.
	 */
	List<Map<String, Object>> dataList= new ArrayList<Map<String,Object>>();
	void getUserData(){
		mJYDHttpRequest.doGetShareKey(targetDevice.get("eq_id").toString());
	}
    
    //-------------------------------------jyd_http-------------------------------------//
	private JYDHttpActionRequest mJYDHttpRequest=new JYDHttpActionRequest();
	/**
	 * Routes request results by code: 217 fetches the keys of a device, and 216 freezes, unfreezes
	 * or deletes one. Each request shows the loading indicator, and every callback (success,
	 * failure or no response) dismisses it.
	 */
	private class JYDHttpActionRequest extends HttpActionResponse {
		
		private void doGetShareKey(String eq_id){
			getLoading().show("");
			HttpAction.getInstance().doGetShareKey(this, 217, eq_id);
		}
		private void doAlterShareKey(String operate,Integer ekeystate){
			getLoading().show("");
			HttpAction.getInstance().doAlterShareKey(this, 216, operate, ekeystate);
		}
		
		private Integer[] userEkeyId;
		@Override
		public void doResponseSuccess(final int requestCode, final Object response) {
			super.doResponseSuccess(requestCode, response);
			getLoading().dismiss();
			// dataList is rebuilt inside runOnUiThread, so the list and the adapter that reads it
			// are only touched on the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					switch (requestCode) {
					case 216:
						alert(R.string.success);
						// A successful change refetches the whole list rather than editing the
						// changed row.
						getUserData();
						break;
					case 217:
						dataList.clear();
						List<ShareEkeyVO> listlist = (List<ShareEkeyVO>) response;
						userEkeyId = new Integer[listlist.size()];
						for (int i = 0; i < listlist.size(); i++) {
							ShareEkeyVO ekeyVO = listlist.get(i);
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("eq_key_type",ekeyVO.getType());
							map.put("eq_id", ekeyVO.getEquipmentId());
							map.put("eq_username", ekeyVO.getUserName());
							map.put("eq_biz_id", ekeyVO.getUserEkeyId());
							map.put("eq_state", ekeyVO.getUseState());
							map.put("eq_isShareable",ekeyVO.getShareable());
							map.put("eq_isCopy", ekeyVO.getCopy());
							userEkeyId[i] = new Integer(ekeyVO.getUserEkeyId());
							String start_day = "";
							String end_day = "";
							String start_time0 = "";
							String end_time0 = "";
							String start_time1 = "";
							String end_time1 = "";
							String start_time2 = "";
							String end_time2 = "";
							// values converted before a failure are kept, the rest stay empty
							try {
								// getStartDay is read as epoch milliseconds, moved from the
								// phone's default zone to the device's eq_timezone (null when the
								// device has none), and rendered with sdf as date plus time.
								start_day = sdf.format(CommonUtils.changeDateTimezone(new Date(new Long(ekeyVO.getStartDay())), TimeZone.getDefault().getID(),targetDevice.get("eq_timezone") == null ? null : targetDevice.get("eq_timezone").toString()));
								end_day = sdf.format(CommonUtils.changeDateTimezone(new Date(new Long(ekeyVO.getEndDay())), TimeZone.getDefault().getID(),targetDevice.get("eq_timezone") == null ? null : targetDevice.get("eq_timezone").toString()));
								SimpleDateFormat format = new SimpleDateFormat(AndroidUtil.getPointInTime());
								SimpleDateFormat format1 = new SimpleDateFormat("HH:mm");
								// The time part is pulled out first by parsing the full string
								// back with sdf. Only then are start_day and end_day reduced to
								// date only; in the other order, sdf.parse would fail on a string
								// that has no time.
								start_time0 = format.format(sdf.parse(start_day));
								end_time0 = format.format(sdf.parse(end_day));
								start_day = sdf3.format(sdf.parse(start_day));
								end_day = sdf3.format(sdf.parse(end_day));
								// The two daily windows arrive as "HH:mm" text and are re-rendered
								// in the app's time pattern; for example, "08:00" is parsed with
								// HH:mm and then formatted with the getPointInTime pattern.
								start_time1 = format.format(format1.parse(ekeyVO.getStartTime1()));
								start_time2 = format.format(format1.parse(ekeyVO.getStartTime2()));
								end_time1 = format.format(format1.parse(ekeyVO.getEndTime1()));
								end_time2 = format.format(format1.parse(ekeyVO.getEndTime2()));
							} catch (Exception e) {
								e.printStackTrace();
							}
							map.put("eq_start_day",start_day);
							map.put("eq_end_day", end_day);
							map.put("eq_start_time0",start_time0);
							map.put("eq_start_time1", start_time1);
							map.put("eq_start_time2", start_time2);
							map.put("eq_end_time0", end_time0);
							map.put("eq_end_time1", end_time1);
							map.put("eq_end_time2", end_time2);
							dataList.add(map);
						}
						updateData();
						break;
					default:
						break;
					}
				}
			});
		}

		@Override
		public void doResponseFalse(int requestCode, String response) {
			super.doResponseFalse(requestCode, response);
			getLoading().dismiss();
		}

		@Override
		public void doNoneResponse(int requestCode) {
			super.doNoneResponse(requestCode);
			getLoading().dismiss();
		}
	}
	
	/**
	 * Draws one row per entry of dataList, with the user name and a line of bracketed tags; the
	 * row view itself is the click target.
	 */
	public class RecordAdapter extends BaseAdapter implements View.OnClickListener{
		private LayoutInflater mInflater;
		public RecordAdapter(){
			this.mInflater = LayoutInflater.from(Activity_UserKey.this);
		}
		public int getCount() {
			return dataList.size();
		}
		public Object getItem(int position) {
			return dataList.get(position);
		}
		public long getItemId(int position) {
			return 0;
		}
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// Row views are recycled through the ViewHolder stored as the view's tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.activity_user_key_adapter, null);
				holder = new ViewHolder();
				holder.textName = (TextView)convertView.findViewById(R.id.textName);
				holder.textType = (TextView)convertView.findViewById(R.id.textType);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Map<String, Object> oMap=dataList.get(position);
			// The position is stored on the holder so onClick can find the entry again from the
			// clicked view's tag.
			holder.position = position;
			holder.textName.setText(oMap.get("eq_username").toString());
			String texttype = "";
			// Key type "1" adds the permanent tag and "0" the time-limited tag; any other value
			// adds no type tag.
			if("1".equals(oMap.get("eq_key_type").toString())){
				texttype += "["+getString(R.string.permanent)+"] ";
			} else if("0".equals(oMap.get("eq_key_type").toString())){
				texttype += "["+getString(R.string.timeLimit)+"] ";
			}
			// Copy wins over shareable, so with both flags "1" only the copy tag shows. For
			// example, type "0", copy "1", shareable "1" and state "freeze" give the time-limited,
			// copy and block tags, each bracketed and followed by a space.
			if("1".equals(oMap.get("eq_isCopy").toString())){
				texttype += "["+getString(R.string.copy)+"] ";
			} else if("1".equals(oMap.get("eq_isShareable").toString())){
				texttype += "["+getString(R.string.shareable)+"] ";
			}
			if("freeze".equals(oMap.get("eq_state").toString())){
				texttype += "["+getString(R.string.block)+"] ";
			}
			holder.textType.setText(texttype);
			
			convertView.setOnClickListener(this);
			return convertView;
		}
		public void onClick(View v) {
			ViewHolder holder = (ViewHolder) v.getTag();
			showDetailsDialog(holder.position);
		}
		public final class ViewHolder {
			public int position;
			public TextView textName,textType;
		}
	}
	
	/**
	 * Confirming the details dialog opens the action sheet for the same position; cancelling does
	 * nothing.
	 */
	void showDetailsDialog(final int position){
		mDialog_Confirmation = new Dialog_Confirmation(mContext, new DialogListener() {
			public void onConfirm(Integer requestCode,Object response) {
				new Dialog_MoreSetting(mContext, null).show(position);
			}
			public void onCancel(Integer requestCode) {
				
			}
		});
		mDialog_Confirmation.show(position);
	}
	
	/**
	 * Centered, content-sized dialog that shows one key's details; the constructor inflates the
	 * views once, and show fills them from dataList.
	 */
	public class Dialog_Confirmation extends Dialog implements View.OnClickListener{
		
		private TextView textUsername,textType,textState,textDate1,textDate2,textTime0,textTime00,textTime1,textTime2,textTime3,textTime4;
		private View timeBox,btnConfirm,btnCancel;
		public Dialog_Confirmation(Context context,DialogListener dialogListener) {
			super(context,R.style.LoadingDialog);
			init(getContext());
			setBtnListener(dialogListener);
		}

		private void init(Context context) {
			LayoutInflater inflater = LayoutInflater.from(context);
			View layout = inflater.inflate(R.layout.dialog_user_key_details, null);
			textUsername = (TextView) layout.findViewById(R.id.textUsername);
			textType = (TextView) layout.findViewById(R.id.textType);
			textState = (TextView) layout.findViewById(R.id.textState);
			
			timeBox = layout.findViewById(R.id.timeBox);
			textDate1 = (TextView) layout.findViewById(R.id.textDate1);
			textDate2 = (TextView) layout.findViewById(R.id.textDate2);
			textTime0 = (TextView) layout.findViewById(R.id.textTime0);
			textTime00 = (TextView) layout.findViewById(R.id.textTime00);
			textTime1 = (TextView) layout.findViewById(R.id.textTime1);
			textTime2 = (TextView) layout.findViewById(R.id.textTime2);
			textTime3 = (TextView) layout.findViewById(R.id.textTime3);
			textTime4 = (TextView) layout.findViewById(R.id.textTime4);
			
			btnConfirm = (View) layout.findViewById(R.id.btnConfirm);
			btnCancel = (View) layout.findViewById(R.id.btnCancel);
			btnConfirm.setOnClickListener(this);
			btnCancel.setOnClickListener(this);
			setContentView(layout);
			Window window = getWindow();
			WindowManager.LayoutParams wl = window.getAttributes();
			wl.width = WindowManager.LayoutParams.WRAP_CONTENT;
			wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
			window.setAttributes(wl);
		}

		private DialogListener mDialogListener;
		private Integer requestCode;
		public void show(final int position){
			Map<String, Object> oMap=dataList.get(position);
			textUsername.setText(oMap.get("eq_username").toString());
			String texttype = "";
			// Only a time-limited key ("0") shows the time box, filled with the start and end day,
			// the full-range times and the two daily windows; a permanent or unknown type hides
			// it.
			if("1".equals(oMap.get("eq_key_type").toString())){
				texttype += getString(R.string.permanent);
				timeBox.setVisibility(View.GONE);
			} else if("0".equals(oMap.get("eq_key_type").toString())){
				texttype += getString(R.string.timeLimit);
				timeBox.setVisibility(View.VISIBLE);
				textDate1.setText(oMap.get("eq_start_day").toString());
				textDate2.setText(oMap.get("eq_end_day").toString());
				textTime0.setText(oMap.get("eq_start_time0").toString());
				textTime00.setText(oMap.get("eq_end_time0").toString());
				textTime1.setText(oMap.get("eq_start_time1").toString());
				textTime2.setText(oMap.get("eq_end_time1").toString());
				textTime3.setText(oMap.get("eq_start_time2").toString());
				textTime4.setText(oMap.get("eq_end_time2").toString());
			}else{
				timeBox.setVisibility(View.GONE);
			}
			
			// State "freeze" shows the block label; every other state shows the apply label.
			if("freeze".equals(oMap.get("eq_state").toString())){
				textState.setText(R.string.block);
			}else{
				textState.setText(R.string.apply);
			}
			// Same copy-over-shareable rule as the list row, appended after the type with a comma.
			if("1".equals(oMap.get("eq_isCopy").toString())){
				texttype += ", ["+getString(R.string.copy)+"] ";
			} else if("1".equals(oMap.get("eq_isShareable").toString())){
				texttype += ", ["+getString(R.string.shareable)+"] ";
			}
			textType.setText(texttype);
			
			super.show();
		}
		
		public void setBtnListener(DialogListener mDialogListener) {
			this.mDialogListener = mDialogListener;
		}
		
		/**
		 * Both buttons notify the listener, when one is set, before dismissing; requestCode is
		 * passed through as stored.
		 */
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnConfirm:
				if (mDialogListener != null) {
					mDialogListener.onConfirm(requestCode, null);
				}
				dismiss();
				break;
			case R.id.btnCancel:
				if (mDialogListener != null) {
					mDialogListener.onCancel(requestCode);
				}
				dismiss();
				break;
			default:
				break;
			}
		}
		
		@Override
		public void dismiss() {
			// requestCode is cleared on every dismissal, including the ones done by the button
			// handlers.
			requestCode = null;
			super.dismiss();
		}
	}
	
	/**
	 * Bottom sheet with block, delete and cancel actions for one key; it is full width, aligned to
	 * the bottom edge, and closes on back or an outside touch.
	 */
	private class Dialog_MoreSetting extends Dialog implements View.OnClickListener{
		TextView btnBlock;
		int position = 0;
		public Dialog_MoreSetting(Context context, DialogListener dialogListener) {
			super(context,R.style.LoadingDialog);
			init(getContext());
			setBtnListener(dialogListener);
		}

		private void init(Context context) {
			LayoutInflater inflater = LayoutInflater.from(context);
			View layout = inflater.inflate(R.layout.dialog_more_setting, null);
			btnBlock = (TextView) layout.findViewById(R.id.btnBlock);
			btnBlock.setOnClickListener(this);
			layout.findViewById(R.id.btnDelete).setOnClickListener(this);
			layout.findViewById(R.id.btnCancel).setOnClickListener(this);
			
			// The animation and gravity are set on the window attributes so the sheet appears
			// along the bottom edge.
			getWindow().getAttributes().windowAnimations= R.style.animation;
			setCancelable(true);
			setCanceledOnTouchOutside(true);
			setContentView(layout);
			Window window = getWindow();
			WindowManager.LayoutParams wl = window.getAttributes();
			wl.width = WindowManager.LayoutParams.MATCH_PARENT;
			wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
			window.getDecorView().setPadding(0, 0, 0, 0);
			window.setAttributes(wl);
			window.setGravity(Gravity.BOTTOM);
		}

		/**
		 * Remembers the position for the button handlers and labels the block button with the
		 * opposite of the current state: apply for a frozen key, block otherwise.
		 */
		public void show(int position){
			this.position = position;
			if("freeze".equals(dataList.get(position).get("eq_state"))){
				btnBlock.setText(R.string.apply);
			}else{
				btnBlock.setText(R.string.block);
			}
			super.show();
		}
		
		public void setBtnListener(DialogListener mDialogListener) {
		}
		
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnCancel:
				dismiss();
				break;
			// The sheet is dismissed before the request, and the key's eq_biz_id is turned into an
			// Integer through its string form. A frozen key is sent "unfreeze" and any other state
			// "freeze"; the list reloads in the 216 success handler.
			case R.id.btnBlock:
				dismiss();
				if("freeze".equals(dataList.get(position).get("eq_state"))){
					mJYDHttpRequest.doAlterShareKey("unfreeze",new Integer(""+dataList.get(position).get("eq_biz_id")));
				}else{
					mJYDHttpRequest.doAlterShareKey("freeze",new Integer(""+dataList.get(position).get("eq_biz_id")));
				}
				break;
			case R.id.btnDelete:
				dismiss();
				// Delete sends the same alter request with the "delete" operation.
				mJYDHttpRequest.doAlterShareKey("delete",new Integer(""+dataList.get(position).get("eq_biz_id")));
				break;
			default:
				break;
			}
		}
		
		@Override
		public void dismiss() {
			super.dismiss();
		}
	}
	
}

/*
 * Looks up a TT lock by the "id" intent extra and lists its dynamic passwords in a ListView, one
 * row per DynPassword from DeviceManager.getPassword keyed by the lock name. If the lock is not
 * found, the screen finishes at once with a "deviceNotFount" result. RecordAdapter binds each
 * row's password, creation time and a type label chosen by the record's unit code. Rows are tinted
 * red for the DELETED marker or state 1, and tapping a row shows its remark in a tip dialog. A
 * bottom-anchored settings dialog, shaped by the product's function flags, is also declared here.
 */
package com.drasalin.tt.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.base.util.AndroidUtil;
import com.base.util.ResourceUtil;
import com.base.util.StringUtil;
import com.base.widgets.StatusBarUtil;
import com.drasalin.elock.R;
import com.drasalin.elock.bean.DynPassword;
import com.drasalin.elock.dialog.Dialog_A_Tip;
import com.drasalin.elock.main.activity.MyBaseActivity;
import com.drasalin.elock.main.bean.Product;
import com.drasalin.elock.main.data.DataManager;
import com.drasalin.elock.main.data.DeviceManager;
import com.drasalin.tt.activity.bean.TTDevice;

import java.text.SimpleDateFormat;
import java.util.LinkedList;

/**
 * 设备动态密码列表
 */
public class Activity_TTLOCK_DynPasswordRecord   extends  MyBaseActivity	{
	TTDevice ttDevice;
	Product product;
	private ListView recordList;
	private RecordAdapter mRecordAdapter;
	TextView textActionbarTitle;
	View tip;

	/**
	 * Used for both the creation time and, for unit 7, the end date; the pattern is the
	 * timeFormat1 string, a space, then whatever AndroidUtil.getPointInTime() returns.
	 */
	SimpleDateFormat timeFormat = new SimpleDateFormat(getStr(R.string.timeFormat1)+" "+AndroidUtil.getPointInTime());

	public View.OnClickListener mOnClick = new View.OnClickListener()	{
		public void onClick(View v)	{
			if(v.getId()==R.id.btnBack)	{
				finish();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);

		// A missing or unknown "id" extra yields null here, which takes the early-exit branch
		// below.
		ttDevice = (TTDevice) DataManager.getTTDeviceData().get(getIntent().getStringExtra("id"));
		if(ttDevice==null)	{
			// Returning before init keeps the later callbacks, which all dereference ttDevice,
			// from running with a null device.
			setResult(RESULT_OK, new Intent().putExtra("deviceNotFount", true));
			forceFinish();
			return;
		}
		// Kept for Dialog_MoreSetting, which reads its function flags to choose which delete
		// buttons to show.
		product = DeviceManager.getProductByDevice(ttDevice);
		init(this, R.layout.tt_activity_password_record);
	}

	@Override
	protected void initView() {
		recordList = (ListView) findViewById(R.id.recordList);
		tip= findViewById(R.id.tip);
	}

	@Override
	protected void setActionBar() {
        StatusBarUtil.setWindowStatusBarColor(this, R.color.app_style);
		textActionbarTitle = (TextView) findViewById(R.id.textActionbarTitle);
		setTitle();
		findViewById(R.id.btnBack).setOnClickListener(mOnClick);
	}

	void setTitle() {
		// The alias wins when present; an empty alias falls back to the lock name.
		if (StringUtil.isEmptyString(ttDevice.getLockAlias()))
			textActionbarTitle.setText(ttDevice.getLockName());
		else
			textActionbarTitle.setText(ttDevice.getLockAlias());
	}

	/**
	 * Starts empty so getCount is 0 before initData, which replaces the whole list rather than
	 * filling this one.
	 */
	private LinkedList<DynPassword> dataList = new LinkedList<DynPassword>();

	@Override
	protected void initData() {
		dataList = DeviceManager.getPassword(ttDevice.getLockName().toString());
		mRecordAdapter = new RecordAdapter();
		recordList.setAdapter(mRecordAdapter);
		// The adapter is attached either way; only the empty-state tip view toggles.
		if(dataList.isEmpty()){
			tip.setVisibility(View.VISIBLE);
		}else{
			tip.setVisibility(View.GONE);
		}
	}

	private void showTipDialog(String tipStr) {
		// Created lazily on first tap and reused for every later remark.
		if (mDialog_A_Tip == null)
			mDialog_A_Tip = new Dialog_A_Tip(mContext, null);
		mDialog_A_Tip.show(tipStr, null);
	}

	@Override
	protected void setListener() {

	}

	public class RecordAdapter extends BaseAdapter implements View.OnClickListener,View.OnLongClickListener {
		private LayoutInflater mInflater = null;

		public RecordAdapter() {
			mInflater = LayoutInflater.from(Activity_TTLOCK_DynPasswordRecord.this);
		}

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Captured once from the first bound row, so a recycled view that was tinted red can be
		 * set back to the layout's own colour.
		 */
		Integer defaultColor;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.tt_activity_password_record_adapter, null);
				holder = new ViewHolder();
				holder.textPassword = (TextView) convertView.findViewById(R.id.textPassword);
				holder.textType = (TextView) convertView.findViewById(R.id.textType);
				holder.textTime = (TextView) convertView.findViewById(R.id.textTime);
				convertView.setTag(holder);
				// Listeners set only on fresh inflation stay with the recycled view, while the
				// holder carries per-row data.
				convertView.setOnLongClickListener(this);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Reassigned on every bind because a recycled view may now show a different position.
			holder.index = position;
			DynPassword bean = dataList.get(position);

			if (defaultColor == null)
				defaultColor = holder.textPassword.getCurrentTextColor();

			// Example: password "DELETED" or state 1 gives red; password "123456" with state 0
			// gives the captured default colour.
			if((DELETED.equals(bean.getPassword()))||(1==bean.getState()))
				holder.textPassword.setTextColor(ResourceUtil.getColor(R.color.baseRed));
			else
				holder.textPassword.setTextColor(defaultColor);

			holder.textPassword.setText(bean.getPassword());
			holder.textTime.setText(timeFormat.format(bean.getCreatedTime()));
			int time;
			holder.remark = bean.getRemark();
			// Units 1–4 insert the time count into their own format string, so unit 2 with time 3
			// formats time2 with 3; 5 is one-time, 6 permanent, 7 shows the end date, and any
			// other code shows the limit label.
			switch (bean.getUnit()) {
				case 1:
					time = bean.getTime();
					holder.textType.setText(String.format(getString(R.string.time1), time));
					break;
				case 2:
					time = bean.getTime();
					holder.textType.setText(String.format(getString(R.string.time2), time));
					break;
				case 3:
					time = bean.getTime();
					holder.textType.setText(String.format(getString(R.string.time3),time));
					break;
				case 4:
					time = bean.getTime();
					holder.textType.setText(String.format(getString(R.string.time4),time));
					break;
				case 5:
					holder.textType.setText(getString(R.string.oncePassword));
					break;
				case 6:
					holder.textType.setText(getString(R.string.permanentPassword));
					break;
				case 7:
					holder.textType.setText(timeFormat.format(bean.getEndDate()));
					break;
				default:
					holder.textType.setText(getString(R.string.limitPassword));
					break;
			}
			// Set on every bind; the remark it shows comes from the holder, which was just
			// refreshed.
			convertView.setOnClickListener(this);
			return convertView;
		}

		@Override
		public void onClick(View v) {
			// The tag is the ViewHolder stored at inflation, so this shows the remark of the row
			// last bound to this view.
			ViewHolder holder = (ViewHolder)v.getTag();

			showTipDialog(holder.remark);
		}

		@Override
		public boolean onLongClick(View v) {
			final ViewHolder holder = (ViewHolder)v.getTag();
			// Returning false leaves the long press unconsumed.
			return false;
		}

		public final class ViewHolder {
			public int index;
			public TextView textPassword;
			public TextView textType;
			public TextView textTime;
			public String remark;
		}
	}

	/****************************** 更多/ 设置 *****************************/
	private Dialog_MoreSetting mDialog_MoreSetting;
	/**
	 * Password text that marks a deleted record; such rows render red.
	 */
	public final String DELETED="DELETED";

	private Dialog_A_Tip mDialog_A_Tip;

	/**
	 * Bottom sheet with delete actions whose visibility depends on the product's function2 flags.
	 */
	public class Dialog_MoreSetting extends Dialog implements View.OnClickListener {
		View btnDeletePasswordOnce, btnDeletePassword, btnDeleteDynPassword;

		public Dialog_MoreSetting(Context context) {
			super(context, R.style.LoadingDialog);
			init(getContext());
		}

		private void init(Context context) {
			View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_dyn_password_setting, null);

			btnDeletePasswordOnce 	 		= contentView.findViewById(R.id.btnDeletePasswordOnce);
			btnDeletePassword				= contentView.findViewById(R.id.btnDeletePassword);

			btnDeleteDynPassword		= contentView.findViewById(R.id.btnDeleteDynPassword);

			btnDeletePasswordOnce.setOnClickListener(this);
			btnDeletePassword.setOnClickListener(this);
			btnDeleteDynPassword.setOnClickListener(this);

			// The fKR check comes first, so a product listing both flags gets the two password
			// buttons; with neither flag, the layout's own visibilities stand.
			if (product.getFunction2().contains(DeviceManager.fKR)) {
				btnDeletePasswordOnce.setVisibility(View.VISIBLE);
				btnDeletePassword.setVisibility(View.VISIBLE);
				btnDeleteDynPassword.setVisibility(View.GONE);
			}
			else if (product.getFunction2().contains(DeviceManager.fDeleteDyn)) {
				btnDeletePasswordOnce.setVisibility(View.GONE);
				btnDeletePassword.setVisibility(View.GONE);
				btnDeleteDynPassword.setVisibility(View.VISIBLE);
			}

			contentView.findViewById(R.id.btnCancel).setOnClickListener(this);

			getWindow().getAttributes().windowAnimations = R.style.animation;
			setCancelable(true);
			setCanceledOnTouchOutside(true);
			setContentView(contentView);
			// Full width, content height, no decor padding and bottom gravity make the dialog span
			// the screen's bottom edge.
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			getWindow().getDecorView().setPadding(0, 0, 0, 0);
			getWindow().setAttributes(lp);
			getWindow().setGravity(Gravity.BOTTOM);
		}

		/**
		 * The position argument is not used; this only shows the dialog.
		 */
		public void show(int position) {
			super.show();
		}

		@Override
		public void onClick(View v) {
			// Each delete button's block is empty, so a click only dismisses the dialog.
			switch (v.getId()) {

				case R.id.btnDeletePasswordOnce:{

				}dismiss();
					break;
				case R.id.btnDeletePassword:{

				}dismiss();
					break;
				case R.id.btnDeleteDynPassword: {

				}dismiss();
				case R.id.btnCancel:
					dismiss();
					break;
			}
		}

		@Override
		public void dismiss() {
			super.dismiss();
		}
	}


}

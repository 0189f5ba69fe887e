/*
 * Shows the shared keys of one lock device as a list and lets the user freeze, unfreeze or delete
 * any of them. onCreate resolves the device from the "id" extra, builds the screen and calls
 * getUserData, which requests the key list with request code 217. A successful reply replaces
 * dataList, which the adapter and both dialogs read by position, and refreshes the list. Tapping a
 * row opens a details dialog. Confirming it opens a bottom sheet whose actions send request 216,
 * and a successful 216 reloads the list from the server.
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
import com.base.util.StringUtil;
import com.base.widgets.StatusBarUtil;
import com.drasalin.elock.R;
import com.drasalin.elock.dialog.DialogListener;
import com.drasalin.elock.main.activity.MyBaseActivity;
import com.drasalin.elock.main.data.DataManager;
import com.drasalin.elock.main.net.HttpAction;
import com.drasalin.elock.main.net.HttpActionResponse;
import com.drasalin.tt.activity.bean.TTDevice;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Activity_TTLOCK_UserKey extends MyBaseActivity {

	ListView recordList;

	RecordAdapter mRecordAdapter;
	SimpleDateFormat sdf = new SimpleDateFormat(getStr(R.string.timeFormat1) + " " + AndroidUtil.getPointInTime());
	SimpleDateFormat sdf3 = new SimpleDateFormat(getStr(R.string.timeFormat1));

	TextView textActionbarTitle;
	Dialog_Confirmation mDialog_Confirmation;

	TTDevice ttDevice;

	View tip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// The device is looked up by the "id" extra. If it is missing, the activity finishes with
		// RESULT_OK and the "deviceNotFount" flag before init runs, so no view or adapter is ever
		// created.
		ttDevice = (TTDevice) DataManager.getTTDeviceData().get(getIntent().getStringExtra("id"));
		if (ttDevice == null) {
			setResult(RESULT_OK, new Intent().putExtra("deviceNotFount", true));
			forceFinish();
			return;
		}

		// getUserData runs only after init, because its reply ends in updateData, which uses tip
		// and mRecordAdapter.
		init(this, R.layout.tt_activity_user_key);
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
		findViewById(R.id.btnBack).setOnClickListener(this.mOnClick);
	}

	/**
	 * Prefers the alias and falls back to the lock name only when the alias is null or empty.
	 */
	void setTitle() {
		if (StringUtil.isEmptyString(ttDevice.getLockAlias())) {
			textActionbarTitle.setText(ttDevice.getLockName());
		} else {
			textActionbarTitle.setText(ttDevice.getLockAlias());
		}
	}

	public View.OnClickListener mOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btnBack:
					finish();
					break;
			}
		}
	};

	@Override
	protected void setListener() {
	}


	/**
	 * Holds one map per shared key, with "eq_" fields taken from the 217 reply. It is replaced as
	 * a whole on each load, so a stored position is only valid until the next reload.
	 */
	List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();

	@Override
	protected void initData() {

		mRecordAdapter = new RecordAdapter();
		recordList.setAdapter(mRecordAdapter);
	}

	/**
	 * Shows the empty-list tip only when no key came back, for example a reply with zero rows. The
	 * adapter is refreshed either way.
	 */
	protected void updateData() {
		if (dataList.isEmpty())
			tip.setVisibility(View.VISIBLE);
		else
			tip.setVisibility(View.GONE);
		mRecordAdapter.notifyDataSetChanged();
	}

	void getUserData() {
		mJYDHttpRequest.doGetShareKey();
	}


	/**
	 * Builds a new details dialog on every tap. Confirm opens the action sheet for the same index,
	 * and cancel only closes the dialog.
	 */
	void showDetailsDialog(final int index) {
		mDialog_Confirmation = new Dialog_Confirmation(mContext, new DialogListener() {
			@Override
			public void onConfirm(Integer requestCode, Object data) {
				new Dialog_MoreSetting(mContext, null).show(index);
			}

			@Override
			public void onCancel(Integer requestCode) {

			}
		});
		mDialog_Confirmation.show(index);
	}

	/**
	 * Read-only details popup for one key, sized to wrap its content. Its buttons forward to the
	 * DialogListener given at construction and then dismiss.
	 */
	public class Dialog_Confirmation extends Dialog
			implements View.OnClickListener {

		private TextView textUsername;
		private TextView textType;
		private TextView textState;
		private View timeBox;
		private TextView textDate1;
		private TextView textDate2;
		private TextView textTime0;
		private TextView textTime00;
		private TextView textTime1;
		private TextView textTime2;
		private TextView textTime3;
		private TextView textTime4;
		private View btnConfirm;
		private View btnCancel;

		private Integer requestCode;
		private DialogListener mDialogListener;

		public Dialog_Confirmation(Context context, DialogListener dialogListener) {
			super(context, R.style.LoadingDialog);
			init(getContext());
			this.setBtnListener(dialogListener);
		}

		private void init(Context context) {

			View view = LayoutInflater.from(context).inflate(R.layout.dialog_user_key_details, null);

			textUsername = (TextView) view.findViewById(R.id.textUsername);
			textType = (TextView) view.findViewById(R.id.textType);
			textState = (TextView) view.findViewById(R.id.textState);

			timeBox = view.findViewById(R.id.timeBox);
			textDate1 = (TextView) view.findViewById(R.id.textDate1);
			textDate2 = (TextView) view.findViewById(R.id.textDate2);
			textTime0 = (TextView) view.findViewById(R.id.textTime0);
			textTime00 = (TextView) view.findViewById(R.id.textTime00);
			textTime1 = (TextView) view.findViewById(R.id.textTime1);
			textTime2 = (TextView) view.findViewById(R.id.textTime2);
			textTime3 = (TextView) view.findViewById(R.id.textTime3);
			textTime4 = (TextView) view.findViewById(R.id.textTime4);


			btnConfirm = view.findViewById(R.id.btnConfirm);
			btnCancel = view.findViewById(R.id.btnCancel);

			btnConfirm.setOnClickListener(this);
			btnCancel.setOnClickListener(this);

			this.setContentView(view);

			WindowManager.LayoutParams wlp = this.getWindow().getAttributes();
			wlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
			wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			this.getWindow().setAttributes(wlp);
		}

		/**
		 * Fills every field from dataList at the given index before showing. Each field it reads
		 * must be present and non-null, since toString is called on it. Key type "1" (permanent)
		 * hides the time box. Type "0" (time limited) shows the day range and three start/end time
		 * pairs. Any other type hides the box and leaves the type label without a base word.
		 */
		public void show(int index) {


			Map<String, Object> map = dataList.get(index);
			textUsername.setText(map.get("eq_username").toString());
			String type = "";
			if ("1".equals(map.get("eq_key_type").toString())) {
				type += getString(R.string.permanent);
				timeBox.setVisibility(View.GONE);
			} else if ("0".equals(map.get("eq_key_type").toString())) {
				type += getString(R.string.timeLimit);
				timeBox.setVisibility(View.VISIBLE);

				textDate1.setText(map.get("eq_start_day").toString());
				textDate2.setText(map.get("eq_end_day").toString());
				textTime0.setText(map.get("eq_start_time0").toString());
				textTime00.setText(map.get("eq_end_time0").toString());
				textTime1.setText(map.get("eq_start_time1").toString());
				textTime2.setText(map.get("eq_end_time1").toString());
				textTime3.setText(map.get("eq_start_time2").toString());
				textTime4.setText(map.get("eq_end_time2").toString());

			} else {
				timeBox.setVisibility(View.GONE);
			}

			if ("freeze".equals(map.get("eq_state").toString()))
				textState.setText(R.string.block);
			else
				textState.setText(R.string.apply);

			// The copy flag wins over the shareable flag, so only one of them is appended. For
			// example, type "0" with eq_isCopy "1" gives the time-limit label followed by ",
			// [copy] ".
			if ("1".equals(map.get("eq_isCopy").toString()))
				type += ", [" + getString(R.string.copy) + "] ";
			else if ("1".equals(map.get("eq_isShareable").toString()))
				type += ", [" + getString(R.string.shareable) + "] ";
			textType.setText(type);


			super.show();

		}

		public void setBtnListener(DialogListener dialogListener) {
			mDialogListener = dialogListener;
		}


		/**
		 * The listener is called before dismiss, because dismiss clears requestCode and the
		 * callback must still see its value.
		 */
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
						mDialogListener.onConfirm(requestCode, null);
					}
					dismiss();
					break;

			}
		}

		@Override
		public void dismiss() {
			requestCode = null;
			super.dismiss();
		}

	}

	/**
	 * Bottom action sheet for one key: it spans the full width, animates in, and closes on back or
	 * on an outside touch. Every button dismisses it before doing anything else.
	 */
	private class Dialog_MoreSetting extends Dialog implements View.OnClickListener {

		TextView btnBlock;

		int position;

		public Dialog_MoreSetting(Context context, DialogListener dialogListener) {
			super(context, R.style.LoadingDialog);
			init(getContext());
			this.setBtnListener(dialogListener);
		}

		private void init(Context context) {

			View view = LayoutInflater.from(context).inflate(R.layout.dialog_more_setting, null);


			btnBlock = ((TextView) view.findViewById(R.id.btnBlock));
			btnBlock.setOnClickListener(this);
			view.findViewById(R.id.btnDelete).setOnClickListener(this);
			view.findViewById(R.id.btnCancel).setOnClickListener(this);

			// The animation is written into the window attributes before setContentView. The same
			// attributes object is then resized and reapplied below.
			this.getWindow().getAttributes().windowAnimations = R.style.animation;
			this.setCancelable(true);
			this.setCanceledOnTouchOutside(true);

			this.setContentView(view);

			WindowManager.LayoutParams wlp = this.getWindow().getAttributes();
			wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
			wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;

			// Clearing the decor padding lets the MATCH_PARENT width reach the screen edges.
			this.getWindow().getDecorView().setPadding(0, 0, 0, 0);

			this.getWindow().setAttributes(wlp);
			this.getWindow().setGravity(Gravity.BOTTOM);
		}

		/**
		 * Keeps the position for onClick. The block button is labelled with the opposite of the
		 * current state, so a frozen key offers apply.
		 */
		public void show(int position) {
			this.position = position;
			if ("freeze".equals(dataList.get(position).get("eq_state")))
				btnBlock.setText(R.string.apply);
			else
				btnBlock.setText(R.string.block);

			super.show();

		}


		/**
		 * The listener argument is ignored. The sheet's actions go straight to mJYDHttpRequest.
		 */
		public void setBtnListener(DialogListener dialogListener) {
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btnBlock:
					dismiss();
					// The request toggles the state: a frozen key is sent "unfreeze" and any other
					// key is sent "freeze". eq_biz_id is turned into a string before parsing, so a
					// value of 42 becomes "42" and then Integer 42. A non-numeric value throws
					// NumberFormatException.
					if ("freeze".equals(dataList.get(position).get("eq_state")))
						mJYDHttpRequest.doAlterShareKey("unfreeze", new Integer("" + dataList.get(position).get("eq_biz_id")));
					else
						mJYDHttpRequest.doAlterShareKey("freeze", new Integer("" + dataList.get(position).get("eq_biz_id")));
					break;
				case R.id.btnDelete:
					dismiss();
					mJYDHttpRequest.doAlterShareKey("delete", new Integer("" + dataList.get(position).get("eq_biz_id")));
					break;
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


	/**
	 * One callback object serves both requests: 216 changes a key and 217 loads the list. Each
	 * request shows the loading dialog, and each of the three callbacks below dismisses it.
	 */
	private class JYDHttpActionRequest extends HttpActionResponse {

		private Integer[] userEkeyId;

		private void doAlterShareKey(final String type, final Integer id) {

			getLoading().show("");
			HttpAction.getInstance().doAlterShareKey(this, 216, type, id);
		}

		private void doGetShareKey() {

			getLoading().show("");
			// Asks only for keys of the lock whose id belongs to the device resolved in onCreate.
			HttpAction.getInstance().doGetTTShareKey(this, 217, ttDevice.getLockId(), 1);
		}

		@Override
		public void doResponseSuccess(final int requestCode, Object response) {
			super.doResponseSuccess(requestCode, response);
			getLoading().dismiss();
			// The list change and the refresh are posted together to the UI thread, so the adapter
			// never sees dataList change outside it.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					switch (requestCode) {
						case 216:
							alert(R.string.success);
							// After a successful freeze, unfreeze or delete, the whole list is
							// fetched again so rows show the server's current state.
							getUserData();
							break;
						case 217:
							// Clear and then addAll keeps the same list instance the adapter
							// reads. The reply is cast unchecked and is expected to hold maps.
							dataList.clear();
							dataList.addAll((List) response);
							updateData();
							break;
					}
				}
			});
		}

		@Override
		public void doResponseFalse(int requestCode, String errorInfo) {
			super.doResponseFalse(requestCode, errorInfo);
			getLoading().dismiss();
		}

		@Override
		public void doNoneResponse(int requestCode) {
			super.doNoneResponse(requestCode);
			getLoading().dismiss();
		}
	}

	/**
	 * Created with the activity, so it already exists when onCreate calls getUserData.
	 */
	private JYDHttpActionRequest mJYDHttpRequest = new JYDHttpActionRequest();

	/**
	 * Binds dataList rows to list items. A row click opens the details dialog for that row's
	 * position.
	 */
	public class RecordAdapter extends BaseAdapter implements View.OnClickListener {
		private LayoutInflater mInflater;

		public RecordAdapter() {
			this.mInflater = LayoutInflater.from(Activity_TTLOCK_UserKey.this);
		}

		public int getCount() {
			return dataList.size();
		}

		public Object getItem(int position) {
			return dataList.get(position);
		}

		public long getItemId(int position) {
			// Every row reports id 0, so the list cannot tell rows apart by id.
			return 0;
		}

		public View getView(final int index, View convertView, ViewGroup parent) {
			View view = null;
			ViewHolder holder;

			// Rows are recycled through the ViewHolder tag. holder.position is rewritten on every
			// bind, so a recycled row opens the details of the row it now shows.
			if (null == convertView) {
				view = mInflater.inflate(R.layout.tt_activity_user_key_adapter, null);
				holder = new ViewHolder();
				holder.textName = (TextView) view.findViewById(R.id.textName);
				holder.textType = (TextView) view.findViewById(R.id.textType);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}


			Map<String, Object> map = dataList.get(index);

			holder.position = index;

			holder.textName.setText(map.get("eq_username").toString());

			String type = "";
			// The label is built from bracketed parts. For example, type "1", eq_isShareable "1"
			// and state "freeze" give "[permanent] [shareable] [block] ". An unknown type adds no
			// type part.
			if ("1".equals(map.get("eq_key_type").toString())) {
				type += "[" + getString(R.string.permanent) + "] ";
			} else
				if ("0".equals(map.get("eq_key_type").toString())) {
					type += "[" + getString(R.string.timeLimit) + "] ";
					}

			if ("1".equals(map.get("eq_isCopy").toString()))
				type += "[" + getString(R.string.copy) + "] ";
			else if ("1".equals(map.get("eq_isShareable").toString()))
				type += "[" + getString(R.string.shareable) + "] ";

			if ("freeze".equals(map.get("eq_state").toString()))
				type += "[" + getString(R.string.block) + "] ";

			holder.textType.setText(type);

			// The whole row is the click target, and onClick finds the position through the holder
			// tag set above.
			view.setOnClickListener(this);
			return view;
		}

		public void onClick(View v) {
			ViewHolder holder = (ViewHolder) v.getTag();
			showDetailsDialog(holder.position);
		}

		public final class ViewHolder {
			public TextView textName;
			public TextView textType;
			public int position;
		}

	}




}

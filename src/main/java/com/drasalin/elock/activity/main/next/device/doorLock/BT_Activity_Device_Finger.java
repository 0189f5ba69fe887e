/*
 * Shows, edits and syncs the fingerprints enrolled on one Bluetooth door lock, kept in `dataList`
 * and saved through `DeviceManager.setDeviceFingerprint` after each change. A button or dialog
 * calls a `BluetoothResponse` method. If no link is up, that method posts its action code to a
 * handler, which starts a scan with a 5-second timeout. When the lock's `eq_id` is seen, it
 * connects, and `connectListener` calls the same method again, which then sends the command. Lock
 * callbacks run on the UI thread and update the list. `deleteQueue` is both the row selection in
 * edit mode and the queue of pending deletions, and `btnRightTag` says whether edit mode is on.
 */
package com.drasalin.elock.activity.main.next.device.doorLock;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.base.util.AndroidUtil;
import com.base.util.CommonUtils;
import com.base.util.MyMedia;
import com.base.util.ResourceUtil;
import com.base.util.StringUtil;
import com.base.widgets.StatusBarUtil;
import com.drasalin.elock.R;
import com.drasalin.elock.bean.Finger;
import com.drasalin.elock.dialog.DialogListener;
import com.drasalin.elock.dialog.Dialog_A_DateTime;
import com.drasalin.elock.dialog.Dialog_A_EditText;
import com.drasalin.elock.dialog.Dialog_AddFingerTip;
import com.drasalin.elock.main.activity.MyBaseActivity;
import com.drasalin.elock.main.bluetooth.BluetoothBaseResponse;
import com.drasalin.elock.main.bluetooth.BluetoothUtil;
import com.drasalin.elock.main.data.DataManager;
import com.drasalin.elock.main.data.DeviceManager;
import com.lannerix.bean.Fingerprint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class BT_Activity_Device_Finger extends MyBaseActivity {
	
	/**
	 * Device record looked up by `eq_id`; this screen reads its `eq_id`, `eq_name` and `eq_c_id`
	 * entries.
	 */
	Map<String, Object> device;
	ListView mListView;
	View viewFingerMenu, btnAddFinger, btnSynFinger, btnDelete;

	TextView textSelectSize, btnSelectAll, textEffectDate;
	View actionBar1, actionBar2, viewAddFinger;
	/**
	 * Filled in lazily by `updateView` the first time it runs after the adapter exists; 0 means
	 * not yet measured.
	 */
	private int viewFingerMenuHeight;
	TextView textActionbarTitle;
	/**
	 * Display format for effective dates. `BluetoothResponse` declares its own `sdf` with the
	 * lock's format, which hides this one inside that class.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat(getStr(R.string.timeFormat1) + " " + AndroidUtil.getPointInTime());
	EditText editUsername;
	RecordAdapter mRecordAdapter;
	/**
	 * One picker serves two callers: the add form passes a null request code, and the row menu
	 * passes the row index.
	 */
	Dialog_A_DateTime mDialog_A_DateTime;
	View btnRight;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		device = DataManager.getDeviceData().get(getIntent().getStringExtra("eq_id"));
		// When the eq_id from the intent is unknown, the activity returns RESULT_OK with a
		// deviceNotFount flag and closes before any layout is built.
		if (device == null) {
			setResult(RESULT_OK, new Intent().putExtra("deviceNotFount", true));
			forceFinish();
			return;
		}

		init(this, R.layout.activity_device_finger);
	}	
	
	@Override
	protected void initView() {
		mListView = (ListView) findViewById(R.id.list);
		View header = View.inflate(mContext, R.layout.activity_device_finger_title, null);
		// The header takes list position 0, so data row n sits at list position n + 1;
		// `updateSingle` relies on this shift.
		mListView.addHeaderView(header);
		viewFingerMenu = header.findViewById(R.id.viewFingerMenu);
		btnAddFinger = header.findViewById(R.id.btnAddFinger);
		btnSynFinger = header.findViewById(R.id.btnSynFinger);
		btnDelete = findViewById(R.id.btnDelete);
		textSelectSize = (TextView) findViewById(R.id.textSelectSize);
		actionBar1 = findViewById(R.id.actionBar1);
		actionBar2 = findViewById(R.id.actionBar2);
		btnSelectAll = (TextView) findViewById(R.id.btnSelectAll);
		viewAddFinger = findViewById(R.id.viewAddFinger);
		textEffectDate = (TextView) findViewById(R.id.textEffectDate);
		editUsername = (EditText) findViewById(R.id.editUsername);
	}
	
	@Override
	protected void setActionBar() {
		StatusBarUtil.setWindowStatusBarColor(this, R.color.app_style);
		textActionbarTitle = (TextView) findViewById(R.id.textActionbarTitle);
		setTitle();
		findViewById(R.id.btnBack).setOnClickListener(mOnClick);
		ImageView imgRight = (ImageView) findViewById(R.id.imgRight);
		imgRight.setImageDrawable(ResourceUtil.getDrawable(R.drawable.icon_setting));
		btnRight = findViewById(R.id.btnRight);
		btnRight.setOnClickListener(mOnClick);
	}

	/**
	 * Uses `eq_id` as the title when `eq_name` is empty. `eq_name` must exist in the map because
	 * `toString` is called on it.
	 */
	private void setTitle() {
		if (StringUtil.isEmptyString(device.get("eq_name").toString()))
			textActionbarTitle.setText(device.get("eq_id").toString());
		else
			textActionbarTitle.setText(device.get("eq_name").toString());
	}

	@Override
	protected void initData() {
		// The add form starts hidden. The tip dialog is built here because the Bluetooth callbacks
		// dismiss it without a null check.
		viewAddFinger.setVisibility(View.GONE);
		mDialog_AddFingerTip = new Dialog_AddFingerTip(mContext, null);
		// Loads the cached list so rows appear before any Bluetooth contact. This first
		// `updateView` call creates and sets the adapter.
		dataList = DeviceManager.getDeviceFingerprint(device.get("eq_id").toString());
		updateView(false);
		mDialog_A_DateTime = new Dialog_A_DateTime(mContext, new DialogListener() {
			@Override
			public void onConfirm(Integer requestCode, Object type) {
				// A non-null request code is a row index. It is dropped if the list has since
				// shrunk; for example, index 3 with 3 rows left is ignored.
				if (requestCode != null && requestCode >= dataList.size())
					return;
				// Null means the add form's date field. The chosen millis go into the view tag,
				// which `btnStartFinger` and the next picker opening read.
				if (requestCode == null) {
					textEffectDate.setText(sdf.format(type));
					textEffectDate.setTag(type);
				} else {
					Finger editFinger = dataList.get(requestCode);
					// The picker hands back epoch millis. The row's `Finger` is passed as is, so a
					// successful edit updates that same list element.
					mBluetoothResponse.editFingerprint(editFinger, (Long) type);
				}
			}

			@Override
			public void onCancel(Integer requestCode) {
			}
		});
		mDialog_A_DateTime.hiddenMin();
		mDialog_A_DateTime.setMaxDate(2808573839999L);
	}

	@Override
	protected void setListener() {
		findViewById(R.id.btnCancel).setOnClickListener(mOnClick);
		btnSelectAll.setOnClickListener(mOnClick);
		btnAddFinger.setOnClickListener(mOnClick);
		btnSynFinger.setOnClickListener(mOnClick);
		btnDelete.setOnClickListener(mOnClick);
		// Long press deletes every fingerprint on the lock through `deleteAll`, whatever is
		// selected.
		btnDelete.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				mBluetoothResponse.deleteAll();
				return true;
			}
		});
		textEffectDate.setOnClickListener(mOnClick);
		findViewById(R.id.btnStartFinger).setOnClickListener(mOnClick);
	}

	View.OnClickListener mOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int vId = v.getId();
			if(vId == R.id.btnBack) {
				finish();
			} else if(vId == R.id.btnRight) {
				// Edit mode is only entered once connected; `editAll` scans and connects first
				// when needed.
				mBluetoothResponse.editAll();
			} else if(vId == R.id.btnCancel) {
				updateView(false);
			} else if(vId == R.id.btnSelectAll) {
				// Select-all toggles. If not every row is selected, the queue is refilled with all
				// rows; if all are, it is cleared. With 5 rows and 2 selected, the queue becomes
				// 5; with 5 of 5, it becomes 0.
				if (dataList.size() == 0)
					return;
				if (mBluetoothResponse.deleteQueue.size() != dataList.size()) {
					mBluetoothResponse.deleteQueue.clear();
					for (Finger finger : dataList) {
						mBluetoothResponse.deleteQueue.add(finger);
					}
				} else {
					mBluetoothResponse.deleteQueue.clear();
				}
				mRecordAdapter.notifyDataSetChanged();
				updateSize();
			} else if(vId == R.id.btnSynFinger) {
				mBluetoothResponse.synFinger();
			} else if(vId == R.id.btnDelete) {
				mBluetoothResponse.deleteFinger();
			} else if(vId == R.id.btnAddFinger) {
				initFingerSetting();
			} else if(vId == R.id.textEffectDate) {
				// The picker opens at the form's current date, and nothing earlier than now can be
				// chosen.
				mDialog_A_DateTime.setMinDate(System.currentTimeMillis(), (Long) textEffectDate.getTag());
				mDialog_A_DateTime.show(getString(R.string.selectEffectDate), null);
			} else if(vId == R.id.btnStartFinger) {
				// A blank name does nothing. The new `Finger` has no number, which makes
				// `editFingerprint` take the enroll path.
				String username = editUsername.getText().toString().trim();
				if (StringUtil.isEmptyString(username))
					return;
				AndroidUtil.hiddenInput(BT_Activity_Device_Finger.this);
				Finger finger = new Finger();
				finger.setUsername(username);
				mBluetoothResponse.editFingerprint(finger, (Long) textEffectDate.getTag());
			}
		}
	};

	/**
	 * True while in edit (selection) mode. It controls checkbox visibility, whether row taps
	 * toggle selection, the counter text, and whether long press opens the row menu.
	 */
	private boolean btnRightTag = false;
	/**
	 * 初始化指纹设置信息
	 */
	private void initFingerSetting() {
		// The right button is hidden while the form is open so edit mode can't start over it;
		// `finishFingerSetting` shows it again.
		btnRight.setVisibility(View.INVISIBLE);
		viewAddFinger.setVisibility(View.VISIBLE);
		// The default effective date is five years from now, cut down to the whole hour. For
		// example, 14:37:12 becomes 14:00:00 on the same date five years later.
		Calendar instance = Calendar.getInstance();
		instance.set(Calendar.YEAR, instance.get(Calendar.YEAR) + 5);
		instance.set(Calendar.MINUTE, 0);
		instance.set(Calendar.SECOND, 0);
		instance.set(Calendar.MILLISECOND, 0);
		Long effectDate = instance.getTime().getTime();
		textEffectDate.setTag(instance.getTime().getTime());
		textEffectDate.setText(sdf.format(effectDate));
		editUsername.setText("");
		AndroidUtil.lastEditText(editUsername);
		AndroidUtil.showInput(mContext, 300);
	}

	/**
	 * 完成指纹设置
	 */
	private void finishFingerSetting() {
		btnRight.setVisibility(View.VISIBLE);
		viewAddFinger.setVisibility(View.GONE);
	}

	@Override
	public void finish() {
		// Back first closes an open add form. Only a second back disconnects Bluetooth and leaves
		// the screen.
		if (viewAddFinger.getVisibility() == View.VISIBLE) {
			finishFingerSetting();
		} else {
			mBluetoothUtil.stopScanAndDisconnect();
			super.finish();
		}
	}

	/**
	 * 更新视图
	 */
	private void updateView(boolean enable) {
		// Each mode change empties `deleteQueue`, so entering or leaving edit mode starts with
		// nothing selected. The list is sorted here with `Finger`'s own ordering.
		btnRightTag = enable;
		mBluetoothResponse.deleteQueue.clear();
		Collections.sort(dataList);
		if (mRecordAdapter == null) {
			mRecordAdapter = new RecordAdapter();
			mListView.setAdapter(mRecordAdapter);
		} else {
			mRecordAdapter.notifyDataSetChanged();
			if (viewFingerMenuHeight == 0)
				viewFingerMenuHeight = viewFingerMenu.getHeight();
			// Slides the delete bar in (`translationY` 0) over 150 ms when enabling. When
			// disabling, it slides it down by its own height over 450 ms (300 × 0.5 and 300 ×
			// 1.5).
			btnDelete.animate().setDuration((int)(animatorTime * (enable ? 0.5 : 1.5))).setListener(mAnimatorListener).translationY(enable ? 0 : btnDelete.getHeight());
			if (!enable) {
				viewFingerMenu.setVisibility(View.VISIBLE);
				mListView.setPadding(0, 0, 0, 0);
			} else {
				viewFingerMenu.setVisibility(View.GONE);
			}
		}
		// `actionBar2` is the selection bar, holding the cancel, select-all and counter controls.
		actionBar1.setVisibility(enable ? View.GONE : View.VISIBLE);
		actionBar2.setVisibility(enable ? View.VISIBLE : View.GONE);
		updateSize();
	}

	/**
	 * 更新已选数量
	 */
	private void updateSize() {
		// Outside edit mode the counter and select-all label are left as they are. With an empty
		// list both sizes are 0, so the label reads deselect-all.
		if (btnRightTag) {
			textSelectSize.setText(String.format(getString(R.string.selected), mBluetoothResponse.deleteQueue.size(), dataList.size()));
			if (mBluetoothResponse.deleteQueue.size() == dataList.size())
				btnSelectAll.setText(R.string.deselectAll);
			else
				btnSelectAll.setText(R.string.selectAll);
		}
	}

	private int animatorTime = 300;
	private Animator.AnimatorListener mAnimatorListener = new Animator.AnimatorListener() {
		@Override
		public void onAnimationStart(Animator animation) {
		}
		@Override
		public void onAnimationRepeat(Animator animation) {
		}
		@Override
		public void onAnimationEnd(Animator animation) {
		}
		@Override
		public void onAnimationCancel(Animator animation) {
		}
	};

	/**
	 * The adapter reads this field on every call, so the places that assign a new list here (sync,
	 * enroll) take effect after `notifyDataSetChanged`.
	 */
	private List<Finger> dataList = new ArrayList<>();

	/**
	 * One row per `Finger`. The adapter also handles row taps (toggle selection) and long presses
	 * (row menu) through `viewBox`.
	 */
	public class RecordAdapter extends BaseAdapter implements View.OnClickListener, View.OnLongClickListener {

		private LayoutInflater mInflater;

		public RecordAdapter() {
			mInflater = LayoutInflater.from(mContext);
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mViewHolder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.activity_device_finger_adapter, null);
				mViewHolder = new ViewHolder();
				mViewHolder.textPassword = (TextView) convertView.findViewById(R.id.textPassword);
				mViewHolder.textType = (TextView) convertView.findViewById(R.id.textType);
				mViewHolder.textTime = (TextView) convertView.findViewById(R.id.textTime);
				mViewHolder.checkbox = (ImageView) convertView.findViewById(R.id.checkbox);
				mViewHolder.viewBox = convertView.findViewById(R.id.viewBox);
				convertView.setTag(mViewHolder);
				// Listeners are attached once per inflated row. The position tag is reset on every
				// bind below, because recycled rows change position.
				mViewHolder.viewBox.setOnClickListener(this);
				mViewHolder.viewBox.setOnLongClickListener(this);
			} else {
				mViewHolder = (ViewHolder) convertView.getTag();
			}
			mViewHolder.viewBox.setTag(position);
			Finger bean = dataList.get(position);
			mViewHolder.textPassword.setText(bean.getUsername());
			mViewHolder.textType.setText(CommonUtils.autoGeneric0Before(bean.getFingerNo() + "", 3));
			mViewHolder.textTime.setText(sdf.format(bean.getEffectTime()));
			mViewHolder.checkbox.setVisibility(btnRightTag ? View.VISIBLE : View.GONE);
			// A row is checked when its `Finger` is in `deleteQueue`; membership depends on
			// `Finger.equals`.
			mViewHolder.checkbox.setImageDrawable(ResourceUtil.getDrawable(mBluetoothResponse.deleteQueue.contains(bean) ? R.drawable.checkbox2 : R.drawable.checkbox1));
			return convertView;
		}

		/**
		 * Redraws just one visible checkbox instead of rebinding the whole list. Data position 2
		 * becomes list position 3; with first visible position 1, that is child 2. Rows off screen
		 * are skipped, since `getView` redraws them from `deleteQueue` later.
		 */
		private void updateSingle(int position, boolean isChecked) {
			if (mListView.getHeaderViewsCount() >= 0)
				position++;
			int start = mListView.getFirstVisiblePosition();
			int end = mListView.getLastVisiblePosition();
			if (position >= start && position <= end) {
				View view = mListView.getChildAt(position - start);
				ImageView checkbox = (ImageView) view.findViewById(R.id.checkbox);
				checkbox.setVisibility(btnRightTag ? View.VISIBLE : View.GONE);
				checkbox.setImageDrawable(ResourceUtil.getDrawable(isChecked ? R.drawable.checkbox2 : R.drawable.checkbox1));
			}
		}

		@Override
		public void onClick(View v) {
			// Taps only toggle selection in edit mode; the tagged position indexes `dataList`
			// directly.
			if (!btnRightTag)
				return;
			Integer position = (Integer) v.getTag();
			boolean isChecked = mBluetoothResponse.deleteQueue.contains(dataList.get(position));
			if (!isChecked)
				mBluetoothResponse.deleteQueue.add(dataList.get(position));
			else
				mBluetoothResponse.deleteQueue.remove(dataList.get(position));
			updateSingle(position, !isChecked);
			updateSize();
		}

		@Override
		public boolean onLongClick(View v) {
			// The row menu is built on first use and reused, with the row index passed on each
			// show. Returning false doesn't consume the event, but the following tap is ignored
			// outside edit mode.
			if (!btnRightTag) {
				if (mDialog_MoreSetting == null)
					mDialog_MoreSetting = new Dialog_MoreSetting(mContext, null);
				int position = (Integer) v.getTag();
				mDialog_MoreSetting.show(position);
			}
			return false;
		}

		public final class ViewHolder {
			public TextView textPassword, textType, textTime;
			public ImageView checkbox;
			public View viewBox;
		}
	}

	private Dialog_AddFingerTip mDialog_AddFingerTip;
	private BluetoothUtil mBluetoothUtil = BluetoothUtil.getInstance();
	private BluetoothResponse mBluetoothResponse = new BluetoothResponse();
	/**
	 * Each action method has two branches. Connected, it sends the command and records
	 * `actionType`. Not connected, it posts its action code, and after connecting
	 * `connectListener` calls it again.
	 */
	private class BluetoothResponse extends BluetoothBaseResponse {
		private boolean isConnect = false;
		final int ACTION_SCAN_TIME_OUT = 1;
		final int ACTION_SCAN_EDIT_ALL = 2;
		final int ACTION_SCAN_ADD_FINGER = 3;
		final int ACTION_SCAN_EDIT_FINGER = 4;
		final int ACTION_SCAN_DELETE_FINGER = 5;
		final int ACTION_SCAN_DELETE_ALL = 6;
		final int ACTION_SCAN_SYN_FINGER = 7;
		/**
		 * A scan request starts the scan and arms a 5-second timeout, which `leScanListener`
		 * removes once it sees the device. On timeout `actionType` is reset, so a late connection
		 * replays nothing.
		 */
		Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case ACTION_SCAN_TIME_OUT:
					actionType = 0;
					mBluetoothUtil.stopScanAndDisconnect();
					getLoading().dismiss();
					alert(R.string.deviceNotFind);
					break;
				case ACTION_SCAN_EDIT_ALL:
				case ACTION_SCAN_ADD_FINGER:
				case ACTION_SCAN_EDIT_FINGER:
				case ACTION_SCAN_DELETE_FINGER:
				case ACTION_SCAN_DELETE_ALL:
				case ACTION_SCAN_SYN_FINGER:
					// If permissions or Bluetooth aren't ready, the request is dropped and the
					// user has to tap again.
					if (!mBluetoothUtil.checkPermissionsAndOpen(BT_Activity_Device_Finger.this))
						return;
					actionType = msg.what;
					getLoading().show(getString(R.string.connecting));
					mBluetoothUtil.start(BT_Activity_Device_Finger.this, mBluetoothResponse);
					mHandler.sendEmptyMessageDelayed(ACTION_SCAN_TIME_OUT, 5000);
					break;
				}
			}
		};
		int actionType = 0;
		void editAll() {
			if (isConnect) {
				BT_Activity_Device_Finger.this.updateView(true);
			} else {
				mHandler.sendEmptyMessage(ACTION_SCAN_EDIT_ALL);
			}
		}
		void synFinger() {
			if (isConnect) {
				getLoading().show(getString(R.string.synchronizing));
				actionType = ACTION_SCAN_SYN_FINGER;
				mBluetoothUtil.queryFinger(device.get("eq_c_id").toString());
			} else {
				mHandler.sendEmptyMessage(ACTION_SCAN_SYN_FINGER);
			}
		}
		// 编辑指纹
		Finger editFinger;
		Long editFingerDate;
		void editFingerprint(Finger finger, Long effectTime) {
			editFinger = finger;
			editFingerDate = effectTime;
			// A null number means a new enrollment from the add form; otherwise it is a date
			// change to an existing row.
			if (editFinger.getFingerNo() == null) {
				if (isConnect) {
					getLoading().show(getString(R.string.adding));
					actionType = ACTION_SCAN_ADD_FINGER;
					mBluetoothUtil.setFinger(device, new Date(editFingerDate));
				} else {
					mHandler.sendEmptyMessage(ACTION_SCAN_ADD_FINGER);
				}
			} else {
				if (isConnect) {
					getLoading().show(getString(R.string.editing));
					actionType = ACTION_SCAN_EDIT_FINGER;
					mBluetoothUtil.editFinger(device, editFinger.getFingerNo(), new Date(editFingerDate));
				} else {
					mHandler.sendEmptyMessage(ACTION_SCAN_EDIT_FINGER);
				}
			}
		}
		// 删除指纹
		Finger deleteFinger;
		/**
		 * Holds the selection and drives deletion. Each success in `onDeleteFingerprint` calls
		 * `deleteFinger` again, so commands go out one at a time. With 3 selected, three delete
		 * commands are sent, then a fourth poll returns null and closes the loading dialog.
		 */
		Queue<Finger> deleteQueue = new LinkedList<Finger>();
		void deleteFinger() {
			// Runs before `poll`, so the counter still includes the finger about to be deleted.
			updateSize();
			if (isConnect) {
				deleteFinger = deleteQueue.poll();
				if (deleteFinger != null) {
					getLoading().show(getString(R.string.deleting));
					actionType = ACTION_SCAN_DELETE_FINGER;
					mBluetoothUtil.deleteFinger(device.get("eq_c_id").toString(), deleteFinger.getFingerNo());
				} else {
					getLoading().dismiss();
				}
			} else {
				mHandler.sendEmptyMessage(ACTION_SCAN_DELETE_FINGER);
			}
		}
		void deleteAll() {
			if (isConnect) {
				getLoading().show(getString(R.string.deleting));
				actionType = ACTION_SCAN_DELETE_ALL;
				// Sends number 0 with `ACTION_SCAN_DELETE_ALL`; `onDeleteFingerprint` uses that
				// action type to clear the whole list.
				mBluetoothUtil.deleteFinger(device.get("eq_c_id").toString(), 0);
			} else {
				mHandler.sendEmptyMessage(ACTION_SCAN_DELETE_ALL);
			}
		}
		@Override
		public synchronized void leScanListener(final String address, String eq_id) {
			super.leScanListener(address, eq_id);
			// `isConnect` is set before the connection completes, so it means connecting or
			// connected, and further scan hits are ignored.
			if (isConnect)
				return;
			if (eq_id != null && eq_id.equals(device.get("eq_id").toString())) {
				mHandler.removeMessages(ACTION_SCAN_TIME_OUT);
				BT_Activity_Device_Finger.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						isConnect = true;
						mBluetoothUtil.connect(address, mBluetoothResponse);
					}
				});
				
			}
		}
		@Override
		public void connectListener(String address, String eq_c_id) {
			super.connectListener(address, eq_c_id);
			BT_Activity_Device_Finger.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Closes the connecting dialog; the replayed action shows its own.
					getLoading().dismiss();
					switch (actionType) {
					case ACTION_SCAN_EDIT_ALL:
						editAll();
						break;
					case ACTION_SCAN_ADD_FINGER:
						editFingerprint(editFinger, editFingerDate);
						break;
					case ACTION_SCAN_EDIT_FINGER:
						editFingerprint(editFinger, editFingerDate);
						break;
					case ACTION_SCAN_DELETE_FINGER:
						deleteFinger();
						break;
					case ACTION_SCAN_DELETE_ALL:
						deleteAll();
						break;
					case ACTION_SCAN_SYN_FINGER:
						synFinger();
						break;
					default:
						break;
					}
				}
			});
		}
		@Override
		public void disconnectListener(String address, String eq_c_id) {
			super.disconnectListener(address, eq_c_id);
			BT_Activity_Device_Finger.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Clearing `isConnect` makes the next action scan again.
					isConnect = false;
					mDialog_AddFingerTip.dismiss();
					getLoading().dismiss();
				}
			});
		}
		@Override
		public void deviceClose(String address, String eq_c_id) {
			super.deviceClose(address, eq_c_id);
			BT_Activity_Device_Finger.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					isConnect = false;
					mDialog_AddFingerTip.dismiss();
					getLoading().dismiss();
				}
			});
		}
		@Override
		public void connectFailListener(int status, String eq_c_id) {
			super.connectFailListener(status, eq_c_id);
			BT_Activity_Device_Finger.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					isConnect = false;
					mDialog_AddFingerTip.dismiss();
					getLoading().dismiss();
					alert(R.string.connectOnFail);
				}
			});
		}
		@Override
		public void onUnknownError() {
			super.onUnknownError();
			BT_Activity_Device_Finger.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mBluetoothUtil.stopScanAndDisconnect();
					alert(R.string.unknownError);
				}
			});
		}
		/**
		 * Parses the date strings sent by the lock, with `SimpleDateFormat`'s two-digit year
		 * handling. For example, "27061509" gives 15 June 2027, 09:00, in the local time zone.
		 */
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHH");
		@Override
		public void onSetFingerprint(final int result, final Fingerprint finger) {
			super.onSetFingerprint(result, finger);
			BT_Activity_Device_Finger.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getLoading().dismiss();
					// Result 0 asks for the first finger press, 1 means enrollment finished, and
					// any other value is an error code shown after disconnecting.
					if (result == 0) {
						MyMedia.play(R.raw.press_finger);
						mDialog_AddFingerTip.show(R.string.fingerStep1, null);
					} else if (result == 1) {
						mDialog_AddFingerTip.dismiss();
						finishFingerSetting();
						List<Finger> add = new ArrayList<Finger>();
						try {
							// The new entry takes the lock's id and date plus the typed name, and
							// goes first. It stays on top until `updateView` sorts the list.
							add.add(new Finger(finger.getId(), editFinger.getUsername(), sdf.parse(finger.getDate()).getTime(), System.currentTimeMillis()));
							add.addAll(dataList);
						} catch (ParseException e) {
							e.printStackTrace();
							// If the date can't be parsed, the form and tip are already closed but
							// the list is left unchanged.
							return;
						}
						dataList = add;
						DeviceManager.setDeviceFingerprint(device, dataList);
						mRecordAdapter.notifyDataSetChanged();
					} else {
						mBluetoothUtil.stopScanAndDisconnect();
						alertErrorCode(result);
					}
				}
			});
		}
		@Override
		public void onProgressFingerprint(final int result, final boolean validStatus, int complete) {
			super.onProgressFingerprint(result, validStatus, complete);
			BT_Activity_Device_Finger.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A valid first read asks for the second press.
					if (result == 0 && validStatus) {
						MyMedia.play(R.raw.press_finger_again);
						mDialog_AddFingerTip.show(R.string.fingerStep2, null);
					}
				}
			});
		}
		@Override
		public void onQueryFingerprint(final int result, final List<Fingerprint> list) {
			super.onQueryFingerprint(result, list);
			BT_Activity_Device_Finger.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Only results 0 and 1 count as success; anything else disconnects and shows
					// the code.
					if (result != 0 && result != 1) {
						getLoading().dismiss();
						mBluetoothUtil.stopScanAndDisconnect();
						alertErrorCode(result);
						return;
					}
					if (list != null) {
						// Replaces the local list with the lock's. Known fingers keep their name
						// and creation time; unknown ones are "unnamed". If the lock reports 4 and
						// 3 are known, the message shows 4 and 1. A single unparsable date aborts
						// the sync and keeps the old list.
						List<Finger> temp = new ArrayList<Finger>();
						int index = 0, newIndex = 0;
						for (Fingerprint finger : list) {
							index++;
							try {
								Finger fin = new Finger(finger.getId(), getString(R.string.unnamed), sdf.parse(finger.getDate()).getTime(), System.currentTimeMillis());
								// Matches through `Finger.equals` on a freshly built object.
								int indexof = dataList.indexOf(fin);
								if (indexof != -1) {
									fin.setUsername(dataList.get(indexof).getUsername());
									fin.setCreateTime(dataList.get(indexof).getCreateTime());
								} else {
									newIndex++;
								}
								temp.add(fin);
							} catch (ParseException e) {
								e.printStackTrace();
								alert(R.string.dataSynFail);
								mBluetoothUtil.stopScanAndDisconnect();
								getLoading().dismiss();
								return;
							}
						}
						alert(String.format(getString(R.string.syncFingerprintInfo), index, newIndex));
						dataList = temp;
						DeviceManager.setDeviceFingerprint(device, dataList);
						getLoading().dismiss();
						Collections.sort(dataList);
						mRecordAdapter.notifyDataSetChanged();
					}
				}
			});
		}
		@Override
		public void onDeleteFingerprint(final int result) {
			super.onDeleteFingerprint(result);
			BT_Activity_Device_Finger.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (result == 0) {
						// For delete-all, the selection and the list are both emptied.
						if (actionType == ACTION_SCAN_DELETE_ALL) {
							deleteQueue.clear();
							updateSize();
							dataList.clear();
							DeviceManager.setDeviceFingerprint(device, dataList);
							mRecordAdapter.notifyDataSetChanged();
							getLoading().dismiss();
						} else {
							if (deleteFinger != null) {
								// The finished deletion is removed locally, then `deleteFinger`
								// sends the next queued one or ends the run.
								dataList.remove(deleteFinger);
								DeviceManager.setDeviceFingerprint(device, dataList);
								mRecordAdapter.notifyDataSetChanged();
							}
							deleteFinger();
						}
					} else {
						getLoading().dismiss();
						mBluetoothUtil.stopScanAndDisconnect();
						mRecordAdapter.notifyDataSetChanged();
						alertErrorCode(result);
					}
				}
			});
		}
		@Override
		public void onEditFingerprint(final int result) {
			super.onEditFingerprint(result);
			BT_Activity_Device_Finger.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getLoading().dismiss();
					if (result == 0) {
						if (editFinger != null) {
							// `editFinger` is the same object held in `dataList`, so setting its
							// date in place and saving `dataList` records the change.
							editFinger.setEffectTime(editFingerDate);
							DeviceManager.setDeviceFingerprint(device, dataList);
							mRecordAdapter.notifyDataSetChanged();
						}
					} else {
						mBluetoothUtil.stopScanAndDisconnect();
						mRecordAdapter.notifyDataSetChanged();
						alertErrorCode(result);
					}
				}
			});
		}
		
	}

	private Dialog_MoreSetting mDialog_MoreSetting;

	/**
	 * Bottom sheet with row actions for the row index given to `show`: rename, or reset the
	 * effective date.
	 */
	public class Dialog_MoreSetting extends Dialog implements View.OnClickListener {
		View btnRename, resetEffectDate;
		Integer requestCode;
		public Dialog_MoreSetting(Context context, DialogListener dialogListener) {
			super(context, R.style.LoadingDialog);
			init(getContext());
			setBtnListener(dialogListener);
		}

		public void setBtnListener(DialogListener dialogListener) {

		}

		private void init(Context context) {
			LayoutInflater mInflater = LayoutInflater.from(context);
			View viewDialog = mInflater.inflate(R.layout.dialog_more_setting_finger, null);
			btnRename = viewDialog.findViewById(R.id.btnRename);
			resetEffectDate = viewDialog.findViewById(R.id.resetEffectDate);
			btnRename.setOnClickListener(this);
			resetEffectDate.setOnClickListener(this);
			viewDialog.findViewById(R.id.btnCancel).setOnClickListener(this);
			// Slides in from the bottom at full width and wrap-content height, with the decor
			// padding removed.
			getWindow().getAttributes().windowAnimations = R.style.animation;
			setCancelable(true);
			setCanceledOnTouchOutside(true);
			setContentView(viewDialog);
			WindowManager.LayoutParams attributes = getWindow().getAttributes();
			attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
			attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
			getWindow().getDecorView().setPadding(0, 0, 0, 0);
			getWindow().setAttributes(attributes);
			getWindow().setGravity(Gravity.BOTTOM);
		}

		public void show(Integer requestCode) {
			this.requestCode = requestCode;
			super.show();
		}

		@Override
		public void onClick(View v) {
			int vId = v.getId();
			if(vId == R.id.btnRename) {
				dismiss();
				Dialog_A_EditText mDialog_A_EditText = new Dialog_A_EditText(mContext, new DialogListener() {
					@Override
					public void onConfirm(Integer requestCode, Object type) {
						// Blank names are ignored. The new name is written into the row's
						// `Finger`, then the list is saved and redrawn.
						String etGet = ((String) type).trim();
						if (StringUtil.isEmptyString(etGet))
							return;
						dataList.get(requestCode).setUsername(etGet);
						DeviceManager.setDeviceFingerprint(device, dataList);
						mRecordAdapter.notifyDataSetChanged();
					}

					@Override
					public void onCancel(Integer requestCode) {
					}
				});
				mDialog_A_EditText.textEditText(dataList.get(requestCode).getUsername(), "");
				mDialog_A_EditText.show(getString(R.string.rename), requestCode);
				AndroidUtil.lastEditText(mDialog_A_EditText.getEditText());
				AndroidUtil.showInput(mContext, 300);
			} else if(vId == R.id.btnCancel) {
				dismiss();
			} else if(vId == R.id.resetEffectDate) {
				dismiss();
				// Opens the shared picker with the row index as request code, starting at the
				// row's current date and bounded below by now. On confirm it calls
				// `editFingerprint` for that row.
				mDialog_A_DateTime.setMinDate(System.currentTimeMillis(), dataList.get(requestCode).getEffectTime());
				mDialog_A_DateTime.show(getString(R.string.selectEffectDate), requestCode);
			}
		}

		@Override
		public void dismiss() {
			super.dismiss();
		}

	}
}

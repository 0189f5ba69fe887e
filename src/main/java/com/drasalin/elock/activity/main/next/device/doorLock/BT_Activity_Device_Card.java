/*
 * Shows the cards stored for one lock device and handles adding, syncing, renaming and deleting
 * them over Bluetooth. The device map is found in DataManager by the "eq_id" intent extra, and the
 * card list is read from and written back to DeviceManager. Each lock operation goes through
 * BluetoothResponse. When no connection exists, it records the operation code in actionType, scans
 * with a 5-second timeout, connects to the device whose advertised name equals eq_id, and then
 * runs the recorded operation again. Result callbacks move to the UI thread, replace or edit
 * dataList and refresh RecordAdapter. Selection mode (btnRightTag) shows checkboxes and fills
 * deleteQueue, which deleteCard drains one card per lock round trip.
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
import com.base.util.ResourceUtil;
import com.base.util.StringUtil;
import com.base.widgets.StatusBarUtil;
import com.drasalin.elock.R;
import com.drasalin.elock.bean.Card;
import com.drasalin.elock.dialog.DialogListener;
import com.drasalin.elock.dialog.Dialog_A_DateTime;
import com.drasalin.elock.dialog.Dialog_A_EditText;
import com.drasalin.elock.main.activity.MyBaseActivity;
import com.drasalin.elock.main.bluetooth.BluetoothBaseResponse;
import com.drasalin.elock.main.bluetooth.BluetoothUtil;
import com.drasalin.elock.main.data.DataManager;
import com.drasalin.elock.main.data.DeviceManager;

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

public class BT_Activity_Device_Card extends MyBaseActivity {

	ListView mListView;
	View btnDelete, actionBar1, actionBar2, btnRight, viewFingerMenu, btnAddFinger, btnSynFinger;
	TextView btnSelectAll, textSelectSize, textActionbarTitle, textEffectDate;
	EditText editUsername;

	/**
	 * Formats the effect times in the list rows and in the add form, using a pattern built from a
	 * string resource plus AndroidUtil.getPointInTime(). Inside BluetoothResponse the name sdf
	 * refers to that class's own "yyMMddHH" parser instead.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat(getStr(R.string.timeFormat1) + " " + AndroidUtil.getPointInTime());
	View viewAddFinger;
	/**
	 * One listener handles every button on the screen and tells them apart by view id.
	 */
	View.OnClickListener mOnClick = new View.OnClickListener() {

		@SuppressWarnings("unchecked")
		@Override
		public void onClick(View v) {
			int i = v.getId();
			if (i == R.id.btnBack) {
				finish();
			} else if (i == R.id.btnRight) {
				// Enters selection mode, connecting to the lock first if needed.
				bluetoothResponse.editAll();

			} else if (i == R.id.btnCancel) {
				updateView(false);

			} else if (i == R.id.btnSelectAll) {
				// Toggles the selection. If some cards are unselected, every card is queued; if
				// all are already queued, the queue is emptied. With 3 cards and 1 selected, one
				// press selects all 3 and the next press selects none.
				if (dataList.size() == 0)
					return;
				if (deleteQueue.size() != dataList.size()) {
					deleteQueue.clear();
					for (Card card : dataList) {
						deleteQueue.add(card);
					}

				} else {
					deleteQueue.clear();
				}

				mRecordAdapter.notifyDataSetChanged();
				updateSize();

			} else if (i == R.id.btnSynFinger) {
				bluetoothResponse.synCard();

			} else if (i == R.id.btnDelete) {
				bluetoothResponse.deleteCard();

			} else if (i == R.id.btnAddFinger) {
				initFingerSetting();

			} else if (i == R.id.textEffectDate) {
				// The tag holds the Long effect date set by initFingerSetting or by the date
				// dialog. It is passed as the current value, with the present time as the lower
				// bound.
				mDialog_A_DateTime.setMinDate(System.currentTimeMillis(), (Long) textEffectDate.getTag());
				mDialog_A_DateTime.show(getString(R.string.selectEffectDate), null);

			} else if (i == R.id.btnStartFinger) {
				// An empty trimmed name aborts with no message. The new Card has no card number,
				// and editCard needs that to treat the request as an add.
				String username = editUsername.getText().toString().trim();
				if (StringUtil.isEmptyString(username))
					return;
				AndroidUtil.hiddenInput(BT_Activity_Device_Card.this);

				Card card = new Card();
				card.setUsername(username);

				bluetoothResponse.editCard(card, (Long) textEffectDate.getTag());
			}

		}
	};

	/**
	 * True while selection mode is active; the adapter and updateSize read it to decide whether
	 * checkboxes and counts are shown.
	 */
	boolean btnRightTag = false;
	int animatorTime = 300;
	int viewFingerMenuHeight;
	Animator.AnimatorListener mAnimatorListener = new Animator.AnimatorListener() {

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
	RecordAdapter mRecordAdapter;
	Map<String, Object> device;
	Dialog_MoreSetting mDialog_MoreSetting;
	/**
	 * Replaced as a whole in initData, onSetCard and onQueryCard. RecordAdapter therefore reads
	 * the field on every call and holds no reference to the list.
	 */
	List<Card> dataList = new ArrayList<Card>();
	Dialog_A_DateTime mDialog_A_DateTime;

	BluetoothUtil mBluetoothUtil = BluetoothUtil.getInstance();

	/**
	 * Set to true on the UI thread as soon as a matching scan result arrives, before the
	 * connection completes. Cleared on disconnect, close or connect failure. Decides whether an
	 * operation runs directly or starts a scan.
	 */
	boolean isConnect = false;

	@SuppressWarnings("unchecked")
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the id is unknown, the activity returns RESULT_OK with the deviceNotFount flag and
		// finishes without calling init.
		device = DataManager.getDeviceData().get(getIntent().getStringExtra("eq_id"));
		if (device == null) {
			setResult(RESULT_OK, new Intent().putExtra("deviceNotFount", true));
			forceFinish();
			return;
		}
		init(this, R.layout.activity_device_card);
	}

	@Override
	protected void initView() {
		mListView = (ListView) findViewById(R.id.list);
		View layout = View.inflate(mContext, R.layout.activity_device_card_title, null);
		mListView.addHeaderView(layout);
		viewFingerMenu = layout.findViewById(R.id.viewFingerMenu);
		btnAddFinger = layout.findViewById(R.id.btnAddFinger);
		btnSynFinger = layout.findViewById(R.id.btnSynFinger);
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

		((ImageView) findViewById(R.id.imgRight)).setImageDrawable(ResourceUtil.getDrawable(R.drawable.icon_setting));
		btnRight = findViewById(R.id.btnRight);
		btnRight.setOnClickListener(mOnClick);
	}

	private void setTitle() {
		// Uses eq_id as the title when the device name is an empty string.
		if (StringUtil.isEmptyString(device.get("eq_name").toString())) {
			textActionbarTitle.setText(device.get("eq_id").toString());
		} else {
			textActionbarTitle.setText(device.get("eq_name").toString());
		}
	}

	@Override
	protected void initData() {
		viewAddFinger.setVisibility(View.GONE);
		// Loads the stored cards. The first updateView call here creates the adapter instead of
		// animating.
		dataList = DeviceManager.getDeviceCard(device.get("eq_id").toString());
		updateView(false);
		mDialog_A_DateTime = new Dialog_A_DateTime(mContext, new DialogListener() {

			@SuppressWarnings("unchecked")
            @Override
			public void onConfirm(Integer requestCode, Object data) {
				// Only a null requestCode, which comes from the add form's date field, updates the
				// field. The picked value becomes the tag that btnStartFinger casts to Long.
				if (requestCode != null && requestCode >= dataList.size())
					return;
				if (requestCode == null) {
					textEffectDate.setText(sdf.format(data));
					textEffectDate.setTag(data);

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
		btnDelete.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Returning true consumes the long press, so the normal click handler does not run.
				bluetoothResponse.deleteAll();
				return true;
			}
		});
		textEffectDate.setOnClickListener(mOnClick);
		findViewById(R.id.btnStartFinger).setOnClickListener(mOnClick);
	}

	/**
	 * Opens the add form. The default effect date is now plus five years, with minutes, seconds
	 * and milliseconds set to zero and the hour kept. For example, 14:37:22.500 becomes
	 * 14:00:00.000 on the same day five years later. btnRight is hidden while the form is open.
	 */
	private void initFingerSetting() {
		btnRight.setVisibility(View.INVISIBLE);
		viewAddFinger.setVisibility(View.VISIBLE);
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + 5);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		Long time = calendar.getTime().getTime();
		textEffectDate.setTag(calendar.getTime().getTime());
		textEffectDate.setText(sdf.format(time));

		editUsername.setText("");
		// Focuses the name field and asks AndroidUtil to show the keyboard with a 300 argument.
		AndroidUtil.lastEditText(editUsername);
		AndroidUtil.showInput(mContext, 300);
	}

	void finishFingerSetting() {
		btnRight.setVisibility(View.VISIBLE);
		viewAddFinger.setVisibility(View.GONE);
	}

	@Override
	public void finish() {
		// Back first closes an open add form. Only a finish with the form hidden stops Bluetooth
		// and closes the activity.
		if (viewAddFinger.getVisibility() == View.VISIBLE) {
			finishFingerSetting();
		} else {
			mBluetoothUtil.stopScanAndDisconnect();
			super.finish();
		}
	}

	/**
	 * Holds the cards chosen for deletion. Membership checks use Card.equals. The queue is cleared
	 * on every updateView call, and deleteCard takes cards from its head.
	 */
	Queue<Card> deleteQueue = new LinkedList<Card>();

	/**
	 * Switches between normal and selection mode. The list is always re-sorted by Card's natural
	 * order. The first call only creates the adapter; later calls refresh it and slide btnDelete:
	 * to 0 over 150 ms when showing (300 × 0.5), or down by its own height over 450 ms when hiding
	 * (300 × 1.5).
	 */
	void updateView(boolean show) {
		this.btnRightTag = show;
		deleteQueue.clear();
		Collections.sort(dataList);
		if (mRecordAdapter == null) {
			mRecordAdapter = new RecordAdapter();
			mListView.setAdapter(mRecordAdapter);
		} else {
			mRecordAdapter.notifyDataSetChanged();
			if (viewFingerMenuHeight == 0) {
				viewFingerMenuHeight = viewFingerMenu.getHeight();
			}

			btnDelete.animate().translationY(show ? 0 : btnDelete.getHeight())
					.setDuration((int) (animatorTime * (show ? 0.5 : 1.5))).setListener(mAnimatorListener);
			// The header menu with add and sync is hidden in selection mode and shown again when
			// leaving it.
			if (!show) {
				viewFingerMenu.setVisibility(View.VISIBLE);
				mListView.setPadding(0, 0, 0, 0);
			} else {
				viewFingerMenu.setVisibility(View.GONE);
			}
		}
		actionBar1.setVisibility(show ? View.GONE : View.VISIBLE);
		actionBar2.setVisibility(show ? View.VISIBLE : View.GONE);
		updateSize();
	}

	/**
	 * Only updates while in selection mode. The label switches to "deselect all" when the queued
	 * count equals the list size, which also holds for an empty list (0 of 0).
	 */
	void updateSize() {
		if (btnRightTag) {
			textSelectSize.setText(String.format(getString(R.string.selected), deleteQueue.size(), dataList.size()));
			if (deleteQueue.size() == dataList.size()) {
				btnSelectAll.setText(R.string.deselectAll);
			} else {
				btnSelectAll.setText(R.string.selectAll);
			}
		}
	}

	private BluetoothResponse bluetoothResponse = new BluetoothResponse();

	/**
	 * Receives the lock callbacks and sequences each operation through scan, connect and command.
	 */
	private class BluetoothResponse extends BluetoothBaseResponse {
		/**
		 * Message codes. They double as the actionType values that connectListener uses to resume
		 * work after connecting.
		 */
		final int ACTION_SCAN_TIME_OUT = 1;
		final int ACTION_SCAN_EDIT_ALL = 2;
		final int ACTION_SCAN_ADD_FINGER = 3;
		final int ACTION_SCAN_DELETE_FINGER = 5;
		final int ACTION_SCAN_DELETE_ALL = 6;
		final int ACTION_SCAN_SYN_FINGER = 7;

		/**
		 * 0 means no operation is waiting for a connection; the scan timeout resets it to 0.
		 */
		int actionType = 0;
		Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// No matching device was found within the timeout, so the pending operation is
				// dropped, Bluetooth is stopped and the user is told.
				case ACTION_SCAN_TIME_OUT:
					actionType = 0;
					mBluetoothUtil.stopScanAndDisconnect();
					getLoading().dismiss();
					alert(R.string.deviceNotFind);
					break;
				case ACTION_SCAN_EDIT_ALL:
				case ACTION_SCAN_ADD_FINGER:
				case ACTION_SCAN_DELETE_FINGER:
				case ACTION_SCAN_DELETE_ALL:
				case ACTION_SCAN_SYN_FINGER:
					// If the permission or adapter check fails, nothing else happens: no scan, no
					// loading dialog and no timeout.
					if (mBluetoothUtil.checkPermissionsAndOpen(BT_Activity_Device_Card.this)) {
						actionType = msg.what;
						getLoading().show(getString(R.string.connecting));
						mBluetoothUtil.start(BT_Activity_Device_Card.this, bluetoothResponse);
						// This 5000 ms timeout is removed in leScanListener once the device is
						// seen.
						mHandler.sendEmptyMessageDelayed(ACTION_SCAN_TIME_OUT, 5000);
					}
					break;
				}
			}
		};

		void editAll() {
			if (isConnect) {
				updateView(true);
			} else {
				mHandler.sendEmptyMessage(ACTION_SCAN_EDIT_ALL);
			}
		}

		void synCard() {
			if (isConnect) {
				getLoading().show(getString(R.string.synchronizing));
				actionType = ACTION_SCAN_SYN_FINGER;
				// The reply arrives in onQueryCard.
				mBluetoothUtil.queryCard(device.get("eq_c_id").toString());
			} else {
				mHandler.sendEmptyMessage(ACTION_SCAN_SYN_FINGER);
			}

		}

		Card editFinger;
		Long editFingerDate;

		/**
		 * Saves both arguments so that connectListener can call this method again with them after
		 * connecting. Only cards without a card number, meaning new ones, are handled here.
		 */
		void editCard(Card editFinger, Long editFingerDate) {
			this.editFinger = editFinger;
			this.editFingerDate = editFingerDate;
			if (editFinger.getCardNo() == null) {
				if (isConnect) {
					getLoading().show(getString(R.string.adding));
					actionType = ACTION_SCAN_ADD_FINGER;
					mBluetoothUtil.setCard(device, new Date(this.editFingerDate));
				} else {
					mHandler.sendEmptyMessage(ACTION_SCAN_ADD_FINGER);
				}

			}
		}

		Card deleteFinger;

		/**
		 * Deletes one queued card per call. onDeleteCard calls this again after each success, so
		 * with cards A and B queued the order is: poll A, delete, remove A, poll B, delete, remove
		 * B, then poll returns null and the loading dialog closes. updateSize runs first, so the
		 * count shows what remains, including the card about to be taken.
		 */
		void deleteCard() {
			updateSize();
			if (isConnect) {
				deleteFinger = deleteQueue.poll();
				if (deleteFinger != null) {
					getLoading().show(getString(R.string.deleting));
					actionType = ACTION_SCAN_DELETE_FINGER;
					mBluetoothUtil.deleteCard(device.get("eq_c_id").toString(), deleteFinger.getCardNo());
				} else {
					getLoading().dismiss();
				}
			} else {
				mHandler.sendEmptyMessage(ACTION_SCAN_DELETE_FINGER);
			}
		}

		/**
		 * A null card number asks the lock to delete all cards. onDeleteCard tells this case apart
		 * by actionType.
		 */
		void deleteAll() {
			if (isConnect) {
				getLoading().show(getString(R.string.deleting));
				actionType = ACTION_SCAN_DELETE_ALL;
				mBluetoothUtil.deleteCard(device.get("eq_c_id").toString(), null);
			} else {
				mHandler.sendEmptyMessage(ACTION_SCAN_DELETE_ALL);
			}
		}

		@SuppressWarnings("deprecation")
        @Override
		public synchronized void leScanListener(final String uuid, final String name) {
			super.leScanListener(uuid, name);
			if (isConnect || name == null || !name.equals(device.get("eq_id").toString()))
				return;
			mHandler.removeMessages(ACTION_SCAN_TIME_OUT);
			runOnUiThread(new Runnable() {

				@SuppressWarnings("deprecation")
                @Override
				public void run() {
					// Set just before connect so that later scan results for the same device are
					// ignored.
					isConnect = true;
					mBluetoothUtil.connect(uuid, bluetoothResponse);
				}
			});
		}

		@Override
		public void connectListener(final String uuid, final String name) {
			super.connectListener(uuid, name);
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					getLoading().dismiss();
					switch (actionType) {
					case ACTION_SCAN_EDIT_ALL:
						editAll();
						break;
					case ACTION_SCAN_SYN_FINGER:
						synCard();
						break;
					case ACTION_SCAN_ADD_FINGER:
						editCard(editFinger, editFingerDate);
						break;
					case ACTION_SCAN_DELETE_FINGER:
						deleteCard();
						break;
					case ACTION_SCAN_DELETE_ALL:
						deleteAll();
						break;
					}
				}
			});
		}

		@Override
		public void disconnectListener(String uuid, String name) {
			super.disconnectListener(uuid, name);
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Cleared so that the next operation starts a new scan.
					isConnect = false;
					getLoading().dismiss();
				}
			});
		}

		@Override
		public void deviceClose(String uuid, String name) {
			super.deviceClose(uuid, name);
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					isConnect = false;
					getLoading().dismiss();
				}
			});
		}

		@Override
		public void connectFailListener(int code, String message) {
			super.connectFailListener(code, message);
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Also cleared here, so a retry scans again instead of using a connection that
					// does not exist.
					isConnect = false;
					getLoading().dismiss();
					alert(R.string.connectOnFail);
				}
			});
		}

		@Override
		public void onUnknownError() {
			super.onUnknownError();
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mBluetoothUtil.stopScanAndDisconnect();
					alert(R.string.unknownError);
				}
			});

		}

		/**
		 * Parses the lock's date strings as two-digit year, month, day and hour.
		 */
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHH");

		@Override
		public void onSetCard(final int result, final com.lannerix.bean.Card fingerInfo) {
			super.onSetCard(result, fingerInfo);
			runOnUiThread(new Runnable() {

				@SuppressWarnings("deprecation")
                @Override
				public void run() {
					getLoading().dismiss();
					if (result == 0 || result == 1) {
						if (fingerInfo != null) {

							finishFingerSetting();

							List<Card> newDataList = new ArrayList<Card>();
							try {
								newDataList.add(new Card(fingerInfo.getCardNo(), editFinger.getUsername(), sdf.parse(fingerInfo.getDate()).getTime(),
										System.currentTimeMillis()));
								newDataList.addAll(dataList);
							} catch (ParseException e) {
								e.printStackTrace();
								return;
							}
							dataList = newDataList;
							DeviceManager.setDeviceCard(device, dataList);
							mRecordAdapter.notifyDataSetChanged();
						}
					} else {
						mBluetoothUtil.stopScanAndDisconnect();
						alertErrorCode(result);
					}
				}
			});
		}

		@Override
		public void onQueryCard(final int result, final List<com.lannerix.bean.Card> cards) {
			super.onQueryCard(result, cards);
			runOnUiThread(new Runnable() {

				@SuppressWarnings("deprecation")
                @Override
				public void run() {
					if (result == 0 || result == 1) {
						if (cards != null) {
							int count = 0;
							int useCount = 0;
							List<Card> newDataList = new ArrayList<Card>();
							for (com.lannerix.bean.Card card : cards) {
								count++;
								try {
									Card finger = new Card(card.getCardNo(), BT_Activity_Device_Card.this.getString(R.string.unnamed), sdf.parse(card.getDate()).getTime(),
											System.currentTimeMillis());
									int index = dataList.indexOf(finger);
									if (index != -1) {
										finger.setUsername(dataList.get(index).getUsername());
										finger.setCreateTime(dataList.get(index).getCreateTime());
									} else {
										useCount++;
									}
									newDataList.add(finger);
								} catch (ParseException e) {
									// One unparsable date aborts the whole sync and leaves
									// dataList and storage unchanged.
									e.printStackTrace();
									alert(R.string.dataSynFail);
									return;
								}
                            }
                            alert(String.format(getString(R.string.syncFingerprintInfo), count, useCount));
                            dataList = newDataList;
                            DeviceManager.setDeviceCard(device, dataList);
                            getLoading().dismiss();
                            Collections.sort(dataList);
                            mRecordAdapter.notifyDataSetChanged();
                        }
                    } else {
                        getLoading().dismiss();
                        mBluetoothUtil.stopScanAndDisconnect();
                        alertErrorCode(result);
                    }
                }
            });
        }

        @Override
        public void onDeleteCard(final int result) {
            super.onDeleteCard(result);
            runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (result == 0) {
						if (actionType == ACTION_SCAN_DELETE_ALL) {
							deleteQueue.clear();
							updateSize();
							dataList.clear();
							DeviceManager.setDeviceCard(device, dataList);
							mRecordAdapter.notifyDataSetChanged();
							getLoading().dismiss();
							return;
						} else {

							if (deleteFinger != null) {
								dataList.remove(deleteFinger);
								DeviceManager.setDeviceCard(device, dataList);
								mRecordAdapter.notifyDataSetChanged();
							}
						}

						deleteCard();
					} else {
						getLoading().dismiss();
						mBluetoothUtil.stopScanAndDisconnect();
						mRecordAdapter.notifyDataSetChanged();
						alertErrorCode(result);
					}
				}
			});
		}

	}

	/**
	 * Binds dataList rows. Tapping a row toggles its selection in selection mode; a long press
	 * outside selection mode opens Dialog_MoreSetting.
	 */
	public class RecordAdapter extends BaseAdapter implements View.OnClickListener, View.OnLongClickListener {

		private LayoutInflater mInflater = LayoutInflater.from(mContext);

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
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.activity_device_card_adapter, null);

				holder = new ViewHolder();
				holder.textPassword = (TextView) convertView.findViewById(R.id.textPassword);
				holder.textType = (TextView) convertView.findViewById(R.id.textType);
				holder.textTime = (TextView) convertView.findViewById(R.id.textTime);
				holder.checkbox = (ImageView) convertView.findViewById(R.id.checkbox);
				holder.viewBox = convertView.findViewById(R.id.viewBox);
				convertView.setTag(holder);

				holder.viewBox.setOnClickListener(this);
				holder.viewBox.setOnLongClickListener(this);
			} else {

				holder = (ViewHolder) convertView.getTag();
			}
			holder.viewBox.setTag(position);
			Card data = dataList.get(position);
			holder.textPassword.setText(data.getUsername());
			holder.textType.setText(data.getCardNo());
			holder.textTime.setText(sdf.format(data.getEffectTime()));
			holder.checkbox.setVisibility(btnRightTag ? View.VISIBLE : View.GONE);
			// The checked icon reflects whether the card is queued in deleteQueue.
			holder.checkbox.setImageDrawable(ResourceUtil.getDrawable(deleteQueue.contains(data) ? R.drawable.checkbox2 : R.drawable.checkbox1));
			return convertView;
		}

		public final class ViewHolder {
			public View viewBox;
			public TextView textPassword, textType, textTime;
			public ImageView checkbox;
		}

		/**
		 * Redraws one visible row's checkbox without a full refresh. The data position is shifted
		 * by one for the header added in initView, because ListView positions count the header.
		 * Data position 0 becomes list position 1; if the first visible position is 0, that row is
		 * child 1.
		 */
		private void updateSingle(int position, boolean reverse) {
			if (mListView.getHeaderViewsCount() >= 0) {
				position = position + 1;
			}
			int firstVisiblePosition = mListView.getFirstVisiblePosition();
			int lastVisiblePosition = mListView.getLastVisiblePosition();

			if (position >= firstVisiblePosition && position <= lastVisiblePosition) {
				View convertView = mListView.getChildAt(position - firstVisiblePosition);
				ImageView view = (ImageView) convertView.findViewById(R.id.checkbox);
				view.setVisibility(btnRightTag ? View.VISIBLE : View.GONE);
				view.setImageDrawable(ResourceUtil.getDrawable(reverse ? R.drawable.checkbox2 : R.drawable.checkbox1));
			}
		}

		@Override
		public void onClick(View v) {
			// Taps have no effect outside selection mode.
			if (btnRightTag) {
				int position = (Integer) v.getTag();
				boolean remove = deleteQueue.contains(dataList.get(position));
				if (!remove) {
					deleteQueue.add(dataList.get(position));
				} else {
					deleteQueue.remove(dataList.get(position));
				}
				updateSingle(position, !remove);
				updateSize();
			}
		}

		@Override
		public boolean onLongClick(View v) {
			if (!btnRightTag) {
				if (mDialog_MoreSetting == null) {
					mDialog_MoreSetting = new Dialog_MoreSetting(mContext, null);
				}
				Integer requestCode = (Integer) v.getTag();
				mDialog_MoreSetting.show(requestCode);
			}
			return false;
		}
	}

	/**
	 * 其他设置
	 */
	public class Dialog_MoreSetting extends Dialog implements View.OnClickListener {
		/**
		 * Data position of the row the dialog was opened for; used as an index into dataList.
		 */
		Integer requestCode;

		public Dialog_MoreSetting(Context context, DialogListener mDialogListener) {
			super(context, R.style.LoadingDialog);

			init(getContext());
			setBtnListener(mDialogListener);
		}

		public void setBtnListener(DialogListener mDialogListener) {
		}

		View btnRename, resetEffectDate;

		/**
		 * Builds a full-width bottom sheet that closes on back or on a touch outside it.
		 */
		private void init(Context context) {
			View mView = LayoutInflater.from(context).inflate(R.layout.dialog_more_setting_finger, null);
			btnRename = mView.findViewById(R.id.btnRename);
			resetEffectDate = mView.findViewById(R.id.resetEffectDate);
			btnRename.setOnClickListener(this);
			resetEffectDate.setOnClickListener(this);
			resetEffectDate.setVisibility(View.GONE);
			mView.findViewById(R.id.btnCancel).setOnClickListener(this);

			getWindow().getAttributes().windowAnimations = R.style.animation;
			setCancelable(true);
			setCanceledOnTouchOutside(true);
			setContentView(mView);
			WindowManager.LayoutParams attribute = getWindow().getAttributes();
			attribute.width = WindowManager.LayoutParams.MATCH_PARENT;
			attribute.height = WindowManager.LayoutParams.WRAP_CONTENT;
			getWindow().getDecorView().setPadding(0, 0, 0, 0);
			getWindow().setAttributes(attribute);
			getWindow().setGravity(Gravity.BOTTOM);

		}

		public void show(Integer requestCode) {
			this.requestCode = requestCode;
			super.show();
		}

		@Override
		public void onClick(View v) {
			int i = v.getId();
			if (i == R.id.btnCancel) {
				dismiss();
			} else if (i == R.id.btnRename) {
				dismiss();
				Dialog_A_EditText mDialog_A_EditText = new Dialog_A_EditText(mContext, new DialogListener() {

					@Override
					public void onConfirm(Integer requestCode, Object data) {
						String username = ((String) data).trim();
						if (StringUtil.isEmptyString(username))
							return;
						dataList.get(requestCode).setUsername(username);
						DeviceManager.setDeviceCard(device, dataList);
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

			} else if (i == R.id.resetEffectDate) {
				dismiss();
				// The row's current effect time is passed in, with the present time as the lower
				// bound, and requestCode identifies the row in the date dialog's callback.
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

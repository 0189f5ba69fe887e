/*
 * Shows stored lock messages as a list. update() reads the map from DataManager.getMsg() and
 * parses each value as JSON into a Message, taking the Product from DeviceManager. It then sorts
 * the messages by msgTime, newest string first, and tells RecordAdapter to redraw from the shared
 * msgList. Pull to refresh reruns update and stops the refresh indicator 2500 ms later, while
 * load-more stays disabled. show() reloads only when DataManager reports a non-zero lock message
 * count, and it clears that count first.
 */
package com.drasalin.elock.activity.main.sys.msg;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.base.util.AndroidUtil;
import com.base.util.StringUtil;
import com.base.widgets.StatusBarUtil;
import com.base.widgets.pulltorefresh.XListView;
import com.drasalin.elock.R;
import com.drasalin.elock.main.activity.MyBaseActivity;
import com.drasalin.elock.main.bean.Product;
import com.drasalin.elock.main.data.DataManager;
import com.drasalin.elock.main.data.DeviceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * 消息列表
 *
 */
public class Activity_MsgList extends MyBaseActivity implements XListView.IXListViewListener {

	XListView mListView;
	RecordAdapter mRecordAdapter;

	/**
	 * Pattern comes from a string resource. It formats both the refresh-time label and each row's
	 * time column.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat(getStr(R.string.timeFormat1));
	/**
	 * Pattern comes from AndroidUtil.getPointInTime. It formats the time prefix of each row's
	 * message text.
	 */
	SimpleDateFormat sdf2 = new SimpleDateFormat(AndroidUtil.getPointInTime());

	TextView tip;

	View.OnClickListener mOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btnBack) {
				finish();
			}
		}
	};

	/**
	 * Written only by update() and read by RecordAdapter. update clears and refills this same list
	 * so the adapter keeps a valid reference.
	 */
	List<Message> msgList = new ArrayList<Message>();

	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(this, R.layout.activity_msg_list);
	}

	@Override
	protected void initView() {
		mListView = (XListView) findViewById(R.id.recordList);
		tip = (TextView) findViewById(R.id.tip);
	}

	@Override
	protected void setActionBar() {
		StatusBarUtil.setWindowStatusBarColor(this, R.color.app_style);
		((TextView) findViewById(R.id.textActionbarTitle)).setText(R.string.messages);
		findViewById(R.id.btnBack).setOnClickListener(mOnClick);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void initData() {
		mListView.setPullRefreshEnable(true);
		mListView.setPullLoadEnable(false);
		mListView.setAutoLoadEnable(true);
		mListView.setXListViewListener(this);
		mListView.setRefreshTime(getTime());
		mRecordAdapter = new RecordAdapter();
		mListView.setAdapter(mRecordAdapter);

		update();

	}

	@SuppressWarnings("unchecked")
	public void update() {
		Map<String, String> map = DataManager.getMsg();

		// Keys are iterated in natural string order. Collections.sort is stable, so messages with
		// equal msgTime keep this key order after sorting.
		Set<String> treeSet = new TreeSet<String>(map.keySet());

		msgList.clear();
		for (String m : treeSet) {
			String msg = map.get(m);
			// Each stored value must be JSON object text, because its fields are read straight
			// from the parsed object.
			JSONObject obj = JSONObject.parseObject(msg);

			Message message = new Message();
			// Missing fields become "" instead of null. An unknown or missing msgType then falls
			// to the default branch of the switch in getView.
			String msgTime = obj.getString("msgTime") == null ? "" : obj.getString("msgTime").toString();
			message.msgTime = msgTime;
			String msgType = obj.getString("msgType") == null ? "" : obj.getString("msgType").toString();
			message.msgType = msgType;
			String equipmentId = obj.getString("equipmentId") == null ? "" : obj.getString("equipmentId").toString();
			message.equipmentId = equipmentId;
			String userName = obj.getString("userName") == null ? "" : obj.getString("userName").toString();
			message.userName = userName;
			String createdTime = obj.getString("createdTime") == null ? "" : obj.getString("createdTime").toString();
			message.createdTime = createdTime;
			// 通过equipmentID查找指定的设备
			Product product = DeviceManager.getProductByDevice(equipmentId);
			message.product = product;
			msgList.add(message);
		}

		// The tip view is the empty-state message: it shows when no entries were stored and hides
		// otherwise.
		if (msgList.isEmpty()) {
			tip.setVisibility(View.VISIBLE);
		} else {
			tip.setVisibility(View.GONE);
		}
		// 按消息时间从新到旧排序
		Collections.sort(msgList);

		// Called after the sort so rows are drawn in the final order.
		mRecordAdapter.notifyDataSetChanged();
	}

	public void show() {
		int lockMsgSize = DataManager.getLockMsgSize();
		// A zero count skips both the clear and the reload. Otherwise the count just read is what
		// gets passed to cleanLockMsgSize.
		if (lockMsgSize != 0) {
			DataManager.cleanLockMsgSize(lockMsgSize);
			update();
		}
	}

	@Override
	protected void setListener() {
	}

	@Override
	public void onRefresh() {
		// update runs synchronously. The delay only keeps the pull indicator visible for 2500 ms
		// before onLoad stops it.
		update();
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				onLoad();
			}
		}, 2500);
	}

	@Override
	public void onLoadMore() {
		// Load-more is disabled in initData; if it fires anyway, both indicators are simply
		// stopped.
		mListView.stopRefresh();
		mListView.stopLoadMore();
	}

	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
	}

	private String getTime() {
		return sdf.format(new Date());
	}

	class Message implements Comparable<Message> {
		String msgTime;
		String msgType;
		String equipmentId;
		String userName;
		String createdTime;
		Product product;

		@Override
		public int compareTo(Message msg) {
			// Arguments are reversed for descending order, compared as strings. Equal-length
			// numbers sort numerically, e.g. "1700000000500" comes before "1700000000100".
			return msg.msgTime.compareTo(this.msgTime);
		}
	}

	public class RecordAdapter extends BaseAdapter {
		private LayoutInflater mInflater = LayoutInflater.from(mContext);

		public RecordAdapter() {
		}

		@Override
		public int getCount() {
			return msgList.size();
		}

		@Override
		public Object getItem(int position) {
			return msgList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so the adapter provides no stable ids.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A fresh row is inflated only when no recycled view is offered. A recycled view
			// reuses the ViewHolder stored in its tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.activity_msg_list_adapter, null);
				holder = new ViewHolder();
				holder.deviceIcon = (ImageView) convertView.findViewById(R.id.deviceIcon);
				holder.textName = (TextView) convertView.findViewById(R.id.textName);
				holder.textMsg = (TextView) convertView.findViewById(R.id.textMsg);
				holder.textTime = (TextView) convertView.findViewById(R.id.textTime);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Message record = msgList.get(position);
			// 获取设备名称
			String equipmentName = "";
			// The name comes from the "eq_name" entry of the DataManager.getDeviceData() entry for
			// this equipmentId. When that is absent or empty, the raw equipmentId is shown
			// instead.
			if (DataManager.getDeviceData().get(record.equipmentId) != null) {
				equipmentName = ((Map) DataManager.getDeviceData().get(record.equipmentId)).get("eq_name").toString();
			}
			if (StringUtil.isEmptyString(equipmentName)) {
				holder.textName.setText(record.equipmentId);
			} else {
				holder.textName.setText(equipmentName);
			}
			holder.deviceIcon.setImageResource(record.product.getIconId());
			// msgTime is parsed as a number. DateFormat.format given a Number treats it as
			// milliseconds since the epoch.
			Long messageTime = new Long(record.msgTime);
			holder.textTime.setText(sdf.format(messageTime));

			// 时刻 [操作类型] 用户
			String op = "";
			String msgData = "";
			// Only "userEkeyLog" adds the user name after the bracketed operation. Unknown types
			// leave op empty.
			switch (record.msgType) {
			case "userEkeyLog":
				op = "[" + getString(R.string.unlock) + "]";
				msgData = record.userName;
				break;
			case "freezeUserEkey":
				op = "[" + getString(R.string.block) + "]";
				break;
			case "unfreezeUserEkey":
				op = "[" + getString(R.string.apply) + "]";
				break;
			case "deleteUserEkey":
				op = "[" + getString(R.string.delete) + "]";
				break;
			case "gotLockEkey":
				op = "[" + getString(R.string.binding) + "]";
				break;
			case "getUserEkey":
				op = "[" + getString(R.string.getKey) + "]";
				break;
			case "deleteLockEkey":
				op = "[" + getString(R.string.rebinding) + "]";
				break;
			default:
				break;
			}
			// With time "T", op "[X]" and no user the text is "T [X] ". With an unknown type it is
			// "T" followed by two spaces.
			String content = sdf2.format(messageTime) + " " + op + " " + msgData;
			holder.textMsg.setText(content);

			return convertView;
		}

		public final class ViewHolder {
			public ImageView deviceIcon;
			public TextView textName;
			public TextView textMsg;
			public TextView textTime;
		}
	}

}

/*
 * Uploads queued unlock records one at a time through a Handler loop that reschedules itself.
 * handleMessage reads the records stored by SharedPreferencesUtil and sends one through
 * HttpAction; the response callbacks delete it on success and schedule the next run. currentKey
 * marks an upload in flight, and flag blocks rescheduling once onActivityFinish runs. The
 * constructor registers itself as the instance returned by getInstance, and the loop starts only
 * when startTask is called.
 */
package com.drasalin.elock.main.data;

import android.os.Handler;
import android.os.Message;

import com.base.main.activity.BaseActivityService;
import com.drasalin.elock.main.net.HttpAction;
import com.drasalin.elock.main.net.HttpActionResponse;

import java.util.Map;

public class UnlockRecordManager {
	private static UnlockRecordManager mUnlockRecordManager;
	BaseActivityService mContext;

	public UnlockRecordManager(BaseActivityService context) {
		this.mContext = context;
		mUnlockRecordManager = this;
	}
	public static UnlockRecordManager getInstance() {
		return mUnlockRecordManager;
	}
	private void stopTask() {
		mHandler.removeMessages(1);
	}
	public void startTask() {
		if (flag) {
			stopTask();
			mHandler.sendEmptyMessageDelayed(1, 1000);
		}
	}
	public void startTaskDelayed(Long time) {
		if (flag) {
			stopTask();
			mHandler.sendEmptyMessageDelayed(1, time);
		}
	}
	public void onActivityFinish() {
		flag = false;
		stopTask();
	}
	private String currentKey = null;
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// While an upload is pending, it checks again after 5 s. An empty queue waits 10
			// minutes. An inactive context ends the loop until startTask runs again.
			if (mContext.isActivityRunning()) {
				if (currentKey != null) {
					startTaskDelayed(5000L);
				} else {
					Map<String, String> list = SharedPreferencesUtil.getUnlockRecord();

					if (list.isEmpty()) {
						startTaskDelayed(600000L);
						return;
					}
					for (String key : list.keySet()) { // 上传第一条记录
						currentKey = key;
						String[] info = list.get(key).split(",");
						int type = 2;
						// A stored flag of "1" uploads as type 1 and anything else as type 2. The
						// timestamp key is sent as the record time.
						if (info.length == 2 && "1".equals(info[1])) {
							type = 1;
						}
						HttpAction.getInstance().doUnlockLog(http, 1, info[0], new Long(key), type);
						return;
					}
				}
			} else {
				stopTask();
			}
		}
	};
	boolean flag = true;
	private HttpActionResponse http = new HttpActionResponse() {

		@Override
		public void doResponseSuccess(int forwHttpCode, Object obj) {
			if (currentKey != null) {
				SharedPreferencesUtil.removeUnlockRecord(currentKey);
			}
			currentKey = null;
			startTask();
		}

		@Override
		public void doNoneResponse(int forwHttpCode) {
			// Failure leaves the record stored, so it is retried after 30 s.
			currentKey = null;
			startTaskDelayed(30000L);
		}

		@Override
		public void doResponseFalse(int forwHttpCode, String response) {
			currentKey = null;
			startTaskDelayed(30000L);
		}
	};

	public void addRecord(Map<String,Object> map) {
		addRecord(map, true);
	}

	public void addRecord(Map<String, Object> map, boolean lock) {
		// A lock value of true is stored as flag "0" and later uploads as type 2.
		SharedPreferencesUtil.setUnlockRecord(map.get("eq_id").toString(), lock);
	}
}

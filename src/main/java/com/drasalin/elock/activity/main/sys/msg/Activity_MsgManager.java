/*
 * Entry screen for messages with a single lock-messages button that carries an unread badge.
 * onStart reads the unread lock message count from DataManager each time the screen starts, caches
 * it, and shows img_unread only when it is positive. Tapping the button sends an "updateMsgSize"
 * broadcast, clears the cached count in DataManager, hides the badge and opens Activity_MsgList.
 */
package com.drasalin.elock.activity.main.sys.msg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.base.widgets.StatusBarUtil;
import com.drasalin.elock.R;
import com.drasalin.elock.main.activity.MyBaseActivity;
import com.drasalin.elock.main.data.DataManager;

public class Activity_MsgManager extends MyBaseActivity {

	private ImageView imageView1;
	private ImageView img_unread;
	private View btnLockMsg;
	View.OnClickListener mOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.btnBack) {
				finish();
			} else if (id == R.id.btnLockMsg) {
				mContext.sendBroadcast(new Intent("updateMsgSize"));
				// Passes the value cached at the last onStart, not a fresh read.
				DataManager.cleanLockMsgSize(lockMsgSize);
				img_unread.setVisibility(View.GONE);
				startNewActivity(new Intent(), Activity_MsgList.class);
			}
		}
	};
	/**
	 * Refreshed in onStart; read by the click handler when clearing the count.
	 */
	private int lockMsgSize = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(this, R.layout.activity_msg_manager);
	}

	@Override
	protected void setActionBar() {
		StatusBarUtil.setWindowStatusBarColor(this, R.color.app_style);
		((TextView) findViewById(R.id.textActionbarTitle)).setText(R.string.messages);
		findViewById(R.id.btnBack).setOnClickListener(mOnClick);
	}

	@Override
	protected void initView() {
		img_unread = (ImageView) findViewById(R.id.img_unread);
		btnLockMsg = findViewById(R.id.btnLockMsg);
		imageView1 = (ImageView) findViewById(R.id.imageView1);
	}

	@Override
	protected void initData() {
		imageView1.setImageResource(R.mipmap.logo_2);
	}

	@Override
	protected void setListener() {
		btnLockMsg.setOnClickListener(mOnClick);
	}

	@Override
	protected void onStart() {
		// Re-read on every start, so returning from the message list updates the badge.
		lockMsgSize = DataManager.getLockMsgSize();
		if (lockMsgSize > 0) {
			// 设置有未读消息图标
			img_unread.setVisibility(View.VISIBLE);
		} else {
			img_unread.setVisibility(View.GONE);
		}
		super.onStart();
	}

}

/*
 * Renames a newly added lock. The "eq_id" extra fills the name field and is also kept as the
 * field's tag, so submit sends that id from the tag together with whatever name was typed. The
 * "isTTLOCK" extra chooses between two HttpAction rename calls, both sent with request code 214.
 * Success, failure and no response on that request all end on the home screen, and back goes home
 * without renaming.
 */
package com.drasalin.elock.activity.main.next.device.add;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.base.util.AndroidUtil;
import com.base.widgets.StatusBarUtil;
import com.drasalin.elock.R;
import com.drasalin.elock.main.activity.MyActivityManager;
import com.drasalin.elock.main.activity.MyBaseActivity;
import com.drasalin.elock.main.net.HttpAction;
import com.drasalin.elock.main.net.HttpActionResponse;

public class Activity_Add_Finish extends MyBaseActivity {
    EditText editName;
    /**
     * Inner HttpActionResponse subclass that both sends the rename and receives its callbacks.
     */
    JYDHttpActionRequest mJYDHttpRequest = new JYDHttpActionRequest();

    /**
     * False when the extra is absent, which selects the non-TT rename call.
     */
    boolean isTTLOCK;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(this, R.layout.activity_add_finish);
    }

    @Override
    protected void initView() {
        editName = (EditText) findViewById(R.id.editName);
    }

    @Override
    protected void setActionBar() {
        StatusBarUtil.setWindowStatusBarColor(this, R.color.app_style);
        ((TextView) findViewById(R.id.textActionbarTitle)).setText(R.string.rename);
        findViewById(R.id.btnBack).setOnClickListener(mOnClick);
    }

    @Override
    protected void initData() {
        String name = getIntent().getStringExtra("eq_id");
        isTTLOCK = getIntent().getBooleanExtra("isTTLOCK", false);
        editName.setText(name);
        // The tag keeps the starting value, so edits to the text never change the id that is sent.
        editName.setTag(name);
        AndroidUtil.lastEditText(editName);
        AndroidUtil.showInput(mContext, 500);
    }

    @Override
    protected void setListener() {
        findViewById(R.id.btnSubmit).setOnClickListener(mOnClick);
    }

    /**
     * 点击事件绑定
     */
    View.OnClickListener mOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btnBack:
                    // Back opens the home screen instead of returning to the previous activity.
                    MyActivityManager.startHomeActivity(false);
                    break;
                case R.id.btnSubmit:
                    mJYDHttpRequest.doSetLockName(editName.getTag().toString(), editName.getText().toString());
                    break;
            }
        }
    };

    /**
     * 接口请求
     */
    class JYDHttpActionRequest extends HttpActionResponse {
        //设置名字
        private void doSetLockName(String id, String name) {
            // Code 214 is passed with the request and matched again in each callback. The TT
            // branch sends the int "id" extra (0 when missing) rather than the tag.
            getLoading().show("");
            //判断TT锁
            if (isTTLOCK) {
                //TT锁
                HttpAction.getInstance().doTTSetDeviceName(this, 214, getIntent().getIntExtra("id", 0), name);
            } else{
                // Non-TT locks are renamed by the id string taken from the tag.
                HttpAction.getInstance().doSetLockName(this,
                        214, id, name);
            }
        }

        @Override
        public void doResponseSuccess(final int code, Object data) {
            super.doResponseSuccess(code, data);
            // The response is handled through runOnUiThread so the navigation runs on the main
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the rename request's code leads anywhere; any other code is ignored
                    // here.
                    if (code == 214) {
                        MyActivityManager.startHomeActivity(false);
                    }
                }
            });
        }

        @Override
        public void doResponseFalse(final int code, String msg) {
            super.doResponseFalse(code, msg);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Failure dismisses the loading view and still goes home, so a failed rename
                    // does not keep the user on this screen.
                    getLoading().dismiss();
                    if (code == 214) {
                        MyActivityManager.startHomeActivity();
                    }
                }
            });
        }

        @Override
        public void doNoneResponse(final int code) {
            super.doNoneResponse(code);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // No response is handled the same way as failure.
                    getLoading().dismiss();
                    if (code == 214) {
                        MyActivityManager.startHomeActivity();
                    }
                }
            });
        }
    }
}

/*
 * Shows a fixed support screen whose only interaction is the back button, which closes it.
 * initData blanks the version label, so whatever text the shared layout gives that view is not
 * shown here.
 */
package com.drasalin.elock.activity.main.sys;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.base.widgets.StatusBarUtil;
import com.drasalin.elock.R;
import com.drasalin.elock.main.activity.MyBaseActivity;

/******************************************
 * 类名称：Activity_CS
 * 类描述：en 在线客服
 *        cn 在线客服
 ******************************************/
public class Activity_CS extends MyBaseActivity {
    /**
     * Only clicks on btnBack do anything, and this listener is attached only to btnBack.
     */
    View.OnClickListener mOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btnBack) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(this, R.layout.activity_sys_cs);
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void setActionBar() {
        StatusBarUtil.setWindowStatusBarColor(this, R.color.app_style);
        ((TextView) findViewById(R.id.textActionbarTitle)).setText(R.string.support);
        findViewById(R.id.btnBack).setOnClickListener(mOnClick);
    }

    @Override
    protected void setListener() {

    }

    /**
     * Writes an empty string into app_version rather than a version number.
     */
    @Override
    protected void initData() {
        ((TextView) findViewById(R.id.app_version)).setText("");
    }
}

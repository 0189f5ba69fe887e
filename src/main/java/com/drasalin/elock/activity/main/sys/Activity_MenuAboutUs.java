/*
 * Shows a fixed "about" screen with a back button. initData builds three labels by joining
 * localized label strings with text written into this code.
 */
package com.drasalin.elock.activity.main.sys;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.base.widgets.StatusBarUtil;
import com.drasalin.elock.R;
import com.drasalin.elock.main.activity.MyBaseActivity;

/******************************************
 * 类名称：Activity_MenuAboutUs
 * 类描述： en 关于我们
 *          cn 关于我们
 ******************************************/
public class Activity_MenuAboutUs extends MyBaseActivity {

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
        init(this, R.layout.activity_sys_about_us);
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void setActionBar() {
        StatusBarUtil.setWindowStatusBarColor(this, R.color.app_style);
        ((TextView) findViewById(R.id.textActionbarTitle)).setText(R.string.aboutUs);
        findViewById(R.id.btnBack).setOnClickListener(mOnClick);
    }

    @Override
    protected void initData() {
        ((TextView) findViewById(R.id.app_version)).setText(getString(R.string.version)+" : 2024402615");
        ((TextView) findViewById(R.id.app_copyRight)).setText(getString(R.string.copyRight)+" Example Co.");
        ((TextView) findViewById(R.id.app_right)).setText(getString(R.string.right));
    }

    @Override
    protected void setListener() {

    }
}

/*
 * Lets the user choose one of two app styles, marks the chosen one, and saves the choice on every
 * tap. initData applies the stored style first, and that first call records the baseline in
 * oldStyle. Each later tap sets the activity result to tell the caller whether the style now
 * differs from that baseline.
 */
package com.drasalin.elock.activity.main.sys;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.base.widgets.StatusBarUtil;
import com.drasalin.elock.R;
import com.drasalin.elock.main.activity.MyBaseActivity;
import com.drasalin.elock.main.data.DataManager;

/******************************************
 * 类名称：Activity_ChangeTheme
 ******************************************/
public class Activity_ChangeTheme extends MyBaseActivity {

    /**
     * Check-mark views for the two styles; resetCheckBox keeps exactly one of them visible.
     */
    View viewYesStyle1, viewYesStyle2;
    View.OnClickListener mOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int v_id = v.getId();
            if (v_id == R.id.btnBack) {
                finish();
            } else if (v_id == R.id.btnStyle1) {
                resetCheckBox(1);
            } else if (v_id == R.id.btnStyle2) {
                resetCheckBox(2);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(this, R.layout.activity_sys_change_theme);
    }

    @Override
    protected void initView() {
        viewYesStyle1 = findViewById(R.id.viewYesStyle1);
        viewYesStyle2 = findViewById(R.id.viewYesStyle2);
    }

    @Override
    protected void setActionBar() {
        StatusBarUtil.setWindowStatusBarColor(this, R.color.app_style);
        ((TextView) findViewById(R.id.textActionbarTitle)).setText(R.string.appStyleChange);
        findViewById(R.id.btnBack).setOnClickListener(mOnClick);
    }

    @Override
    protected void initData() {
        // First call to resetCheckBox, while oldStyle is still 0, so it only records the baseline
        // and sets no result.
        resetCheckBox(DataManager.getUser().getAppStyle());
    }

    @Override
    protected void setListener() {
        findViewById(R.id.btnStyle1).setOnClickListener(mOnClick);
        findViewById(R.id.btnStyle2).setOnClickListener(mOnClick);
    }

    /**
     * Any type other than 1 or 2 falls back to style 1, and that corrected value is what gets
     * saved. Example: a stored style of 0 shows the style-1 mark, saves 1, and sets oldStyle to 1.
     */
    private void resetCheckBox(int type) {
        // Both marks are hidden first so the switch only has to make one of them visible.
        viewYesStyle1.setVisibility(View.INVISIBLE);
        viewYesStyle2.setVisibility(View.INVISIBLE);
        switch (type) {
            case 1:
                viewYesStyle1.setVisibility(View.VISIBLE);
                break;
            case 2:
                viewYesStyle2.setVisibility(View.VISIBLE);
                break;
            default:
                viewYesStyle1.setVisibility(View.VISIBLE);
                type = 1;
                break;
        }
        DataManager.getUser().setAppStyle(type);
        DataManager.saveUserSetting();
        // oldStyle is 0 only before the first call. Every later tap overwrites the result with the
        // latest comparison. Example: opened with 2, tap 1 gives RESULT_OK, then tap 2 gives
        // RESULT_CANCELED.
        if (0 != oldStyle) {
            setResult(oldStyle != type ? RESULT_OK : RESULT_CANCELED);
        } else {
            oldStyle = type;
        }
    }

    /**
     * 0 means no baseline has been recorded yet; it cannot clash with a real style because saved
     * values are always 1 or 2.
     */
    private int oldStyle = 0;
}

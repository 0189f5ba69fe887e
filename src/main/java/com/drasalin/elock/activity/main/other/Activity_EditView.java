/*
 * Lets the user edit one text value and hand it back to the screen that opened it. initData fills
 * the field from the launching intent's "text" extra, and initData depends on initView having
 * already looked up editText. The right action-bar button returns the edited text with RESULT_OK.
 * The back button only closes the screen.
 */
package com.drasalin.elock.activity.main.other;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.base.util.AndroidUtil;
import com.base.widgets.StatusBarUtil;
import com.drasalin.elock.R;
import com.drasalin.elock.main.activity.MyBaseActivity;

/******************************************
 * 类名称：Activity_EditView
 ******************************************/
public class Activity_EditView extends MyBaseActivity {

    EditText editText;
    public View.OnClickListener mOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int v_id = v.getId();
            if (v_id == R.id.btnBack) {
                // No setResult call is made here, so the caller gets Android's default
                // RESULT_CANCELED and no data intent.
                finish();
            } else if (v_id == R.id.btnRight) {
                Intent intent = new Intent();
                // The result uses the same "text" key the caller wrote its input under, so the
                // caller reads input and output from one key.
                intent.putExtra("text", editText.getText().toString());
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(this, R.layout.activity_edit_view);
    }

    @Override
    protected void initView() {
        editText = (EditText) findViewById(R.id.editText);
    }

    @Override
    protected void setActionBar() {
        StatusBarUtil.setWindowStatusBarColor(this, R.color.app_style);
        ((TextView) findViewById(R.id.textActionbarTitle)).setText(R.string.remark);
        ((TextView) findViewById(R.id.textRight)).setText(R.string.ok);
        findViewById(R.id.btnBack).setOnClickListener(mOnClick);
        findViewById(R.id.btnRight).setOnClickListener(mOnClick);
    }

    @Override
    protected void setListener() {

    }

    @Override
    protected void initData() {
        // If the caller passed no "text" extra, getStringExtra returns null and the field starts
        // empty.
        editText.setText(getIntent().getStringExtra("text"));
        AndroidUtil.lastEditText(editText);
    }
}

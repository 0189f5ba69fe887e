/*
 * Lets the user change the account password from three masked fields: old, new and repeated new.
 * On submit the input is checked locally, and only a passing set is sent through HttpAction under
 * action code 205. The inner JYDHttpActionRequest starts the request and also receives the
 * response callbacks. Each callback hides the loading indicator. On success it shows a
 * confirmation and calls MyActivityManager.goLogin.
 */
package com.drasalin.elock.activity.main.sys;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.base.util.AndroidUtil;
import com.base.util.StringUtil;
import com.base.widgets.StatusBarUtil;
import com.drasalin.elock.R;
import com.drasalin.elock.main.activity.MyActivityManager;
import com.drasalin.elock.main.activity.MyBaseActivity;
import com.drasalin.elock.main.net.HttpAction;
import com.drasalin.elock.main.net.HttpActionResponse;

public class Activity_ResetPassword extends MyBaseActivity {

	/**
	 * Read only when submit is clicked, so they must be bound in initView before any click can
	 * arrive.
	 */
	EditText editOldPassword;
	EditText editNewPassword;
	EditText editReNewPassword;

	View.OnClickListener mOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.btnBack) {
				finish();
			} else if (id == R.id.btnSubmit) {
				String oldpassword = editOldPassword.getText().toString();
				String password = editNewPassword.getText().toString();
				String rePassword = editReNewPassword.getText().toString();
				// The checks run in order and only the first failure is shown. An old password
				// that fails StringUtil.isPassword therefore blocks the request before any network
				// call.
				if (!StringUtil.isPassword(oldpassword)) {
					alert(R.string.passwordFormatError);
				} else if (!StringUtil.isPassword(password)) {
					alert(R.string.passwordFormatError);
				} else if (!password.equals(rePassword)) {
					alert(R.string.passwordNotSame);
				} else {
					// Arguments go new password first, then old, matching doRestPaswd(passwd,
					// oldPaswd).
					mJYDHttpRequest.doRestPaswd(password, oldpassword);
				}
			}
		}
	};

	/**
	 * Declared after mOnClick, but the listener dereferences it only when clicked, after
	 * construction has finished.
	 */
	private JYDHttpActionRequest mJYDHttpRequest = new JYDHttpActionRequest();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(this, R.layout.activity_reset_password);
	}

	@Override
	protected void initView() {
		editOldPassword = (EditText) findViewById(R.id.editOldPassword);
		editOldPassword.setTypeface(Typeface.DEFAULT);
		// Each field is masked with PasswordTransformationMethod, while Typeface.DEFAULT is set
		// explicitly beforehand.
		editOldPassword.setTransformationMethod(new PasswordTransformationMethod());

		editNewPassword = (EditText) findViewById(R.id.editNewPassword);
		editNewPassword.setTypeface(Typeface.DEFAULT);
		editNewPassword.setTransformationMethod(new PasswordTransformationMethod());

		editReNewPassword = (EditText) findViewById(R.id.editReNewPassword);
		editReNewPassword.setTypeface(Typeface.DEFAULT);
		editReNewPassword.setTransformationMethod(new PasswordTransformationMethod());

	}

	@Override
	protected void setActionBar() {
		StatusBarUtil.setWindowStatusBarColor(this, R.color.app_style);
		((TextView) findViewById(R.id.textActionbarTitle)).setText(R.string.resetAccountPassword);
		findViewById(R.id.btnBack).setOnClickListener(mOnClick);
	}

	@Override
	protected void initData() {
		AndroidUtil.showInput(mContext, 300);
	}

	@Override
	protected void setListener() {
		findViewById(R.id.btnSubmit).setOnClickListener(mOnClick);
	}

	private class JYDHttpActionRequest extends HttpActionResponse {
		/**
		 * 修改密码
		 */
		private void doRestPaswd(String passwd, String oldPaswd) {
			// Shown before the request starts. Each of the three callbacks below dismisses it, so
			// an outcome that skipped dismiss would leave it on screen.
			getLoading().show("");
			// 205 is the same code doResponseSuccess switches on, so changing one requires
			// changing the other.
			HttpAction.getInstance().doRestPaswd(this, 205, passwd, oldPaswd);
		}

		@Override
		public void doResponseSuccess(int action, Object response) {
			super.doResponseSuccess(action, response);
			getLoading().dismiss();
			switch (action) {
			// Only this code leads to the success alert and goLogin. Other codes just dismiss the
			// loading indicator.
			case 205:
				alert(R.string.changePasswordSuccess);
				MyActivityManager.goLogin();
				break;
			default:
				break;
			}
		}

		@Override
		public void doResponseFalse(int action, String response) {
			// Adds no message of its own; any failure feedback comes from the superclass call.
			super.doResponseFalse(action, response);
			getLoading().dismiss();
		}

		@Override
		public void doNoneResponse(int action) {
			super.doNoneResponse(action);
			getLoading().dismiss();
		}

	}

}

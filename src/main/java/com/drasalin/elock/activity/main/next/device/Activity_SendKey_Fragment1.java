/*
 * Collects the recipient for a shared device key and sends it to the server. The name can be
 * typed, picked from the address book, or filled from a scanned QR code, and a country screen
 * supplies the area code. A QR scan also stores the recipient's uid in the username field's tag.
 * That tag decides whether submit validates the name and whether the uid is sent. The device id
 * and time zone come from the host activity's device map, and a success response closes the host
 * and opens Activity_UserKey.
 */
package com.drasalin.elock.activity.main.next.device;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.base.main.sys.Console;
import com.base.safe.Base64Utils;
import com.base.util.AndroidUtil;
import com.base.util.CommonUtils;
import com.base.util.StringUtil;
import com.drasalin.elock.R;
import com.drasalin.elock.activity.main.other.Activity_AddressBook;
import com.drasalin.elock.activity.main.other.Activity_Country;
import com.drasalin.elock.activity.main.other.Activity_QrScan;
import com.drasalin.elock.main.activity.MyBaseFragment;
import com.drasalin.elock.main.data.DataManager;
import com.drasalin.elock.main.net.HttpAction;
import com.drasalin.elock.main.net.HttpActionResponse;
import com.drasalin.elock.main.net.bean.ShareEkeyDO;

public class Activity_SendKey_Fragment1  extends MyBaseFragment {


	/**
	 * Set in onViewCreated; submit and the response callbacks use it, so they depend on the view
	 * having been created.
	 */
	Activity_SendKey mActivity;

	ImageView btnAddressBook;
	EditText editUsername;
	CheckBox checkShareable;
	View btnSubmit,btnQrScan;
	TextView textAreaNum;

	View.OnClickListener mOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int vId = view.getId();
			if(vId ==R.id.btnSubmit){
				submit();
			}else if(vId == R.id.textAreaNum){
				// Request codes 1111, 2222 and 3333 are matched in onActivityResult to route each
				// returned extra to the right field.
				startActivityForResult(new Intent().setClass(getContext(),Activity_Country.class),1111);
			}else if(vId == R.id.btnAddressBook){
				startActivityForResult(new Intent().setClass(getContext(),Activity_AddressBook.class),2222);
			}else if(vId == R.id.btnQrScan){
				// The scanner opens only when the camera check passes.
				if(AndroidUtil.checkCamera(getCurrentActivity(),1))
					startActivityForResult(new Intent().setClass(getContext(),Activity_QrScan.class),3333);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_device_send_key_fragment1,container,false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		mActivity = (Activity_SendKey) getCurrentActivity();
		init(mActivity,view);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void initView() {
		checkShareable = (CheckBox)findViewById(R.id.checkShareable);
		btnSubmit = findViewById(R.id.btnSubmit);
		btnQrScan = findViewById(R.id.btnQrScan);
		editUsername = (EditText)findViewById(R.id.editUsername);
		textAreaNum = (TextView)findViewById(R.id.textAreaNum);
		btnAddressBook = (ImageView)findViewById(R.id.btnAddressBook);
	}

	@Override
	public void initData() {
		checkShareable.setChecked(false);
		// Shows the saved area only if the area map has it under a leading plus; otherwise the
		// default area is shown.
		if(DataManager.getAreaMap().get("+"+DataManager.getAppData().getArea())==null)
			textAreaNum.setText("+"+DataManager.getAppData().getDefaultArea());
		else
			textAreaNum.setText("+"+DataManager.getAppData().getArea());
		if(btnQrScan!=null)
			btnQrScan.setVisibility(View.GONE);
	}

	@Override
	public void setListener() {
		btnSubmit.setOnClickListener(mOnClick);
		textAreaNum.setOnClickListener(mOnClick);
		btnAddressBook.setOnClickListener(mOnClick);
		btnQrScan.setOnClickListener(mOnClick);
	}

	@Override
	protected void setActionBar() {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results change nothing.
		if(resultCode==Activity.RESULT_OK){
			if(requestCode ==1111){
				textAreaNum.setText(data.getStringExtra("countryNumber"));
			}else if(requestCode ==2222){
				editUsername.setText(data.getStringExtra("userName"));
			}else if(requestCode == 3333){
				try{
					// The scan text is Base64, decoded to UTF-8 JSON; any decode or parse failure
					// is logged and leaves the fields unchanged.
					String barCode = data.getExtras().getString("result");
					byte[] bb = Base64Utils.decode(barCode);
					String temp = new String(bb,"utf-8");
					JSONObject jb = JSONObject.parseObject(temp);
					getQrCode(jb);
				}catch(Exception e){
					e.printStackTrace();
					Console.log("QRCODE",e.getMessage());
				}
			}

		}
	}

	public void getQrCode(JSONObject bar){
		// Both keys must be present; otherwise the scan is ignored and any earlier tag stays.
		if(bar.containsKey("username") && bar.containsKey("uid")){
			String temp = CommonUtils.unicode2Str(bar.getString("username"));
			editUsername.setText(temp);
			AndroidUtil.lastEditText(editUsername);
			// The uid tag marks the name as coming from a scan, which makes submit skip its format
			// and self checks and send the uid.
			editUsername.setTag(bar.getLongValue("uid"));
		}
	}

	public void clearQrCode(){
		// Drops the scanned uid, so the next submit validates the typed name again.
		editUsername.setTag(null);
	}

	public void submit(){
		String userName = editUsername.getText().toString().trim();
		// The plus is removed, so a shown "+44" is sent as "44".
		String areaCode = textAreaNum.getText().toString().replace("+","").trim();
		if(editUsername.getTag()==null){
			if(!StringUtil.isEmail(userName) && !StringUtil.isMobileNO(userName)){
				alert(R.string.usernameFormatError);
				return ;
			}

			// Self-check: an email must not equal the account. Otherwise the account is compared
			// as area, dash, name, so area 44 and name 7000000 match an account of "44-7000000".
			if(userName.equals(DataManager.getAccount()) && StringUtil.isEmail(userName)){
				alert(R.string.cannotSendSelf);
				return ;
			}else if((areaCode + "-" +userName).equals(DataManager.getAccount())){
				alert(R.string.cannotSendSelf);
				return ;
			}
		}
		ShareEkeyDO sedo = new ShareEkeyDO();
		sedo.setEquipmentId(mActivity.device.get("eq_id").toString());
		sedo.setUserName(userName);
		sedo.setAreaCode(areaCode);
		// The checkbox maps to 1 or 0, and type is always 1 from this page.
		sedo.setShareable(checkShareable.isChecked()?1:0);
		sedo.setType(1);
		sedo.setTimezone(mActivity.device.get("eq_timezone").toString());
		if(editUsername.getTag()!=null)
			sedo.setUid((Long)editUsername.getTag());
		mJYDHttpRequest.doShareKey(sedo);
	}

	private JYDHttpActionRequest mJYDHttpRequest = new JYDHttpActionRequest();

	private class JYDHttpActionRequest extends HttpActionResponse {

		private void doShareKey(ShareEkeyDO sedo) {
			getLoading().show("");
			// 215 tags this request, and the success callback acts only on that code.
			HttpAction.getInstance().doShareKey(this, 215,sedo);
		}

		@Override
		public void doResponseSuccess(final int code, Object response) {
			super.doResponseSuccess(code, response);

			getLoading().dismiss();
			// Alerts, finishing and starting the next screen run on the activity's UI thread; the
			// host's own intent, which carries eq_id, is passed to startNewActivity.
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (code == 215) {
						alert(R.string.success);
						mActivity.finish();
						startNewActivity(mActivity.getIntent(), Activity_UserKey.class);
					}
				}
			});
		}

		@Override
		public void doResponseFalse(int code, String error) {
			super.doResponseFalse(code, error);
			// Every outcome dismisses the loading dialog shown in doShareKey.
			getLoading().dismiss();
		}

		@Override
		public void doNoneResponse(int code) {
			super.doNoneResponse(code);
			getLoading().dismiss();
		}
	}
}

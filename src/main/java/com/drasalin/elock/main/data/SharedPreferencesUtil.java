/*
 * Static helpers that store login session data, per-account settings and per-device lock data in
 * Android SharedPreferences files. Shared session data lives in one fixed file. Most other groups
 * use a file named by a prefix constant plus the current account from DataManager, so a different
 * account reads and writes different files. Lists and beans are stored as JSON strings through
 * CommonUtils and parsed back on read, with an empty JSON value as the default when a key is
 * absent. Every write ends with commit, which writes synchronously before returning.
 */
package com.drasalin.elock.main.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.alibaba.fastjson.JSONObject;
import com.base.util.CommonUtils;
import com.base.util.StringUtil;
import com.drasalin.elock.bean.Card;
import com.drasalin.elock.bean.DynPassword;
import com.drasalin.elock.bean.Finger;
import com.drasalin.elock.bean.OpenInfo;
import com.drasalin.elock.main.app.MyBaseApplication;
import com.drasalin.elock.main.data.bean.App;
import com.drasalin.elock.main.data.bean.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SharedPreferencesUtil {
	/**
	 * This file is not suffixed with an account, so session keys, the one-letter app keys and the
	 * alias set are shared by every account.
	 */
	private static final String USER_DATA_FILE = "GKLOCK_USER_DATA";
	/**
	 * The prefixes below are followed by an account name, giving one preferences file per account.
	 */
	private static final String USER_INFO_SETTING_FILE = "GKLOCK_USER_SETTING_";
	private static final String USER_LOCK_SETTING_FILE = "GKLOCK_LOCK_SETTING_";

	private static final String MSG = "GKLOCK_MSG_"; // 消息记录
	private static final String PASSWD = "GKLOCK_PASWD_RECORD_";//临时密码
	private static final String ADDRESS_BOOKS = "GKLOCK_ADDRESS_BOOKS_";// 通讯录
	private static final String UNLOCK_RECORD = "GKLOCK_UNLOCK_RECORD_";// 开门记录上传
	private static final String UNLOCK_INFO = "GKLOCK_UNLOCK_INFO_";
	private static final String FINGERPRINT = "GKLOCK_FINGERPRINT_";
	private static final String CARD = "GKLOCK_CARD_";
	/**
	 * 获取用户登录凭证
	 */
	public static User getSessionData() {
		// Each string field reads as "" when its key is absent, so a User object is returned even
		// before any login has been stored.
		User user = new User();
		SharedPreferences sf = MyBaseApplication.getInstance().getSharedPreferences(USER_DATA_FILE, Context.MODE_PRIVATE);
		user.setToken(sf.getString("token", ""));
		user.setAppId(sf.getString("id", ""));
		user.setPhone(sf.getString("phone", ""));
		user.setArea(sf.getString("areaCode", ""));
		user.setEmail(sf.getString("email", ""));
		user.setAccount(sf.getString("userName", ""));

		user.setTuyaCode(sf.getString("TuyaCode",""));
		user.setTuyaUid(sf.getString("TuyaUid",""));
		user.setTuyaMail(sf.getString("TuyaMail",""));
		user.setTuyaPassword(sf.getString("TuyaPassword",""));
		user.setTuyaIconUrl(sf.getString("TuyaIconUrl",""));

		// Settings live in a separate file per account, so they are read only once an account name
		// is known. With an empty account this block is skipped. Defaults when unset: autoLogin,
		// buzzer and shock on; autoScanLock and securityVerify off; appStyle 1; currentHome 0.
		if (!StringUtil.isEmptyString(user.getAccount())) {
			sf = MyBaseApplication.getInstance().getSharedPreferences(USER_INFO_SETTING_FILE + user.getAccount(), Context.MODE_PRIVATE);
			user.setAutoLogin(sf.getBoolean("autoLogin", true));
			user.setAutoScanLock(sf.getBoolean("autoScanLock", false));
			user.setBuzzerUnLock(sf.getBoolean("buzzerUnLock", true));
			user.setShockUnlock(sf.getBoolean("shock", true));
			user.setSecurityVerify(sf.getBoolean("securityVerify", false));
			user.setSecurityVerifyPassword(sf.getString("securityVerifyPassword", null));
			user.setAppStyle(sf.getInt("appStyle", 1));
			user.setCurrentHome(sf.getLong("currentHome", 0));
		}
		return user;
	}

	/**
	 * 设置用户登录凭证
	 * 
	 * @param user
	 */
	public static void updateSessionData(User user) {
		// Only the session keys are written here; per-account settings go through
		// updateUserSetting. Under Android's Editor contract, a null getter value removes that key
		// instead of storing null.
		Editor editor = MyBaseApplication.getInstance().getSharedPreferences(USER_DATA_FILE, Context.MODE_PRIVATE).edit();
		editor.putString("token", user.getToken());
		editor.putString("id", user.getAppId());
		editor.putString("phone", user.getPhone());
		editor.putString("areaCode", user.getArea());
		editor.putString("email", user.getEmail());
		editor.putString("userName", user.getAccount());

		editor.putString("TuyaCode", user.getTuyaCode());
		editor.putString("TuyaUid", user.getTuyaUid());
		editor.putString("TuyaMail", user.getTuyaMail());
		editor.putString("TuyaPassword", user.getTuyaPassword());
		editor.putString("TuyaIconUrl", user.getTuyaIconUrl());

		editor.commit();
	}

	/**
	 * Area, phone and email go under the short keys that getAppData reads back. They sit beside
	 * the session keys, but cleanSessionData does not remove them.
	 */
	public static void setAppData(App app) {
		Editor editor = MyBaseApplication.getInstance().getSharedPreferences(USER_DATA_FILE, Context.MODE_PRIVATE).edit();
		editor.putString("a", app.getArea());
		editor.putString("u", app.getPhone());
		editor.putString("e", app.getEmail());
		editor.commit();
	}


	/**
	 * Absent keys come back as empty strings.
	 */
	public static App getAppData() {
		App app = new App();
		SharedPreferences sf = MyBaseApplication.getInstance().getSharedPreferences(USER_DATA_FILE, Context.MODE_PRIVATE);
		app.setArea(sf.getString("a", ""));
		app.setPhone(sf.getString("u", ""));
		app.setEmail(sf.getString("e", ""));
		return app;
	}
	
	/**
	 * 清除用户登录凭证
	 */
	public static void cleanSessionData() {
		// Only token, id, phone, areaCode and email are removed. userName, the other session keys
		// and the per-account settings file remain, so getSessionData still finds the account and
		// loads its settings.
		Editor editor = MyBaseApplication.getInstance().getSharedPreferences(USER_DATA_FILE, Context.MODE_PRIVATE).edit();
		editor.remove("token");
		editor.remove("id");
		editor.remove("phone");
		editor.remove("areaCode");
		editor.remove("email");
		editor.commit();
	}

	public static void updateUserSetting(User user) {
		// Nothing is written when user is null or has no account, because the account name forms
		// the file name. This is the same file that getSessionData reads its settings from.
		if (user != null && !StringUtil.isEmptyString(user.getAccount())) {
			SharedPreferences.Editor editor = MyBaseApplication.getInstance().getSharedPreferences(USER_INFO_SETTING_FILE + user.getAccount(), Context.MODE_PRIVATE).edit();
			editor.putBoolean("autoLogin", user.getAutoLogin());
			editor.putBoolean("autoScanLock", user.getAutoScanLock());
			editor.putBoolean("buzzerUnLock", user.getBuzzerUnLock());
			editor.putBoolean("shock", user.getShockUnlock());
			editor.putBoolean("securityVerify", user.getSecurityVerify());
			editor.putInt("appStyle", user.getAppStyle());
			editor.putString("securityVerifyPassword", user.getSecurityVerifyPassword());
			editor.putLong("currentHome", user.getCurrentHome());
			editor.commit();
		}
	}


	//获取本地临时密码
	public static LinkedList<DynPassword> getPassword(String key) {
		// The file is chosen by the current account, and each key holds one JSON-encoded
		// PasswordList. When no entry exists, the "{}" default is parsed instead.
		SharedPreferences sharePrefer = MyBaseApplication.getInstance().getSharedPreferences(PASSWD + DataManager.getAccount(), Context.MODE_PRIVATE);
		String passwd = sharePrefer.getString(key,"{}");
		PasswordList passwordList = (PasswordList)CommonUtils.jsonToBean(passwd,PasswordList.class);
		return passwordList.getList();
	}

	/**
	 * Replaces the whole list stored under deviceId. Both setPassword overloads and saveMsg are
	 * static synchronized and share the class lock, so an append cannot interleave with a replace.
	 */
	public static synchronized void setPassword(String deviceId, LinkedList<DynPassword> passwords){
		SharedPreferences sharePrefer = MyBaseApplication.getInstance().getSharedPreferences(PASSWD + DataManager.getAccount(), Context.MODE_PRIVATE);
		Editor sharePrefer1 = sharePrefer.edit();
		PasswordList list = new PasswordList();
		list.setList(passwords);
		String passwd = CommonUtils.beanToJson(list);
		sharePrefer1.putString(deviceId,passwd);

		sharePrefer1.commit();
	}

	public static synchronized void setPassword(String key,DynPassword password){
		SharedPreferences sharePrefer = MyBaseApplication.getInstance().getSharedPreferences(PASSWD + DataManager.getAccount(), Context.MODE_PRIVATE);
		Editor sharePrefer1 = sharePrefer.edit();
		// Read, append, write back. Holding the lock keeps two concurrent appends from both
		// reading the same old list and dropping one entry.
		String passwd = sharePrefer.getString(key,"{}");
		PasswordList passwordList = (PasswordList)CommonUtils.jsonToBean(passwd,PasswordList.class);
		passwordList.getList().add(password);
		String passwd1 = CommonUtils.beanToJson(passwordList);
		sharePrefer1.putString(key,passwd1);
		sharePrefer1.commit();
	}

	/**
	 * After removal, getPassword for this key falls back to the "{}" default.
	 */
	public static void cleanPassword(String key){
		SharedPreferences sharePrefer = MyBaseApplication.getInstance().getSharedPreferences(PASSWD + DataManager.getAccount(), Context.MODE_PRIVATE);
		Editor sharePrefer1 = sharePrefer.edit();
		sharePrefer1.remove(key);
		sharePrefer1.commit();
	}

	public static int getLockMsgSize() {
		SharedPreferences sharePrefer = MyBaseApplication.getInstance().getSharedPreferences(
				MSG + DataManager.getAccount(), Context.MODE_PRIVATE);
		// The unread counter shares the account's message file with the stored messages, which is
		// why getMsg drops this key.
		return sharePrefer.getInt("unread_lock", 0);
	}

	public static void setLockMsgSize(int size) {
		SharedPreferences sharePrefer = MyBaseApplication.getInstance().getSharedPreferences(
				MSG + DataManager.getAccount(), Context.MODE_PRIVATE);
		Editor sharePrefer1 = sharePrefer.edit();
		sharePrefer1.putInt("unread_lock", size);
		sharePrefer1.commit();
	}

	public static synchronized void saveMsg(JSONObject msg) {
		try {
			// The file comes from the message's own msgUser field, not the current account.
			// msgTime becomes the key, so a second message with the same time replaces the first.
			// A missing field makes toString throw; that is caught and printed, and nothing is
			// saved.
			SharedPreferences sharePrefer = MyBaseApplication.getInstance().getSharedPreferences(
					MSG + msg.getString("msgUser").toString(), Context.MODE_PRIVATE);
			Editor sharePrefer1 = sharePrefer.edit();
			sharePrefer1.putString(msg.getString("msgTime").toString(), msg.toString());
			sharePrefer1.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 临时密码列表，按JSON存储
	 */
	static class PasswordList {
		private LinkedList<DynPassword> list = new LinkedList<>();

		public LinkedList<DynPassword> getList() {
			return list;
		}

		public void setList(LinkedList<DynPassword> list) {
			this.list = list;
		}
	}
	public static Map<String, String> getMsg() {
		String user = DataManager.getAccount();

		SharedPreferences sharePrefer = MyBaseApplication.getInstance().getSharedPreferences(
				MSG + user, Context.MODE_PRIVATE);
		// getAll yields every entry in the account's message file: the msgTime keys written by
		// saveMsg plus the unread counter. Removing the counter leaves only message JSON strings.
		Map<String, ?> msg = sharePrefer.getAll();
		((Map<String, String>) msg).remove("unread_lock");
		return (Map<String, String>) msg;
	}

	/**
	 * 缓存通讯录信息
	 */
	public static void setAddressBooks(String key, String mobile) {
		// Stores one entry per key in the account's address-book file, replacing any earlier value
		// under that key.
		String user = DataManager.getAccount();

		SharedPreferences sharePrefer = MyBaseApplication.getInstance().getSharedPreferences(
				ADDRESS_BOOKS + user, Context.MODE_PRIVATE);
		Editor sharePrefer1 = sharePrefer.edit();
		sharePrefer1.putString(key, mobile);

		sharePrefer1.commit();
	}

	public static void removeAddressBooks(String key) {
		String user = DataManager.getAccount();
		SharedPreferences sharePrefer = MyBaseApplication.getInstance().getSharedPreferences(
				ADDRESS_BOOKS + user, Context.MODE_PRIVATE);
		Editor sharePrefer1 = sharePrefer.edit();
		sharePrefer1.remove(key);
		sharePrefer1.commit();
	}

	public static Map<String, String> getAddressBooks() {

		String user = DataManager.getAccount();
		SharedPreferences sharePrefer = MyBaseApplication.getInstance().getSharedPreferences(
				ADDRESS_BOOKS + user, Context.MODE_PRIVATE);
		// The cast holds because setAddressBooks writes only strings to this file.
		return (Map<String, String>) sharePrefer.getAll();
	}

	/**
	 * 缓存上传开门信息
	 */
	public static Map<String, String> getUnlockRecord() {
		// Pending uploads: each key is a millisecond timestamp, and each value is "eqid,flag" as
		// written by setUnlockRecord.
		String user = DataManager.getAccount();
		SharedPreferences sharePrefer = MyBaseApplication.getInstance().getSharedPreferences(
				UNLOCK_RECORD + user, Context.MODE_PRIVATE);
		return (Map<String, String>) sharePrefer.getAll();
	}

	public static void setUnlockRecord(String eqid, boolean isOpen) {
		String user = DataManager.getAccount();

		SharedPreferences sharePrefer = MyBaseApplication.getInstance().getSharedPreferences(
				UNLOCK_RECORD + user, Context.MODE_PRIVATE);
		Editor sharePrefer1 = sharePrefer.edit();
		// The key is the current time in milliseconds. The value is eqid plus "0" when isOpen is
		// true, else "1". For example, eqid "A1" with isOpen false gives "A1,1", which
		// UnlockRecordManager uploads as type 1.
		sharePrefer1.putString("" + (new Date()).getTime(), eqid + "," + (isOpen ? "0" : "1"));

		sharePrefer1.commit();
	}

	/**
	 * Called after a successful upload, using the timestamp key taken from getUnlockRecord.
	 */
	public static void removeUnlockRecord(String key) {
		String user = DataManager.getAccount();
		SharedPreferences sharePrefer = MyBaseApplication.getInstance().getSharedPreferences(
				UNLOCK_RECORD + user, Context.MODE_PRIVATE);
		Editor sharePrefer1 = sharePrefer.edit();
		sharePrefer1.remove(key);
		sharePrefer1.commit();
	}

	public static void setLastOpenInfo(OpenInfo openInfo) {
		String user = DataManager.getAccount();
		SharedPreferences sharePrefer = MyBaseApplication.getInstance().getSharedPreferences(
				UNLOCK_INFO + user, Context.MODE_PRIVATE);
		Editor sharePrefer1 = sharePrefer.edit();
		// Entries are keyed by the OpenInfo's device, so getLastOpenInfo must be called with that
		// same id.
		sharePrefer1.putString(openInfo.getDevice(), CommonUtils.beanToJson(openInfo));
		sharePrefer1.commit();
	}

	public static OpenInfo getLastOpenInfo(String deviceId) {
		String user = DataManager.getAccount();
		SharedPreferences sharePrefer = MyBaseApplication.getInstance().getSharedPreferences(
				UNLOCK_INFO + user, Context.MODE_PRIVATE);
		// With no entry for deviceId, the "{}" default is parsed instead.
		String infoJson = sharePrefer.getString(deviceId, "{}");
		return (OpenInfo) CommonUtils.jsonToBean(infoJson, OpenInfo.class);
	}

	public static void setDeviceFingerprint(String deviceId, List<Finger> fingers) {
		String user = DataManager.getAccount();
		SharedPreferences sharePrefer = MyBaseApplication.getInstance().getSharedPreferences(
				FINGERPRINT + user, Context.MODE_PRIVATE);
		Editor sharePrefer1 = sharePrefer.edit();
		// A null list becomes a null string, which the Editor treats as removing the key.
		// getDeviceFingerprint then falls back to "[]".
		sharePrefer1.putString(deviceId,fingers == null ? null:CommonUtils.beanToJson(fingers));
		sharePrefer1.commit();
	}

	public static List<Finger> getDeviceFingerprint(String deviceId) {
		String user = DataManager.getAccount();
		SharedPreferences sharePrefer = MyBaseApplication.getInstance().getSharedPreferences(FINGERPRINT + user, Context.MODE_PRIVATE);
		String fingers = sharePrefer.getString(deviceId,"[]");
		// The parsed array is copied into an ArrayList, so callers get a list they can add to and
		// remove from, unlike the fixed-size Arrays.asList view.
		return new ArrayList<>(Arrays.asList((Finger[])CommonUtils.jsonToBean(fingers,Finger[].class)));
	}

	public static void setDeviceCard(String deviceId, List<Card> cards) {
		String user = DataManager.getAccount();
		SharedPreferences sharePrefer = MyBaseApplication.getInstance().getSharedPreferences(CARD + user, Context.MODE_PRIVATE);
		Editor sharePrefer1 = sharePrefer.edit();
		// Same null handling as fingerprints: a null list removes this device's entry.
		sharePrefer1.putString(deviceId,cards == null ? null:CommonUtils.beanToJson(cards));
		sharePrefer1.commit();
	}

	public static List<Card> getDeviceCard(String deviceId) {
		String user = DataManager.getAccount();
		SharedPreferences sharePrefer = MyBaseApplication.getInstance().getSharedPreferences(CARD + user, Context.MODE_PRIVATE);
		String fingers = sharePrefer.getString(deviceId,"[]");
		// A device with no stored entry is parsed from "[]". The result is copied into a
		// modifiable list, as in getDeviceFingerprint.
		return new ArrayList<>(Arrays.asList((Card[])CommonUtils.jsonToBean(fingers, Card[].class)));
	}

	public static boolean getDeviceLongOpen(String eqid) {
		String user = DataManager.getAccount();
		SharedPreferences sharePrefer = MyBaseApplication.getInstance().getSharedPreferences(
				USER_LOCK_SETTING_FILE + user, Context.MODE_PRIVATE);
		// Per-device flags share the account's lock-setting file and are told apart by the "long_"
		// prefix plus eqid. Unset devices read as false.
		return sharePrefer.getBoolean("long_" + eqid, false);
	}

	public static void setDeviceLongOpen(String eqid, boolean isLong) {
		String user = DataManager.getAccount();
		SharedPreferences sharePrefer = MyBaseApplication.getInstance().getSharedPreferences(
				USER_LOCK_SETTING_FILE + user, Context.MODE_PRIVATE);
		Editor sharePrefer1 = sharePrefer.edit();
		sharePrefer1.putBoolean("long_" + eqid, isLong);
		sharePrefer1.commit();
	}

	public static void setDeviceState(String eqid,String namekey,String key) {
		String user = DataManager.getAccount();
		SharedPreferences sharePrefer = MyBaseApplication.getInstance().getSharedPreferences(
				USER_LOCK_SETTING_FILE + user, Context.MODE_PRIVATE);
		Editor sharePrefer1 = sharePrefer.edit();
		// The key is namekey, an underscore and eqid; for example, namekey "mode" with eqid "A1"
		// gives "mode_A1". getDeviceState must use the same pair and reads "" when the key is
		// unset.
		sharePrefer1.putString(namekey + "_" + eqid, key);
		sharePrefer1.commit();
	}

	public static String getDeviceState(String eqid,String namekey) {
		String user = DataManager.getAccount();
		SharedPreferences sharePrefer = MyBaseApplication.getInstance().getSharedPreferences(
				USER_LOCK_SETTING_FILE + user, Context.MODE_PRIVATE);
		return sharePrefer.getString(namekey + "_" + eqid, "");
	}

	/* 别名缓存*/
	public static void setAlias(String alias) {
		SharedPreferences sharePrefer = MyBaseApplication.getInstance().getSharedPreferences(
				USER_DATA_FILE, Context.MODE_PRIVATE);
		Editor sharePrefer1 = sharePrefer.edit();

		// Android's SharedPreferences API forbids modifying the set returned by getStringSet, so
		// it is copied into a new HashSet before adding. The whole copy is then written back.
		Set<String> temp = new HashSet<String>(sharePrefer.getStringSet("Alias", new HashSet<String>()));
		temp.add(alias);
		sharePrefer1.putStringSet("Alias", temp);
		sharePrefer1.commit();
	}
	public static void removeAlias(String alias) {
		SharedPreferences sharePrefer = MyBaseApplication.getInstance().getSharedPreferences(
				USER_DATA_FILE, Context.MODE_PRIVATE);
		Editor sharePrefer1 = sharePrefer.edit();

		// Same copy-then-write pattern. Removing an alias that is not present still rewrites the
		// unchanged set.
		Set<String> temp = new HashSet<String>(sharePrefer.getStringSet("Alias", new HashSet<String>()));
		temp.remove(alias);
		sharePrefer1.putStringSet("Alias", temp);
		sharePrefer1.commit();
	}
	public static Set<String> getAlias() {
		SharedPreferences sharePrefer = MyBaseApplication.getInstance().getSharedPreferences(
				USER_DATA_FILE, Context.MODE_PRIVATE);
		// Unlike setAlias, this returns the stored set itself, which under the SharedPreferences
		// API must not be modified by callers.
		return sharePrefer.getStringSet("Alias",new HashSet<String>());

	}

}

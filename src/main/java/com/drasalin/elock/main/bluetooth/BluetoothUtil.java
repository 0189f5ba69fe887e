/*
 * Wraps one shared BluetoothService in a process-wide singleton, so screens can scan, connect and
 * send lock commands without holding the service themselves. Each public method logs a Chinese
 * label and forwards to the service. Most methods take a device record map and read its "eq_c_id"
 * entry as the lock identifier. Door and time commands first shift the current time into the
 * lock's zone when the record carries "eq_timezone". Open and close requests send an unrestricted
 * command for admins or key type 1, and otherwise a time-limited command built from the record's
 * validity days and two daily time windows.
 */
package com.drasalin.elock.main.bluetooth;

import android.app.Activity;
import android.os.Handler;

import com.alibaba.fastjson.JSONObject;
import com.base.main.sys.BaseApplication;
import com.base.main.sys.Console;
import com.base.util.AndroidUtil;
import com.base.util.CommonUtils;
import com.base.util.RandomUtil;
import com.base.util.StringUtil;
import com.drasalin.elock.main.data.DeviceManager;
import com.lannerix.service.BluetoothResponsesListener;
import com.lannerix.service.BluetoothService;
import com.lannerix.service.OperationLock;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

/**
 * 全局蓝牙管理工具类
 */
public class BluetoothUtil extends Handler {

    /**
     * Uses the fully qualified class name as the log tag.
     */
    private final String TAG = BluetoothUtil.class.getName();
    /**
     * Created lazily in getInstance. The private constructor makes that the only way to get an
     * instance, so every instance method runs after mBluetoothService has been assigned.
     */
    private static BluetoothUtil mBluetoothUtil;
    /**
     * Request codes passed to the location check and the Bluetooth enable request; the calling
     * activity gets them back in its result callbacks and can then call start again.
     */
    public static final int MY_PERMISSIONS_REQUEST_BLUETOOTH = 9998;
    public static final int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 9999;

    /**
     * Static and assigned once, inside getInstance, from the application context rather than from
     * any Activity.
     */
    private static BluetoothService mBluetoothService;

    private BluetoothUtil() {

    }

    public static BluetoothUtil getInstance() {
        if (mBluetoothUtil == null) {
            mBluetoothUtil = new BluetoothUtil();
            // Assigned only together with the first instance, so later getInstance calls reuse the
            // same service.
            mBluetoothService = BluetoothService.getInstance(BaseApplication.applicationContext);
        }
        return mBluetoothUtil;
    }

    /**
     * Returns true only when both checks pass. A failed location check returns false at once. If
     * Bluetooth is off, it asks for it to be turned on and still returns false, so the caller must
     * retry after the activity result instead of scanning now.
     */
    public boolean checkPermissionsAndOpen(Activity activity) {
        if (!AndroidUtil.checkLocation(activity, MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION)) {
            return false;
        }
        if (!mBluetoothService.isBluetoothOpen()) {
            mBluetoothService.openBluetooth(activity, MY_PERMISSIONS_REQUEST_BLUETOOTH);
            return false;
        }
        return true;
    }

    /**
     * Both start overloads share the same permission gate and differ only in the listener type
     * handed to startLeScan; when the gate returns false no scan begins.
     */
    public boolean start(Activity activity, BluetoothBaseResponse onScanResponse) {
        if (checkPermissionsAndOpen(activity)) {
            Console.log(TAG, "开始扫描");
            mBluetoothService.startLeScan(onScanResponse);
            return true;
        } else {
            return false;
        }
    }

    public synchronized boolean start(Activity activity, BluetoothResponsesListener btListener) {
        if (checkPermissionsAndOpen(activity)) {
            Console.log(TAG, "开始扫描");
            mBluetoothService.startLeScan(btListener);
            return true;
        } else {
            return false;
        }
    }

    public BluetoothService getBluetoothService() {
        return mBluetoothService;
    }

    public void cleanScanCache() {
        mBluetoothService.cleanScanCache();
    }

    public boolean isConnect() {
        return mBluetoothService.isConnect();
    }

    /**
     * Sets the listener before calling connect, so it is in place when the connection attempt
     * starts.
     */
    public void connect(String address, BluetoothResponsesListener btListener) {
        Console.log(TAG, "请求连接到设备:" + address);
        mBluetoothService.setBtListener(btListener);
        mBluetoothService.connect(address);
    }

    public void stopScan() {
        Console.log(TAG, "请求停止扫描蓝牙");
        mBluetoothService.stopLeScan();
    }

    public void stopScanAndDisconnect() {
        Console.log(TAG, "请求停止蓝牙连接&扫描");
        mBluetoothService.stopScanAndDisconnect();
    }

    public void open_() {
        Console.log(TAG, "管理员请求开锁");
        mBluetoothService.open_();
    }

    public void password_(String password) {
        Console.log(TAG, "管理员请求开锁");
        mBluetoothService.password_(password);
    }

    public void passwordOnce_(String password) {
        Console.log(TAG, "管理员请求开锁");
        mBluetoothService.passwordOnce_(password);
    }

    /**
     * Sends no delete command. Instead it overwrites the permanent password with a value from
     * RandomUtil.getRandomNumber(12) that is neither returned nor logged.
     */
    public void deletePassword_() {
        Console.log(TAG, "删除永久密码");
        mBluetoothService.password_(RandomUtil.getRandomNumber(12));
    }

    public void deletePasswordOnce_() {
        Console.log(TAG, "删除单次密码");
        mBluetoothService.deletePasswordOnce_();
    }

    /**
     * Returns the date unchanged when "eq_timezone" is missing or empty. Otherwise it passes the
     * date to CommonUtils.changeDateTimezone with the phone's default zone ID as the first zone
     * and the record's zone as the second.
     */
    private Date changeDate(Map<String, Object> data, Date date) {
        if (data.get("eq_timezone") != null && !StringUtil.isEmptyString(data.get("eq_timezone").toString())) {
            String timezone = TimeZone.getDefault().getID();
            String timezone2 = data.get("eq_timezone").toString();
            date = CommonUtils.changeDateTimezone(date, timezone, timezone2);
            return date;
        } else {
            return date;
        }
    }

    public synchronized void openDoor(Map<String, Object> data) {
        openDoor(data, false);
    }

    /**
     * longOpen selects LongOpen or LongOpen2 instead of Open or Open2. Any failure is caught and
     * printed, such as a missing key (NullPointerException on toString), an "eq_key_type" that is
     * not an Integer, or a day that does not parse. In that case no command is sent and the caller
     * gets no signal.
     */
    public synchronized void openDoor(Map<String, Object> data, boolean longOpen) {
        Console.log(TAG, "用户请求开锁");
        try {
            String eq_c_id = data.get("eq_c_id").toString();
            // Admins or key type 1 get the unrestricted command with all six window arguments
            // null. Because of the short-circuit, "eq_key_type" is only read and cast when
            // isDeviceAdmin returned false.
            if (DeviceManager.isDeviceAdmin(data) || ((int) data.get("eq_key_type")) == 1) {
                mBluetoothService.openDoor(eq_c_id, longOpen ? OperationLock.LongOpen : OperationLock.Open, changeDate(data, new Date()), null, null, null, null, null, null);
            } else {
                // Start and end days must match sdfFormat, hours and minutes included; a value
                // without the time part fails to parse and ends in the catch. The four time-window
                // strings are passed on unparsed.
                SimpleDateFormat sdf = new SimpleDateFormat(sdfFormat);
                String start_day = data.get("eq_start_day").toString();
                String end_day = data.get("eq_end_day").toString();
                String start_time1 = data.get("eq_start_time1").toString();
                String end_time1 = data.get("eq_end_time1").toString();
                String start_time2 = data.get("eq_start_time2").toString();
                String end_time2 = data.get("eq_end_time2").toString();
                // changeDate shifts only the current time; the validity days are parsed in the
                // phone's default zone.
                mBluetoothService.openDoor(eq_c_id, longOpen ? OperationLock.LongOpen2 : OperationLock.Open2, changeDate(data, new Date()), sdf.parse(start_day), sdf.parse(end_day), start_time1, end_time1, start_time2, end_time2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same branching as openDoor, but DeviceManager.getDeviceLongOpen on the record's
     * "eq_id" decides long-open instead of a parameter. It returns the service's String result.
     */
    public synchronized String openDoor1(Map<String, Object> data) {
        Console.log(TAG, "用户请求开锁");
        try {
            String eq_c_id = data.get("eq_c_id").toString();
            if (DeviceManager.isDeviceAdmin(data) || ((int) data.get("eq_key_type")) == 1) {
                return mBluetoothService.openDoor1(eq_c_id, DeviceManager.getDeviceLongOpen(data.get("eq_id").toString()) ? OperationLock.LongOpen : OperationLock.Open, changeDate(data, new Date()), null, null, null, null, null, null);
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat(sdfFormat);
                String start_day = data.get("eq_start_day").toString();
                String end_day = data.get("eq_end_day").toString();
                String start_time1 = data.get("eq_start_time1").toString();
                String end_time1 = data.get("eq_end_time1").toString();
                String start_time2 = data.get("eq_start_time2").toString();
                String end_time2 = data.get("eq_end_time2").toString();
                return mBluetoothService.openDoor1(eq_c_id, DeviceManager.getDeviceLongOpen(data.get("eq_id").toString()) ? OperationLock.LongOpen2 : OperationLock.Open2, changeDate(data, new Date()), sdf.parse(start_day), sdf.parse(end_day), start_time1, end_time1, start_time2, end_time2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception, so callers get an empty string in that case.
        return "";
    }

    /**
     * Mirrors openDoor, using Close and Close2 through the same service openDoor call. The second
     * branch reads "eq_c_id" again into eq_c_id_2, which holds the same value as eq_c_id.
     */
    public synchronized void closeDoor(Map<String, Object> data) {
        Console.log(TAG, "用户请求闭锁");
        try {
            String eq_c_id = data.get("eq_c_id").toString();
            if (DeviceManager.isDeviceAdmin(data) || ((int) data.get("eq_key_type")) == 1) {
                mBluetoothService.openDoor(eq_c_id, OperationLock.Close, changeDate(data, new Date()), null, null, null, null, null, null);
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat(sdfFormat);
                String eq_c_id_2 = data.get("eq_c_id").toString();
                String start_day = data.get("eq_start_day").toString();
                String end_day = data.get("eq_end_day").toString();
                String start_time1 = data.get("eq_start_time1").toString();
                String end_time1 = data.get("eq_end_time1").toString();
                String start_time2 = data.get("eq_start_time2").toString();
                String end_time2 = data.get("eq_end_time2").toString();
                mBluetoothService.openDoor(eq_c_id_2, OperationLock.Close2, changeDate(data, new Date()), sdf.parse(start_day), sdf.parse(end_day), start_time1, end_time1, start_time2, end_time2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returning counterpart of closeDoor; like openDoor1, it returns an empty string when any
     * exception is caught.
     */
    public synchronized String closeDoor1(Map<String, Object> data) {
        Console.log(TAG, "用户请求闭锁");
        try {
            String eq_c_id = data.get("eq_c_id").toString();
            if (DeviceManager.isDeviceAdmin(data) || ((int) data.get("eq_key_type")) == 1) {
                return mBluetoothService.openDoor1(eq_c_id, OperationLock.Close, changeDate(data, new Date()), null, null, null, null, null, null);
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat(sdfFormat);
                String eq_c_id_2 = data.get("eq_c_id").toString();
                String start_day = data.get("eq_start_day").toString();
                String end_day = data.get("eq_end_day").toString();
                String start_time1 = data.get("eq_start_time1").toString();
                String end_time1 = data.get("eq_end_time1").toString();
                String start_time2 = data.get("eq_start_time2").toString();
                String end_time2 = data.get("eq_end_time2").toString();
                return mBluetoothService.openDoor1(eq_c_id_2, OperationLock.Close2, changeDate(data, new Date()), sdf.parse(start_day), sdf.parse(end_day), start_time1, end_time1, start_time2, end_time2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public void isSetting() {
        Console.log(TAG, "查询设置状态");
        mBluetoothService.isSetting();
    }

    /**
     * Sends the zone-shifted time but returns the Date created here rather than changeDate's
     * result, so a caller that stores the return value keeps phone time.
     */
    public Date setAdmin(Map<String, Object> data) {
        Console.log(TAG, "重新绑定设备");
        Date setAdminDate = new Date();
        mBluetoothService.setAdmin(data.get("eq_c_id").toString(), changeDate(data, setAdminDate));
        return setAdminDate;
    }

    public Date setTime(Map<String, Object> data) {
        Console.log(TAG, "设置时间");
        Date setTimeDate = new Date();
        mBluetoothService.setTime(data.get("eq_c_id").toString(), changeDate(data, setTimeDate));
        return setTimeDate;
    }

    /**
     * Unlike setTime, returns the service's String result and not the Date it created.
     */
    public String setTime1(Map<String, Object> data) {
        Console.log(TAG, "设置时间");
        Date setTimeDate = new Date();
        return mBluetoothService.setTime1(data.get("eq_c_id").toString(), changeDate(data, setTimeDate));
    }

    public void queryLockDetails(String eq_c_id) {
        Console.log(TAG, "查询[密码/电量/时间/状态]");
        mBluetoothService.queryLockDetails(eq_c_id);
    }

    public String queryLockDetails1(String eq_c_id) {
        Console.log(TAG, "查询[密码/电量/时间/状态]");
        return mBluetoothService.queryLockDetails1(eq_c_id);
    }

    /**
     * Joins the list entries with no separator and upper-cases the whole string, e.g. ["ab12",
     * "cd34"] becomes "AB12CD34". An empty list sends an empty string. Only the length is logged,
     * never the value.
     */
    public void setPassword(Map<String, Object> data, ArrayList<String> passwordList) {
        String password = "";
        for (String p : passwordList) {
            password += p;
        }
        password = password.toUpperCase();
        Console.log(TAG, "设置设备动态密码");
        Console.log(TAG, "设置设备动态密码:" + password.length());
        mBluetoothService.setDynPassword(data.get("eq_c_id").toString(), password);
    }

    public void modifyAdminPaswd(String eq_c_id, String pwd) {
        Console.log(TAG, "请求修改设备密码");
        mBluetoothService.modifyPassowrd(eq_c_id, pwd);
    }

    public void unlockRecord(String eq_c_id) {
        Console.log(TAG, "查询开锁记录");
        mBluetoothService.unlockRecord(eq_c_id);
    }

    public void deleteRecord(String eq_c_id) {
        Console.log(TAG, "删除开锁记录");
        mBluetoothService.deleteRecord(eq_c_id);
    }

    /**
     * Passes the caller's date as given, without changeDate.
     */
    public void setFinger(Map<String, Object> data, Date date) {
        Console.log(TAG, "设置指纹");
        mBluetoothService.setFinger(data.get("eq_c_id").toString(), date);
    }

    public void editFinger(Map<String, Object> data, int pos, Date date) {
        Console.log(TAG, "编辑指纹");
        mBluetoothService.editFinger(data.get("eq_c_id").toString(), pos, date);
    }

    public void deleteFinger(String eq_c_id, int pos) {
        Console.log(TAG, "删除指纹:" + pos);
        mBluetoothService.deleteFinger(eq_c_id, pos);
    }

    public String deleteFinger1(String eq_c_id, int pos) {
        Console.log(TAG, "删除指纹:" + pos);
        return mBluetoothService.deleteFinger1(eq_c_id, pos);
    }

    public void queryFinger(String eq_c_id) {
        Console.log(TAG, "查询指纹");
        mBluetoothService.queryFinger(eq_c_id);
    }

    public void resetDevice(String eq_c_id) {
        Console.log(TAG, "初始化设备");
        mBluetoothService.resetDevice(eq_c_id);
    }

    /**
     * As with setFinger, the date skips the timezone shift.
     */
    public void setCard(Map<String, Object> data, Date date) {
        Console.log(TAG, "设置门卡");
        mBluetoothService.setCard(data.get("eq_c_id").toString(), date);
    }

    public void deleteCard(String eq_c_id, String cardnumber) {
        Console.log(TAG, "删除门卡:" + cardnumber);
        mBluetoothService.deleteCard(eq_c_id, cardnumber);
    }

    public String deleteCard1(String eq_c_id, String cardnumber) {
        Console.log(TAG, "删除门卡:" + cardnumber);
        return mBluetoothService.deleteCard1(eq_c_id, cardnumber);
    }

    public void queryCard(String eq_c_id) {
        Console.log(TAG, "查询门卡");
        mBluetoothService.queryCard(eq_c_id);
    }

    public void deletePassword(Map<String, Object> data, long pos) {
        Console.log(TAG, "删除动态码");
        mBluetoothService.deletePassword(data.get("eq_c_id").toString(), pos);
    }

    public String deletePassword1(Map<String, Object> data, long pos) {
        Console.log(TAG, "删除动态码");
        return mBluetoothService.deletePassword1(data.get("eq_c_id").toString(), pos);
    }

    /**
     * pos goes to the service without any range check here.
     */
    public void setLockDirection(Map<String, Object> data, int pos) {
        Console.log(TAG, "设置锁舌方向:" + pos);
        mBluetoothService.setLockDirection(data.get("eq_c_id").toString(), pos);

    }

    /**
     * 重置WIFI
     */
    public void gbResetSetting() {
        Console.log(TAG, "重置wifi");
        mBluetoothService.gbResetSetting();
    }

    /**
     * 是否进入设置状态
     */
    public void gbIsSetting() {
        Console.log(TAG, "是否进入设置状态");
        mBluetoothService.gbIsSetting();
    }

    /**
     * 设置wifi信息
     */
    public void gbSetWifiInfo(String ssid, String password, String token) {
        // The short keys "s", "p" and "t" carry the SSID, password and token; the service receives
        // the serialized JSON string.
        JSONObject jSONObject = new JSONObject();
        jSONObject.put("s", ssid);
        jSONObject.put("p", password);
        jSONObject.put("t", token);
        Console.log(TAG, "设置wifi信息");
        mBluetoothService.gbSetWifiInfo(jSONObject.toJSONString());
    }

    public void gbSetMute(Map<String, Object> data) {
        Console.log(TAG, "静音");
        mBluetoothService.gbSetMute(data.get("eq_c_id").toString());
    }

    public void gbSetAlarm(Map<String, Object> data, boolean isAlarm) {
        Console.log(TAG, isAlarm ? "开启报警" : "关闭报警");
        mBluetoothService.gbSetAlarm(data.get("eq_c_id").toString(), isAlarm);
    }

    public void gbSetPush(Map<String, Object> data, boolean isPush) {
        Console.log(TAG, isPush ? "开启推送" : "关闭推送");
        mBluetoothService.gbSetPush(data.get("eq_c_id").toString(), isPush);
    }

    /**
     * 设置灵敏度
     *
     * @param pos  (0：低 1：中 2：高)
     */
    public void gbSetSensetive(Map<String, Object> data, int pos) {
        // Only 0, 1 and 2 produce a log line; any other pos is still forwarded to the service
        // unchanged.
        switch (pos) {
            case 0:
                Console.log(TAG, "灵敏度设置:低");
                break;
            case 1:
                Console.log(TAG, "灵敏度设置:中");
                break;
            case 2:
                Console.log(TAG, "灵敏度设置:高");
                break;
        }
        mBluetoothService.gbSetSensetive(data.get("eq_c_id").toString(), pos);
    }

    /**
     * Minute-precision pattern for the validity days in the time-limited branches. Each call
     * builds its own SimpleDateFormat, since instances keep parse state and are not shared between
     * threads.
     */
    private static final String sdfFormat = "yyyy-MM-dd HH:mm";
}

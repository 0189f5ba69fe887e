/*
 * Exposes lock and Bluetooth operations through one shared instance. Each instance method forwards
 * straight to a LockController obtained once in the constructor, and the service holds no state
 * besides that controller. Command methods return the boolean from the controller's matching send
 * call. The variants whose names end in 1 take the same arguments but return the String from the
 * matching build call instead.
 */
package com.lannerix.service;

import android.app.Activity;
import android.content.Context;

import com.lannerix.protocol.LockController;

import java.util.Date;

public class BluetoothService {
    private LockController lockController;
    /**
     * Created lazily by the first getInstance call and kept for the life of the process.
     */
    private static BluetoothService blueService = null;

    private BluetoothService(Context mContext) {
        lockController = LockController.getInstance(mContext);
    }

    /**
     * Only the first call's context reaches LockController.getInstance. Later calls return the
     * existing instance and ignore mContext.
     */
    public static BluetoothService getInstance(Context mContext) {
        if (blueService == null)
            blueService = new BluetoothService(mContext);
        return blueService;
    }

    /**
     * Sets the listener without starting a scan. startLeScan hands its listener to startScan
     * instead.
     */
    public void setBtListener(BluetoothResponsesListener listener) {
        lockController.setListener(listener);
    }

    /**
     * 扫描蓝牙
     */
    public void startLeScan(BluetoothResponsesListener listener) {
        lockController.startScan(listener);
    }

    /**
     * 停止扫描蓝牙
     */
    public void stopLeScan() {
        lockController.stopScan();
    }

    /**
     * Calls only release, while disconnect below makes two separate controller calls.
     */
    public void stopScanAndDisconnect() {
        lockController.release();
    }

    //    是否已经连接
    public boolean isConnect() {
        return lockController.isConnected();
    }

    //    连接设备
    public void connect(String macAdress) {
        lockController.connectToAddress(macAdress);
    }

    //    断开连接
    public void disconnect() {
        // The scan is stopped before disconnecting, so no further scan results arrive during the
        // teardown.
        lockController.stopScan();
        lockController.disconnect();
    }

    /*清空扫描缓存*/
    public void cleanScanCache() {
        lockController.clearScanCache();
    }

    public boolean open_() {
        return lockController.sendUnlock();
    }

    public boolean query_() {
        return lockController.sendQueryLockDetails();
    }

    public boolean queryLockDetails(String id) {
        return lockController.sendQueryCommand(id);
    }

    /**
     * Sends nothing itself. It returns the String built for the query, in contrast to
     * queryLockDetails, which returns the boolean from the send.
     */
    public String queryLockDetails1(String id) {
        return lockController.buildQueryCommand(id);
    }

    /*设置时间*/
    public boolean setTime(String id, Date time) {
        return lockController.sendTimeCommand(id, time);
    }

    public String setTime1(String id, Date time) {
        return lockController.buildDateCommand(id, time);
    }

    public boolean deleteRecord(String id) {
        return lockController.sendDeleteRecord(id);
    }

    /*restore*/
    public boolean resetDevice(String id) {
        return lockController.sendResetDevice(id);
    }

    /*远程升级查询*/
    public boolean queryOTA() {
        return lockController.sendStatusQuery();
    }

    public boolean deleteCard(String id, String uid) {

        return lockController.sendStringCommand(id, uid);
    }

    public String deleteCard1(String id, String uid) {
        return lockController.buildStringCommand(id, uid);
    }

    public boolean deleteFinger(String id, int pwid) {
        return lockController.sendIntCommand(id, pwid);
    }

    public String deleteFinger1(String id, int pwid) {
        return lockController.buildIntCommand(id, pwid);
    }

    public boolean deletePasswordOnce_() {
        return lockController.sendDeleteOneTimePassword();
    }

    /**
     * Takes a long id, where deleteFinger takes an int and deleteCard a String. Each goes to a
     * different send overload.
     */
    public boolean deletePassword(String id, long pwid) {
        return lockController.sendLongCommand(id, pwid);
    }

    public String deletePassword1(String id, long pwid) {
        return lockController.buildLongCommand(id, pwid);
    }

    public boolean setCard(String id, Date time) {
        return lockController.sendCardCommand(id, time);
    }

    public boolean setFinger(String id, Date time, int id1) {
        return lockController.sendDateIntCommand(id, time, id1);
    }

    /**
     * Same as setFinger(id, time, 0x02), with the third argument fixed.
     */
    public boolean setFinger(String id, Date time) {
        return lockController.sendDateIntCommand(id, time, 0x02);
    }


    public boolean setDynPassword(String id, String password) {
        return lockController.sendSlowCommand(id, password);
    }

    public boolean passwordOnce_(String id) {
        return lockController.sendOneTimePassword(id);
    }

    public boolean queryFinger(String id) {
        return lockController.sendQueryFingerprints(id);
    }

    public boolean queryCard(String id) {
        return lockController.sendQueryCards(id);
    }

    public boolean modifyPassowrd(String oldPassword, String newPassword) {
        return lockController.sendCredentialChange(oldPassword, newPassword);
    }

    public boolean setAdmin(String id, Date time) {
        return lockController.sendDateCommand(id, time);
    }

    /**
     * Arguments go through in the same order (id, pwid, time), although editFinger's declaration
     * order differs from setFinger's.
     */
    public boolean editFinger(String id, int pwid, Date time) {
        return lockController.sendTimedCommand(id, pwid, time);
    }

    /*开锁*/
    public boolean openDoor(String id, OperationLock lock, Date optTime, Date powerTime, Date factoryTime, String fwVersion, String btVersion, String netVersion, String battery) {
        // The OperationLock constant is passed as is, and its toString yields the two-character
        // code stored for it.
        return lockController.sendOperationCommand(id, lock, optTime, powerTime, factoryTime, fwVersion, btVersion, netVersion, battery);
    }
    /**
     * Same arguments as openDoor, but returns the built String rather than a send result.
     */
    public String openDoor1(String id, OperationLock lock, Date optTime, Date powerTime, Date factoryTime, String fwVersion, String btVersion, String netVersion, String battery) {
        return lockController.buildOperationCommand(id, lock, optTime, powerTime, factoryTime, fwVersion, btVersion, netVersion, battery);

    }

    public boolean unlockRecord(String id) {
        return lockController.sendUnlockRecordQuery(id);
    }

    /*设置锁体方向*/
    public boolean setLockDirection(String id, int direction) {
        return lockController.sendDirection(id, direction);
    }

    /*参数设置*/
    public boolean gbSetPush(String id, boolean pushable) {
        return lockController.sendPushSetting(id, pushable);
    }

    /*参数设置*/
    public boolean gbSetAlarm(String id, boolean openable) {
        return lockController.sendAlarmSetting(id, openable);
    }

    /*参数设置*/
    public boolean gbSetMute(String id) {
        return lockController.sendMuteSetting(id);
    }

    /*设置Wi-Fi信息*/
    public boolean gbSetWifiInfo(String id) {
        return lockController.sendAuxCommand(id);
    }

    public boolean gbIsSetting() {
        // Returns the boolean from sendIsSetting, whereas isSetting below calls a different
        // method, sendQuerySettings, and returns nothing.
        return lockController.sendIsSetting();
    }

    public void isSetting() {
        lockController.sendQuerySettings();
    }

    /*恢复出厂设置*/
    public boolean gbResetSetting() {
        return lockController.sendResetSettings();
    }

    /*灵敏度设置*/
    public boolean gbSetSensetive(String id, int level) {
        return lockController.sendSensitivity(id, level);
    }

    public boolean password_(String id) {
        return lockController.sendPassword(id);
    }

    //手机端打开蓝牙
    public void openBluetooth(Activity activity, int id) {
        // Forwards the activity and the int id to the controller's connect(activity, id). This is
        // a different overload from connectToAddress, which connect(macAdress) uses.
        lockController.connect(activity, id);
    }

    public boolean isBluetoothOpen() {
        // Reports the controller's isAvailable result, unrelated to whether a lock is connected.
        return lockController.isAvailable();
    }
}

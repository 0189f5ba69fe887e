/*
 * Asynchronous front door for every server call in the app. Each public method asks the shared
 * ServiceRequest for a task object, passes it to a new Thread and starts it at once. The method
 * returns before the request finishes, and the result reaches the caller only through the
 * listener, tagged with the caller's what code. The one exception is unlockBatchEncode, which runs
 * synchronously. Both the instance and the ServiceRequest are static and are created together on
 * the first getInstance call. The methods depend on that call having happened, since
 * mServiceRequest is assigned nowhere else.
 */
package com.drasalin.elock.main.net;

import com.drasalin.elock.main.data.DeviceManager;
import com.drasalin.elock.main.net.bean.ShareEkeyDO;
import com.drasalin.elock.main.net.bean.UnlockRecordDO;

import java.util.List;
import java.util.Map;

public final class HttpAction {
    /**
     * Lazily created single instance; stays null until getInstance is first called.
     */
    private static HttpAction mHttpAction;
    /**
     * Shared by every call. It is assigned only inside getInstance, so no instance method can run
     * before it exists.
     */
    private static ServiceRequest mServiceRequest;

    private HttpAction() {
    }

    /**
     * On the first call (mHttpAction null), creates the ServiceRequest and then the facade. Later
     * calls return the same object without touching either field.
     */
    public static HttpAction getInstance() {
        if (mHttpAction == null) {
            mServiceRequest = new ServiceRequest();
            mHttpAction = new HttpAction();
        }
        return mHttpAction;
    }

    /**
     * 登录
     */
    public void doLogin(HttpActionResponseListener listener, int what, String account, String passwd, String area) {
        // Parameters are reordered here: the caller gives account, passwd, area, but
        // ServiceRequest.doLogin receives area first.
        new Thread(mServiceRequest.doLogin(listener, what, area, account, passwd)).start();
    }

    /**
     * 获取短信验证码(注册)
     */
    public void doGetRegSms(HttpActionResponseListener listener, int what, String phone, String area) {
        // The literal "reg" selects the registration flavour of the verification-code request.
        new Thread(mServiceRequest.doSendSms(listener, what, "reg", phone, area)).start();
    }

    /**
     * 获取短信验证码(修改密码)
     */
    public void doGetChangePasswordSms(HttpActionResponseListener listener, int what, String phone, String area) {
        // The same request as registration, but with type "cpasswd" for a password change.
        new Thread(mServiceRequest.doSendSms(listener, what, "cpasswd", phone, area)).start();
    }

    /**
     * 获取邮件验证码（修改密码）
     */
    public void doGetChangePasswordEmail(HttpActionResponseListener listener, int what, String email) {
        // An email address goes in the phone slot and the area is an empty string, reusing the SMS
        // request for email codes.
        new Thread(mServiceRequest.doSendSms(listener, what, "cpasswd", email, "")).start();
    }

    /**
     * 注册(手机号)
     */
    public void doRegPhone(HttpActionResponseListener listener, int what, String phone, String area, String passwd, String verCode) {
        new Thread(mServiceRequest.doRegPhone(listener, what, phone, area, passwd, verCode)).start();
    }

    /**
     * 注册(邮箱)
     */
    public void doRegEmail(HttpActionResponseListener listener, int what, String email, String passwd) {
        new Thread(mServiceRequest.doRegEmail(listener, what, email, passwd)).start();
    }

    /**
     * 改密码
     *
     * @param email       邮箱地址
     * @param area        区域号码（地址前加号如+86中）
     */
    public void doChangePasswd(HttpActionResponseListener listener, int what, String email, String area, String activeCode, String newPasswd) {
        // The caller's order is activeCode, newPasswd, but ServiceRequest receives newPasswd
        // before activeCode and area last.
        new Thread(mServiceRequest.doChangePasswd(listener, what, email, newPasswd, activeCode, area)).start();
    }

    /**
     * 重置密码
     *
     * @param account  手机号或邮箱
     * @param type     类型
     */
    public void doRestPaswd(HttpActionResponseListener listener, int what, String account, String type) {
        new Thread(mServiceRequest.doRestPaswd(listener, what, account, type)).start();
    }

    /**
     * 验证用户
     */
    public void doVerifyUser(HttpActionResponseListener listener, int what, String password) {
        new Thread(mServiceRequest.doVerifyUser(listener, what, password)).start();
    }

    /**
     * 退出
     */
    public void doLogout(HttpActionResponseListener listener, int what) {
        new Thread(mServiceRequest.doLogout(listener, what)).start();
    }

    /**
     * 绑定/设置锁 0
     */
    public void doSetLock0(HttpActionResponseListener listener, int what, String keyId, String shareCode, String lockName) {
        new Thread(mServiceRequest.doSetLock0(listener, what, keyId, shareCode, lockName)).start();
    }

    /**
     * 绑定/设置锁 1
     */
    public void doSetLock1(HttpActionResponseListener listener, int what, String deviceId, String lockName, String activationCode) {
        // The short overload passes null for both the bluetooth data and the callback.
        new Thread(mServiceRequest.doSetLock1(listener, what, deviceId, lockName, activationCode, null, null)).start();
    }

    /**
     * 绑定/设置锁 1
     */
    public void doSetLock1(HttpActionResponseListener listener, int what, String deviceId, String lockName, String activationCode, Object bluetoothData, Object callback) {
        new Thread(mServiceRequest.doSetLock1(listener, what, deviceId, lockName, activationCode, bluetoothData, callback)).start();
    }


    /**
     * 绑定/设置锁 2
     */
    public void doSetLock2(HttpActionResponseListener listener, int what, String deviceId, String lockName, String userId) {
        new Thread(mServiceRequest.doSetLock2(listener, what, deviceId, lockName, userId)).start();
    }

    /**
     * 分享EKEY
     */
    public void doShareKey(HttpActionResponseListener listener, int what, ShareEkeyDO shareEkey) {
        new Thread(mServiceRequest.doShareKey(listener, what, shareEkey)).start();
    }

    /**
     * 修改钥匙
     */
    public void doAlterShareKey(HttpActionResponseListener listener, int what, String userId, Integer keyId) {
        // Single-key form; the overload below sends several key ids in one request.
        new Thread(mServiceRequest.doAlterShareKey(listener, what, userId, keyId)).start();
    }

    /**
     * 修改钥匙（多个）
     */
    public void doAlterShareKey(HttpActionResponseListener listener, int what, String userId, Integer[] keyIds) {
        new Thread(mServiceRequest.doAlterShareKey(listener, what, userId, keyIds)).start();
    }

    /**
     * 开锁日志
     */
    public void doUnlockLog(HttpActionResponseListener listener, int what, String userId, Long keyId, int type) {
        new Thread(mServiceRequest.doUnlockLog(listener, what, userId, keyId, type)).start();
    }

    /**
     * 获取普通钥匙分享列表
     */
    public void doGetShareKey(HttpActionResponseListener listener, int what, String lockId) {
        new Thread(mServiceRequest.doGetShareKey(listener, what, lockId)).start();
    }

    /**
     * 删除钥匙
     *
     * @param ekeyIds  手机钥匙keyId的数组
     * @param sekeyIds 分享钥匙的keyId数组
     */
    public void doDeleteKey(HttpActionResponseListener listener, int what, List<Integer> ekeyIds, List<Integer> sekeyIds) {
        new Thread(mServiceRequest.doDeleteKey(listener, what, ekeyIds, sekeyIds)).start();
    }

    /**
     * 设置锁名称
     *
     * @param deviceId 锁ID
     * @param lockName 锁名称
     */
    public void doSetLockName(HttpActionResponseListener listener, int what, String deviceId, String lockName) {
        new Thread(mServiceRequest.doSetLockName(listener, what, deviceId, lockName)).start();
    }

    /**
     * 设置锁名称(keyId)
     */
    public void doSetLockName2(HttpActionResponseListener listener, int what, String lockId, String lockName) {
        new Thread(mServiceRequest.doSetLockName2(listener, what, lockId, lockName)).start();
    }

    /**
     * 初始化动态密码
     *
     * @param device   锁信息
     */
    public void doSetDynPasswd1(HttpActionResponseListener listener, int what, Map<String, Object> device) {
        // The protocol variant depends on the product: if the product's function2 list contains
        // fDyn3, the G2 request is used, otherwise the older one. The lock id is read from the
        // map's "eq_id" entry. A missing entry makes toString throw NullPointerException on the
        // caller's thread, before any thread starts.
        if (DeviceManager.getProductByDevice(device).getFunction2().contains(DeviceManager.fDyn3)) {
            new Thread(mServiceRequest.doSetDynPasswd1G2(listener, what, device.get("eq_id").toString())).start();
        } else {
            new Thread(mServiceRequest.doSetDynPasswd1(listener, what, device.get("eq_id").toString())).start();
        }
    }

    /**
     * 设置时效性动态密码
     *
     * @param device   锁信息
     */
    public void doSetDynPasswd2(HttpActionResponseListener listener, int what, Map<String, Object> device) {
        // Uses the same fDyn3 check as doSetDynPasswd1, so initialisation and state update always
        // pick the same variant for a given product.
        if (DeviceManager.getProductByDevice(device).getFunction2().contains(DeviceManager.fDyn3)) {
            new Thread(mServiceRequest.doSetDynPasswd2G2(listener, what, device.get("eq_id").toString())).start();
        } else {
            new Thread(mServiceRequest.doSetDynPasswd2(listener, what, device.get("eq_id").toString())).start();
        }
    }

    /**
     * 获取动态密码
     *
     * @param device   锁信息
     * @param duration 有效时长
     */
    public void doGetDynPasswd(HttpActionResponseListener listener, int what, Map<String, Object> device, long duration) {
        // The G2 request receives the duration as a long.
        if (DeviceManager.getProductByDevice(device).getFunction2().contains(DeviceManager.fDyn3)) {
            new Thread(mServiceRequest.doGetDynPasswdG2(listener, what, device.get("eq_id").toString(), duration)).start();
        } else {
            // The older request receives an int cast, which wraps large values. For example,
            // 3_000_000_000L becomes -1294967296.
            new Thread(mServiceRequest.doGetDynPasswd(listener, what, device.get("eq_id").toString(), (int) duration)).start();
        }
    }

    /**
     * 更新钥匙
     */
    public void doUpdateKeys(HttpActionResponseListener listener, int what) {
        new Thread(mServiceRequest.doUpdateKeys(listener, what)).start();
    }

    /**
     * 获取历史开锁记录
     */
    public void doGetUnlockLog(HttpActionResponseListener listener, int what, String lockId, String startTime, String endTime) {
        new Thread(mServiceRequest.doGetUnlockLog(listener, what, lockId, startTime, endTime)).start();
    }

    /**
     * 分享用户钥匙
     */
    public void doShareUserKey(HttpActionResponseListener listener, int what, String account, String area, String keyId) {
        new Thread(mServiceRequest.doShareUserKey(listener, what, account, area, keyId)).start();
    }

    /**
     * 授权钥匙
     *
     * @param accreditType 授权类型
     */
    public void doAccreditKey(HttpActionResponseListener listener, int what, Integer keyId, Integer accreditType) {
        // Note the ServiceRequest method is named accreditKey, without the do prefix.
        new Thread(mServiceRequest.accreditKey(listener, what, keyId, accreditType)).start();
    }

    /**
     * 批量保存开锁记录
     *
     * @param records  开锁信息对象
     * @param ekeyId   钥匙id
     */
    public void doUnlockBatch(HttpActionResponseListener listener, int what, String records, String ekeyId) {
        new Thread(mServiceRequest.unlockBatch(listener, what, records, ekeyId)).start();
    }

    /**
     * 编码开锁记录
     */
    public String unlockBatchEncode(List<UnlockRecordDO> records) {
        // Runs on the calling thread and returns immediately with the encoded String. That String
        // has the same type as the records parameter of doUnlockBatch.
        return mServiceRequest.unlockRecordCoder(records);
    }

    /**
     * 绑定网关
     */
    public void doBindNetWork(HttpActionResponseListener listener, int what, String macAddress, String wifi) {
        new Thread(mServiceRequest.doBindNetWork(listener, what, macAddress, wifi)).start();
    }

    /**
     * 获取固件升级信息
     */
    public void doGetOTAbin(HttpActionResponseListener listener, int what, String type, String macAddress, String userEmail) {
        new Thread(mServiceRequest.doGetOTAbin(listener, what, type, macAddress, userEmail)).start();
    }

    /**
     * 更新用户信息
     */
    public void doUpdateUserInfo(HttpActionResponseListener listener, int what, String userName, Integer iconCode, Boolean scanLock) {
        new Thread(mServiceRequest.doUpdateUserInfo(listener, what, userName, iconCode, scanLock)).start();
    }

    //<------------------------TTLock----------------------------------------------------------------

    /**
     * 初始化锁
     */
    public void doTTInitDevice(HttpActionResponseListener listener, int what, String devId, String devName, int lockType) {
        new Thread(mServiceRequest.doTTInitDevice(listener, what, devId, devName, lockType)).start();
    }

    /**
     * The lock id is an int here but a String in doTTShareDevice and doTTUnlockRecord, so callers
     * must supply the matching form.
     */
    public void doTTSetDeviceName(HttpActionResponseListener listener, int what, int lockId, String lockName) {
        new Thread(mServiceRequest.doTTSetDeviceName(listener, what, lockId, lockName)).start();
    }

    /**
     * startDate and endDate are passed through unchanged as longs; no range check is made here.
     */
    public void doTTShareDevice(HttpActionResponseListener listener, int what, String lockId, String userName, int keyType, long startDate, long endDate, String remark) {
        new Thread(mServiceRequest.doTTShareDevice(listener, what, lockId, userName, keyType, startDate, endDate, remark)).start();
    }

    public void doTTUnlockRecord(HttpActionResponseListener listener, int what, int keyId, String lockId) {
        new Thread(mServiceRequest.doTTUnlockRecord(listener, what, keyId, lockId)).start();
    }

    public void doGetTTUnlockLog(HttpActionResponseListener listener, int what, int lockId, long startDate, long endDate) {
        new Thread(mServiceRequest.doGetTTUnlockLog(listener, what, lockId, startDate, endDate)).start();
    }

    /**
     * startTime and endTime are boxed Longs and may be null; they are forwarded as given.
     */
    public void doGetTTDynPassword(HttpActionResponseListener listener, int what, int lockId, int keyId, Long startTime, Long endTime, int keyboardPwdType) {
        new Thread(mServiceRequest.doGetTTDynPassword(listener, what, lockId, keyId, startTime, endTime, keyboardPwdType)).start();
    }

    public void doGetTTShareKey(HttpActionResponseListener listener, int what, int keyId, int type) {
        new Thread(mServiceRequest.doGetTTShareKey(listener, what, keyId, type)).start();
    }
}

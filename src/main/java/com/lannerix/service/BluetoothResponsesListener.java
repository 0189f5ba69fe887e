package com.lannerix.service;

import com.lannerix.bean.Card;
import com.lannerix.bean.Fingerprint;
import com.lannerix.bean.UnlockRecord;

import java.util.List;

/**
 * Each lock command reports its result through the matching callback; code is the result code for
 * that command.
 */
public interface BluetoothResponsesListener extends BluetoothLibListener {

    /**
     * 响应查询锁详情
     * @param code 结果码
     */
    void onQueryLockDetails(int code, String imei, Float voltage, String version, Integer status);

    /**
     * 响应查询锁定方向
     * @param code 结果码
     * @param direction 锁定方向
     */
    void onQuerySet(int code, boolean direction);

    /**
     * 响应管理员创建密码
     * @param code 结果码
     */
    void onSetAdminPassword(int code);

    /**
     * 响应创建普通密码
     * @param code 结果码
     */
    void onSetAdmin(int code);

    /**
     * 响应创建一次性密码
     * @param code 结果码
     */
    void onPasswordOnce_(int code);

    /**
     * 响应执行指令
     * @param code 结果码
     */
    void onPassword_(int code);

    /**
     * 响应创建动态密码
     * @param code 结果码
     */
    void onSetDynPassword(int code);

    /**
     * 响应创建卡
     * @param code 结果码
     * @param card 卡对象
     */
    void onSetCard(int code, Card card);

    /**
     * 响应查询卡
     * @param code 结果码
     */
    void onQueryCard(int code, List<Card> cards);

    /**
     * 响应删除卡
     * @param code 结果码
     */
    void onDeleteCard(int code);

    /**
     * 响应注册指纹成功
     * @param code 结果码
     * @param fingerprint 指纹对象
     */
    void onSetFingerprint(int code, Fingerprint fingerprint);

    /**
     * 响应修改指纹名称
     * @param code 结果码
     */
    void onEditFingerprint(int code);

    /**
     * 响应删除指纹
     * @param code 结果码
     */
    void onDeleteFingerprint(int code);

    /**
     * 响应查询指纹
     * @param code 结果码
     */
    void onQueryFingerprint(int code, List<Fingerprint> fingerprints);

    /**
     * 响应删除密码
     * @param code 结果码
     */
    void onDeletePassword(int code);

    /**
     * 响应删除一次密码
     * @param code 结果码
     */
    void onDeletePasswordOnce_(int code);

    /**
     * 响应查询开锁记录
     * @param code 结果码
     */
    void onQueryUnlockRecord(int code, List<UnlockRecord> unlockRecords);

    /**
     * 响应删除开锁记录
     * @param code 结果码
     */
    void onDeleteRecord(int code);

    /**
     * 响应设置锁定方向
     * @param code 结果码
     * @param direction 锁定方向 0为左 1为右 2为关闭
     */
    void onSetLockDirection(int code, int direction);

    /**
     * 响应设置时间
     * @param code 结果码
     */
    void onSetTime(int code);

    /**
     * 响应恢复出厂设置
     * @param code 结果码
     */
    void onResetDevice(int code);

    /**
     * 响应手机解锁
     * @param code 结果码
     */
    void onUnlock(int code);


    /**
     * Reports the progress of fingerprint enrollment; firstTime marks the first callback of an
     * enrollment.
     */
    void onProgressFingerprint(int code, boolean firstTime, int progress);

    /**
     * The onGb callbacks report the results of the corresponding setting commands; a null value
     * argument means the lock did not return that value.
     */
    void onGbIsSetting(int code, boolean isSetting);
    void onGbResetSetting(int code, boolean noErr);
    void onGbSetMute(int code);
    void onGbSetSensetive(int code, Integer sensitive);
    void onGbSetAlarm(int code, Boolean isAlarm);
    void onGbSetPush(int code, Boolean isPush);

}

/*
 * Implements every callback of the lock's Bluetooth response listener by writing one warning-level
 * log line under a shared tag and doing nothing else, so a subclass can override only the
 * callbacks it cares about and inherit logging for the rest. Each line starts with the callback
 * name and then its arguments, with lists reduced to their sizes and some objects reduced to a
 * null check. Separately, alertErrorCode maps a numeric error code to one of the app's string
 * resources and passes it to the application's alert. None of the callbacks here call it, so
 * showing an alert is left to code that holds the error code.
 */
package com.drasalin.elock.main.bluetooth;

import com.base.main.sys.Console;
import com.drasalin.elock.R;
import com.drasalin.elock.main.app.MyBaseApplication;
import com.lannerix.bean.Card;
import com.lannerix.bean.Fingerprint;
import com.lannerix.bean.UnlockRecord;
import com.lannerix.service.BluetoothResponsesListener;

import java.util.List;

public class BluetoothBaseResponse implements BluetoothResponsesListener {
    /**
     * Tag shared by every log call in this class, so all callback lines can be filtered together.
     */
    private final String TAG = "蓝牙回调";

    @Override
    public void leScanListener(String deviceName, String macAddress) {
        // Every callback follows this pattern: the fixed callback name, a colon, then the
        // arguments joined by " | ", "==>" or "/".
        Console.logWarn(TAG, "leScanListener:" + deviceName + " | " + macAddress);
    }

    @Override
    public void disconnectListener(String deviceName, String macAddress) {
        Console.logWarn(TAG, "disconnectListener:" + deviceName + " | " + macAddress);
    }

    @Override
    public void deviceClose(String deviceName, String macAddress) {
        Console.logWarn(TAG, "deviceClose:" + deviceName + " | " + macAddress);
    }

    @Override
    public void connectListener(String deviceName, String macAddress) {
        Console.logWarn(TAG, "connectListener:" + deviceName + " | " + macAddress);
    }

    @Override
    public void connectFailListener(int errorCode, String errorMsg) {
        // Logs the message before the code, the reverse of the parameter order, e.g. code 7 with
        // message "timeout" logs "connectFailListener:timeout | 7".
        Console.logWarn(TAG, "connectFailListener:" + errorMsg + " | " + errorCode);
    }

    @Override
    public void onUnknownError() {
        Console.logWarn(TAG, "onUnknownError");
    }

    @Override
    public void onResetDevice(int code) {
        Console.logWarn(TAG, "onResetDevice:" + code);
    }

    @Override
    public void onUnlock(int code) {
        Console.logWarn(TAG, "onUnlock:" + code);
    }

    @Override
    public void onSetAdmin(int code) {
        Console.logWarn(TAG, "onSetAdmin:" + code);
    }

    @Override
    public void onSetDynPassword(int code) {
        Console.logWarn(TAG, "onSetDynPassword:" + code);
    }

    @Override
    public void onSetAdminPassword(int code) {
        Console.logWarn(TAG, "onSetAdminPassword:" + code);
    }

    @Override
    public void onSetTime(int code) {
        Console.logWarn(TAG, "onSetTime:" + code);
    }

    @Override
    public void onSetFingerprint(int code, Fingerprint fingerprint) {
        // Logs only whether the fingerprint is null, never its contents, so a missing object shows
        // as "==>true" and a present one as "==>false".
        Console.logWarn(TAG, "onSetFingerprint:" + code + "==>" + (fingerprint == null));
    }

    @Override
    public void onSetCard(int code, Card card) {
        // Same null check as for fingerprints: the card itself is never printed.
        Console.logWarn(TAG, "onSetCard:" + code + "==>" + (card == null));
    }

    @Override
    public void onEditFingerprint(int code) {
        Console.logWarn(TAG, "onEditFingerprint:" + code);
    }

    @Override
    public void onSetLockDirection(int code, int direction) {
        Console.logWarn(TAG, "onSetLockDirection:" + code + " | " + direction);
    }

    @Override
    public void onDeleteRecord(int code) {
        Console.logWarn(TAG, "onDeleteRecord:" + code);
    }

    @Override
    public void onDeleteFingerprint(int code) {
        Console.logWarn(TAG, "onDeleteFingerprint:" + code);
    }

    @Override
    public void onDeleteCard(int code) {
        Console.logWarn(TAG, "onDeleteCard:" + code);
    }

    @Override
    public void onDeletePassword(int code) {
        Console.logWarn(TAG, "onDeletePassword:" + code);
    }

    @Override
    public void onQuerySet(int code, boolean locationActive) {
        Console.logWarn(TAG, "onQuerySet:" + code + "==>" + locationActive);
    }

    @Override
    public void onQueryLockDetails(int code, String macAddress, Float batteryLevelFloat, String version, Integer time) {
        // The boxed battery level and time are concatenated directly, so a null value prints as
        // "null" instead of throwing.
        Console.logWarn(TAG, "onQueryLockDetails:" + code + "==>" + macAddress + "/" + batteryLevelFloat + "/" + version + "/" + time + "/");
    }

    @Override
    public void onQueryUnlockRecord(int code, List<UnlockRecord> records) {
        // A null list prints as an empty string after the arrow and a non-null list as its size,
        // e.g. three records with code 0 give "onQueryUnlockRecord:0==>3".
        Console.logWarn(TAG, "onQueryUnlockRecord:" + code + "==>" + (records == null ? "" : records.size()));
    }

    @Override
    public void onQueryFingerprint(int code, List<Fingerprint> records) {
        // Same null-or-size rule as the unlock records.
        Console.logWarn(TAG, "onQueryFingerprint:" + code + "==>" + (records == null ? "" : records.size()));
    }

    @Override
    public void onQueryCard(int code, List<Card> records) {
        // Same null-or-size rule as the unlock records.
        Console.logWarn(TAG, "onQueryCard:" + code + "==>" + (records == null ? "" : records.size()));
    }

    @Override
    public void onProgressFingerprint(int code, boolean enough, int count) {
        Console.logWarn(TAG, "onProgressFingerprint:" + code + "==>" + enough + "/" + count);
    }

    @Override
    public void onGbResetSetting(int code, boolean success) {
        Console.logWarn(TAG, "onGbResetSetting:" + code + " | " + success);
    }

    @Override
    public void onGbIsSetting(int code, boolean setting) {
        Console.logWarn(TAG, "onGbIsSetting:" + code + " | " + setting);
    }

    @Override
    public void onGbSetAlarm(int code, Boolean success) {
        // The boxed Boolean is concatenated as is, so a null result logs as "null".
        Console.logWarn(TAG, "onGbSetAlarm:" + code + " | " + success);
    }

    @Override
    public void onGbSetSensetive(int code, Integer oper) {
        // The Integer is concatenated as is, so a null value logs as "null".
        Console.logWarn(TAG, "onGbSetSensetive:" + code + " | " + oper);
    }

    @Override
    public void onGbSetPush(int code, Boolean isPush) {
        Console.logWarn(TAG, "onGbSetPush:" + code + " | " + isPush);
    }

    @Override
    public void onGbSetMute(int code) {
        Console.logWarn(TAG, "onGbSetMute:" + code);
    }

    @Override
    public void onPassword_(int code) {
        Console.logWarn(TAG, "onPassword_:" + code);
    }

    @Override
    public void onPasswordOnce_(int code) {
        Console.logWarn(TAG, "onPasswordOnce_:" + code);
    }

    @Override
    public void onDeletePasswordOnce_(int code) {
        Console.logWarn(TAG, "onDeletePasswordOnce_:" + code);
    }

    /**
     * Maps a lock error code to a string resource and shows it through the application's alert,
     * exactly one alert per call. Each branch ends in break, so nothing falls through into the
     * next message.
     */
    public void alertErrorCode(int error) {
        switch (error) {
            // Although default is written first, Java still checks every case label before using
            // it, so only codes with no label here, such as 0 or -5, show the generic
            // operation-failed message.
            default: { //蓝牙操作失败
                MyBaseApplication.getInstance().alert(R.string.btlOperationFailed);
                break;
            }
            // Codes -25 to -31 cover the device fault and the fingerprint and card capacity,
            // duplicate and not-found cases, one resource each.
            case -25: //设备故障
            {
                MyBaseApplication.getInstance().alert(R.string.btlDeviceFailure);
                break;
            }
            case -26: //已达指纹容量上限
            {
                MyBaseApplication.getInstance().alert(R.string.btlFingerFull);
                break;
            }
            case -27: //指纹已存在
            {
                MyBaseApplication.getInstance().alert(R.string.btlFingerExist);
                break;
            }
            case -28: //指纹不存在
            {
                MyBaseApplication.getInstance().alert(R.string.btlFingerNotExist);
                break;
            }
            case -29: //已达卡容量上限
            {
                MyBaseApplication.getInstance().alert(R.string.btlCardFull);
                break;
            }
            case -30: //卡已存在
            {
                MyBaseApplication.getInstance().alert(R.string.btlCardExist);
                break;
            }
            case -31: //卡不存在
            {
                MyBaseApplication.getInstance().alert(R.string.btlCardNotExist);
                break;
            }
            case -22: //系统时间设置错误
            {
                MyBaseApplication.getInstance().alert(R.string.btlSysTimeError);
                break;
            }
            case -18: //设备未处于设置状态
            {
                MyBaseApplication.getInstance().alert(R.string.btlDeviceNotInSetting);
                break;
            }
            case -2: //操作超时
            {
                MyBaseApplication.getInstance().alert(R.string.btlTimeOut);
                break;
            }
            case -23: //门已经打开
            {
                MyBaseApplication.getInstance().alert(R.string.btlDoorIsOpen);
                break;
            }
            case -24: //门已经关闭
            {
                MyBaseApplication.getInstance().alert(R.string.btlDoorIsClose);
                break;
            }
            case -17: //密钥时间失效
            {
                MyBaseApplication.getInstance().alert(R.string.btlKeyLoseEfficacy);
                break;
            }
            // -21 and -20 are separate labels that show the same key-not-in-valid-time message.
            case -21: //密钥不在有效时间内
            {
                MyBaseApplication.getInstance().alert(R.string.btlKeyNotInTimes);
                break;
            }
            case -20: //密钥不在有效时间内
            {
                MyBaseApplication.getInstance().alert(R.string.btlKeyNotInTimes);
                break;
            }
            case -19: //密钥过期
            {
                MyBaseApplication.getInstance().alert(R.string.btlKeyHasExpired);
                break;
            }
            // -16, -4 and -3 are stacked labels that share one branch and show the handle-failed
            // message.
            case -16: //处理失败
            case -4:
            case -3:
            {
                MyBaseApplication.getInstance().alert(R.string.btlHandleFail);
                break;
            }
            // -1 has its own unknown-error message, distinct from the default used for unlisted
            // codes.
            case -1: //未知错误
            {
                MyBaseApplication.getInstance().alert(R.string.btlUnknownError);
                break;
            }

        }
    }

}

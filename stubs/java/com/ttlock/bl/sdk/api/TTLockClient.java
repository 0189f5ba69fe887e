// Plain stand-in for the TTLock SDK: one lock in range that a scan finds, that initialises into lock data (JSON text with its name, MAC and key), opens/closes on controlLock and hands over its operation log; answers arrive on the main looper.
package com.ttlock.bl.sdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ttlock.bl.sdk.callback.ControlLockCallback;
import com.ttlock.bl.sdk.callback.GetOperationLogCallback;
import com.ttlock.bl.sdk.callback.InitLockCallback;
import com.ttlock.bl.sdk.callback.ScanLockCallback;
import com.ttlock.bl.sdk.entity.LockError;

import java.util.UUID;

public class TTLockClient {
    /** Host hooks: the lock's advertised name, MAC and battery level. */
    public static String lockName = "TT_A1B2C3", lockMac = "52:54:00:A1:B2:C3";
    public static int battery = 90;
    private static final TTLockClient DEFAULT = new TTLockClient();
    private static final JSONArray LOG = new JSONArray();
    private static String key;
    private static boolean open;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean prepared;
    private ScanLockCallback scan;

    public static TTLockClient getDefault() {
        return DEFAULT;
    }

    /** Host hook: the lock's reset button; it forgets its key and log and is in setting mode again. */
    public static void resetLock() {
        key = null;
        open = false;
        LOG.clear();
    }

    public static boolean isOpen() {
        return open;
    }

    public void prepareBTService(Context context) {
        prepared = true;
    }

    public void stopBTService() {
        prepared = false;
        scan = null;
    }

    /**
     * Reports the lock once per call, while the TTLock SDK keeps reporting until stopScanLock.
     */
    public void startScanLock(ScanLockCallback callback) {
        scan = callback;
        later(() -> {
            if (!prepared) callback.onFail(LockError.BT_SERVICE_NOT_PREPARED);
            else if (scan == callback) callback.onScanLockSuccess(new ExtendedBluetoothDevice(lockName, lockMac));
        });
    }

    public void stopScanLock() {
        scan = null;
    }

    public void initLock(ExtendedBluetoothDevice device, InitLockCallback callback) {
        later(() -> {
            if (!prepared) callback.onFail(LockError.BT_SERVICE_NOT_PREPARED);
            else if (key != null || !lockMac.equals(device.getAddress())) callback.onFail(LockError.LOCK_NOT_IN_SETTING_MODE);
            else {
                key = UUID.randomUUID().toString();
                record("init");
                JSONObject data = new JSONObject();
                data.put("lockName", lockName);
                data.put("lockMac", lockMac);
                data.put("key", key);
                callback.onInitLockSuccess(data.toJSONString(), 0);
            }
        });
    }

    /** Action 3 unlocks; any other action locks. */
    public void controlLock(int controlAction, String lockData, String lockMac, ControlLockCallback callback) {
        later(() -> {
            LockError e = check(lockData, lockMac);
            if (e != null) {
                callback.onFail(e);
                return;
            }
            open = controlAction == 3;
            callback.onControlLockSuccess(controlAction, battery, record(open ? "unlock" : "lock"));
        });
    }

    /** Hands over every record the lock keeps, as a JSON array text. */
    public void getOperationLog(int logType, String lockData, String lockMac, GetOperationLogCallback callback) {
        // logType is ignored here; the TTLock SDK can also hand over only the records not yet
        // read.
        later(() -> {
            LockError e = check(lockData, lockMac);
            if (e != null) callback.onFail(e);
            else callback.onGetLogSuccess(LOG.toJSONString());
        });
    }

    private void later(Runnable r) {
        handler.postDelayed(r, 300);
    }

    private LockError check(String lockData, String mac) {
        if (!prepared) return LockError.BT_SERVICE_NOT_PREPARED;
        JSONObject data;
        try {
            data = JSON.parseObject(lockData);
        } catch (RuntimeException e) {
            data = null;
        }
        boolean mine = data != null && key != null && key.equals(data.getString("key")) && lockMac.equals(data.getString("lockMac"))
                && (mac == null || mac.equals(lockMac));
        return mine ? null : LockError.LOCK_DATA_INVALID;
    }

    private static int record(String action) {
        JSONObject r = new JSONObject();
        r.put("uniqueId", LOG.size() + 1);
        r.put("action", action);
        r.put("operateDate", System.currentTimeMillis());
        r.put("electricQuantity", battery);
        LOG.add(r);
        return LOG.size();
    }
}

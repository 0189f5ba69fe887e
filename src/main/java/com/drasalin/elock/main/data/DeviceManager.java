/*
 * Holds the app's static catalogue of lock and gateway products, plus static helpers that resolve
 * a device to its catalogue entry and store per-device data. The products table is a
 * two-dimensional array whose rows are picked by the PRODUCE_ constants. getProductByDevice
 * chooses a row from the runtime type of its argument, then matches ids against each Product's
 * getBroads() strings, falling back to the row's first entry. Password, fingerprint, card,
 * open-info and long-open helpers forward to SharedPreferencesUtil keyed by device id, read from a
 * map's "eq_id" entry where a map is passed. saveDeviceBattery turns a raw battery reading into a
 * display string and records it through setLastOpenInfo.
 */
package com.drasalin.elock.main.data;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.drasalin.elock.BuildConfig;
import com.drasalin.elock.R;
import com.drasalin.elock.activity.main.next.device.doorLock.BT_Activity_Device_Common;
import com.drasalin.elock.activity.main.next.device.doorLock.BT_Activity_Device_Common_KR;
import com.drasalin.elock.activity.main.next.device.doorLock.BT_Activity_Device_Park;
import com.drasalin.elock.activity.main.next.device.doorNetwork.Activity_Device_NetBox;
import com.drasalin.elock.bean.Card;
import com.drasalin.elock.bean.DynPassword;
import com.drasalin.elock.bean.Finger;
import com.drasalin.elock.bean.OpenInfo;
import com.drasalin.elock.main.bean.Function;
import com.drasalin.elock.main.bean.Product;
import com.drasalin.tt.activity.Activity_TTLOCK_Common;
import com.drasalin.tt.activity.bean.TTDevice;
import com.ttlock.bl.sdk.api.ExtendedBluetoothDevice;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Every member is static, so the class is used without instances, and its player and product table
 * are shared by all callers in the process.
 */
public class DeviceManager {
    /**
     * Created on the first openMusic call and reused by every later call.
     */
    private static MediaPlayer mediaPlayer;
    /**
     * Row indices into products: A is the own-lock row, B the row holding the netbox entry, C an
     * empty row, D the Wi-Fi plus BLE row and E the TTLock row. PRODUCE_0 is -1, so indexing
     * products with it would throw ArrayIndexOutOfBoundsException.
     */
    public static final int PRODUCE_0 = -1;
    public static final int PRODUCE_A = 0;
    public static final int PRODUCE_B = 1;
    /**
     * Row C has no entries, so products[PRODUCE_C][0] would throw; getProductByDevice never reads
     * this row.
     */
    public static final int PRODUCE_C = 2;
    public static final int PRODUCE_D = 3;
    public static final int PRODUCE_E = 4;
    // 绑定方式
    public static final int BTL_PAIR_A = 1;  // 扫码
    /**
     * Each Product's last constructor argument is one of these pairing codes: A for most locks, B
     * for the park lock and C for the two KR locks.
     */
    public static final int BTL_PAIR_B = 2;  // 不用扫
    public static final int BTL_PAIR_C = 3;  // 不用扫 + 管理员

    /**
     * Every Function here is built with the same arguments (0, 0, null), so the constants differ
     * only as distinct object instances, not by field values.
     */
    public final static Function fFingerprint = new Function(0, 0, null); // 指纹
    public final static Function fResetAdminPassword = new Function(0, 0, null); // 重置管理员密码
    public final static Function fResetAdminPassword2 = new Function(0, 0, null); // 重置管理员密码
    public final static Function fResetAdminPassword3 = new Function(0, 0, null); // 重置管理员密码
    public final static Function fDyn1 = new Function(0, 0, null); // 动态密码
    public final static Function fDyn3 = new Function(0, 0, null); // 动态密码
    public final static Function fCard = new Function(0, 0, null); // 卡
    public final static Function fAutoUnlock = new Function(0, 0, null); // 自动开锁
    public final static Function fWithOutScanConnect = new Function(0, 0, null); // 免扫码连接
    public final static Function fOneKeyUnlock = new Function(0, 0, null); // 一键开锁
    public final static Function fKR = new Function(0, 0, null); // 雷达射频感知
    public final static Function fNormalOpen = new Function(0, 0, null); // 合页模式
    public final static Function fReset = new Function(0, 0, null); // 恢复出厂
    public final static Function fDeleteDyn = new Function(0, 0, null); // 删除所有动态密码
    public final static Function fOTA = new Function(0, 0, null); // OTA升级
    public final static Function fUnlockOpenClose = new Function(0, 0, null); // 单独开门开关门
    public final static Function fOnlyQr = new Function(0, 0, null);
    public final static Function fLockDirection = new Function(0, 0, null); // 开锁方向

    public static final Function fMute = new Function(0, 0, null); // 静音
    public static final Function fWaring = new Function(0, 0, null); // 告警
    public static final Function fPush = new Function(0, 0, null); // 推送(同时支持微信和短信)
    public static final Function fSensitive = new Function(0, 0, null); // 安全模式
    public static final Function fWarningRecord = new Function(0, 0, null); // 告警记录
    public static final Function fNetwork = new Function(0, 0, null); // 联网

    /**
     * getProductByDevice scans each row in array order and returns the first Product whose broad
     * string matches, so an earlier entry wins when its prefix also matches a later one. Entry [0]
     * of each non-empty row has an empty String[] of broads, so it never matches and is reached
     * only as that row's fallback.
     */
    public static Product[][] products = {
            // 自有产品
            {
                    new Product(0, R.string.door, R.drawable.logo_door, new String[]{}, null, BT_Activity_Device_Common.class, true, new Function[]{}, new Function[]{}, BTL_PAIR_A),
                    new Product(0, R.string.door, R.drawable.logo_door, BuildConfig.LOCK_COMMON, null, BT_Activity_Device_Common.class, true, new Function[]{}, new Function[]{fOneKeyUnlock, fAutoUnlock, fDyn1, fResetAdminPassword}, BTL_PAIR_A),
                    new Product(0, R.string.link, R.drawable.logo_door, BuildConfig.LOCK_LINK, null, BT_Activity_Device_Common.class, true, new Function[]{}, new Function[]{fOneKeyUnlock, fAutoUnlock, fDyn1, fResetAdminPassword}, BTL_PAIR_A),
                    new Product(0, R.string.park, R.drawable.logo_car, BuildConfig.LOCK_PARK, null, BT_Activity_Device_Park.class, true, new Function[]{}, new Function[]{fWithOutScanConnect}, BTL_PAIR_B),
                    new Product(0, R.string.door, R.drawable.logo_door, BuildConfig.LOCK_KR, null, BT_Activity_Device_Common_KR.class, true, new Function[]{}, new Function[]{fOneKeyUnlock, fKR, fWithOutScanConnect}, BTL_PAIR_C),
                    new Product(0, R.string.door, R.drawable.logo_door, BuildConfig.LOCK_KR2, null, BT_Activity_Device_Common_KR.class, true, new Function[]{}, new Function[]{fOneKeyUnlock, fKR, fWithOutScanConnect, fOnlyQr}, BTL_PAIR_C),
                    new Product(0, R.string.fingerprintLock, R.drawable.logo_finger, BuildConfig.LOCK_COMMON_G1, null, BT_Activity_Device_Common.class, true, new Function[]{}, new Function[]{fReset, fWithOutScanConnect, fFingerprint, fOTA, fNormalOpen, fAutoUnlock}, BTL_PAIR_A),
                    new Product(0, R.string.door, R.drawable.logo_door, BuildConfig.LOCK_COMMON_G2, null, BT_Activity_Device_Common.class, true, new Function[]{}, new Function[]{fReset, fWithOutScanConnect, fResetAdminPassword, fDyn3, fDeleteDyn, fOTA, fNormalOpen, fAutoUnlock}, BTL_PAIR_A),
                    new Product(0, R.string.door, R.drawable.logo_finger, BuildConfig.LOCK_COMMON_G3, null, BT_Activity_Device_Common.class, true, new Function[]{}, new Function[]{fReset, fWithOutScanConnect, fResetAdminPassword, fDyn3, fDeleteDyn, fFingerprint, fOTA, fNormalOpen, fAutoUnlock}, BTL_PAIR_A),
                    new Product(0, R.string.door, R.drawable.logo_door, BuildConfig.LOCK_COMMON_G4, null, BT_Activity_Device_Common.class, true, new Function[]{}, new Function[]{fReset, fWithOutScanConnect, fResetAdminPassword, fDyn3, fDeleteDyn, fFingerprint, fCard, fOTA, fNormalOpen, fAutoUnlock}, BTL_PAIR_A),
                    new Product(0, R.string.door, R.drawable.logo_door, BuildConfig.LOCK_COMMON_G5, null, BT_Activity_Device_Common.class, true, new Function[]{}, new Function[]{fReset, fWithOutScanConnect, fResetAdminPassword, fDyn3, fDeleteDyn, fCard, fOTA, fNormalOpen, fAutoUnlock}, BTL_PAIR_A),
                    new Product(0, R.string.door, R.drawable.logo_door, BuildConfig.LOCK_COMMON_G6, null, BT_Activity_Device_Common.class, true, new Function[]{}, new Function[]{fReset, fWithOutScanConnect, fFingerprint, fUnlockOpenClose, fOTA, fAutoUnlock}, BTL_PAIR_A),
                    new Product(0, R.string.door, R.drawable.logo_door, BuildConfig.LOCK_COMMON_G7, null, BT_Activity_Device_Common.class, true, new Function[]{}, new Function[]{fReset, fWithOutScanConnect, fResetAdminPassword3, fDyn3, fDeleteDyn, fFingerprint, fUnlockOpenClose, fOTA, fAutoUnlock}, BTL_PAIR_A),
                    new Product(0, R.string.door, R.drawable.logo_door, BuildConfig.LOCK_COMMON_G8, null, BT_Activity_Device_Common.class, true, new Function[]{}, new Function[]{fReset, fWithOutScanConnect, fResetAdminPassword, fDyn3, fDeleteDyn, fUnlockOpenClose, fOTA, fAutoUnlock, fLockDirection}, BTL_PAIR_A),
                    new Product(0, R.string.door, R.drawable.logo_door, BuildConfig.LOCK_COMMON_G9, null, BT_Activity_Device_Common.class, true, new Function[]{}, new Function[]{fReset, fWithOutScanConnect, fResetAdminPassword, fDyn3, fDeleteDyn, fFingerprint, fUnlockOpenClose, fCard, fOTA, fAutoUnlock}, BTL_PAIR_A),
                    new Product(0, R.string.door, R.drawable.logo_door, BuildConfig.LOCK_COMMON_G10, null, BT_Activity_Device_Common.class, true, new Function[]{}, new Function[]{fReset, fWithOutScanConnect, fResetAdminPassword, fDyn3, fDeleteDyn, fUnlockOpenClose, fCard, fOTA, fAutoUnlock}, BTL_PAIR_A),
                    new Product(0, R.string.door, R.drawable.logo_door, BuildConfig.LOCK_COMMON_G0A, null, BT_Activity_Device_Common.class, true, new Function[]{}, new Function[]{fReset, fWithOutScanConnect, fUnlockOpenClose, fOTA, fAutoUnlock}, BTL_PAIR_A),
                    new Product(0, R.string.door, R.drawable.logo_door, BuildConfig.LOCK_COMMON_G0B, null, BT_Activity_Device_Common.class, true, new Function[]{}, new Function[]{fReset, fWithOutScanConnect, fOTA, fAutoUnlock, fOTA, fLockDirection, fFingerprint, fUnlockOpenClose}, BTL_PAIR_A),
                    new Product(0, R.string.door, R.drawable.logo_door, BuildConfig.LOCK_COMMON_MEGA01, null, BT_Activity_Device_Common.class, true, new Function[]{}, new Function[]{fReset, fWithOutScanConnect, fResetAdminPassword2, fFingerprint, fOTA, fAutoUnlock}, BTL_PAIR_A),
                    new Product(3, R.string.door, R.drawable.logo_door, BuildConfig.LOCK_COMMON_MEGA, null, BT_Activity_Device_Common.class, true, new Function[]{}, new Function[]{fReset, fResetAdminPassword2, fFingerprint, fOTA, fMute, fWarningRecord, fSensitive, fWaring, fPush, fWithOutScanConnect}, BTL_PAIR_A),
            },
            // 涂鸦产品
            {
                    new Product(1, R.string.netbox, R.drawable.logo_netbox, new String[]{}, null, Activity_Device_NetBox.class, true, new Function[]{}, new Function[]{}, BTL_PAIR_A),
            },
            // 涂鸦Wifi产品
            {
            },

            // 涂鸦wifi+BLE
            {
                    new Product(3, R.string.door, R.drawable.logo_door, new String[]{}, null, BT_Activity_Device_Common.class, true, new Function[]{}, new Function[]{}, BTL_PAIR_A),
                    new Product(3, R.string.door, R.drawable.logo_door, BuildConfig.TY_DEVICE_GUN_BOX, null, BT_Activity_Device_Common.class, true, new Function[]{}, new Function[]{fReset, fResetAdminPassword2, fFingerprint, fOTA, fMute, fWarningRecord, fSensitive, fWaring, fPush, fWithOutScanConnect}, BTL_PAIR_A),
            },

            // ttlock
            {
                    new Product(4, R.string.door, R.drawable.logo_door, new String[]{}, null, Activity_TTLOCK_Common.class, true, new Function[]{}, new Function[]{}, BTL_PAIR_A),
            }
    };

    // 由设备获取产品信息
    public static Product getProductByDevice(Object o) {
        // A map is treated as a device record. A non-null "eq_tuya_pid" sends the lookup to the
        // Wi-Fi plus BLE row by exact match; otherwise "eq_id" is prefix-matched against the
        // own-lock row.
        if (o instanceof Map) {
            Map<String, Object> d = (Map<String, Object>) o;
            if (d.get("eq_tuya_pid") != null) {
                String productId = d.get("eq_tuya_pid").toString();
                // 查询涂鸦设备
                for (Product p : products[PRODUCE_D]) {
                    // Tuya product ids are compared with equals, unlike the prefix test used for
                    // own-lock ids.
                    for (String pid : p.getBroads()) {
                        if (pid.equals(productId)) {
                            return p;
                        }
                    }
                }
                // No pid matched, for example an unknown Tuya product id, so the generic entry
                // products[3][0] is returned.
                return products[PRODUCE_D][0];
            }
            // Without a Tuya pid the map must contain "eq_id", because toString() is called on
            // that value directly.
            String deviceId = d.get("eq_id").toString();
            // 查询自有设备
            for (Product p : products[PRODUCE_A]) {
                for (String pid : p.getBroads()) {
                    // Prefix match: if a product lists "AB", the id "AB123" selects it.
                    if (deviceId.startsWith(pid)) {
                        return p;
                    }
                }
            }
            // An id matching no prefix still gets the generic own-lock entry, so this branch never
            // returns null.
            return products[PRODUCE_A][0];
        } else if (o instanceof DeviceBean) {
            // 涂鸦设备
            String productId = ((DeviceBean) o).getProductId();
            // Tuya SDK beans are looked up by exact product id in the row that holds the netbox
            // entry.
            for (Product p : products[PRODUCE_B]) {
                for (String pid : p.getBroads()) {
                    if (pid.equals(productId)) {
                        return p;
                    }
                }
            }
            return products[PRODUCE_B][0];

        } else if (o instanceof String) {
            // 查询自有设备
            String deviceId = (String) o;
            if (deviceId != null) {
                for (Product p : products[PRODUCE_A]) {
                    for (String pid : p.getBroads()) {
                        if (deviceId.startsWith(pid)) {
                            return p;
                        }
                    }
                }
            }
            // Same prefix search and same fallback as the "eq_id" case, applied to a bare id
            // string.
            return products[PRODUCE_A][0];
        } else if (o instanceof ExtendedBluetoothDevice || o instanceof TTDevice) {
            // Both TTLock device types map to the single TTLock entry without any id matching.
            return products[PRODUCE_E][0];
        }
        // Any other type, including null, returns null, so callers must handle a missing product.
        return null;
    }

    /**
     * Returns true only when the string form of the map's "eq_type" value equals "admin". A null
     * map gives false.
     */
    public static boolean isDeviceAdmin(Map<String, Object> device) {
        if (device == null) {
            return false;
        } else {
            return "admin".equals(device.get("eq_type").toString());
        }
    }


    /**
     * The context is used only when the shared player is first created. Later calls invoke start()
     * on the existing player.
     */
    public static void openMusic(Context context) {
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer.create(context, R.raw.sound_for_connect);
            // Plays the clip on the music stream, so the media volume controls it rather than the
            // ringer volume.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        mediaPlayer.start();
    }

    // 显示震动
    public static void openShock(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(context.VIBRATOR_SERVICE);
        // The pattern alternates off and on durations in milliseconds: wait 100, buzz 400, wait
        // 100, buzz 400, about one second in total. A repeat index of -1 plays it once.
        vibrator.vibrate(new long[]{100, 400, 100, 400}, -1);
    }


    // 存储密码
    public static void setPassword(String deviceId, LinkedList<DynPassword> passwordList) {
        // Both setPassword overloads store under the device id through SharedPreferencesUtil: one
        // takes a whole list, the other a single password.
        SharedPreferencesUtil.setPassword(deviceId, passwordList);
    }

    public static void setPassword(String deviceId, DynPassword password) {
        SharedPreferencesUtil.setPassword(deviceId, password);
    }

    public static LinkedList<DynPassword> getPassword(String mDeviceId) {

        LinkedList<DynPassword> passwords = SharedPreferencesUtil.getPassword(mDeviceId); // 从本地存储种获取所有的密码
        // 对所有密码进行排序
        Collections.sort(passwords);
        // Collections.sort orders the list in place by DynPassword's own compareTo, so the caller
        // gets back the very list that was read, now sorted.
        return passwords;
    }

    // 删除某个设备的所有密码
    public static void cleanPassword(Map<String, Object> device) {
        // Only the "eq_id" string is taken from the map, and it must be present.
        SharedPreferencesUtil.cleanPassword(device.get("eq_id").toString());
    }

    /**
     * This method and the three below are thin delegates to SharedPreferencesUtil keyed by device
     * id; setLastOpenInfo takes the id from inside the OpenInfo.
     */
    public static OpenInfo getLastOpenInfo(String deviceId) {
        return SharedPreferencesUtil.getLastOpenInfo(deviceId);
    }

    public static void setLastOpenInfo(OpenInfo openInfo) {
        SharedPreferencesUtil.setLastOpenInfo(openInfo);
    }

    public static boolean getDeviceLongOpen(String deviceId) {
        return SharedPreferencesUtil.getDeviceLongOpen(deviceId);
    }

    public static void setDeviceLongOpen(String deviceId, boolean isLongOpen) {
        SharedPreferencesUtil.setDeviceLongOpen(deviceId, isLongOpen);
    }

    /**
     * Computes the battery display string and also saves it, with the current time, as the
     * device's last open info, so every call overwrites the stored battery reading.
     */
    public static String saveDeviceBattery(Map<String, Object> device, float batt) {
        String dispalyStr = "";
        String deviceId = device.get("eq_id").toString();
        // 判断是否是雷达锁
        boolean isRadarLock = false;
        // A lock counts as a KR lock by the same prefix test against BuildConfig.LOCK_KR that
        // getProductByDevice uses for own locks.
        for (String id : BuildConfig.LOCK_KR) {
            if (deviceId.startsWith(id)) {
                isRadarLock = true;
                break;
            }
        }
        if (isRadarLock) {
            // 只区分有电和没电：0代表没电，其余代表有电
            dispalyStr = batt == 0 ? "0" : "1";
            //存储电池信息
            OpenInfo lastOpenInfo = new OpenInfo();
            lastOpenInfo.setDevice(deviceId);
            lastOpenInfo.setDate(System.currentTimeMillis());
            lastOpenInfo.setBatteryStr(dispalyStr);
            DeviceManager.setLastOpenInfo(lastOpenInfo);
            return dispalyStr;
        } else {
            // 判断是否是LINK锁
            boolean isLinkLock = false;
            for (String id : BuildConfig.LOCK_LINK) {
                if (deviceId.startsWith(id)) {
                    isLinkLock = true;
                    break;
                }
            }

            // 按电压换算电量百分比
            BigDecimal batt2;
            if (isLinkLock) {
                // LINK locks map 3.0 to 0 and 3.7 to 1; for example, 3.35 gives (3.35 - 3.0) / 0.7
                // = 0.5.
                batt2 = new BigDecimal((batt - 3.0) / 0.7);
            } else {
                // Other locks map 4.6 to 0 and 6.0 to 1; for example, 5.3 gives 0.7 / 1.4 = 0.5,
                // shown as "50%".
                batt2 = new BigDecimal((batt - 4.6) / 1.4);
            }
            // Out-of-range readings are clamped. For example, 6.5 gives about 1.36 and becomes 1,
            // and 4.0 gives a negative ratio and becomes 0.
            if (batt2.compareTo(new BigDecimal("1")) >= 0) {
                batt2 = BigDecimal.ONE;
            } else if (batt2.compareTo(BigDecimal.ZERO) <= 0) {
                batt2 = BigDecimal.ZERO;
            }
            // The ratio is scaled to 0..100 and rounded half up to a whole number, so 0.506
            // becomes 50.6 and then "51%". new BigDecimal(double) keeps the exact binary value, so
            // float noise such as 49.99 still rounds to 50.
            dispalyStr = batt2.multiply(new BigDecimal("100")).setScale(0, BigDecimal.ROUND_HALF_UP).toString() + "%";
            //存储电池信息
            OpenInfo lastOpenInfo = new OpenInfo();
            lastOpenInfo.setDevice(deviceId);
            lastOpenInfo.setDate(System.currentTimeMillis());
            lastOpenInfo.setBatteryStr(dispalyStr);
            DeviceManager.setLastOpenInfo(lastOpenInfo);
            return dispalyStr;
        }

    }

    // 存储指纹信息
    public static void setDeviceFingerprint(Map<String, Object> device, List<Finger> fingerList) {
        // Only the map's "eq_id" is used as the key; getDeviceFingerprint below takes that id
        // string directly.
        SharedPreferencesUtil.setDeviceFingerprint(device.get("eq_id").toString(), fingerList);
    }

    public static List<Finger> getDeviceFingerprint(String id) {
        return SharedPreferencesUtil.getDeviceFingerprint(id);
    }

    // 存储卡信息
    public static void setDeviceCard(Map<String, Object> device, List<Card> cards) {
        // Stored like fingerprints, under the map's "eq_id", which must be present; getDeviceCard
        // reads back by the plain id.
        SharedPreferencesUtil.setDeviceCard(device.get("eq_id").toString(), cards);
    }

    public static List<Card> getDeviceCard(String id) {
        return SharedPreferencesUtil.getDeviceCard(id);
    }

}

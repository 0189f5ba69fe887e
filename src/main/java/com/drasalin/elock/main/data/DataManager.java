/*
 * Keeps the app's shared state in static fields. The session User and the App data are stored
 * through SharedPreferencesUtil and cached here on first read. Lock keys from the last key-list
 * answer are held only in memory: deviceData by eq_id and ttDeviceData by lock name. The Tuya
 * homes and the area-code map are also held in memory. updateDeviceData builds new maps and swaps
 * them in whole, while logout drops the session and every cache. For Tuya, startTuyaSession signs
 * in and loads the homes through BaseTuyaHouseProxyFactory; setHomeList and updateHome fill
 * homeList, which getCurrentHome and getTuyaDevice then read.
 */
package com.drasalin.elock.main.data;

import com.base.main.sys.Console;
import com.base.util.StringUtil;
import com.drasalin.elock.main.data.bean.App;
import com.drasalin.elock.main.data.bean.User;
import com.drasalin.elock.main.net.bean.Equipment;
import com.drasalin.elock.main.net.bean.EquipmentUserVO;
import com.drasalin.elock.main.net.tuya.BaseTuyaHouseProxyFactory;
import com.drasalin.elock.main.net.tuya.BaseTuyaUserProxyFactory;
import com.drasalin.elock.main.net.tuya.IGetHome;
import com.drasalin.elock.main.net.tuya.IGetHomeList;
import com.drasalin.tt.activity.bean.TTDevice;
import com.tuya.smart.android.user.api.ILoginCallback;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Static data facade: the logged-in user and the app data (stored through SharedPreferencesUtil),
 * and the in-memory keys of the last key-list answer, the Tuya homes and the area codes.
 */
public class DataManager {
    /**
     * Comma-separated "code:name" pairs that getAreaMap splits; a name must not contain a comma or
     * a colon, or the split would break it.
     */
    private static final String AREAS = "1:United States,7:Russia,20:Egypt,27:South Africa,30:Greece,31:Netherlands,"
            + "32:Belgium,33:France,34:Spain,36:Hungary,39:Italy,40:Romania,41:Switzerland,43:Austria,44:United Kingdom,"
            + "45:Denmark,46:Sweden,47:Norway,48:Poland,49:Germany,51:Peru,52:Mexico,54:Argentina,55:Brazil,56:Chile,"
            + "57:Colombia,60:Malaysia,61:Australia,62:Indonesia,63:Philippines,64:New Zealand,65:Singapore,66:Thailand,"
            + "81:Japan,82:South Korea,84:Vietnam,86:China,90:Turkey,91:India,92:Pakistan,94:Sri Lanka,95:Myanmar,98:Iran,"
            + "212:Morocco,234:Nigeria,254:Kenya,351:Portugal,353:Ireland,358:Finland,380:Ukraine,420:Czech Republic,"
            + "852:Hong Kong,853:Macau,855:Cambodia,880:Bangladesh,886:Taiwan,966:Saudi Arabia,971:United Arab Emirates,"
            + "972:Israel,974:Qatar";
    /**
     * Null means "read from storage on next getUser"; login and logout reset it.
     */
    private static User user;
    private static App app;
    private static Map<String, String> areaMap;
    /**
     * LinkedHashMap keeps the order of the key-list answer, so getDeviceList returns the keys in
     * that order.
     */
    private static Map<String, Map<String, Object>> deviceData = new LinkedHashMap<>();
    private static Map<String, TTDevice> ttDeviceData = new LinkedHashMap<>();
    /**
     * Stays null until homes are set; getHomeList turns null into an empty list.
     */
    private static List<HomeBean> homeList;

    /**
     * The session's user, with the account's settings; read from storage once.
     */
    public static synchronized User getUser() {
        if (user == null) user = SharedPreferencesUtil.getSessionData();
        return user;
    }

    /**
     * Stores the user of a login answer as the session and reads the account's settings with it.
     */
    public static synchronized void login(User loginUser) {
        SharedPreferencesUtil.updateSessionData(loginUser);
        // Reads the session back from storage instead of keeping loginUser, so the cached user
        // carries the account's stored settings too.
        user = SharedPreferencesUtil.getSessionData();
    }

    public static String getAccount() {
        return getUser().getAccount();
    }

    public static boolean isLogin() {
        // The session counts as logged in only while the stored token is non-empty.
        return !StringUtil.isEmptyString(getUser().getToken());
    }

    public static void updateUser() {
        SharedPreferencesUtil.updateSessionData(getUser());
    }

    /**
     * Unlike updateUser, which rewrites the session, this stores only the account's settings.
     */
    public static void saveUserSetting() {
        SharedPreferencesUtil.updateUserSetting(getUser());
    }

    /**
     * Drops the session (the account name and its settings stay) and every cached key and home.
     */
    public static synchronized void logout() {
        // Clears the stored session first, so the next getUser reads the emptied session, then
        // drops every in-memory cache and signs out of Tuya.
        SharedPreferencesUtil.cleanSessionData();
        user = null;
        deviceData = new LinkedHashMap<>();
        ttDeviceData = new LinkedHashMap<>();
        homeList = null;
        BaseTuyaUserProxyFactory.getInstance().logout();
    }

    public static synchronized App getAppData() {
        if (app == null) app = SharedPreferencesUtil.getAppData();
        return app;
    }

    public static void saveAppData() {
        SharedPreferencesUtil.setAppData(getAppData());
    }

    /**
     * Calling code with "+" (e.g. "+86") -> country name.
     */
    public static synchronized Map<String, String> getAreaMap() {
        // Built once on first call; e.g. the pair "86:China" becomes the entry "+86" -> "China".
        if (areaMap == null) {
            areaMap = new HashMap<>();
            for (String area : AREAS.split(",")) {
                String[] a = area.split(":");
                areaMap.put("+" + a[0], a[1]);
            }
        }
        return areaMap;
    }

    /**
     * eq_id -> key map (eq_* fields and "product").
     */
    public static Map<String, Map<String, Object>> getDeviceData() {
        return deviceData;
    }

    public static List<Map<String, Object>> getDeviceList() {
        // A new list, so callers can change it without touching the map.
        return new ArrayList<>(deviceData.values());
    }

    /**
     * Replaces all keys with those of a key-list answer ("0" admin keys, "1" user keys, "2" TT
     * locks); an empty map drops them all.
     */
    public static void updateDeviceData(Map<String, ?> data) {
        // New maps are filled first and assigned at the end, so a reader never sees a half-built
        // map. Keys missing from the answer disappear, and for a duplicate eq_id or lock name the
        // last entry wins.
        Map<String, Map<String, Object>> devices = new LinkedHashMap<>();
        Map<String, TTDevice> ttDevices = new LinkedHashMap<>();
        for (Map.Entry<String, ?> entry : data.entrySet()) {
            // Every value must be a List; each element is either a TTDevice or an Equipment, and
            // anything else fails the cast.
            for (Object o : (List<?>) entry.getValue()) {
                if (o instanceof TTDevice) {
                    ttDevices.put(((TTDevice) o).getLockName(), (TTDevice) o);
                } else {
                    Map<String, Object> device = toDevice((Equipment) o);
                    // Each Equipment needs a non-null id, since toString is called on it to form
                    // the key.
                    devices.put(device.get("eq_id").toString(), device);
                }
            }
        }
        deviceData = devices;
        ttDeviceData = ttDevices;
    }

    private static Map<String, Object> toDevice(Equipment e) {
        Map<String, Object> d = new HashMap<>();
        d.put("eq_id", e.getEquipmentId());
        d.put("eq_c_id", e.getEquipmentControlId());
        d.put("eq_name", e.getNickName());
        d.put("eq_biz_id", e.getBizId());
        // Type 0 marks an admin key; any other value is stored as "user".
        d.put("eq_type", e.getType() == 0 ? "admin" : "user");
        d.put("eq_timezone", e.getTimezone());
        d.put("eq_address", e.getEquipmentAddress());
        d.put("eq_network", e.getNetworkId());
        d.put("eq_tuya_device_id", e.getTuyaDeviceId());
        d.put("eq_tuya_pid", e.getTuyaPid());
        // The key-type, state, validity-day, time-window and share/copy fields exist only on user
        // keys.
        if (e instanceof EquipmentUserVO) {
            EquipmentUserVO u = (EquipmentUserVO) e;
            d.put("eq_key_type", u.getKeyType());
            d.put("eq_state", u.getState());
            d.put("eq_start_day", u.getStartDay());
            d.put("eq_end_day", u.getEndDay());
            d.put("eq_start_time1", u.getStartTime1());
            d.put("eq_start_time2", u.getStartTime2());
            d.put("eq_end_time1", u.getEndTime1());
            d.put("eq_end_time2", u.getEndTime2());
            d.put("eq_isShareable", u.getShareable());
            d.put("eq_isCopy", u.getCopy());
        }
        // Added after all eq_* entries, because the whole map is passed to DeviceManager to find
        // the product.
        d.put("product", DeviceManager.getProductByDevice(d));
        return d;
    }

    /**
     * lockName -> TT lock.
     */
    public static Map<String, TTDevice> getTTDeviceData() {
        return ttDeviceData;
    }

    public static Collection<TTDevice> getTTLockList() {
        return ttDeviceData.values();
    }

    /**
     * The Tuya cloud account of an app account: an e-mail as it is, "86-13800000000" as
     * "8613800000000".
     */
    public static String tuyaAccountEncode(String account) {
        return StringUtil.isEmail(account) ? account : account.replace("-", "");
    }

    /**
     * The Tuya account's avatar; null while no Tuya user is logged in.
     */
    public static String getIconUrl() {
        com.tuya.smart.android.user.bean.User tuyaUser = TuyaHomeSdk.getUserInstance().getUser();
        return tuyaUser == null ? null : tuyaUser.getHeadPic();
    }

    /**
     * Signs the session's Tuya account in when it is not, then loads its home list (the calls the
     * style-1 home makes after its key list).
     */
    public static void startTuyaSession() {
        // Shared by both paths below; it only logs a failed home-list load.
        final IGetHomeList homes = new IGetHomeList() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinish(boolean b, String s, String error) {
                if (!b) Console.log("updateHomeList", s + " " + error);
            }
        };
        // When Tuya is already signed in, the login is skipped and only the homes are reloaded.
        if (BaseTuyaUserProxyFactory.getInstance().isLogin()) {
            updateHomeList(homes);
            return;
        }
        // Signs in with the session's Tuya code and password and the encoded account; a login
        // error is only logged, and no home list is loaded then.
        BaseTuyaUserProxyFactory.getInstance().login(getUser().getTuyaCode(), tuyaAccountEncode(getAccount()),
                getUser().getTuyaPassword(), new ILoginCallback() {
                    @Override
                    public void onSuccess(com.tuya.smart.android.user.bean.User tuyaUser) {
                        updateHomeList(homes);
                    }

                    @Override
                    public void onError(String code, String error) {
                        Console.log("Login", code + " " + error);
                    }
                });
    }

    public static List<HomeBean> getHomeList() {
        // The empty list returned for null is new on each call, so anything added to it is not
        // kept.
        return homeList == null ? new ArrayList<HomeBean>() : homeList;
    }

    public static void setHomeList(List<HomeBean> homes) {
        homeList = homes;
    }

    public static void updateHomeList(IGetHomeList callback) {
        BaseTuyaHouseProxyFactory.getInstance().updateHomeList(callback);
    }

    public static void updateHome(long homeId, IGetHome callback) {
        BaseTuyaHouseProxyFactory.getInstance().updateHome(homeId, callback);
    }

    /**
     * Puts a fetched home in place of the cached one with its id.
     */
    public static void updateHome(HomeBean home) {
        // Works on a copy and assigns it at the end. With cached ids [5, 9], home 9 replaces index
        // 1, while home 12 is appended as a third entry.
        List<HomeBean> homes = new ArrayList<>(getHomeList());
        int i = 0;
        while (i < homes.size() && homes.get(i).getHomeId() != home.getHomeId()) i++;
        if (i < homes.size()) homes.set(i, home);
        else homes.add(home);
        homeList = homes;
    }

    /**
     * The user's chosen home; the first home (then remembered) when none is chosen; null without
     * homes.
     */
    public static HomeBean getCurrentHome() {
        List<HomeBean> homes = getHomeList();
        for (HomeBean home : homes) {
            // The stored choice wins whenever a cached home still has that id.
            if (home.getHomeId() == getUser().getCurrentHome()) return home;
        }
        if (homes.isEmpty()) return null;
        // Stores the fallback as the choice, so the next call finds it in the loop above.
        getUser().setCurrentHome(homes.get(0).getHomeId());
        saveUserSetting();
        return homes.get(0);
    }

    /**
     * The home's devices and the devices shared with this account.
     */
    public static List<DeviceBean> getTuyaDevice(HomeBean home) {
        // Copied so that adding the shared devices leaves the proxy's list unchanged; a null
        // shared list adds nothing.
        List<DeviceBean> devices = new ArrayList<>(BaseTuyaHouseProxyFactory.getInstance().getDeviceList(home));
        List<DeviceBean> shared = BaseTuyaHouseProxyFactory.getInstance().getMyReceivedDevice(home);
        if (shared != null) devices.addAll(shared);
        return devices;
    }

    public static DeviceBean getTuyaDevice(String devId) {
        return BaseTuyaHouseProxyFactory.getDevice(devId);
    }

    public static int getLockMsgSize() {
        return SharedPreferencesUtil.getLockMsgSize();
    }

    /**
     * Marks the given number of lock messages as read.
     */
    public static synchronized void cleanLockMsgSize(int size) {
        // Read and write happen under the class lock, so two callers cannot lose a subtraction;
        // e.g. 5 stored minus 3 leaves 2.
        SharedPreferencesUtil.setLockMsgSize(SharedPreferencesUtil.getLockMsgSize() - size);
    }

    public static Map<String, String> getMsg() {
        return SharedPreferencesUtil.getMsg();
    }

    public static Map<String, String> getAddressBooks() {
        return SharedPreferencesUtil.getAddressBooks();
    }

    public static void setAddressBooks(String key, String mobile) {
        SharedPreferencesUtil.setAddressBooks(key, mobile);
    }

    public static void removeAddressBooks(String key) {
        SharedPreferencesUtil.removeAddressBooks(key);
    }

    /**
     * Stores one string per device (eqId) and name key.
     */
    public static void setDeviceState(String eqId, String nameKey, String key) {
        SharedPreferencesUtil.setDeviceState(eqId, nameKey, key);
    }

    public static String getDeviceState(String eqId, String nameKey) {
        return SharedPreferencesUtil.getDeviceState(eqId, nameKey);
    }
}

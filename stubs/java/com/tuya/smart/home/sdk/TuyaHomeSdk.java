// Plain stand-in for the Tuya Home SDK: an in-memory Tuya cloud (accounts, homes, rooms, devices with DPs, shares, timers, pairing); one object serves as user, home-manager, data, share, request, timer and activator instance; callbacks arrive on the main looper.
package com.tuya.smart.home.sdk;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.android.device.api.IGetDataPointStatCallback;
import com.tuya.smart.android.device.enums.DataPointTypeEnum;
import com.tuya.smart.android.user.api.IBooleanCallback;
import com.tuya.smart.android.user.api.ILoginCallback;
import com.tuya.smart.android.user.api.ILogoutCallback;
import com.tuya.smart.android.user.api.IReNickNameCallback;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.bean.RoomBean;
import com.tuya.smart.home.sdk.builder.ActivatorBuilder;
import com.tuya.smart.home.sdk.builder.TuyaCameraActivatorBuilder;
import com.tuya.smart.home.sdk.callback.ITuyaGetHomeListCallback;
import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.home.sdk.callback.ITuyaRoomResultCallback;
import com.tuya.smart.sdk.api.IDevListener;
import com.tuya.smart.sdk.api.IGetAllTimerWithDevIdCallback;
import com.tuya.smart.sdk.api.INeedLoginListener;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.IResultStatusCallback;
import com.tuya.smart.sdk.api.ITuyaActivator;
import com.tuya.smart.sdk.api.ITuyaActivatorGetToken;
import com.tuya.smart.sdk.api.ITuyaCameraDevActivator;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.api.ITuyaDevice;
import com.tuya.smart.sdk.api.ITuyaSmartActivatorListener;
import com.tuya.smart.sdk.api.ITuyaSmartCameraActivatorListener;
import com.tuya.smart.sdk.api.WifiSignalListener;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Predicate;

public class TuyaHomeSdk {
    /** Host hook: what a device reports back (DP JSON text, null for nothing) when the app publishes DPs to it. */
    public interface DpResponder {
        String answer(DeviceBean device, String dps);
    }

    private static class Account {
        String password;
        final User user = new User();
        final Set<String> shared = new LinkedHashSet<>();
        final Map<String, Object> kv = new HashMap<>();
    }

    private static final String NO_SESSION = "USER_SESSION_LOSS", NO_HOME = "HOME_NOT_EXIST", NO_ROOM = "ROOM_NOT_EXIST",
            NO_DEVICE = "DEVICE_NOT_EXIST", NO_USER = "USER_NOT_EXIST", TIMEOUT = "TIMEOUT";
    private static final Handler H = new Handler(Looper.getMainLooper());
    private static final TuyaHomeSdk I = new TuyaHomeSdk();
    private static final Random RND = new Random();
    private static final Map<String, Account> ACCOUNTS = new HashMap<>();
    private static final Map<Long, HomeBean> HOMES = new LinkedHashMap<>();
    private static final Map<Long, RoomBean> ROOMS = new LinkedHashMap<>();
    private static final Map<String, DeviceBean> DEVICES = new LinkedHashMap<>();
    private static final Map<String, Long> TOKENS = new HashMap<>();
    private static final Map<String, ITuyaSmartCameraActivatorListener> CAMERAS = new HashMap<>();
    private static final List<Device> OPEN = new ArrayList<>();
    private static long ids = 1000;
    private static Account current;
    private static Context app;
    private static INeedLoginListener needLogin;
    private static DpResponder responder;
    private static String[] pairing;

    static {
        reset();
    }

    // ---- host hooks (tests, Launch) ----

    /** Forgets every account, home, device and token; no device waits in EZ pairing mode but the default one. */
    public static void reset() {
        ACCOUNTS.clear();
        HOMES.clear();
        ROOMS.clear();
        DEVICES.clear();
        TOKENS.clear();
        CAMERAS.clear();
        OPEN.clear();
        current = null;
        responder = null;
        pairing = new String[]{"ez0000000001", "netbox", "Network box"};
    }

    public static void setDpResponder(DpResponder r) {
        responder = r;
    }

    /** The device that an EZ activator finds (null: none is in pairing mode, so pairing times out). */
    public static void setPairingDevice(String uuid, String productId, String name) {
        pairing = uuid == null ? null : new String[]{uuid, productId, name};
    }

    /** A device that got a pairing token (e.g. over BLE) joins the cloud; it then stands in the token's home. */
    public static void activateDevice(String token, String uuid, String productId, String name) {
        post(() -> activate(token, uuid, productId, name));
    }

    /** A device reports DPs on its own (e.g. an alarm). */
    public static void reportDps(String devId, String dps) {
        post(() -> {
            DeviceBean d = DEVICES.get(devId);
            if (d != null) report(d, dps);
        });
    }

    public static void setOnline(String devId, boolean online) {
        post(() -> {
            DeviceBean d = DEVICES.get(devId);
            if (d == null) return;
            d.isOnline = online;
            for (Device v : listeners(devId)) v.listener.onStatusChanged(devId, online);
        });
    }

    // ---- entry points ----

    public static void init(Application application) {
        app = application;
    }

    public static void setOnNeedLoginListener(INeedLoginListener listener) {
        needLogin = listener;
    }

    public static TuyaHomeSdk getUserInstance() {
        return I;
    }

    public static TuyaHomeSdk getHomeManagerInstance() {
        return I;
    }

    public static TuyaHomeSdk getDataInstance() {
        return I;
    }

    public static TuyaHomeSdk getDeviceShareInstance() {
        return I;
    }

    public static TuyaHomeSdk getRequestInstance() {
        return I;
    }

    public static TuyaHomeSdk getTimerManagerInstance() {
        return I;
    }

    public static TuyaHomeSdk getActivatorInstance() {
        return I;
    }

    public static Home newHomeInstance(long homeId) {
        return new Home(homeId);
    }

    public static Room newRoomInstance(long roomId) {
        return new Room(roomId);
    }

    public static ITuyaDevice newDeviceInstance(String devId) {
        return new Device(devId);
    }

    // ---- user ----

    public boolean isLogin() {
        return current != null;
    }

    /** An unknown account is created by its first login, with that password and a default home "My home". */
    public void loginWithEmail(String countryCode, String email, String passwd, ILoginCallback callback) {
        // Unlike the Tuya cloud, where an email must be registered before it can log in, an
        // unknown email here gets an account on the spot; the country code is never read, so the
        // email alone names the account.
        Account a = ACCOUNTS.get(email);
        if (a == null) {
            ACCOUNTS.put(email, a = new Account());
            a.password = passwd;
            a.user.uid = ++ids;
            a.user.email = email;
            a.user.nickName = email.replaceAll("@.*", "");
            newHome(a.user.uid, "My home", 0, 0, "", Collections.emptyList());
        }
        if (!Objects.equals(a.password, passwd)) {
            post(() -> callback.onError("USER_PASSWD_WRONG", "wrong account or password"));
            return;
        }
        current = a;
        User u = a.user;
        post(() -> callback.onSuccess(u));
    }

    public void logout(ILogoutCallback callback) {
        current = null;
        post(callback::onSuccess);
    }

    public void uploadUserAvatar(File file, IBooleanCallback callback) {
        String err = loggedOut() ? NO_SESSION : !file.isFile() ? "FILE_NOT_EXIST" : null;
        if (err == null) current.user.headPic = "file://" + file.getAbsolutePath();
        post(() -> {
            if (err == null) callback.onSuccess();
            else callback.onError(err, msg(err));
        });
    }

    public User getUser() {
        return current == null ? null : current.user;
    }

    public void reRickName(String name, IReNickNameCallback callback) {
        boolean out = loggedOut();
        if (!out) current.user.nickName = name;
        post(() -> {
            if (out) callback.onError(NO_SESSION, msg(NO_SESSION));
            else callback.onSuccess();
        });
    }

    // ---- homes and rooms ----

    public void queryHomeList(ITuyaGetHomeListCallback callback) {
        boolean out = loggedOut();
        List<HomeBean> list = new ArrayList<>();
        for (long id : HOMES.keySet()) if (home(id) != null) list.add(HOMES.get(id));
        post(() -> {
            if (out) callback.onError(NO_SESSION, msg(NO_SESSION));
            else callback.onSuccess(list);
        });
    }

    public void createHome(String name, double lat, double lon, String geoName, List<String> rooms, ITuyaHomeResultCallback callback) {
        HomeBean h = loggedOut() ? null : home(newHome(current.user.uid, name, lat, lon, geoName, rooms).homeId);
        post(() -> {
            if (h == null) callback.onError(NO_SESSION, msg(NO_SESSION));
            else callback.onSuccess(h);
        });
    }

    public static class Home {
        private final long id;

        Home(long id) {
            this.id = id;
        }

        public void getHomeDetail(ITuyaHomeResultCallback callback) {
            HomeBean h = home(id);
            post(() -> {
                if (h == null) callback.onError(NO_HOME, msg(NO_HOME));
                else callback.onSuccess(h);
            });
        }

        public void dismissHome(IResultCallback callback) {
            boolean ok = home(id) != null;
            if (ok) {
                HOMES.remove(id);
                ROOMS.values().removeIf(r -> r.homeId == id);
                for (DeviceBean d : devices(d -> d.homeId == id)) remove(d);
            }
            res(callback, ok ? null : NO_HOME);
        }

        public void addRoom(String name, ITuyaRoomResultCallback callback) {
            RoomBean r = home(id) == null ? null : newRoom(id, name);
            post(() -> {
                if (r == null) callback.onError(NO_HOME, msg(NO_HOME));
                else callback.onSuccess(r);
            });
        }

        public void removeRoom(long roomId, IResultCallback callback) {
            RoomBean r = room(roomId);
            boolean ok = r != null && r.homeId == id;
            if (ok) {
                ROOMS.remove(roomId);
                for (DeviceBean d : devices(d -> d.roomId == roomId)) d.roomId = 0;
            }
            res(callback, ok ? null : NO_ROOM);
        }

        public void updateHome(String name, double lat, double lon, String address, IResultCallback callback) {
            HomeBean h = home(id);
            if (h != null) {
                h.name = name;
                h.lat = lat;
                h.lon = lon;
                h.geoName = address;
            }
            res(callback, h == null ? NO_HOME : null);
        }
    }

    public static class Room {
        private final long id;

        Room(long id) {
            this.id = id;
        }

        public void updateRoom(String name, IResultCallback callback) {
            RoomBean r = room(id);
            if (r != null) r.name = name;
            res(callback, r == null ? NO_ROOM : null);
        }

        public void removeDevice(String devId, IResultCallback callback) {
            DeviceBean d = dev(devId);
            boolean ok = room(id) != null && d != null && d.roomId == id;
            if (ok) d.roomId = 0;
            res(callback, ok ? null : room(id) == null ? NO_ROOM : NO_DEVICE);
        }

        public void addDevice(String devId, IResultCallback callback) {
            RoomBean r = room(id);
            DeviceBean d = dev(devId);
            boolean ok = r != null && d != null && d.homeId == r.homeId;
            if (ok) d.roomId = id;
            res(callback, ok ? null : r == null ? NO_ROOM : NO_DEVICE);
        }
    }

    // ---- cached data (read live) ----

    public HomeBean getHomeBean(long homeId) {
        return home(homeId);
    }

    public List<RoomBean> getHomeRoomList(long homeId) {
        List<RoomBean> list = new ArrayList<>();
        if (home(homeId) != null) for (RoomBean r : ROOMS.values()) if (r.homeId == homeId) list.add(r);
        return list;
    }

    public RoomBean getRoomBean(long roomId) {
        return room(roomId);
    }

    public RoomBean getDeviceRoomBean(String devId) {
        DeviceBean d = dev(devId);
        return d == null ? null : room(d.roomId);
    }

    public List<DeviceBean> getHomeDeviceList(long homeId) {
        return home(homeId) == null ? new ArrayList<>() : devices(d -> d.homeId == homeId);
    }

    public List<DeviceBean> getRoomDeviceList(long roomId) {
        return room(roomId) == null ? new ArrayList<>() : devices(d -> d.roomId == roomId);
    }

    public DeviceBean getDeviceBean(String devId) {
        return dev(devId);
    }

    // ---- sharing ----

    public void removeReceivedDevShare(String devId, IResultCallback callback) {
        res(callback, current != null && current.shared.remove(devId) ? null : NO_DEVICE);
    }

    /**
     * countryCode is ignored and the target must be an account that has logged in here at least
     * once, since only a first login creates one; the Tuya cloud finds the user by country code
     * and account.
     */
    public void addShareWithHomeId(long homeId, String account, String countryCode, List<String> devIds, ITuyaResultCallback callback) {
        Account a = ACCOUNTS.get(account);
        boolean own = home(homeId) != null;
        for (String id : devIds) own &= DEVICES.containsKey(id) && DEVICES.get(id).homeId == homeId;
        String err = a == null ? NO_USER : !own ? NO_DEVICE : null;
        if (err == null) a.shared.addAll(devIds);
        post(() -> {
            if (err == null) callback.onSuccess(a.user);
            else callback.onError(err, msg(err));
        });
    }

    public void queryDevShareUserList(String devId, ITuyaResultCallback callback) {
        DeviceBean d = dev(devId);
        List<User> users = new ArrayList<>();
        for (Account a : ACCOUNTS.values()) if (a.shared.contains(devId)) users.add(a.user);
        post(() -> {
            if (d == null || d.getIsShare()) callback.onError(NO_DEVICE, msg(NO_DEVICE));
            else callback.onSuccess(users);
        });
    }

    public void disableDevShare(String devId, long userId, IResultCallback callback) {
        DeviceBean d = dev(devId);
        boolean ok = false;
        if (d != null && !d.getIsShare()) for (Account a : ACCOUNTS.values()) if (a.user.uid == userId) ok = a.shared.remove(devId);
        res(callback, ok ? null : NO_USER);
    }

    // ---- cloud API calls ----

    public <T> void requestWithApiName(String apiName, String version, Map<String, Object> postData, Class<T> resultClass, ITuyaDataCallback<T> callback) {
        // Only three API names are answered here and version is ignored, so any other name fails
        // with API_NOT_FOUND, where the real SDK sends the call to the Tuya cloud; the answer must
        // already be a resultClass instance (a JSONArray for the token list, a JSONObject for the
        // others), not parsed into that class as the real SDK does.
        Object r = loggedOut() ? null : api(apiName, new JSONObject(postData));
        String err = current == null ? NO_SESSION : r == null ? "API_NOT_FOUND" : !resultClass.isInstance(r) ? "DATA_ERROR" : null;
        post(() -> {
            if (err == null) callback.onSuccess(resultClass.cast(r));
            else callback.onError(err, msg(err));
        });
    }

    private static Object api(String name, JSONObject p) {
        switch (name) {
            case "tuya.m.device.list.token": {
                JSONArray list = new JSONArray();
                for (DeviceBean d : DEVICES.values()) {
                    if (d.token == null || !d.token.substring(2, 10).equals(p.getString("token")) || home(d.homeId) == null) continue;
                    JSONObject o = new JSONObject();
                    o.put("id", d.devId);
                    o.put("productId", d.productId);
                    o.put("uuid", d.uuid);
                    o.put("name", d.name);
                    list.add(o);
                }
                return list;
            }
            case "tuya.m.smart.operate.all.log": {
                DeviceBean d = dev(p.getString("devId"));
                List<String> dpIds = Arrays.asList(p.getString("dpIds").split(","));
                List<Object> hits = new ArrayList<>();
                if (d != null) for (JSONObject e : d.log) {
                    long t = e.getLongValue("timeStamp") * 1000;
                    if (dpIds.contains(e.getString("dpId")) && t >= p.getLongValue("startTime") && t <= p.getLongValue("endTime")) hits.add(e);
                }
                if ("DESC".equals(p.getString("sortType"))) Collections.reverse(hits);
                int from = Math.min(p.getIntValue("offset"), hits.size()), to = Math.min(from + p.getIntValue("limit"), hits.size());
                JSONObject o = new JSONObject();
                o.put("dps", new JSONArray(new ArrayList<>(hits.subList(from, to))));
                o.put("hasNext", to < hits.size());
                o.put("totalCount", hits.size());
                return o;
            }
            case "tuya.m.kv.storage.put":
                current.kv.putAll(p);
                return new JSONObject(current.kv);
        }
        return null;
    }

    // ---- timers (stored per device) ----

    public void addTimerWithTask(String taskName, String devId, String loops, Map<String, Object> dps, String time, IResultStatusCallback callback) {
        // Timers live only on the device entry here and never fire: no DP is sent at the timer's
        // time, unlike the cloud timers of the real SDK.
        DeviceBean d = dev(devId);
        if (d != null) {
            JSONObject t = new JSONObject();
            t.put("timerId", String.valueOf(++ids));
            t.put("taskName", taskName);
            t.put("loops", loops);
            t.put("dps", dps);
            t.put("time", time);
            t.put("status", true);
            d.timers.add(t);
        }
        status(callback, d == null ? NO_DEVICE : null);
    }

    public void getAllTimerWithDeviceId(String devId, IGetAllTimerWithDevIdCallback callback) {
        DeviceBean d = dev(devId);
        List<JSONObject> timers = d == null ? null : new ArrayList<>(d.timers);
        post(() -> {
            if (d == null) callback.onError(NO_DEVICE, msg(NO_DEVICE));
            else callback.onSuccess(timers);
        });
    }

    public void removeTimerWithTask(String taskName, String devId, String timerId, IResultStatusCallback callback) {
        DeviceBean d = dev(devId);
        status(callback, d != null && d.timers.removeIf(t -> t.getString("timerId").equals(timerId)) ? null : "TIMER_NOT_EXIST");
    }

    public void updateTimerStatusWithTask(String taskName, String devId, String timerId, boolean isOpen, IResultStatusCallback callback) {
        DeviceBean d = dev(devId);
        String err = "TIMER_NOT_EXIST";
        if (d != null) for (JSONObject t : d.timers) {
            if (!t.getString("timerId").equals(timerId)) continue;
            t.put("status", isOpen);
            err = null;
        }
        status(callback, err);
    }

    // ---- pairing ----

    public void getActivatorToken(long homeId, ITuyaActivatorGetToken callback) {
        // Tokens here are 16 random characters kept until reset, so a late activation still
        // succeeds, where the cloud's pairing tokens expire after some minutes.
        String token = home(homeId) == null ? null : random(16);
        if (token != null) TOKENS.put(token, homeId);
        post(() -> {
            if (token == null) callback.onFailure(NO_HOME, msg(NO_HOME));
            else callback.onSuccess(token);
        });
    }

    public ITuyaActivator newMultiActivator(ActivatorBuilder builder) {
        // Only the token, time-out and listener of the builder are read: the Wi-Fi name and
        // password play no part, so pairing succeeds with any password, where a real device given
        // a wrong password never joins.
        return new Activator(builder.token, builder.timeOut, builder.listener);
    }

    /** Reports a QR code (JSON with s = ssid, p = password, t = token) and waits for a device to activate with that token. */
    public ITuyaCameraDevActivator newCameraDevActivator(TuyaCameraActivatorBuilder b) {
        // The QR code is posted and the time-out starts as soon as the activator is made, where
        // the real SDK waits for createQRCode and start to be called.
        JSONObject qr = new JSONObject();
        qr.put("s", b.ssid);
        qr.put("p", b.password);
        qr.put("t", b.token);
        CAMERAS.put(b.token, b.listener);
        post(() -> b.listener.onQRCodeSuccess(qr.toJSONString()));
        H.postDelayed(() -> {
            if (CAMERAS.remove(b.token, b.listener)) b.listener.onError(TIMEOUT, msg(TIMEOUT));
        }, b.timeOut * 1000);
        return new ITuyaCameraDevActivator() {
        };
    }

    private static class Activator implements ITuyaActivator {
        private final String token;
        private final long timeOut;
        private final ITuyaSmartActivatorListener listener;

        Activator(String token, long timeOut, ITuyaSmartActivatorListener listener) {
            this.token = token;
            this.timeOut = timeOut;
            this.listener = listener;
        }

        /** The device in pairing mode is found after 1 s and bound after 2 s; without a valid token or such a device the run times out. */
        public void start() {
            stop();
            String[] p = pairing;
            Long homeId = token == null ? null : TOKENS.get(token);
            if (p == null || homeId == null || !HOMES.containsKey(homeId)) {
                later(timeOut * 1000, () -> listener.onError(TIMEOUT, msg(TIMEOUT)));
                return;
            }
            later(1000, () -> listener.onStep("device_find", p[0]));
            later(2000, () -> {
                DeviceBean d = activate(token, p[0], p[1], p[2]);
                if (d == null) {
                    listener.onError(NO_HOME, msg(NO_HOME));
                    return;
                }
                listener.onStep("device_bind_success", d);
                listener.onActiveSuccess(d);
            });
        }

        private void later(long ms, Runnable r) {
            H.postAtTime(r, this, SystemClock.uptimeMillis() + ms);
        }

        public void stop() {
            H.removeCallbacksAndMessages(this);
        }

        public void onDestroy() {
            stop();
        }
    }

    private static DeviceBean activate(String token, String uuid, String productId, String name) {
        Long homeId = TOKENS.get(token);
        HomeBean h = homeId == null ? null : HOMES.get(homeId);
        if (h == null) return null;
        DeviceBean d = null;
        for (DeviceBean x : DEVICES.values()) if (Objects.equals(x.uuid, uuid)) d = x;
        if (d == null) {
            d = new DeviceBean();
            d.devId = random(20);
            d.uuid = uuid;
            DEVICES.put(d.devId, d);
        }
        d.productId = productId;
        d.name = name;
        d.timezoneId = TimeZone.getDefault().getID();
        d.isOnline = true;
        d.ownerUid = h.ownerUid;
        d.homeId = h.homeId;
        d.roomId = 0;
        d.token = token;
        ITuyaSmartCameraActivatorListener camera = CAMERAS.remove(token);
        if (camera != null) camera.onActiveSuccess(d);
        return d;
    }

    // ---- devices ----

    private static class Device implements ITuyaDevice {
        private final String id;
        IDevListener listener;

        Device(String id) {
            this.id = id;
        }

        /** An online device stores and reports what the responder answers; without a responder it echoes the DPs. */
        public void publishDps(String dps, IResultCallback callback) {
            DeviceBean d = dev(id);
            String err = d == null ? NO_DEVICE : !d.isOnline ? "DEVICE_OFFLINE" : null;
            res(callback, err);
            if (err == null) post(() -> {
                String answer = responder == null ? dps : responder.answer(d, dps);
                if (answer != null) report(d, answer);
            });
        }

        public void renameDevice(String name, IResultCallback callback) {
            DeviceBean d = dev(id);
            boolean ok = d != null && !d.getIsShare();
            if (ok) d.name = name;
            res(callback, ok ? null : NO_DEVICE);
            if (ok) post(() -> {
                for (Device v : listeners(id)) v.listener.onDevInfoUpdate(id);
            });
        }

        public void removeDevice(IResultCallback callback) {
            DeviceBean d = dev(id);
            boolean ok = d != null && !d.getIsShare();
            if (ok) remove(d);
            res(callback, ok ? null : NO_DEVICE);
        }

        public void registerDevListener(IDevListener l) {
            listener = l;
            if (!OPEN.contains(this)) OPEN.add(this);
        }

        public void unRegisterDevListener() {
            listener = null;
            OPEN.remove(this);
        }

        public void requestWifiSignal(WifiSignalListener l) {
            DeviceBean d = dev(id);
            post(() -> {
                if (d == null) l.onError(NO_DEVICE, msg(NO_DEVICE));
                else l.onSuccess(String.valueOf(d.signal));
            });
        }

        public void getDataPointStat(DataPointTypeEnum type, long startTime, int limit, String dpId, IGetDataPointStatCallback callback) {
            DeviceBean d = dev(id);
            SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.ROOT);
            // Counted from the DP changes logged by this stub, not from cloud statistics: type is
            // ignored and limit caps the number of distinct days, earliest first (with limit 2 and
            // changes on the 1st, 2nd and 3rd, only the 1st and 2nd are counted).
            JSONObject stat = new JSONObject(true);
            if (d != null) for (JSONObject e : d.log) {
                long t = e.getLongValue("timeStamp") * 1000;
                String k = day.format(t);
                if (dpId.equals(e.getString("dpId")) && t >= startTime && (stat.size() < limit || stat.containsKey(k))) stat.put(k, stat.getIntValue(k) + 1);
            }
            post(() -> {
                if (d == null) callback.onError(NO_DEVICE, msg(NO_DEVICE));
                else callback.onSuccess(stat);
            });
        }
    }

    // ---- helpers ----

    private static void post(Runnable r) {
        H.post(r);
    }

    private static void res(IResultCallback cb, String err) {
        post(() -> {
            if (err == null) cb.onSuccess();
            else cb.onError(err, msg(err));
        });
    }

    private static void status(IResultStatusCallback cb, String err) {
        post(() -> {
            if (err == null) cb.onSuccess();
            else cb.onError(err, msg(err));
        });
    }

    private static String msg(String code) {
        // Error texts here are only the code lowercased with spaces (HOME_NOT_EXIST gives "home
        // not exist"), not the cloud's own messages.
        return code.toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    private static String random(int n) {
        StringBuilder s = new StringBuilder();
        while (s.length() < n) s.append("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".charAt(RND.nextInt(62)));
        return s.toString();
    }

    private static boolean loggedOut() {
        if (current == null && needLogin != null) post(() -> needLogin.onNeedLogin(app));
        return current == null;
    }

    private static long uid() {
        return current == null ? -1 : current.user.uid;
    }

    /** The logged-in user's home, with the devices shared to the user filled in; null otherwise. */
    private static HomeBean home(long id) {
        HomeBean h = HOMES.get(id);
        // Only homes the logged-in user owns are found here; the real SDK also lets invited home
        // members open a home.
        if (h == null || h.ownerUid != uid()) return null;
        h.sharedDeviceList = devices(d -> current.shared.contains(d.devId));
        return h;
    }

    private static RoomBean room(long id) {
        RoomBean r = ROOMS.get(id);
        return r == null || home(r.homeId) == null ? null : r;
    }

    /** A device the logged-in user owns or was shared. */
    private static DeviceBean dev(String id) {
        DeviceBean d = DEVICES.get(id);
        return d != null && (d.ownerUid == uid() || current != null && current.shared.contains(id)) ? d : null;
    }

    private static List<DeviceBean> devices(Predicate<DeviceBean> p) {
        List<DeviceBean> list = new ArrayList<>();
        for (DeviceBean d : DEVICES.values()) if (p.test(d)) list.add(d);
        return list;
    }

    private static HomeBean newHome(long owner, String name, double lat, double lon, String geoName, List<String> rooms) {
        HomeBean h = new HomeBean();
        h.homeId = ++ids;
        h.ownerUid = owner;
        h.name = name;
        h.lat = lat;
        h.lon = lon;
        h.geoName = geoName;
        HOMES.put(h.homeId, h);
        for (String r : rooms) newRoom(h.homeId, r);
        return h;
    }

    private static RoomBean newRoom(long homeId, String name) {
        RoomBean r = new RoomBean();
        r.roomId = ++ids;
        r.homeId = homeId;
        r.name = name;
        ROOMS.put(r.roomId, r);
        return r;
    }

    private static void remove(DeviceBean d) {
        DEVICES.remove(d.devId);
        post(() -> {
            for (Device v : listeners(d.devId)) v.listener.onRemoved(d.devId);
        });
    }

    private static List<Device> listeners(String devId) {
        List<Device> list = new ArrayList<>();
        for (Device v : OPEN) if (v.id.equals(devId)) list.add(v);
        return list;
    }

    /** Stores the reported DPs, logs each change and tells the registered listeners. */
    private static void report(DeviceBean d, String dps) {
        long now = System.currentTimeMillis() / 1000;
        for (Map.Entry<String, Object> e : JSON.parseObject(dps).entrySet()) {
            d.dps.put(e.getKey(), e.getValue());
            JSONObject entry = new JSONObject();
            entry.put("dpId", e.getKey());
            entry.put("value", String.valueOf(e.getValue()));
            entry.put("timeStamp", now);
            d.log.add(entry);
        }
        for (Device v : listeners(d.devId)) v.listener.onDpUpdate(d.devId, dps);
    }
}

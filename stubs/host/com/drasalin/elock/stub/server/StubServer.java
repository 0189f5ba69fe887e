// Plain stand-in for the app's HTTP backend: loopback server core (routing, envelope, sign, crypto, state, host hooks).
package com.drasalin.elock.stub.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drasalin.elock.main.net.Action;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Answers POST /btl-1.0v/api/&lt;Action url&gt; from in-memory state and serves firmware files at GET /ota/&lt;name&gt;.
 * Host code reads the public state under synchronized (server).
 */
public class StubServer {
    static final String API = "/btl-1.0v/api/";
    private static final String PRIV = "MIICdwIBADANBgkqhkiG9w0BAQEFAASCAmEwggJdAgEAAoGBAMlBncur9kXP/p0oD4R33c6iiF0CWiVOPmA0YYLmiUbTw0Tjqs0t+zCd97aOqiABxHIqCclIRHZsqjNpV7AL/gHLsf7O44pvCE+Z7B2nXt7fAI2DYYGL0aWgYExXSdnl5EY9RDm5rHrOCsgTUdLL7OkKhvNtMHAt9RU47fDVtMl7AgMBAAECgYBhYj7Yrv0cCulJYnkfwGCz/DG/z8OPCa1lH/OPQ75pZ061pvSfFADYJZgX3jC0DCbilzTlEPMP2sUA25hyt1rQ5+s+O5EEsDMg4xs0PKq6kAF2s6ekzxX6xk8kiGMuVVY3Nz1L3gv6tjaPjWcwRr6mM0CS3NZrpk+U1OH4zXLIAQJBAOcrLkOvOp4zgstLV9iVCOnuHyTSwPIG1v92Icld5T4axcSmOd3h6gb3tL1IlrsQK+nLydxywnrvuyBisqAWW1sCQQDe3+MWk6Gx5fhI2OYp/EeprFaw+gSdc2npbIhlC0m0aIdWWksRlrNgHyuWLOb26MaKlvKQJjtJqa+QvT9gaERhAkEAv7dAF0IsCygNQSyrHiP70IZ7rb5b5l1l0VfXjXkhte/eNMjnFO1XeY/VhWW+HEW9JZitQPar8+j9+E3idoIUIQJALlFxLFv6GrKkat9I1ijr68M5MQaEtwQpWq2HmxhBdRDUL4oMV9dt5+gSct9aEK5HtL2yI2sOnzx4lCgAZ9TDgQJBANbN8hseItn1b6HNz35Hc55/CN6Ogu51QnXXPUjgfuKYHDLHPVb82wSTXFM79yys07ZAe2bMMrrkRFqbEBM6x+o=";

    public static class User {
        public long id;
        public String area, name, password, token, icon, tuyaUid, tuyaPassword, tuyaKey;
        public boolean verified;
        public String account() { return StubServer.account(area, name); }
    }
    public static class Lock {
        public final String id;
        public String controlId, address, timezone, name, tuyaDeviceId, tuyaPid, networkId;
        public Long adminId, pendingAdmin;
        public long adminKeyId;
        public List<String> dynPending, dynActive;
        public final List<JSONObject> dynIssued = new ArrayList<>();
        Lock(String id) { this.id = id; }
    }
    /** A user e-key: a share of a lock to another user. */
    public static class EKey implements Cloneable {
        public long id, owner;
        public String eqId, nickname, useState = "normal", timezone, st1, et1, st2, et2;
        public int type, shareable, copy;
        public Long start, end;
        public Integer accredit;
        EKey copy() throws CloneNotSupportedException { return (EKey) clone(); }
    }
    public static class TTLock {
        public int lockId, keyId, pwdVersion = 4;
        public long adminId, tzOffset;
        public String lockData, lockName, lockAlias;
        public final List<TTKey> keys = new ArrayList<>();
        public final List<Object> records = new ArrayList<>();
        public final List<JSONObject> passcodes = new ArrayList<>();
    }
    public static class TTKey {
        public int keyId;
        public long owner, start, end;
        public String useState = "normal";
    }

    public final Map<Long, User> users = new LinkedHashMap<>();
    public final Map<String, Lock> locks = new LinkedHashMap<>();
    public final Map<Long, EKey> keys = new LinkedHashMap<>();
    public final Map<String, List<JSONObject>> logs = new HashMap<>();
    public final Map<Integer, TTLock> ttLocks = new LinkedHashMap<>();
    /** model key -> {version, rom, file}; the bytes are in files. */
    public final Map<String, JSONObject> firmware = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    /** "type|account" -> {code, expires}; lastCodes: account -> last code sent. */
    final Map<String, Object[]> codes = new HashMap<>();
    final Map<String, String> lastCodes = new HashMap<>();
    public long codeTtlMs = 5 * 60 * 1000;

    interface Api { Object call(Req r) throws Exception; }
    static final class Req { JSONObject p; User u; }
    static final class Fail extends RuntimeException { Fail(String code) { super(code, null, false, false); } }

    private final Map<String, Api> routes = new HashMap<>();
    private final SecureRandom rnd = new SecureRandom();
    private long seq = 10000;
    private HttpServer http;

    public StubServer() {
        AccountApi.register(this);
        LockApi.register(this);
        PasswordLogApi.register(this);
        OtaGatewayApi.register(this);
        TTLockApi.register(this);
    }

    public synchronized StubServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext(API, this::api);
        http.createContext("/ota/", this::ota);
        http.start();
        return this;
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }

    void on(Action a, Api h) { routes.put(a.getUrl(), h); }

    private void api(HttpExchange x) throws IOException {
        Map<String, String> f = new HashMap<>();
        for (String kv : new String(x.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) f.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
        String path = x.getRequestURI().getPath().substring(API.length()), msg = "SUCCESS";
        Object data = null;
        try {
            Api h = routes.get(path);
            if (h == null) throw new Fail("SYS_ERROR");
            Req r = new Req();
            synchronized (this) {
                if (path.startsWith("interior/")) {
                    r.u = session(f);
                    r.p = JSON.parseObject(f.get("param"));
                } else r.p = new JSONObject(new HashMap<>(f));
                data = h.call(r);
            }
        } catch (Fail e) {
            msg = e.getMessage();
        } catch (Exception e) {
            e.printStackTrace();
            msg = "PARAMS_ERROR";
        }
        boolean ok = msg.equals("SUCCESS");
        byte[] b = JSON.toJSONString(obj("success", ok, "message", msg, "code", ok ? "200" : "400", "data", ok ? data : null)).getBytes(UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        x.sendResponseHeaders(200, b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }

    private void ota(HttpExchange x) throws IOException {
        byte[] b;
        synchronized (this) { b = files.get(x.getRequestURI().getPath().substring(5)); }
        x.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
        if (b != null) try (OutputStream o = x.getResponseBody()) { o.write(b); }
        x.close();
    }

    /** interior/ requests: sign = MD5("param=" + param + "&uid=" + uid + "&token=" + token) with the token the server gave uid. */
    private User session(Map<String, String> f) throws GeneralSecurityException {
        String uid = f.getOrDefault("uid", ""), sign = f.get("sign");
        for (User u : users.values())
            if (String.valueOf(u.id).equals(uid) && u.token != null && md5("param=" + f.get("param") + "&uid=" + uid + "&token=" + u.token).equalsIgnoreCase(sign)) return u;
        throw new Fail("PLEAS_SIGN_IN");
    }

    // ---- crypto and helpers ----
    static String md5(String s) throws GeneralSecurityException {
        StringBuilder b = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8))) b.append(String.format("%02x", x));
        return b.toString();
    }

    /** RSA/ECB/PKCS1Padding, Base64 of concatenated cipher blocks. */
    String rsa(String b64) {
        try {
            RSAPrivateKey k = (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIV)));
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.DECRYPT_MODE, k);
            byte[] in = Base64.getDecoder().decode(b64.trim());
            int n = k.getModulus().bitLength() / 8;
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            for (int i = 0; i < in.length; i += n) o.write(c.doFinal(in, i, Math.min(n, in.length - i)));
            return o.toString(UTF_8);
        } catch (Exception e) {
            throw new Fail("DATA_ENCRYPT_ERROR");
        }
    }

    /** AES/ECB/PKCS5Padding under the 16-char rdKey, Base64. */
    static String aes(String plain, String key) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(UTF_8), "AES"));
        return Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes(UTF_8)));
    }

    /** AES under the rdKey the request sent RSA-encoded. */
    String seal(Req r, String plain) throws GeneralSecurityException { return aes(plain, rsa(r.p.getString("rdKey"))); }

    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    static List<Long> ids(String csv) {
        List<Long> l = new ArrayList<>();
        for (String s : csv == null ? new String[0] : csv.split(",")) if (!s.trim().isEmpty()) l.add(Long.valueOf(s.trim()));
        return l;
    }

    String rand(int n, int radix) {
        StringBuilder b = new StringBuilder();
        while (b.length() < n) b.append(Character.forDigit(rnd.nextInt(radix), radix));
        return b.toString().toUpperCase();
    }

    long next() { return ++seq; }

    // ---- accounts ----
    static String norm(String area) { return area == null || area.equals("null") ? "" : area.replace("+", "").trim(); }

    /** "86-13800000000" for a phone, the lower-case address for an e-mail. */
    static String account(String area, String name) { return name.contains("@") ? name.trim().toLowerCase() : norm(area) + "-" + name.trim(); }

    private static String[] split(String account) {
        int i = account.indexOf('-');
        return account.contains("@") || i < 0 ? new String[]{"", account} : new String[]{account.substring(0, i), account.substring(i + 1)};
    }

    User find(String area, String name) {
        if (name == null) return null;
        for (User u : users.values())
            if (u.account().equals(account(area, name)) || norm(area).isEmpty() && u.name.equals(name.trim())) return u;
        return null;
    }

    User newUser(String area, String name, String password, boolean verified) {
        User u = new User();
        u.id = next();
        u.area = norm(area);
        u.name = name.trim();
        u.password = password;
        u.verified = verified;
        u.tuyaUid = rand(20, 36);
        u.tuyaPassword = rand(16, 36);
        u.tuyaKey = rand(16, 16);
        users.put(u.id, u);
        return u;
    }

    void sendCode(String type, String account) {
        String c = rand(6, 10);
        codes.put(type + "|" + account, new Object[]{c, System.currentTimeMillis() + codeTtlMs});
        lastCodes.put(account, c);
    }

    void useCode(String type, String account, String code) {
        Object[] c = codes.get(type + "|" + account);
        if (c == null || !c[0].equals(code)) throw new Fail("VERIFY_CODE_ERROR");
        if ((long) c[1] < System.currentTimeMillis()) throw new Fail("VERIFY_CODE_PAST_DUE");
        codes.remove(type + "|" + account);
    }

    // ---- locks ----
    static boolean isAdmin(Lock e, User u) { return e != null && e.adminId != null && e.adminId == u.id; }

    Lock adminLock(User u, String eqId) {
        Lock e = locks.get(eqId);
        if (e == null || e.adminId == null) throw new Fail("DEVICE_NOT_BINDING");
        if (!isAdmin(e, u)) throw new Fail("NO_ADMIN_PERMISSION");
        return e;
    }

    EKey userKey(User u, String eqId) {
        for (EKey k : keys.values()) if (k.owner == u.id && k.eqId.equals(eqId)) return k;
        return null;
    }

    // ---- host-side hooks ----
    /** A verified user; account "86-13800000000" (area-phone) or an e-mail. Returns the user id. */
    public synchronized long addUser(String account, String password) {
        String[] a = split(account);
        return newUser(a[0], a[1], password, true).id;
    }

    public synchronized User user(String account) {
        String[] a = split(account);
        return find(a[0], a[1]);
    }

    /** Marks an e-mail account as activated (the link of the activation mail). */
    public synchronized boolean activate(String email) {
        User u = user(email);
        if (u != null) u.verified = true;
        return u != null;
    }

    /** The last SMS/e-mail code sent to account ("86-13800000000" or an e-mail), or null. */
    public synchronized String lastCode(String account) {
        String[] a = split(account);
        return lastCodes.get(account(a[0], a[1]));
    }

    /** A lock bound to the user of account, as after SET_LOCK_1/2. Returns its control id. */
    public synchronized String addLock(String account, String eqId, String address, String timezone) {
        Lock e = new Lock(eqId);
        e.address = address;
        e.timezone = timezone;
        e.controlId = rand(8, 16);
        e.adminId = user(account).id;
        e.adminKeyId = next();
        locks.put(eqId, e);
        return e.controlId;
    }

    /** Firmware for a model key (first 6 chars of eq_id); version and rom as 4 upper-case hex digits, as in the file header. */
    public synchronized void addFirmware(String model, String version, String rom, byte[] bin) {
        String name = model + "-" + version + rom + ".bin";
        files.put(name, bin);
        firmware.put(model, obj("version", version, "rom", rom, "file", name));
    }
}

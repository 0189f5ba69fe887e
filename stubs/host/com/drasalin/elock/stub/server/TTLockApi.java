// Plain stand-in for the app's HTTP backend: TTLock locks (initialise, rename, e-keys and their freeze/delete, records, passcodes).
package com.drasalin.elock.stub.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drasalin.elock.main.net.Action;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.stream.Collectors;

import static com.drasalin.elock.stub.server.StubServer.*;

final class TTLockApi {
    static void register(StubServer s) {
        // A lock initialised again was reset, so an older entry of the same name goes.
        s.on(Action.TT_INIT_LOCK, r -> {
            TTLock t = new TTLock();
            t.lockId = (int) s.next();
            t.keyId = (int) s.next();
            t.adminId = r.u.id;
            t.lockData = r.p.getString("lockData");
            t.lockName = t.lockAlias = r.p.getString("lockAlias");
            t.tzOffset = TimeZone.getDefault().getRawOffset();
            s.ttLocks.values().removeIf(o -> Objects.equals(o.lockName, t.lockName));
            s.ttLocks.put(t.lockId, t);
            return obj("lockId", t.lockId, "keyId", t.keyId);
        });
        s.on(Action.TT_LOCK_SET_NAME, r -> admin(s, r).lockAlias = r.p.getString("lockAlias"));
        s.on(Action.TT_SHARE_LOCK, r -> {
            TTLock t = admin(s, r);
            User to = s.find(r.p.getString("areaCode"), r.p.getString("userName"));
            if (to == null) throw new Fail("USERNAME_NOT_FOUND");
            if (to.id == t.adminId || t.keys.stream().anyMatch(k -> k.owner == to.id)) throw new Fail("USER_EKEY_EXIST");
            TTKey k = new TTKey();
            k.keyId = (int) s.next();
            k.owner = to.id;
            k.start = r.p.getLongValue("startDay");
            k.end = r.p.getLongValue("endDay");
            t.keys.add(k);
            return null;
        });
        // Each record of the lock's log is kept with the name of the account that read it from the lock.
        s.on(Action.TT_UNLOCK_RECORD, r -> {
            JSONArray a = JSON.parseArray(r.p.getString("records"));
            if (a != null) for (Object o : a) held(s, r).records.add(obj("username", r.u.name, "record", o));
            return null;
        });
        // Rows as the record list shows them: who, the time and the action, grouped by day in the lock's zone.
        s.on(Action.TT_GET_UNLOCK_RECORD, r -> {
            long from = r.p.getLongValue("startDate"), to = r.p.getLongValue("endDate");
            TTLock t = held(s, r);
            List<JSONObject> rows = new ArrayList<>();
            for (Object o : t.records) {
                JSONObject e = (JSONObject) o, rec = e.getJSONObject("record");
                long d = rec.getLongValue("operateDate");
                if (d >= from && d <= to)
                    rows.add(obj("unlockUser", e.get("username"), "unlockTime", at(t, d, "HH:mm:ss"), "operationType", rec.get("action"), "group", at(t, d, "yyyy-MM-dd")));
            }
            return page(r, rows);
        });
        s.on(Action.TT_GET_DYN_PASSWORD, r -> {
            TTLock t = admin(s, r);
            String pw = s.rand(8, 10);
            t.passcodes.add(obj("keyboardPwd", pw, "keyboardPwdType", r.p.getInteger("keyboardPwdType"), "startDate", r.p.getLong("startDate"), "endDate", r.p.getLong("endDate")));
            return obj("keyboardPwd", pw);
        });
        // Rows carry the fields the key list reads (type 1 permanent, 0 date-limited with its days and times in the lock's zone).
        s.on(Action.TT_GET_SHARE_USER, r -> {
            TTLock t = admin(s, r);
            return page(r, t.keys.stream().map(k -> obj("eq_username", s.users.get(k.owner).name, "eq_biz_id", k.keyId, "eq_key_type", k.start == 0 && k.end == 0 ? 1 : 0,
                    "eq_state", k.useState, "eq_isCopy", 0, "eq_isShareable", 0, "eq_start_day", at(t, k.start, "yyyy-MM-dd"), "eq_end_day", at(t, k.end, "yyyy-MM-dd"),
                    "eq_start_time0", at(t, k.start, "HH:mm"), "eq_end_time0", at(t, k.end, "HH:mm"), "eq_start_time1", "", "eq_end_time1", "", "eq_start_time2", "",
                    "eq_end_time2", "")).collect(Collectors.toList()));
        });
    }

    /** ALTER_SHARE_KEY on a TT key: the new state, or null to delete it; false when no TT key has that id. */
    static boolean alter(StubServer s, User u, long keyId, String state) {
        for (TTLock t : s.ttLocks.values())
            for (TTKey k : t.keys)
                if (k.keyId == keyId) {
                    if (t.adminId != u.id) throw new Fail("NO_ADMIN_PERMISSION");
                    if (state == null) t.keys.remove(k);
                    else k.useState = state;
                    return true;
                }
        return false;
    }

    private static String at(TTLock t, long ms, String pattern) {
        return DateTimeFormatter.ofPattern(pattern).withZone(ZoneOffset.ofTotalSeconds((int) (t.tzOffset / 1000))).format(Instant.ofEpochMilli(ms));
    }

    /** The "ttlockKey" (admin) and "ttlockUserkey" (shared) arrays of UPDATE_KEYS. */
    static void listKeys(StubServer s, User u, JSONObject out) {
        JSONArray a = new JSONArray(), b = new JSONArray();
        for (TTLock t : s.ttLocks.values()) {
            if (t.adminId == u.id) a.add(lock(t, "timezoneRawOffset", t.tzOffset));
            for (TTKey k : t.keys) if (k.owner == u.id) b.add(lock(t, "startDate", k.start, "endDate", k.end));
        }
        out.put("ttlockKey", a);
        out.put("ttlockUserkey", b);
    }

    private static JSONObject lock(TTLock t, Object... more) {
        JSONObject o = obj("lockData", t.lockData, "lockName", t.lockName, "lockAlias", t.lockAlias, "lockId", t.lockId, "keyboardPwdVersion", t.pwdVersion);
        o.putAll(obj(more));
        return o;
    }

    private static TTLock held(StubServer s, Req r) {
        TTLock t = s.ttLocks.get(r.p.getInteger("lockId"));
        if (t == null) throw new Fail("DEVICE_NOT_BINDING");
        if (t.adminId != r.u.id && t.keys.stream().noneMatch(k -> k.owner == r.u.id)) throw new Fail("NO_PERMISSION");
        return t;
    }

    private static TTLock admin(StubServer s, Req r) {
        TTLock t = held(s, r);
        if (t.adminId != r.u.id) throw new Fail("NO_ADMIN_PERMISSION");
        return t;
    }

    private static JSONObject page(Req r, List<?> all) {
        int no = Math.max(1, r.p.getIntValue("pageNo")), size = Math.max(1, r.p.getIntValue("pageSize"));
        return obj("list", all.stream().skip((long) (no - 1) * size).limit(size).collect(Collectors.toList()), "pageNo", no, "pageSize", size, "total", all.size());
    }
}

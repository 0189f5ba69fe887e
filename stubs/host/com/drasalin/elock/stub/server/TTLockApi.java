// Plain stand-in for the app's HTTP backend: TTLock locks (initialise, rename, e-keys, records, passcodes).
package com.drasalin.elock.stub.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drasalin.elock.main.net.Action;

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
            k.keyName = r.p.getString("keyName");
            t.keys.add(k);
            return null;
        });
        s.on(Action.TT_UNLOCK_RECORD, r -> {
            JSONArray a = JSON.parseArray(r.p.getString("records"));
            if (a != null) held(s, r).records.addAll(a);
            return null;
        });
        s.on(Action.TT_GET_UNLOCK_RECORD, r -> {
            long from = r.p.getLongValue("startDate"), to = r.p.getLongValue("endDate");
            return page(r, held(s, r).records.stream().filter(o -> !(o instanceof JSONObject) || !((JSONObject) o).containsKey("lockDate")
                    || ((JSONObject) o).getLongValue("lockDate") >= from && ((JSONObject) o).getLongValue("lockDate") <= to).collect(Collectors.toList()));
        });
        s.on(Action.TT_GET_DYN_PASSWORD, r -> {
            TTLock t = admin(s, r);
            String pw = s.rand(8, 10);
            t.passcodes.add(obj("keyboardPwd", pw, "keyboardPwdType", r.p.getInteger("keyboardPwdType"), "startDate", r.p.getLong("startDate"), "endDate", r.p.getLong("endDate")));
            return obj("keyboardPwd", pw);
        });
        s.on(Action.TT_GET_SHARE_USER, r -> page(r, admin(s, r).keys.stream().map(k -> obj("keyId", k.keyId, "username", s.users.get(k.owner).name,
                "startDate", k.start, "endDate", k.end, "keyName", k.keyName)).collect(Collectors.toList())));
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

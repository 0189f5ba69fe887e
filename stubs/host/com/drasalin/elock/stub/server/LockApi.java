// Plain stand-in for the app's HTTP backend: binding locks, the key list, e-key shares (freeze/delete/forward), names.
package com.drasalin.elock.stub.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drasalin.elock.main.net.Action;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import static com.drasalin.elock.stub.server.StubServer.*;

final class LockApi {
    static void register(StubServer s) {
        // SET_LOCK_1 (type 0: new control id) and SET_LOCK_2 (type 1: confirm) share interior/setLockV2.
        s.on(Action.SET_LOCK_1, r -> {
            Lock e = claim(s, r);
            if (r.p.getIntValue("type") == 1) {
                if (e.pendingAdmin == null || e.pendingAdmin != r.u.id) throw new Fail("BINDDING_DEVICE_ERROR");
                bind(s, e, r.u);
                return null;
            }
            e.tuyaDeviceId = r.p.getString("tuyaDeviceId");
            e.tuyaPid = r.p.getString("tuyaPid");
            e.controlId = s.rand(8, 16);
            e.pendingAdmin = r.u.id;
            return s.seal(r, e.controlId);
        });
        s.on(Action.SET_LOCK_0, r -> {
            Lock e = claim(s, r);
            e.controlId = s.rand(8, 16);
            bind(s, e, r.u);
            return s.seal(r, e.controlId);
        });
        s.on(Action.UPDATE_KEYS, r -> {
            JSONArray ek = new JSONArray(), uk = new JSONArray();
            for (Lock e : s.locks.values())
                if (isAdmin(e, r.u))
                    ek.add(obj("equipmentId", e.id, "equipmentControlId", e.controlId, "name", e.name, "lockEkeyId", "" + e.adminKeyId, "timezone", e.timezone,
                            "equipmentAddress", e.address, "networkId", e.networkId, "tuyaDeviceId", e.tuyaDeviceId, "tuyaPid", e.tuyaPid));
            for (EKey k : s.keys.values()) {
                Lock e = s.locks.get(k.eqId);
                if (k.owner == r.u.id)
                    uk.add(obj("equipmentId", e.id, "equipmentControlId", e.controlId, "nickname", k.nickname, "userEkeyId", "" + k.id, "type", k.type,
                            "useState", k.useState, "startTime", day(k.start, k.timezone), "endTime", day(k.end, k.timezone), "st1", k.st1, "et1", k.et1,
                            "st2", k.st2, "et2", k.et2, "isShareable", k.shareable, "isCopy", k.copy, "timezone", k.timezone, "equipmentAddress", e.address,
                            "tuyaDeviceId", e.tuyaDeviceId, "tuyaPid", e.tuyaPid));
            }
            JSONObject o = obj("eKey", ek, "userEKey", uk);
            TTLockApi.listKeys(s, r.u, o);
            return obj("data", s.seal(r, o.toJSONString()));
        });
        s.on(Action.SHARE_KEY, r -> {
            Lock e = s.adminLock(r.u, r.p.getString("equipmentId"));
            EKey k = give(s, e, r.p.containsKey("shareUid") ? s.users.get(r.p.getLong("shareUid")) : s.find(r.p.getString("areaCode"), r.p.getString("userName")), new EKey());
            k.type = r.p.getIntValue("type");
            k.start = r.p.getLong("startDay");
            k.end = r.p.getLong("endDay");
            k.timezone = r.p.getString("timezone");
            k.shareable = r.p.getIntValue("isShareable");
            k.st1 = r.p.getString("startTime1");
            k.et1 = r.p.getString("endTime1");
            k.st2 = r.p.getString("startTime2");
            k.et2 = r.p.getString("endTime2");
            return null;
        });
        s.on(Action.GET_SHARE_KEY, r -> {
            Lock e = s.adminLock(r.u, r.p.getString("equipmentId"));
            JSONArray a = new JSONArray();
            for (EKey k : s.keys.values())
                if (k.eqId.equals(e.id))
                    a.add(obj("type", k.type, "equipmentId", e.id, "userName", s.users.get(k.owner).name, "userEkeyId", k.id, "useState", k.useState,
                            "isShareable", k.shareable, "isCopy", k.copy, "startTime", k.start, "endTime", k.end, "st1", k.st1, "et1", k.et1, "st2", k.st2, "et2", k.et2));
            return a;
        });
        s.on(Action.ALTER_SHARE_KEY, r -> {
            String t = r.p.getString("type"), state = "freeze".equals(t) ? "freeze" : "unfreeze".equals(t) ? "normal" : null;
            if (state == null && !"delete".equals(t)) throw new Fail("PARAMS_ERROR");
            for (long id : ids(r.p.getString("userEkeyId"))) {
                EKey k = s.keys.get(id);
                if (k == null && TTLockApi.alter(s, r.u, id, state)) continue;
                if (k == null) throw new Fail("MODIFY_ERROR");
                if (!isAdmin(s.locks.get(k.eqId), r.u)) throw new Fail("NO_ADMIN_PERMISSION");
                if (state == null) s.keys.remove(id);
                else k.useState = state;
            }
            return null;
        });
        // An admin's lockEkeyId unbinds the lock (its shares, logs and dynamic passwords go with it); a userEkeyId drops one's own key.
        s.on(Action.DELETE_KEY, r -> {
            for (long id : ids(r.p.getString("lockEkeyId"))) {
                Lock e = s.locks.values().stream().filter(l -> isAdmin(l, r.u) && l.adminKeyId == id).findFirst().orElseThrow(() -> new Fail("NO_ADMIN_PERMISSION"));
                s.locks.remove(e.id);
                s.keys.values().removeIf(k -> k.eqId.equals(e.id));
                s.logs.remove(e.id);
            }
            for (long id : ids(r.p.getString("userEkeyId"))) {
                EKey k = s.keys.get(id);
                if (k == null || k.owner != r.u.id) throw new Fail("NO_PERMISSION");
                s.keys.remove(id);
            }
            return null;
        });
        s.on(Action.SHARE_USER_KEY, r -> {
            EKey k = s.keys.get(r.p.getLong("ekeyId"));
            if (k == null || k.owner != r.u.id || k.shareable != 1) throw new Fail("NO_PERMISSION");
            EKey c = give(s, s.locks.get(k.eqId), s.find(r.p.getString("areaCode"), r.p.getString("userName")), k.copy());
            c.shareable = 0;
            c.copy = 1;
            c.nickname = null;
            c.useState = "normal";
            c.accredit = null;
            return null;
        });
        s.on(Action.SET_LOCK_NAME, r -> s.adminLock(r.u, r.p.getString("equipmentId")).name = r.p.getString("name"));
        s.on(Action.SET_LOCK_NAME2, r -> {
            EKey k = s.userKey(r.u, r.p.getString("equipmentId"));
            if (k == null) throw new Fail("NO_PERMISSION");
            return k.nickname = r.p.getString("name");
        });
        s.on(Action.ACCREDIT_KEY, r -> {
            EKey k = s.keys.get(r.p.getLong("eqId"));
            if (k == null || !isAdmin(s.locks.get(k.eqId), r.u)) throw new Fail("ACCREDIT_FAIL");
            k.accredit = r.p.getInteger("accredit");
            return null;
        });
    }

    private static Lock claim(StubServer s, Req r) {
        Lock e = s.locks.computeIfAbsent(r.p.getString("equipmentId"), Lock::new);
        if (e.adminId != null && e.adminId != r.u.id) throw new Fail("BINDDING_DEVICE_EXIST");
        e.address = r.p.getString("equipmentAddress");
        e.timezone = r.p.getString("timezone");
        return e;
    }

    private static void bind(StubServer s, Lock e, User u) {
        e.adminId = u.id;
        e.pendingAdmin = null;
        e.adminKeyId = s.next();
    }

    private static EKey give(StubServer s, Lock e, User to, EKey k) {
        if (to == null) throw new Fail("USERNAME_NOT_FOUND");
        if (isAdmin(e, to) || s.userKey(to, e.id) != null) throw new Fail("USER_EKEY_EXIST");
        k.id = s.next();
        k.eqId = e.id;
        k.owner = to.id;
        s.keys.put(k.id, k);
        return k;
    }

    /** UPDATE_KEYS days: "yyyy-MM-dd HH:mm" in the key's zone. */
    private static String day(Long ms, String tz) {
        if (ms == null) return null;
        ZoneId z = tz != null && ZoneId.getAvailableZoneIds().contains(tz) ? ZoneId.of(tz) : ZoneId.systemDefault();
        return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(z).format(Instant.ofEpochMilli(ms));
    }
}

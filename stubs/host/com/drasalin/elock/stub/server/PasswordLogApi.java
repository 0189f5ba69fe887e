// Plain stand-in for the app's HTTP backend: dynamic-password seeds and codes per lock, unlock logs.
package com.drasalin.elock.stub.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drasalin.elock.main.net.Action;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static com.drasalin.elock.stub.server.StubServer.*;

final class PasswordLogApi {
    static void register(StubServer s) {
        // v1 and G2 share the state; the app picks the path by product.
        for (Action a : new Action[]{Action.SET_DYN_PASSWD_1, Action.SET_DYN_PASSWD_1_G2})
            s.on(a, r -> {
                Lock e = s.adminLock(r.u, r.p.getString("equipmentId"));
                e.dynPending = new ArrayList<>();
                for (int i = 0; i < 4; i++) e.dynPending.add(s.rand(8, 16));
                return s.seal(r, JSON.toJSONString(e.dynPending));
            });
        for (Action a : new Action[]{Action.SET_DYN_PASSWD_2, Action.SET_DYN_PASSWD_2_G2})
            s.on(a, r -> {
                Lock e = s.adminLock(r.u, r.p.getString("equipmentId"));
                if (e.dynPending == null) throw new Fail("DYN_PASSWORD_EMPTY");
                e.dynActive = e.dynPending;
                e.dynPending = null;
                e.dynIssued.clear();
                return null;
            });
        // validTime: 0 once, 65535 never expires; otherwise minutes (v1) or the end instant in ms (G2).
        for (Action a : new Action[]{Action.GET_DYN_PASSWD, Action.GET_DYN_PASSWD_G2})
            s.on(a, r -> {
                Lock e = s.adminLock(r.u, r.p.getString("equipmentId"));
                if (e.dynActive == null) throw new Fail("DYN_PASSWORD_EMPTY");
                String pw = s.rand(8, 10);
                e.dynIssued.add(obj("password", pw, "validTime", r.p.getLong("validTime"), "issued", System.currentTimeMillis(), "by", r.u.id));
                return s.seal(r, pw);
            });
        s.on(Action.UNLOCK_LOG, r -> {
            JSONObject j = JSON.parseObject(r.p.getString("jsonObj"));
            List<JSONObject> l = log(s, r.u, j.getString("eqId"));
            for (Object o : j.getJSONArray("list"))
                l.add(obj("unlockTime", ((JSONObject) o).getLong("time"), "userName", r.u.name, "type", ((JSONObject) o).getIntValue("type"), "operationType", 0));
            return null;
        });
        s.on(Action.UNLOCK_BATCH, r -> {
            List<JSONObject> l = log(s, r.u, r.p.getString("eqId"));
            String list = r.p.getString("list");
            if (list != null && !list.isEmpty())
                for (Object o : JSON.parseArray(s.rsa(list))) {
                    JSONObject x = (JSONObject) o;
                    l.add(obj("unlockTime", x.getLong("time"), "userName", x.getString("user") != null ? x.getString("user") : r.u.name, "type", x.getIntValue("type"),
                            "operationType", x.getIntValue("operationType"), "state", x.getInteger("state"), "lat", x.get("lat"), "lon", x.get("lon")));
                }
            return null;
        });
        s.on(Action.GET_UNLOCK_LOG, r -> {
            long from = r.p.getLongValue("startTimeTemp"), to = r.p.getLongValue("endTimeTemp");
            JSONArray a = new JSONArray();
            log(s, r.u, r.p.getString("eqId")).stream().filter(x -> x.getLongValue("unlockTime") >= from && x.getLongValue("unlockTime") <= to)
                    .sorted(Comparator.comparingLong((JSONObject x) -> x.getLongValue("unlockTime")).reversed()).forEach(a::add);
            return a;
        });
    }

    /** The log of a bound lock the user administers or holds a key for. */
    private static List<JSONObject> log(StubServer s, User u, String eqId) {
        Lock e = s.locks.get(eqId);
        if (e == null || e.adminId == null) throw new Fail("DEVICE_NOT_BINDING");
        if (!isAdmin(e, u) && s.userKey(u, eqId) == null) throw new Fail("NO_PERMISSION");
        return s.logs.computeIfAbsent(eqId, k -> new ArrayList<>());
    }
}

// Plain stand-in for the app's HTTP backend: account endpoints (login, codes, registration, passwords, profile).
package com.drasalin.elock.stub.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drasalin.elock.main.net.Action;

import static com.drasalin.elock.stub.server.StubServer.*;

final class AccountApi {
    static void register(StubServer s) {
        s.on(Action.LOGIN, r -> {
            JSONObject q = JSON.parseObject(s.rsa(r.p.getString("param")));
            User u = s.find(q.getString("areaCode"), q.getString("userName"));
            if (u == null) throw new Fail("USERNAME_NOT_EXIST");
            if (!u.password.equals(q.getString("password"))) throw new Fail("USERNAME_OR_PASSWORD_ERROR");
            if (!u.verified) throw new Fail("USER_NOT_VERIFY");
            u.token = s.rand(32, 16);
            return obj("data", aes(obj("token", u.token, "uerAppID", String.valueOf(u.id), "tuyaCode", u.area.isEmpty() ? "86" : u.area,
                    "tuyaUid", u.tuyaUid, "tuyaPassword", u.tuyaPassword, "tuyaAccountKey", u.tuyaKey, "tuyaIconUrl", u.icon).toJSONString(), q.getString("rdKey")));
        });
        // SEND_SMS and REG_EMAIL share external/verifyCode; only REG_EMAIL carries a password.
        s.on(Action.SEND_SMS, r -> {
            String area = r.p.getString("areaCode"), name = r.p.getString("userName"), type = r.p.getString("type");
            if (name == null || name.trim().isEmpty()) throw new Fail("USERNAME_FORMAT_ERROR");
            if (r.p.containsKey("password")) {
                if (s.find(null, name) != null) throw new Fail("USERNAME_EXIST");
                s.newUser("", name, s.rsa(r.p.getString("password")), false);
                return null;
            }
            boolean reg = "reg".equals(type);
            if ((s.find(area, name) != null) == reg) throw new Fail(reg ? "USERNAME_EXIST" : "USERNAME_NOT_EXIST");
            s.sendCode(type, account(area, name));
            return null;
        });
        s.on(Action.REG_PHONE, r -> {
            String area = r.p.getString("areaCode"), name = r.p.getString("userName");
            if (s.find(area, name) != null) throw new Fail("USERNAME_EXIST");
            s.useCode("reg", account(area, name), r.p.getString("smsCode"));
            s.newUser(area, name, s.rsa(r.p.getString("password")), true);
            return null;
        });
        s.on(Action.CHANGE_PASSWD, r -> {
            String area = r.p.getString("areaCode"), name = r.p.getString("userName");
            User u = s.find(area, name);
            if (u == null) throw new Fail("USERNAME_NOT_EXIST");
            s.useCode("cpasswd", account(area, name), r.p.getString("activeCode"));
            u.password = s.rsa(r.p.getString("password"));
            u.token = null;
            return null;
        });
        s.on(Action.LOGOUT, r -> r.u.token = null);
        s.on(Action.VERIFY_USER, r -> {
            if (!r.u.password.equals(s.rsa(r.p.getString("password")))) throw new Fail("USERNAME_OR_PASSWORD_ERROR");
            return null;
        });
        s.on(Action.RESET_PASWD, r -> {
            if (!r.u.password.equals(s.rsa(r.p.getString("oldPassWord")))) throw new Fail("OLD_PASSWORD_ERROR");
            r.u.password = s.rsa(r.p.getString("password"));
            return r.u.token = null;
        });
        s.on(Action.UPDATE_INFO, r -> {
            if (r.p.containsKey("icon")) r.u.icon = r.p.getString("icon");
            return null;
        });
    }
}

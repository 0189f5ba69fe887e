// Plain stand-in for the app's HTTP backend: gateway (network box) binding and the OTA firmware catalogue.
package com.drasalin.elock.stub.server;

import com.alibaba.fastjson.JSONObject;
import com.drasalin.elock.main.net.Action;

import static com.drasalin.elock.stub.server.StubServer.*;

final class OtaGatewayApi {
    static void register(StubServer s) {
        s.on(Action.SET_NET_WORK, r -> {
            String n = r.p.getString("networkId");
            s.adminLock(r.u, r.p.getString("eqId")).networkId = n == null || n.isEmpty() ? null : n;
            return null;
        });
        // No entry for the model, or the device already runs that version: no data ("already latest").
        s.on(Action.GET_OTA_BIN, r -> {
            JSONObject f = s.firmware.get(r.p.getString("eqId"));
            if (f == null || f.getString("version").equalsIgnoreCase(r.p.getString("version"))) return null;
            return obj("version", f.getString("version"), "rom", f.getString("rom"), "url", s.url() + "ota/" + f.getString("file"));
        });
    }
}

// Plain stand-in for the radio side of a network box (Tuya gateway): a DP responder of the Tuya stand-in that hands a lock
// command published to the box ("<lock name><command frames hex>") to the stand-in lock of that name in its range and
// reports the lock's answer on the same DP ("<lock name><answer frames hex>").
package com.drasalin.elock.stub.lock;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.bean.DeviceBean;

public final class StubNetBox implements TuyaHomeSdk.DpResponder {
  private final StubLock[] locks;

  private StubNetBox(StubLock[] locks) {
    this.locks = locks;
  }

  /** Puts the locks in range of the network box and wires it into the Tuya stand-in. */
  public static void install(StubLock... locks) {
    TuyaHomeSdk.setDpResponder(new StubNetBox(locks));
  }

  @Override
  public String answer(DeviceBean device, String dps) {
    JSONObject in = JSON.parseObject(dps), out = new JSONObject();
    for (String dp : in.keySet()) {
      String v = in.getString(dp);
      for (StubLock l : locks) {
        String a = v.startsWith(l.name) ? l.relay(v.substring(l.name.length())) : "";
        if (!a.isEmpty()) out.put(dp, l.name + a);
      }
    }
    return out.isEmpty() ? null : out.toJSONString();
  }
}

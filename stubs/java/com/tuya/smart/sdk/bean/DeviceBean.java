// Plain stand-in for the Tuya Home SDK: a device with its DP values; log, timers and Wi-Fi signal are the cloud's own records.
package com.tuya.smart.sdk.bean;

import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.home.sdk.TuyaHomeSdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceBean {
    public String devId, uuid, productId, name, timezoneId;
    public Boolean isOnline = true;
    public Map<String, Object> dps = new HashMap<>();
    public transient long ownerUid, homeId, roomId;
    public transient String token;
    public transient int signal = -50;
    public transient List<JSONObject> log = new ArrayList<>(), timers = new ArrayList<>();

    public String getDevId() {
        return devId;
    }

    public String getUuid() {
        return uuid;
    }

    public String getProductId() {
        return productId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getIsOnline() {
        return isOnline;
    }

    /** True unless the logged-in user owns the device. */
    public Boolean getIsShare() {
        User u = TuyaHomeSdk.getUserInstance().getUser();
        return u == null || u.uid != ownerUid;
    }

    public String getTimezoneId() {
        return timezoneId;
    }
}

// Plain stand-in for the Tuya Home SDK: answer carrying a device's timers.
package com.tuya.smart.sdk.api;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

public interface IGetAllTimerWithDevIdCallback {
    void onSuccess(List<JSONObject> timers);
    void onError(String code, String error);
}

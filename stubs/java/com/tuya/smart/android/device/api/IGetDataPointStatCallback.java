// Plain stand-in for the Tuya Home SDK: answer carrying per-day counts of one DP's changes (yyyyMMdd -> count).
package com.tuya.smart.android.device.api;

import com.alibaba.fastjson.JSONObject;

public interface IGetDataPointStatCallback {
    void onSuccess(JSONObject stat);
    void onError(String code, String error);
}

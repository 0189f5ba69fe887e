// Plain stand-in for the Tuya Home SDK: events of EZ pairing.
package com.tuya.smart.sdk.api;

import com.tuya.smart.sdk.bean.DeviceBean;

public interface ITuyaSmartActivatorListener {
    void onActiveSuccess(DeviceBean devResp);
    void onStep(String step, Object data);
    void onError(String code, String error);
}

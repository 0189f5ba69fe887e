// Plain stand-in for the Tuya Home SDK: events of QR-code pairing.
package com.tuya.smart.sdk.api;

import com.tuya.smart.sdk.bean.DeviceBean;

public interface ITuyaSmartCameraActivatorListener {
    void onQRCodeSuccess(String qrcode);
    void onActiveSuccess(DeviceBean devResp);
    void onError(String code, String error);
}

// Plain stand-in for the Tuya Home SDK: answer carrying a device's Wi-Fi signal (dBm).
package com.tuya.smart.sdk.api;

public interface WifiSignalListener {
    void onSuccess(String signal);
    void onError(String code, String error);
}

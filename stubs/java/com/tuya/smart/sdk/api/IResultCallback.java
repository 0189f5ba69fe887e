// Plain stand-in for the Tuya Home SDK: answer of a call that carries no data.
package com.tuya.smart.sdk.api;

public interface IResultCallback {
    void onSuccess();
    void onError(String code, String error);
}

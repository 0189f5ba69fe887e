// Plain stand-in for the Tuya Home SDK: answer of a timer change.
package com.tuya.smart.sdk.api;

public interface IResultStatusCallback {
    void onSuccess();
    void onError(String code, String error);
}

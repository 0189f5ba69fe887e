// Plain stand-in for the Tuya Home SDK: answer of requestWithApiName, typed with the requested result class.
package com.tuya.smart.sdk.api;

public interface ITuyaDataCallback<T> {
    void onSuccess(T result);
    void onError(String code, String error);
}

// Plain stand-in for the Tuya Home SDK: answer of a share call (the target user, or the list of users a device is shared with).
package com.tuya.smart.home.sdk.callback;

public interface ITuyaResultCallback<T> {
    void onSuccess(T result);
    void onError(String code, String error);
}

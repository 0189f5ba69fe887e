// Plain stand-in for the Tuya Home SDK: answer carrying the user's homes.
package com.tuya.smart.home.sdk.callback;

import com.tuya.smart.home.sdk.bean.HomeBean;

import java.util.List;

public interface ITuyaGetHomeListCallback {
    void onSuccess(List<HomeBean> homeBeans);
    void onError(String code, String error);
}

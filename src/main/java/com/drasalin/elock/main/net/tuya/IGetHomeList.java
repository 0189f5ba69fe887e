/*
 * Adapts the SDK home-list callback to a single onFinish. On success the list is stored through
 * DataManager.setHomeList before onFinish(true, null, null). On error, onFinish gets false with
 * the SDK's code and message.
 */
package com.drasalin.elock.main.net.tuya;

import com.drasalin.elock.main.data.DataManager;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.callback.ITuyaGetHomeListCallback;

import java.util.List;

public abstract class IGetHomeList implements ITuyaGetHomeListCallback {
    public abstract void onFinish(boolean isSuccess, String errorCode, String errorMsg);

    public abstract void onStart();

    public void onSuccess(List<HomeBean> homeBeans) {
        DataManager.setHomeList(homeBeans);
        onFinish(true, null, null);
    }

    public void onError(String errorCode, String errorMsg) {
        onFinish(false, errorCode, errorMsg);
    }
}

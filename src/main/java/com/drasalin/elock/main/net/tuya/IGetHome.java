/*
 * Adapts the SDK home-detail callback to a single onFinish. On success the home is stored in
 * DataManager before onFinish(true, home, null, null). On error, onFinish gets false, a null bean
 * and the SDK's code and message.
 */
package com.drasalin.elock.main.net.tuya;

import com.drasalin.elock.main.data.DataManager;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback;

public abstract class IGetHome implements ITuyaHomeResultCallback {
    public abstract void onFinish(boolean isSuccess, HomeBean bean, String errorCode, String errorMsg);

    public abstract void onStart();

    public void onSuccess(HomeBean homeBean) {
        DataManager.updateHome(homeBean);
        onFinish(true, homeBean, null, null);
    }

    public void onError(String errorCode, String errorMsg) {
        onFinish(false, null, errorCode, errorMsg);
    }

}

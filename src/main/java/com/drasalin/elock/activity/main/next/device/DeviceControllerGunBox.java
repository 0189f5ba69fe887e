/*
 * Sends data point writes as JSON strings through the inherited mDevice: setMute publishes false
 * on point 105, while setPush, setWarning and setSensitive each publish their argument on point 1,
 * and callback reports the outcome.
 */
package com.drasalin.elock.activity.main.next.device;

import com.drasalin.elock.main.net.tuya.BaseTuyaDeviceProxyFactory;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.bean.DeviceBean;

public class DeviceControllerGunBox extends BaseTuyaDeviceProxyFactory {
    public DeviceControllerGunBox(DeviceBean device) {
        super(device);
    }

    public void setMute(IResultCallback callback) {
        mDevice.publishDps("{\"105\":false}", callback);
    }

    public void setPush(boolean open, IResultCallback callback) {
        mDevice.publishDps("{\"1\":" + open + "}", callback);
    }

    public void setWarning(boolean open, IResultCallback callback) {
        mDevice.publishDps("{\"1\":" + open + "}", callback);
    }

    public void setSensitive(int num, IResultCallback callback) {
        mDevice.publishDps("{\"1\":" + num + "}", callback);
    }
}

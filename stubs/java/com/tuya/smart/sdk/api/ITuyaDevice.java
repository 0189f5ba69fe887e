// Plain stand-in for the Tuya Home SDK: one device's cloud handle.
package com.tuya.smart.sdk.api;

import com.tuya.smart.android.device.api.IGetDataPointStatCallback;
import com.tuya.smart.android.device.enums.DataPointTypeEnum;

public interface ITuyaDevice {
    void publishDps(String dps, IResultCallback callback);
    void renameDevice(String name, IResultCallback callback);
    void removeDevice(IResultCallback callback);
    void registerDevListener(IDevListener listener);
    void unRegisterDevListener();
    void requestWifiSignal(WifiSignalListener listener);
    void getDataPointStat(DataPointTypeEnum type, long startTime, int limit, String dpId, IGetDataPointStatCallback callback);
}

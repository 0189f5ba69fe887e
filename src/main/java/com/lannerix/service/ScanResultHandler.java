/*
 * Mirrors LeScanCallbackHandler for the newer scan API. It reports each named device once per
 * address, locking the same shared scanResults list.
 */
package com.lannerix.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

final class ScanResultHandler extends ScanCallback {
    final BluetoothOTA ota;
    ScanResultHandler(BluetoothOTA ota) {

        this.ota = ota;
    }
    @Override
    public final void onScanFailed(int errorCode) {
        super.onScanFailed(errorCode);
    }

    @Override
    public final void onScanResult(int callbackType, final ScanResult result) {
        // Results arriving after scanning is cleared are dropped without being recorded.
        if(this.ota.scanning) {
            synchronized(this.ota.scanResults) {
                BluetoothDevice device = result.getDevice();
                if(!this.ota.scanResults.contains(device.getAddress()) && device != null) {
                    this.ota.scanResults.add(device.getAddress());
                    if(device.getName() != null) {
                        this.ota.listener.leScanListener(device.getAddress(), device.getName());
                    }
                }
            }
        }
    }
}

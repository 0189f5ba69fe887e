/*
 * Legacy LE scan callback. While the owner is scanning, it records each new address in the shared
 * scanResults under its lock and reports it once. Unnamed devices are recorded but not reported,
 * so a later named advertisement from the same address stays unreported.
 */
package com.lannerix.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

final class LeScanCallbackHandler implements BluetoothAdapter.LeScanCallback {
    final BluetoothOTA ota;
    LeScanCallbackHandler(BluetoothOTA ota) {
        this.ota = ota;
    }


    @Override
    public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if(this.ota.scanning) {
            synchronized(this.ota.scanResults) {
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

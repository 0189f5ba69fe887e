package com.lannerix.protocol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

final class LegacyScanCallback implements BluetoothAdapter.LeScanCallback {
    final LockConnection connection;

    LegacyScanCallback(LockConnection owner) {
        this.connection = owner;
    }

    @Override
    public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Results arriving after stopScan are ignored.
        if (!this.connection.scanning) return;
        synchronized (this.connection.scannedAddresses) {
            // Each named address is reported once per scan. Nameless results are not recorded, so a
            // device is reported once its name shows up.
            if (!this.connection.scannedAddresses.contains(device.getAddress()) && device != null) {
                if (device.getName() != null) {
                    this.connection.scannedAddresses.add(device.getAddress());
                    this.connection.owner.listener.leScanListener(device.getAddress(), device.getName());
                }
            }
        }
    }
}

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
            // Each address is reported once per scan. Nameless devices are still recorded, so they
            // stay unreported for that scan even if a name shows up later.
            if (!this.connection.scannedAddresses.contains(device.getAddress()) && device != null) {
                this.connection.scannedAddresses.add(device.getAddress());
                if (device.getName() != null) {
                    this.connection.owner.listener.leScanListener(device.getAddress(), device.getName());
                }
            }
        }
    }
}

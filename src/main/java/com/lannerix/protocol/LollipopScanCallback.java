/*
 * Reports named devices from the API 21 scanner once per scan, sharing the connection's scanning
 * flag and scannedAddresses with the legacy callback.
 */
package com.lannerix.protocol;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

final class LollipopScanCallback extends ScanCallback {
    final LockConnection connection;

    LollipopScanCallback(LockConnection owner) {
        this.connection = owner;
    }

    @Override
    public final void onScanFailed(int errorCode) {
        // Scan failures only reach the superclass; no listener is told.
        super.onScanFailed(errorCode);
    }

    @Override
    public final void onScanResult(int callbackType, ScanResult result) {
        // Results that arrive after stopScan cleared scanning are dropped.
        if (!this.connection.scanning) return;
        synchronized (this.connection.scannedAddresses) {
            BluetoothDevice device = result.getDevice();
            // A nameless result is neither recorded nor reported, so a later named result from the
            // same device is still reported once.
            if (!this.connection.scannedAddresses.contains(device.getAddress()) && device != null) {
                if (device.getName() != null) {
                    // Recording the address before reporting keeps repeat results of this device
                    // silent until stopScan clears the set.
                    this.connection.scannedAddresses.add(device.getAddress());
                    this.connection.owner.listener.leScanListener(device.getAddress(), device.getName());
                }
            }
        }
    }
}

/*
 * Implements the firmware-update listener by logging each callback as a warning under one shared
 * tag and doing nothing else, so a subclass can override only the callbacks it needs. Connection
 * callbacks log their name with the device arguments, while the update callbacks log stats,
 * progress, completion and versions.
 */
package com.drasalin.elock.main.bluetooth;

import com.base.main.sys.Console;
import com.lannerix.service.BluetoothOTAListener;

public class BluetoothBaseResponseOTA implements BluetoothOTAListener {
    private final String TAG = "蓝牙回调";
    @Override
    public void leScanListener(String deviceName, String macAddress) {
        Console.logWarn(TAG, "leScanListener:" + deviceName + " | " + macAddress);
    }

    @Override
    public void disconnectListener(String deviceName, String macAddress) {
        Console.logWarn(TAG, "disconnectListener:" + deviceName + " | " + macAddress);
    }

    @Override
    public void deviceClose(String deviceName, String macAddress) {
        Console.logWarn(TAG, "deviceClose:" + deviceName + " | " + macAddress);
    }

    @Override
    public void connectListener(String deviceName, String macAddress) {
        Console.logWarn(TAG, "connectListener:" + deviceName + " | " + macAddress);
    }

    @Override
    public void connectFailListener(int errorCode, String errorMsg) {
        Console.logWarn(TAG, "connectFailListener:" + errorMsg + " | " + errorCode);
    }

    @Override
    public void onUnknownError() {
        Console.logWarn(TAG, "onUnknownError");
    }

    @Override
    public void displayStats(int nLengthOrCount, int nTotalSize, long lTime, int data) {
        // Logs the four stats values joined by " | " with no callback name, so these lines can be
        // recognised only by their shape.
        Console.logWarn(TAG, nLengthOrCount + " | " + nTotalSize + " | " + lTime + " | " + data);
    }

    @Override
    public void otaFinish() {
        Console.logWarn(TAG, "otaFinish");
    }

    @Override
    public void progress(short progress) {
        Console.logWarn(TAG, "progress: "+progress);
    }

    @Override
    public void queryVersion(String hardVersion, String softVersion) {
        // Hardware and software versions are joined with no separator, e.g. "H1" and "S2" log
        // "version: H1S2".
        Console.logWarn(TAG, "version: "+hardVersion+softVersion);
    }
}

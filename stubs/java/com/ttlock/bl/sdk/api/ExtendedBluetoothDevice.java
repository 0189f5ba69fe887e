// Plain stand-in for the TTLock SDK: a lock seen by a scan (its own device handle).
package com.ttlock.bl.sdk.api;

public class ExtendedBluetoothDevice {
    private final String name, address;

    public ExtendedBluetoothDevice(String name, String address) {
        this.name = name;
        this.address = address;
    }

    /**
     * Returns itself here; the TTLock SDK returns the Android BluetoothDevice.
     */
    public ExtendedBluetoothDevice getDevice() {
        return this;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }
}

/*
 * Drives a connection attempt through its GATT events: a successful connect starts service
 * discovery, discovery enables notifications on the fixed characteristic by writing its first
 * descriptor, and a successful descriptor write sets ready and reports the connection.
 * Notification values go to the controller's handleResponse. Connection state changes close the
 * GATT and report a disconnect, a device close or a failure, chosen by the shared ready flag, and
 * other error statuses retry through connect until four attempts or the timeout.
 */
package com.lannerix.protocol;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.UUID;

final class GattCallback extends BluetoothGattCallback {
    final LockConnection connection;

    GattCallback(LockConnection owner) {
        this.connection = owner;
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        // The characteristic's current value is passed to the controller for parsing.
        this.connection.owner.responseHandler.manager.handleResponse(value);
    }

    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {}

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {}

    @Override
    public final synchronized void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        String address = gatt.getDevice().getAddress();
        String name = gatt.getDevice().getName();
        // ready separates a drop after setup, reported as disconnect or device close, from one
        // during setup, reported as connect failure with code 0.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                this.connection.closeGatt(gatt);
                if (this.connection.ready) {
                    this.connection.owner.listener.disconnectListener(address, name);
                } else {
                    this.connection.owner.listener.connectFailListener(0, address);
                }
            }
        } else if (status == 8) {
            this.connection.closeGatt(gatt);
            if (this.connection.ready) {
                this.connection.owner.listener.deviceClose(address, name);
            } else {
                this.connection.owner.listener.connectFailListener(0, address);
            }
        } else {
            // retryCount counts failed attempts across retries: the first failure raises 0 to 1
            // and reconnects with 1, so connectStartTime keeps its first value; the fourth
            // failure, or 10000 ms since that start, reports -11.
            this.connection.retryCount++;
            Long now = System.currentTimeMillis();
            this.connection.closeGatt(gatt);
            if (this.connection.retryCount >= 4 || now - this.connection.connectStartTime >= this.connection.connectTimeout) {
                this.connection.owner.listener.connectFailListener(-11, address);
            } else if (!this.connection.owner.connection.connect(address, this.connection.retryCount)) {
                this.connection.owner.listener.connectFailListener(0, address);
            }
        }
    }

    @Override
    public final void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {}

    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Any other status clears ready and disconnects, so the disconnect is reported as a
        // connect failure.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            this.connection.ready = true;
            this.connection.owner.listener.connectListener(gatt.getDevice().getAddress(), gatt.getDevice().getName());
        } else {
            this.connection.ready = false;
            gatt.disconnect();
        }
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // These are the same service and characteristic LockConnection writes commands to, so
            // replies arrive as notifications on the write characteristic.
            BluetoothGattService service = gatt.getService(UUID.fromString("07f9e890-69e0-4cf0-9383-1a9ba3eeccb5"));
            if (service != null) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("1bba8a15-57dd-48b2-a1ad-ce2f2e222d46"));
                if (characteristic != null) {
                    gatt.setCharacteristicNotification(characteristic, true);
                    // Only the first descriptor is written to enable notifications.
                    for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(descriptor);
                        // Returning here skips the disconnect below; a characteristic with no
                        // descriptors falls through to it.
                        return;
                    }
                }
            }
        }
        // Failed discovery or a missing service or characteristic ends the attempt while ready is
        // still false, so the disconnect event leads to a connect failure report or a retry rather
        // than a disconnect report.
        gatt.disconnect();
    }
}

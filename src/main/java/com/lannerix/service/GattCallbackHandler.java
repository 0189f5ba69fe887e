/*
 * Handles GATT callbacks for a BluetoothOTA owner. A successful connection starts service
 * discovery, which enables indications on the write characteristic and then the notify
 * characteristic, one descriptor write at a time. connectListener fires only after that chain
 * ends. Changed characteristics are routed to reportVersion or syncProgress, and successful
 * no-response writes on the notify characteristic advance the transfer. Failed connections are
 * retried through owner.connectDevice with an incremented owner.connectMode, until the attempt
 * limit or owner.connectTimeout runs out.
 */
package com.lannerix.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;


import java.util.UUID;

final class GattCallbackHandler extends BluetoothGattCallback {
    final BluetoothOTA owner;
    /**
     * Set by the first successful descriptor write and never cleared here. It decides between
     * disconnect or close reports and connect-fail reports.
     */
    boolean connected = false;

    private GattCallbackHandler(BluetoothOTA owner) {
        this.owner = owner;
    }

    // The byte argument is unused.
    GattCallbackHandler(BluetoothOTA owner, byte unused) {
        this(owner);
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

        // UUIDs are compared as strings. Changes on any other characteristic are ignored.
        if(BluetoothOTA.WRITE_CHAR_UUID.toString().equals(characteristic.getUuid().toString())) {
            this.owner.reportVersion(characteristic.getValue());
        } else if (BluetoothOTA.NOTIFY_CHAR_UUID.toString().equals(characteristic.getUuid().toString())){
            this.owner.syncProgress(characteristic.getValue());
        }

    }
@Override
public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
    if(status == BluetoothGatt.GATT_SUCCESS) {
        BluetoothGattService service = gatt.getService(BluetoothOTA.SERVICE_UUID);
        if(service != null) {
            BluetoothGattCharacteristic writeCharacteristic = service.getCharacteristic(BluetoothOTA.WRITE_CHAR_UUID);
            // Stays false when the write characteristic is absent or its descriptor write was not
            // issued. In that case the notify characteristic is enabled right here.
            boolean writePending = false;
            if(writeCharacteristic != null) {
                // The notify descriptor is written from onDescriptorWrite once this one completes.
                writePending = enableIndications(gatt, writeCharacteristic);
            }

            BluetoothGattCharacteristic notifyCharacteristic = service.getCharacteristic(BluetoothOTA.NOTIFY_CHAR_UUID);
            // Skipped while the first write is pending, since Android refuses a second
            // writeDescriptor until the first completes.
            if(notifyCharacteristic != null && !writePending) {
                enableIndications(gatt, notifyCharacteristic);
            }
        }
    }

}

    /**
     * Turns indications on locally and writes the characteristic's 0x2902 descriptor (the standard
     * client characteristic configuration), which tells the lock to send; false when the write is
     * not issued.
     */
    private static boolean enableIndications(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Only successful writes without response move the transfer to the next packet.
        if(BluetoothOTA.NOTIFY_CHAR_UUID.toString().equals(characteristic.getUuid().toString()) && characteristic.getWriteType() == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE && status == BluetoothGatt.GATT_SUCCESS) {
            this.owner.advanceProgress(1);
        }

    }


    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    }

    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Status 133 clears legacyFlag. Any other failed status leaves both flags unchanged.
        if(status == BluetoothGatt.GATT_SUCCESS) {
            // Any successful descriptor write counts as connected.
            this.owner.legacyFlag = true;
            this.connected = true;

        } else if(status == 133) {
            this.owner.legacyFlag = false;
        }

        // This runs after the write characteristic's descriptor completes, whether or not it
        // succeeded, and chains to the notify characteristic. If that write is issued, reporting
        // waits for its own callback.
        if(BluetoothOTA.WRITE_CHAR_UUID.toString().equals(descriptor.getCharacteristic().getUuid().toString())) {
            BluetoothGattCharacteristic notifyCharacteristic = descriptor.getCharacteristic().getService().getCharacteristic(BluetoothOTA.NOTIFY_CHAR_UUID);
            // connectListener waits for this last descriptor write, so it fires once.
            if(notifyCharacteristic != null && enableIndications(gatt, notifyCharacteristic)) return;
        }
        // With no successful descriptor write so far, nothing is reported.
        if(this.connected) {
            this.owner.listener.connectListener(gatt.getDevice().getAddress(), gatt.getDevice().getName());
        }

    }


    @Override
    public final void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    }

    @Override
    public final void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        super.onReliableWriteCompleted(gatt, status);
    }

    /**
     * Synchronized so that concurrent state changes do not interleave their updates to connectMode
     * and the retry decision.
     */
    @Override
    public final synchronized void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Address and name are read before closeGatt runs in the branches below.
        String address = gatt.getDevice().getAddress();
        String name = gatt.getDevice().getName();

      if (status == BluetoothGatt.GATT_SUCCESS) {

            if(newState == BluetoothProfile.STATE_CONNECTED) {
                // Discovery result arrives in onServicesDiscovered, which starts the descriptor
                // chain.
                gatt.discoverServices();
            }

            if(newState == BluetoothProfile.STATE_DISCONNECTED) {
                this.owner.closeGatt(gatt);
                if(this.connected) {
                    this.owner.listener.disconnectListener(address, name);
                } else {
                    this.owner.listener.connectFailListener(0, address);
                }

            }
        }else {
                // Status 8 closes the connection without retrying. A connected device is reported
                // through deviceClose rather than disconnectListener.
                if (status == 8) {
                    this.owner.closeGatt(gatt);
                    if(this.connected) {
                        this.owner.listener.deviceClose(address, name);
                    } else {
                        this.owner.listener.connectFailListener(0, address);
                    }
                } else {
                    // Retry the connection until the attempt limit or the timeout is reached
                    this.owner.connectMode++;
                    // Example: with connectTime 10000, connectTimeout 15000 and now 26000, the
                    // elapsed 16000 is at least 15000, so -11 is reported. A fourth failure does
                    // the same, because connectMode then reaches 4.
                    Long now = Long.valueOf(System.currentTimeMillis());
                    this.owner.closeGatt(gatt);
                    if(this.owner.connectMode >= 4 || now.longValue() - this.owner.connectTime >= (long)this.owner.connectTimeout) {
                        this.owner.listener.connectFailListener(-11, address);
                        return;
                    }

                    // Retries with the incremented connectMode. If connectDevice returns false,
                    // this is reported as code 0.
                    if(!this.owner.connectDevice(address, this.owner.connectMode)) {
                        this.owner.listener.connectFailListener(0, address);
                    }

                }
            }


    }


}

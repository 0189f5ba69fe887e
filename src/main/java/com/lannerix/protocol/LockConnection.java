/*
 * Owns the Bluetooth adapter, LE scanning, one GATT connection and a write queue for a lock. send
 * queues a LockCommand and the queue's worker thread runs process, which schedules the command's
 * timeout message and writes each packet to the fixed characteristic with retries. connect opens
 * the GATT with a GattCallback that discovers services, enables notifications and sets ready,
 * while scan callbacks share the scanning flag and scannedAddresses. Results and failures reach
 * the controller's listener, set by startScan or setListener.
 */
package com.lannerix.protocol;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import com.lannerix.service.BluetoothResponsesListener;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

final class LockConnection extends WriteQueue {

    /**
     * The controller whose listener, responseHandler and notifyListener this class reports
     * through.
     */
    final LockController owner;

    // --- GATT / characteristic identifiers ---
    private final String serviceUuid =
            "07f9e890-69e0-4cf0-9383-1a9ba3eeccb5";
    private final String characteristicUuid =
            "1bba8a15-57dd-48b2-a1ad-ce2f2e222d46";

    // --- scanning ---
    boolean scanning;
    BluetoothAdapter.LeScanCallback legacyScanCallback;
    private ScanCallback scanCallback;
    /**
     * Addresses already reported in the current scan, guarded by synchronizing on the set;
     * stopScan clears it so the next scan reports each device again.
     */
    Set<String> scannedAddresses;

    // --- connection state ---
    BluetoothGatt gatt;
    /**
     * Set only on the first attempt, so retries share the 10000 ms connectTimeout counted from it.
     */
    Long connectStartTime;
    final Long connectTimeout;
    boolean autoConnect;
    int retryCount;
    /**
     * True from construction, cleared by connect and set again only by a successful notification
     * descriptor write.
     */
    boolean ready;

    // --- Android system services ---
    private BluetoothManager bluetoothManager;
    BluetoothAdapter bluetoothAdapter;

    Context context;
    Handler handler;

    private final String bluetoothFieldName;

    LockConnection(LockController owner, Context context) {
        this.connectTimeout = 10000L;
        this.bluetoothFieldName = "mBluetooth";
        this.gatt = null;
        this.scannedAddresses = new HashSet<>();
        // A Handler made with no Looper argument binds to the constructing thread's Looper, so
        // this must be built on a thread that has one.
        this.handler = new BleHandler(this);
        this.scanning = false;
        this.legacyScanCallback = new LegacyScanCallback(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.scanCallback = new LollipopScanCallback(this);
        }
        this.autoConnect = false;
        this.retryCount = 0;
        this.ready = true;
        this.owner = owner;
        this.context = context;
        if (this.context != null) {
            // With a null context or no manager the adapter stays null, so hasAdapter is false and
            // the scan, connect and state checks return false.
            this.bluetoothManager = (BluetoothManager) context.getSystemService("bluetooth");
            if (this.bluetoothManager != null) {
                this.bluetoothAdapter = this.bluetoothManager.getAdapter();
            }
        }
    }

    // Closes the given and the current GATT and clears their service cache via the hidden refresh().
    void closeGatt(BluetoothGatt targetGatt) {
        if (this.bluetoothAdapter != null) {
            this.bluetoothAdapter.cancelDiscovery();
        }
        if (targetGatt != null) {
            try {
                targetGatt.close();
                // The hidden refresh method is looked up by reflection after close; any failure is
                // only printed.
                Method refresh = targetGatt.getClass().getMethod("refresh");
                if (refresh != null) {
                    refresh.invoke(targetGatt);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            if (this.gatt != null) {
                this.gatt.close();
                Method refresh = this.gatt.getClass().getMethod("refresh");
                if (refresh != null) {
                    refresh.invoke(this.gatt);
                }
                // Clearing gatt makes isConnected return false until the next connect.
                this.gatt = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendCommand(LockCommand command) {
        boolean success = false;
        try {
            this.owner.responseHandler.scheduleMessage(command);
            List<byte[]> packets = command.packets;
            for (int packetIndex = 0; packetIndex < packets.size(); packetIndex++) {
                success = false;
                int attempt = 0;
                do {
                    waitForWorker(packetIndex == 0 && attempt == 0 ? command.delayMs : 80L);
                    if (this.gatt != null) {
                        BluetoothGattCharacteristic characteristic =
                                this.gatt.getService(UUID.fromString(serviceUuid))
                                        .getCharacteristic(UUID.fromString(characteristicUuid));
                        if (characteristic != null) {
                            characteristic.setValue(packets.get(packetIndex));
                            success = this.gatt.writeCharacteristic(characteristic);
                        }
                    }
                    attempt++;
                } while (!success && attempt < command.retryCount);
                if (!success) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!success) {
            this.owner.notifyListener(command.getCommandType(), -3);
        }
    }

    boolean enableBluetooth(Activity activity, int requestCode) {
        if (!hasAdapter()) return false;
        if (!this.bluetoothAdapter.isEnabled()) {
            // The action string is the adapter's request-enable action; true means the request was
            // started, false means no adapter or Bluetooth already on.
            activity.startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), requestCode);
            return true;
        }
        return false;
    }

    boolean startScan(BluetoothResponsesListener listener) {
        if (!isBluetoothEnabled()) return false;
        // Stopping first clears scannedAddresses and any running legacy scan, so the new scan
        // reports every named device afresh.
        stopScan();
        this.scanning = true;
        setListener(listener);
        this.bluetoothAdapter.startLeScan(this.legacyScanCallback);
        return true;
    }

    boolean connect(String address, int retryTimes) {
        if (!isBluetoothEnabled()) return false;
        // getRemoteDevice throws IllegalArgumentException for a malformed address, which this
        // method does not catch.
        BluetoothDevice device = this.bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            this.owner.listener.connectFailListener(0, address);
            return false;
        }
        stopScan();
        // GattCallback passes the raised count here on retry, while 0 marks a new attempt and
        // restarts the timeout clock.
        this.retryCount = retryTimes;
        this.ready = false;
        if (retryTimes == 0) {
            this.connectStartTime = System.currentTimeMillis();
        }
        // API 26 and later request LE transport and the 1M PHY.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.gatt = device.connectGatt(this.context, this.autoConnect, new GattCallback(this), BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK);
        } else {
            this.gatt = device.connectGatt(this.context, this.autoConnect, new GattCallback(this));
        }
        return true;
    }

    private void initAdapter() {
        if (this.context != null) {
            this.bluetoothManager = (BluetoothManager) this.context.getSystemService("bluetooth");
            if (this.bluetoothManager != null) {
                this.bluetoothAdapter = this.bluetoothManager.getAdapter();
            }
        }
    }

    void setListener(BluetoothResponsesListener listener) {
        this.owner.listener = listener;
    }

    final boolean hasAdapter() {
        return this.bluetoothAdapter != null;
    }

    final boolean isBluetoothEnabled() {
        return hasAdapter() && this.bluetoothAdapter.isEnabled();
    }

    final void clearScanned() {
        synchronized (this.scannedAddresses) {
            this.scannedAddresses.clear();
        }
    }

    final boolean stopScan() {
        clearScanned();
        // The address set is cleared even with Bluetooth off; the result is true only when a
        // running scan was stopped.
        if (!isBluetoothEnabled()) return false;
        if (this.scanning) {
            this.scanning = false;
            this.bluetoothAdapter.stopLeScan(this.legacyScanCallback);
            return true;
        }
        return false;
    }

    boolean isConnected() {
        if (!isBluetoothEnabled()) return false;
        // gatt is set as soon as connectGatt returns, so this is true during setup, before ready.
        return this.gatt != null;
    }

    final void disconnect() {
        if (this.gatt != null && this.bluetoothAdapter.isEnabled()) {
            // The disconnect outcome arrives later in GattCallback, which closes the GATT;
            // clearQueue drops queued commands but not one already in process.
            this.gatt.disconnect();
        }
        clearQueue();
    }

    boolean send(LockCommand command) {
        // False when 10 commands are already queued.
        return enqueue(command);
    }

    void reset() {
        stopScan();
        disconnect();
    }

    private static void noopFirst() {}
    private static void noopSecond() {}

    @Override
    protected final void process(Object item) {
        // Runs on the worker thread inside its synchronized block, which waitForWorker's timed
        // wait requires.
        LockCommand command = (LockCommand) item;
        boolean success = false;
        try {
            // The timeout message is posted before any write, so BleHandler reports -2 after
            // getTimeout, 2000 ms by default.
            this.owner.responseHandler.scheduleMessage(command);
            List<byte[]> packets = command.packets;
            for (int packetIndex = 0; packetIndex < packets.size(); packetIndex++) {
                success = false;
                int attempt = 0;
                do {
                    // Only the first attempt of the first packet waits delayMs; every other
                    // attempt waits 80 ms, so three packets written first time wait 100 + 80 + 80
                    // ms.
                    waitForWorker(packetIndex == 0 && attempt == 0 ? command.delayMs : 80L);
                    if (this.gatt != null) {
                        // If the service is missing, getService returns null and the chained call
                        // throws; the catch leaves success false, giving the -3 report.
                        BluetoothGattCharacteristic characteristic =
                                this.gatt.getService(UUID.fromString(serviceUuid))
                                        .getCharacteristic(UUID.fromString(characteristicUuid));
                        if (characteristic != null) {
                            characteristic.setValue(packets.get(packetIndex));
                            // A false return from writeCharacteristic leads to another attempt, up
                            // to retryCount writes for this packet.
                            success = this.gatt.writeCharacteristic(characteristic);
                        }
                    }
                    attempt++;
                } while (!success && attempt < command.retryCount);
                // A packet that fails every attempt abandons the rest of the command.
                if (!success) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!success) {
            // -3: failed to write data to the equipment
            this.owner.notifyListener(command.getCommandType(), -3);
        }
    }

}

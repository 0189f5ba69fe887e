/*
 * Runs a firmware update over Bluetooth LE: it scans for and connects to a device, loads an image
 * file into a fixed buffer, then streams it as indexed 16-byte blocks. startOTA loads the file,
 * sends its first 16 bytes on the control characteristic, resets the counters, and starts a thread
 * and a timer that fires every TICK_MS. sendNextPacket builds each packet from progress.blockIndex
 * and progress.offset. It writes only while pendingWrite is set, and advanceProgress and
 * syncProgress update that flag and the counters under the shared lock. stopOta cancels the timer
 * and clears programming, which ends sending. getInstance hands out one shared instance.
 */
package com.lannerix.service;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lannerix.protocol.FileHeaderUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BluetoothOTA {
    /**
     * Same value as the length of firmwareBuffer (256 KiB), so no image larger than this can be
     * loaded.
     */
    private static final int MAX_FIRMWARE_SIZE = 262144;
    private static final int HEADER_LENGTH = 10;
    private static final int BLOCK_SIZE = 16;
    private static final int INITIAL_WINDOW = 2;
    /**
     * A packet is a 2-byte block index followed by BLOCK_SIZE data bytes: 2 + 16 = 18.
     */
    private static final int PACKET_SIZE = 18;
    private static final int WORD_SIZE = 4;
    private static final long TICK_MS = 1000L;
    private static BluetoothOTA instance = null;
    static final UUID SERVICE_UUID = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
    static final UUID WRITE_CHAR_UUID = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
    static final UUID NOTIFY_CHAR_UUID = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");
    Long connectTime;
    private final String logTag = "NEW BLE";
    private boolean autoConnect;
    Context context;
    BluetoothManager btManager;
    BluetoothAdapter btAdapter;
    BluetoothGatt gatt = null;
    BluetoothOTAListener listener;
    byte[] packet;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * The whole image is kept here; progress.offset indexes into it, so offset + 16 must stay
     * within 262144.
     */
    final byte[] firmwareBuffer = new byte[262144];
    int stage = 0;
    boolean started;
    boolean down = false;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    private ScanCallback scanCallback;
    boolean scanning = false;
    Set<String> scanResults = new HashSet<String>();
    boolean legacyFlag = false;
    boolean programming = false;
    /**
     * Held while advanceProgress and syncProgress change pendingWrite, currentOffset and the
     * progress counters.
     */
    final Lock lock = new ReentrantLock();
    /**
     * Starts at INITIAL_WINDOW (2); syncProgress raises it to at least 50 after a resync.
     */
    int transferWindow;
    boolean sending;
    /**
     * Gates sendNextPacket: set by startUpdate and advanceProgress, and cleared only after
     * writeData returns true, so each block is written once per re-arm.
     */
    boolean pendingWrite;
    TransferStats progress;
    TransferState header;
    final Long connectTimeout = 10000L;
    long currentOffset;
    long startOffset;
    private boolean idle;
    /**
     * Holds the delayMs last passed to connectDevice; connect() always passes 0.
     */
    int connectMode;

    /**
     * Private so getInstance controls creation; btAdapter stays null when the system returns no
     * BluetoothManager, which isAdapterAvailable reports. The ScanCallback handler is built only
     * on API 21 and later.
     */
    private BluetoothOTA(Context context) {
        this.autoConnect = false;
        this.connectMode = 0;
        this.started = false;
        this.transferWindow = 2;
        this.packet = new byte[18];
        this.sending = false;
        this.pendingWrite = false;
        this.progress = new TransferStats(this, (byte) 0);
        this.header = new TransferState(this, (byte) 0);
        this.currentOffset = 0L;
        this.startOffset = 0L;
        this.autoConnect = false;
        this.connectMode = 0;
        this.idle = true;
        this.leScanCallback = new LeScanCallbackHandler(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.scanCallback = new ScanResultHandler(this);
        }
        this.context = context;
        this.btManager = (BluetoothManager) context.getSystemService("bluetooth");
        if (this.btManager != null) {
            this.btAdapter = this.btManager.getAdapter();
        }
    }

    /**
     * An argument of 1 means the current block was accepted: the index moves forward one block and
     * the offset moves forward 16 bytes. Any other value only re-arms pendingWrite, so the same
     * block goes out again. Example: blockIndex 49 becomes 50, and with totalBlocks 200 the
     * listener gets 25. Any NullPointerException, such as one from a null listener, is dropped.
     */
    void advanceProgress(int i) {
        if (this.programming) {
            try {
                if (i == 1) {
                    this.lock.lock();
                    this.pendingWrite = true;
                    this.currentOffset = progress.blockIndex + 1L;
                    progress.blockIndex += 1;
                    progress.offset += 16L;
                    this.lock.unlock();
                    TransferStats d = progress;
                    // Computed after the lock is released, using integer division, so the
                    // percentage truncates downward.
                    listener.progress((short) (int) (d.blockIndex * 100L / d.totalBlocks));
                } else {
                    this.lock.lock();
                    this.pendingWrite = true;
                    this.lock.unlock();
                }
            } catch (NullPointerException nullPointerException) {
                // Empty catch block
            }
        }
    }

    /**
     * Stops the update first so no packet is written to a closing connection. It then closes both
     * the given GATT and the stored one. The hidden refresh method is called through reflection to
     * drop the cached service table. Nulling gatt makes isConnect report false.
     */
    void closeGatt(BluetoothGatt bluetoothGatt) {
        stopOta();
        if (this.btAdapter != null) {
            this.btAdapter.cancelDiscovery();
        }
        if (bluetoothGatt != null) {
            try {
                bluetoothGatt.close();
                Method method = bluetoothGatt.getClass().getMethod("refresh", new Class[0]);
                if (method != null) {
                    method.invoke(bluetoothGatt, new Object[0]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            if (this.gatt != null) {
                this.gatt.close();
                Method method = this.gatt.getClass().getMethod("refresh", new Class[0]);
                if (method != null) {
                    method.invoke(this.gatt, new Object[0]);
                }
                this.gatt = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initAdapter(Context context) {
        this.btManager = (BluetoothManager) context.getSystemService("bluetooth");
        if (this.btManager != null) {
            this.btAdapter = this.btManager.getAdapter();
        }
    }

    /**
     * Returns true only when the enable request was actually launched; a missing or already
     * enabled adapter gives false.
     */
    private boolean requestEnableBluetooth(Activity activity, int requestCode) {
        if (!isAdapterAvailable()) {
            return false;
        } else {
            boolean bool = btAdapter.isEnabled();
            if (!bool) {
                activity.startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), requestCode);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Stops any running scan first, which also empties scanResults. It then replaces the listener
     * and starts a scan with the legacy startLeScan API.
     */
    private boolean startScan(BluetoothOTAListener listener) {
        if (!isBluetoothEnabled()) {
            return false;
        }
        stopScan();
        scanning = true;
        setBluetoothOTAListener(listener);
        btAdapter.startLeScan(leScanCallback);
        return true;
    }

    /**
     * Fills firmwareBuffer and decodes the header with combineBytes, passing the higher-index byte
     * first: type from bytes 4–5, size from 6–7 and checksum from 14–15. Version is copied from
     * bytes 8–11. Returns false only when opening or reading the file throws.
     */
    private boolean loadFirmware(File file) {
        try {
            InputStream bs = new FileInputStream(file);
            // At most firmwareBuffer.length bytes are taken from the file.
            bs.read(firmwareBuffer, 0, firmwareBuffer.length);
            bs.close();
        } catch (IOException e) {
            return false;
        }
        header.type = FileHeaderUtil.combineBytes(firmwareBuffer[5], firmwareBuffer[4]);
        header.size = FileHeaderUtil.combineBytes(firmwareBuffer[7], firmwareBuffer[6]);
        header.checksum = FileHeaderUtil.combineBytes(firmwareBuffer[15], firmwareBuffer[14]);
        System.arraycopy(firmwareBuffer, 8, header.version, 0, 4);
        reportStats();
        return true;
    }

    /**
     * Returns false when Bluetooth is off. If no device is returned for the address, the
     * listener's connectFailListener is called and false is returned. Otherwise any scan is
     * stopped and the GATT connection is started with a new callback handler. connectTime is
     * recorded only when delayMs is 0.
     */
    boolean connectDevice(String mac, int delayMs) {
        if (!isBluetoothEnabled()) {
            return false;
        }
        BluetoothDevice device = btAdapter.getRemoteDevice(mac);
        if (device == null) {
            listener.connectFailListener(0, mac);
            return false;
        }
        stopScan();
        connectMode = delayMs;
        idle = false;
        if (delayMs == 0) {
            connectTime = System.currentTimeMillis();
        }
        // From API 26 the connect call requests LE transport and the 1M PHY.
        gatt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? device.connectGatt(context, autoConnect, new GattCallbackHandler(this, (byte) 0), BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK) : device.connectGatt(context, autoConnect, new GattCallbackHandler(this, (byte) 0));
        return true;
    }

    /**
     * Writes to the ffc1 characteristic. Type 1 is WRITE_TYPE_NO_RESPONSE. Returns false when
     * there is no GATT, service or characteristic; otherwise it returns whether the stack accepted
     * the write.
     */
    private boolean writeControl(byte[] txData) {
        if (gatt == null) return false;
        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        if (service == null) return false;
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(WRITE_CHAR_UUID);
        if (characteristic == null) return false;
        characteristic.setWriteType(1);
        characteristic.setValue(txData);
        return gatt.writeCharacteristic(characteristic);
    }

    /**
     * The order matters: loadFirmware must fill header before totalBlocks is derived from it. The
     * first 16 buffer bytes are sent on the control characteristic before any block packets.
     */
    private void startUpdate(File file) {
        if (!loadFirmware(file)) {
            stopOta();
            return;
        }
        programming = true;
        listener.progress((short) 0);
        transferWindow = INITIAL_WINDOW;
        byte[] block = new byte[BLOCK_SIZE];
        System.arraycopy(firmwareBuffer, 0, block, 0, BLOCK_SIZE);
        writeControl(block);
        progress.offset = 0L;
        progress.blockIndex = 0L;
        progress.ticks = 0;
        // header.size counts 4-byte words and a block holds 4 words. Example: size 4096 gives
        // 16384 bytes, or 1024 blocks. The short cast wraps above 32767.
        progress.totalBlocks = (short) (header.size / WORD_SIZE);
        stage = 1;
        pendingWrite = true;
        new Thread(new PollingTask(this, (byte) 0)).start();
        timer = new Timer();
        timerTask = new ElapsedTimerTask(this, (byte) 0);
        timer.scheduleAtFixedRate(timerTask, 0L, TICK_MS);
    }

    /**
     * Identical to writeControl except that it targets the ffc2 characteristic, which carries the
     * block packets.
     */
    private boolean writeData(byte[] data) {
        if (gatt == null) return false;
        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        if (service == null) return false;
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(NOTIFY_CHAR_UUID);
        if (characteristic == null) return false;
        characteristic.setWriteType(1);
        characteristic.setValue(data);
        return gatt.writeCharacteristic(characteristic);
    }

    /**
     * Reads the device's block index from data[0..1]. Matching totalBlocks during programming ends
     * the update. Index 0 is accepted once to mark the start. Any other value moves the counters
     * to that block. Example: 37 gives offset 592, and the window rises to 50.
     */
    void syncProgress(byte[] data) {
        long blockIndex = FileHeaderUtil.combineBytes(data[1], data[0]);
        if (progress.totalBlocks == blockIndex && programming) {
            stopOta();
        } else if (blockIndex == 0L && !started) {
            started = true;
            lock.lock();
            currentOffset = startOffset = blockIndex;
            progress.blockIndex = blockIndex;
            progress.offset = blockIndex * 16L;
            lock.unlock();
        } else {
            lock.lock();
            currentOffset = startOffset = blockIndex;
            progress.blockIndex = blockIndex;
            progress.offset = blockIndex * 16L;
            if (transferWindow < 50) {
                transferWindow = 50;
            }
            lock.unlock();
        }
    }

    /**
     * ticks is in milliseconds; nothing is reported below one second, which avoids dividing by
     * zero seconds. The "percent" value is really total bytes ÷ bytes sent × elapsed seconds, an
     * estimate of the total duration. Example: size 4096 (16384 bytes), offset 4096 after 8 s
     * gives 32 and 512 bytes/s. Exceptions are swallowed.
     */
    final void reportStats() {
        try {
            int seconds = progress.ticks / 1000;
            if (seconds > 0) {
                int bytesPerSec = (int) (progress.offset / seconds);
                float percent = (float) (header.size * 4L) / progress.offset * seconds;
                listener.displayStats(seconds, (int) percent, progress.offset, bytesPerSec);
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * The app version is data[1] then data[0] in hex, so 0x01 and 0x23 give "0123". The boot
     * version comes from bytes 9 and 8 only when the payload is exactly 10 bytes; otherwise it is
     * "FFFF".
     */
    void reportVersion(byte[] data) {
        String appVer = new StringBuilder(data.length)
                .append(String.format("%02X", data[1]))
                .append(String.format("%02X", data[0])).toString();
        String bootVer = new StringBuilder(data.length)
                .append(data.length == 10 ? String.format("%02X", data[9]) : "FF")
                .append(data.length == 10 ? String.format("%02X", data[8]) : "FF")
                .toString();
        listener.queryVersion(appVer, bootVer);
    }

    /**
     * Once blockIndex reaches totalBlocks, down is set and programming ends. Otherwise the packet
     * holds the low byte, then the high byte of the index, then 16 bytes from offset. A packet is
     * rebuilt on every call, but it is written only while pendingWrite is set. An exception during
     * the write also ends programming. The end of programming triggers the final stats and
     * otaFinish.
     */
    void sendNextPacket() {
        if (!programming) return;
        boolean written;
        boolean completed;
        sending = true;
        if (progress.blockIndex >= progress.totalBlocks) {
            completed = true;
            down = true;
        } else {
            completed = false;
            packet = new byte[PACKET_SIZE];
            packet[0] = (byte) (progress.blockIndex & 0xFF);
            packet[1] = (byte) (progress.blockIndex >> 8);
            System.arraycopy(firmwareBuffer, (int) progress.offset, packet, 2, BLOCK_SIZE);
            try {
                if (pendingWrite) {
                    written = writeData(packet);
                    if (written) pendingWrite = false;
                }
            } catch (Exception e) {
                completed = true;
            }
        }
        if (completed) this.programming = false;
        this.sending = false;
        if (!this.programming) {
            reportStats();
            this.listener.otaFinish();
        }
    }

    /**
     * Can be called repeatedly; the timer field keeps the cancelled Timer, so the next update
     * creates a new one.
     */
    final void stopOta() {
        if (timer != null) {
            this.timer.cancel();
            this.timer.purge();
        }
        if (this.timerTask != null) {
            this.timerTask.cancel();
        }
        this.timerTask = null;
        programming = false;
        down = false;
    }

    private boolean isAdapterAvailable() {
        return btAdapter != null;
    }

    /**
     * The Context from the first call is kept for the life of the instance; later calls ignore
     * their argument.
     */
    public static BluetoothOTA getInstance(Context context) {
        if (BluetoothOTA.instance == null) {
            instance = new BluetoothOTA(context);
        }
        return BluetoothOTA.instance;
    }

    private boolean isBluetoothEnabled() {
        return !isAdapterAvailable() ? false : btAdapter.isEnabled();
    }

    private void clearScanCache() {
        synchronized (this.scanResults) {
            this.scanResults.clear();
        }
    }

    /**
     * The scan cache is emptied even when the method returns false because no scan was running or
     * Bluetooth is off.
     */
    private boolean stopScan() {
        clearScanCache();
        if (!isBluetoothEnabled()) {
            return false;
        }
        if (!scanning) {
            return false;
        }
        scanning = false;
        btAdapter.stopLeScan(leScanCallback);
        return true;
    }

    private boolean isGattConnected() {
        return !isBluetoothEnabled() ? false : gatt != null;
    }

    /**
     * Only disconnects and does not close or null gatt, so isConnect can still return true
     * afterwards.
     */
    private void disconnectGatt() {
        if (gatt != null && btAdapter.isEnabled()) {
            gatt.disconnect();
        }
    }

    private void resetConnection() {
        stopScan();
        disconnectGatt();
    }

    private static void noOp() {
    }

    public void cleanScanCache() {
        clearScanCache();
    }

    public boolean connect(String address) {
        return connectDevice(address, 0);
    }

    public void disconnect() {
        disconnectGatt();
    }

    public String getFileVersion(File file) {
        return FileHeaderUtil.readHeaderCode(file);
    }

    public boolean isBluetoothOpen() {
        return isBluetoothEnabled();
    }

    public boolean isConnect() {
        return !isBluetoothEnabled() ? false : gatt != null;
    }

    public boolean isDown() {
        return down;
    }

    public boolean isProgramming() {
        return programming;
    }

    /**
     * Same logic as requestEnableBluetooth: true only when the enable request was launched.
     */
    public boolean openBluetooth(Activity activity, int requestCode) {
        if (!isAdapterAvailable()) {
            return false;
        }
        if (btAdapter.isEnabled()) {
            return false;
        }
        Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
        activity.startActivityForResult(intent, requestCode);
        return true;
    }

    /**
     * Sends a single 0x00 byte on the control characteristic; the reply is not read here.
     */
    public boolean queryVersion() {
        return writeControl(new byte[]{0x00});
    }

    public void setBluetoothOTAListener(BluetoothOTAListener bluetoothOTAListener) {
        listener = bluetoothOTAListener;
    }

    public void setBtListener(BluetoothOTAListener listener) {
        this.setBluetoothOTAListener(listener);
    }

    public boolean startLeScan(BluetoothOTAListener bluetoothOTAListener) {
        return this.startScan(bluetoothOTAListener);
    }

    public void startOTA(File file) {
        this.startUpdate(file);
    }

    public boolean stopLeScan() {
        return this.stopScan();
    }

    public void stopScanAndDisconnect() {
        this.resetConnection();
    }
}

package com.lannerix.service;

/**
 * Values of -1 mark times not yet set; the buffer starts at four bytes.
 */
final class TransferState {
    final BluetoothOTA owner;
    public byte[] buffer;
    public long startTime;
    public long endTime;
    public long deadline;

    private TransferState(BluetoothOTA owner) {
        this.owner = owner;
        this.startTime = -1L;
        this.endTime = -1L;
        this.deadline = -1L;
        this.buffer = new byte[4];
    }

    // The byte argument is unused.
    TransferState(BluetoothOTA owner, byte unused) {
        this(owner);
    }
}

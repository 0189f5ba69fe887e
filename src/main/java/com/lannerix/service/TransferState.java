package com.lannerix.service;

/**
 * Values of -1 mark fields not yet read; the version holds four bytes.
 */
final class TransferState {
    final BluetoothOTA owner;
    public byte[] version;
    public long type;
    public long size;
    public long checksum;

    private TransferState(BluetoothOTA owner) {
        this.owner = owner;
        this.type = -1L;
        this.size = -1L;
        this.checksum = -1L;
        this.version = new byte[4];
    }

    // The byte argument is unused.
    TransferState(BluetoothOTA owner, byte unused) {
        this(owner);
    }
}

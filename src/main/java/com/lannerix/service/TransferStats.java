package com.lannerix.service;

final class TransferStats {
    final BluetoothOTA owner;
    long offset;
    long blockIndex;
    long totalBlocks;
    int ticks;

    private TransferStats(BluetoothOTA owner) {
        this.owner = owner;
        this.offset = 0L;
        this.blockIndex = 0L;
        this.totalBlocks = 0L;
        this.ticks = 0;
    }

    // The byte argument is unused.
    TransferStats(BluetoothOTA owner, byte unused) {
        this(owner);
    }

    private void reset() {
        this.offset = 0L;
        this.blockIndex = 0L;
        this.ticks = 0;
        // Casting through short keeps only the low 16 bits of size / 4, so large values wrap.
        this.totalBlocks = (short) (int) (this.owner.header.size / 4L);
    }
}

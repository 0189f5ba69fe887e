package com.lannerix.service;

final class TransferStats {
    final BluetoothOTA owner;
    long startTime;
    long endTime;
    long lastTime;
    int count;

    private TransferStats(BluetoothOTA owner) {
        this.owner = owner;
        this.startTime = 0L;
        this.endTime = 0L;
        this.lastTime = 0L;
        this.count = 0;
    }

    // The byte argument is unused.
    TransferStats(BluetoothOTA owner, byte unused) {
        this(owner);
    }

    private void reset() {
        this.startTime = 0L;
        this.endTime = 0L;
        this.count = 0;
        // Casting through short keeps only the low 16 bits of endTime / 4, so large values wrap.
        this.lastTime = (short) (int) (this.owner.header.endTime / 4L);
    }
}

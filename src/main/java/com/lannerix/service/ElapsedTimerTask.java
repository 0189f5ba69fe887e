package com.lannerix.service;

import java.util.TimerTask;

/**
 * Adds 1000 to count each time it runs, so count rises by 1000 per timer tick.
 */
final class ElapsedTimerTask extends TimerTask {
    final BluetoothOTA owner;

    private ElapsedTimerTask(BluetoothOTA owner) {
        this.owner = owner;
    }

    // The byte argument is unused.
    ElapsedTimerTask(BluetoothOTA owner, byte unused) {
        this(owner);
    }

    @Override
    public final void run() {
        TransferStats progress = this.owner.progress;
        progress.count = (int) (progress.count + 1000L);
    }
}

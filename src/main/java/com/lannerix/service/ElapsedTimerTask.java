package com.lannerix.service;

import java.util.TimerTask;

/**
 * Adds 1000 to ticks each time it runs, so ticks rises by 1000 per timer tick.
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
        progress.ticks = (int) (progress.ticks + 1000L);
    }
}

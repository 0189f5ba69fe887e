/*
 * Runs packet sending while owner.programming holds. Each round sleeps 10 ms, then, while started,
 * sends up to four packets under owner.lock when stage is above 0. It sleeps transferWindow ms
 * after each attempt and shrinks transferWindow by one per sent packet, down to 2.
 */
package com.lannerix.service;

final class PollingTask implements Runnable {
    final BluetoothOTA owner;
    int elapsed;
    private PollingTask(BluetoothOTA owner) {

        this.owner = owner;
        this.elapsed = 0;
    }

    // The byte argument is unused.
    PollingTask(BluetoothOTA owner, byte unused) {
        this(owner);
    }

    @Override
    public final void run() {
        while(this.owner.programming) {
            try {
                this.elapsed = this.elapsed + 10;
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Only packets actually sent count towards the limit of four per round
            for(int sent = 0; sent < 4 & this.owner.programming && this.owner.started; ) {
                if(this.owner.stage > 0) {
                    this.owner.lock.lock();
                    this.owner.sendNextPacket();
                    this.owner.lock.unlock();
                    ++sent;
                    if(this.owner.transferWindow > 2) {
                        --this.owner.transferWindow;

                    }
                }

                try {
                    this.elapsed = this.elapsed + this.owner.transferWindow;
                    Thread.sleep((long)this.owner.transferWindow);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Example: elapsed 498 plus a 10 ms sleep gives 508, which becomes 8 and triggers
            // reportStats.
            if(this.elapsed >= 500) {
                this.elapsed = this.elapsed % 500;
                owner.reportStats();
            }
        }

    }
}

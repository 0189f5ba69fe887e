/*
 * Runs the write queue's loop on its own thread: holding the owner's worker object as monitor, it
 * polls the queue, hands each item to process, and after an empty poll waits until enqueue
 * notifies it.
 */
package com.lannerix.protocol;

final class QueueWorker implements Runnable {

    final WriteQueue owner;

    // loop flag of the worker thread
    boolean running;
    // set when the last poll found the queue empty
    boolean idle;
    // set while the worker is blocked in wait()
    boolean waiting;

    QueueWorker(WriteQueue owner) {
        this.owner = owner;
        this.running = true;
        this.idle = false;
        this.waiting = false;
    }

    private void wake() {
        synchronized (this.owner.worker) {
            if (this.waiting) {
                this.running = true;
                this.waiting = false;
                this.owner.worker.notify();
            }
        }
    }

    @Override
    public final void run() {
        // The monitor is held for the whole loop and released only inside wait calls, so enqueue
        // blocks while an item is being processed outside a wait.
        synchronized (this.owner.worker) {
            while (this.running) {
                try {
                    if (this.idle) {
                        this.waiting = true;
                        this.owner.worker.wait();
                        this.waiting = false;
                    }
                    Object result = this.owner.queue.poll();
                    if (result != null) {
                        this.idle = false;
                        // An exception from process is printed by the catch below and the loop
                        // goes on.
                        this.owner.process(result);
                    } else {
                        this.idle = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}

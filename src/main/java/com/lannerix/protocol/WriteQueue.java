/*
 * Keeps a queue of at most 10 pending items drained by one lazily started QueueWorker thread,
 * which calls the subclass's process for each; enqueue adds items and wakes the worker, and
 * waitForWorker pauses it between steps.
 */
package com.lannerix.protocol;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class WriteQueue<E> {

    Queue<E> queue = new ConcurrentLinkedQueue<E>();
    QueueWorker worker = null;

    protected final void clearQueue() {
        this.queue.clear();
    }

    // Called from the worker thread while it holds the worker's monitor.
    protected final void waitForWorker(Long delayMs) {
        if (this.worker != null) {
            try {
                // wait needs the caller to hold the worker's monitor, or it throws
                // IllegalMonitorStateException; process runs inside the worker's synchronized
                // loop, so it does.
                this.worker.wait(delayMs.longValue());
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    protected abstract void process(E item);

    public final synchronized boolean enqueue(E item) {
        if (this.worker == null) {
            // The thread starts on the first enqueue and the field stays set, so one worker serves
            // later items.
            this.worker = new QueueWorker(this);
            new Thread(this.worker).start();
        }
        // With 10 items waiting the item is refused and false returned.
        if (this.queue.size() >= 10) {
            return false;
        }
        this.queue.offer(item);
        QueueWorker worker = this.worker;
        synchronized (worker.owner.worker) {
            if (worker.waiting) {
                worker.running = true;
                worker.waiting = false;
                worker.owner.worker.notify();
            }
        }
        return true;
    }
}

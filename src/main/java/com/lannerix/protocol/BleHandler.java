/*
 * Turns each delayed message on the connection's handler into a -2 result for the command type
 * carried in msg.what.
 */
package com.lannerix.protocol;

import android.os.Handler;
import android.os.Message;

final class BleHandler extends Handler {
    final LockConnection connection;

    BleHandler(LockConnection owner) {
        this.connection = owner;
    }

    @Override
    public final void handleMessage(Message msg) {
        this.connection.owner.responseHandler.manager.notifyListener(msg.what, -2);
    }
}

/*
 * Forwards results to the controller and starts each command's timeout: scheduleMessage posts an
 * empty message whose what is the command type, delayed by its timeout, to the connection's
 * BleHandler, which then reports -2; type 5 with the default timeout fires after 2000 ms.
 */
package com.lannerix.protocol;

final class ResponseHandler {
    final LockController manager;

    ResponseHandler(LockController owner) {
        this.manager = owner;
    }

    private void reportError(int commandType) {
        this.manager.notifyListener(commandType, -2);
    }

    private static void reportErrorTo(ResponseHandler handler, int commandType) {
        handler.manager.notifyListener(commandType, -2);
    }

    private static void deliverBytesTo(ResponseHandler handler, byte[] data) {
        handler.manager.handleResponse(data);
    }

    void scheduleMessage(LockCommand command) {
        this.manager.connection.handler.sendEmptyMessageDelayed(command.getCommandType(), command.getTimeout());
    }

    private void deliverBytes(byte[] data) {
        this.manager.handleResponse(data);
    }

}

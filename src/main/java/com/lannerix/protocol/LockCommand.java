/*
 * Holds one command for the write queue: its type, its payload as packets, the write attempts per
 * packet, the delay before the first packet and the response timeout. LockConnection.process
 * writes the packets and ResponseHandler.scheduleMessage uses the type and timeout.
 */
package com.lannerix.protocol;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class LockCommand {

    final LockController manager;

    List<byte[]> packets;
    int retryCount;
    long delayMs;
    private long timeoutMs;
    /**
     * Also the what of the timeout message and the type in -2 and -3 results; 0 means no type
     * prefix.
     */
    int commandType;

    LockCommand(LockController owner) {
        this.manager = owner;
        // Defaults: up to 5 writes per packet, 100 ms before the first packet, 2000 ms to wait for
        // a reply.
        this.retryCount = 5;
        this.delayMs = 100L;
        this.timeoutMs = 2000L;
    }

    LockCommand(LockController owner, int commandType) {
        this.manager = owner;
        this.retryCount = 5;
        this.delayMs = 100L;
        this.timeoutMs = 2000L;
        this.commandType = commandType;
    }

    void setPayload(String content) {
        // A nonzero type is prefixed as hex, so type 49 adds 31 before the content.
        String commandHex = this.commandType == 0 ? "" : CommandEncoder.intToHex(this.commandType);
        this.packets = LockController.splitFrames(commandHex + content);
    }

    void setFrame(String hex) {
        List<byte[]> packet = new ArrayList<>();
        // The hex goes out as a single packet with no type prefix.
        packet.add(CommandEncoder.hexToBytes(hex));
        this.packets = packet;
    }

    private List<byte[]> getPackets() {
        return packets;
    }

    private int getRetryCount() {
        return retryCount;
    }

    private long getDelay() {
        return delayMs;
    }

    public final int getCommandType() {
        return commandType;
    }

    public final void setTimeout(long timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public final long getTimeout() {
        return timeoutMs;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        // packets must be set by setPayload or setFrame first.
        Iterator<byte[]> it = packets.iterator();
        while (it.hasNext()) {
            sb.append(CommandEncoder.bytesToHex(it.next()));
        }
        return sb.toString();
    }
}

/*
 * Builds an outgoing frame by putting the sequence number, as even-length uppercase hex, in front
 * of a payload. CommandProtocol.splitIntoChunks then splits the result into byte chunks, and
 * toString joins the chunks back into one hex string. storePayload must run before toString,
 * because chunks stays null until then.
 */
package com.melrotia.protocol;

import java.util.Iterator;
import java.util.List;

/** Payload prefixed with its hexadecimal sequence number and held as byte chunks. */
final class ChunkedPayload {

    final CommandProtocol owner;
    int sequence;

    List<byte[]> chunks;

    ChunkedPayload(CommandProtocol owner, int sequence) {
        this.owner = owner;
        this.sequence = sequence;
    }

    private int getSequence() {
        return this.sequence;
    }

    void storePayload(String payload) {
        // With sequence 10, intToHex gives "0A", so payload "FF" becomes "0AFF" before it is
        // split.
        String full = HexUtils.intToHex(sequence) + payload;
        this.chunks = CommandProtocol.splitIntoChunks(full);
    }

    @Override
    public final String toString() {
        Iterator<byte[]> iterator = chunks.iterator();
        String result = "";
        while (iterator.hasNext()) {
            result += HexUtils.bytesToHex(iterator.next());
        }
        return result;
    }
}

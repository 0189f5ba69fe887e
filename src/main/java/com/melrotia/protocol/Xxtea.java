/*
 * Implements the XXTEA block cipher over little-endian 32-bit words. encrypt adds the input's byte
 * count as an extra word before enciphering. decrypt reads that count back from the last word to
 * trim its output, so it only reverses data that encrypt produced this way. Keys shorter than four
 * words are filled out with zero words. Word arrays of a single word are not enciphered.
 * encryptBlocks and decryptBlocks run the same round loops on arrays that are already words.
 */
package com.melrotia.protocol;

/**
 * XXTEA block cypher.
 */
public final class Xxtea {

    public static byte[] encrypt(byte[] data, byte[] key) {
        if (data.length == 0) {
            return data;
        }

        // The true flag adds a trailing word holding data.length. For example, 5 bytes become 2
        // data words plus the length word, which is 3 words and n = 2.
        int[] v = bytesToInts(data, true);
        int[] k = bytesToInts(key, false);
        int n = v.length - 1;

        if (n > 0) {
            // Short keys are filled out to four words so that k[p & 3 ^ e] stays in range. Longer
            // keys only have their first four words used.
            if (k.length < 4) {
                int[] key4 = new int[4];
                System.arraycopy(k, 0, key4, 0, k.length);
                k = key4;
            }

            int z = v[n];
            int sum = 0;
            int delta = -1640531527;
            // The round count falls as the data grows: 3 words (n = 2) give 6 + 52/3 = 23 rounds,
            // and 2 words give 32.
            int rounds = 6 + 52 / (n + 1);

            while (rounds-- > 0) {
                sum += delta;
                // e is taken from bits 2 and 3 of sum and changes which key word each position
                // uses in this round.
                int e = sum >>> 2 & 3;

                int p;
                for (p = 0; p < n; p++) {
                    int y = v[p + 1];
                    int mx = ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4)) ^ (sum ^ y) + (k[p & 3 ^ e] ^ z);
                    z = v[p] += mx;
                }

                // The last word wraps around and mixes with v[0]. At this point p equals n, which
                // picks the key word.
                int y = v[0];
                int mx = ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4)) ^ (sum ^ y) + (k[p & 3 ^ e] ^ z);
                z = v[n] += mx;
            }
        }

        return intsToBytes(v, false);
    }

    private static byte[] intsToBytes(int[] v, boolean includeLength) {
        int n = v.length << 2;

        if (includeLength) {
            // The last word carries the original data length
            int m = v[v.length - 1];
            // Returns null when the length word is negative or larger than the data bytes (total
            // bytes minus the 4-byte length word). This happens when the key or input does not
            // match what encrypt produced.
            if (m < 0 || m > n - 4) {
                return null;
            }
            n = m;
        }

        byte[] bytes = new byte[n];
        for (int i = 0; i < n; i++) {
            // Little-endian: byte i is bits (i & 3) * 8 upward of word i / 4.
            bytes[i] = (byte) (255 & v[i >>> 2] >>> ((i & 3) << 3));
        }
        return bytes;
    }

    private static int[] bytesToInts(byte[] data, boolean includeLength) {
        // Rounds the byte count up to whole words: 5 bytes give 2 words, and the last word is
        // padded with zeros.
        int n = (data.length & 3) == 0
                ? data.length >>> 2
                : (data.length >>> 2) + 1;
        int[] v;

        if (includeLength) {
            v = new int[n + 1];
            v[n] = data.length;
        } else {
            v = new int[n];
        }

        int len = data.length;
        for (int i = 0; i < len; i++) {
            v[i >>> 2] |= (data[i] & 255) << ((i & 3) << 3);
        }
        return v;
    }

    /**
     * Runs the same rounds as encrypt on an array that is already words, changing v in place and
     * returning it.
     */
    private static int[] encryptBlocks(int[] v, int[] k) {
        int n = v.length - 1;
        if (n <= 0) {
            return v;
        }
        int[] key = k;
        if (key.length < 4) {
            int[] key4 = new int[4];
            System.arraycopy(key, 0, key4, 0, key.length);
            key = key4;
        }

        int z = v[n];
        int delta = -1640531527;
        int sum = 0;
        int rounds = 6 + 52 / (n + 1);

        while (rounds-- > 0) {
            sum += delta;
            int e = sum >>> 2 & 3;

            int p;
            for (p = 0; p < n; p++) {
                int y = v[p + 1];
                int mx = ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4)) ^ (sum ^ y) + (key[p & 3 ^ e] ^ z);
                z = v[p] += mx;
            }

            int y = v[0];
            int mx = ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4)) ^ (sum ^ y) + (key[p & 3 ^ e] ^ z);
            z = v[n] += mx;
        }

        return v;
    }

    public static byte[] decrypt(byte[] data, byte[] key) {
        if (data.length == 0) {
            return data;
        }

        int[] v = bytesToInts(data, false);
        int[] k = bytesToInts(key, false);
        int n = v.length - 1;

        if (n > 0) {
            if (k.length < 4) {
                int[] key4 = new int[4];
                System.arraycopy(k, 0, key4, 0, k.length);
                k = key4;
            }

            int z = v[0];
            int delta = -1640531527;
            // sum starts at rounds times delta and loses one delta per round, so the loop stops
            // after the same number of rounds encrypt used. int overflow wraps the same way in
            // both directions.
            int sum = (6 + 52 / (n + 1)) * delta;

            while (sum != 0) {
                int e = sum >>> 2 & 3;

                int p;
                // Goes through the words from last to first, undoing encrypt's updates in reverse
                // order.
                for (p = n; p > 0; p--) {
                    int y = v[p - 1];
                    int mx = ((y >>> 5 ^ z << 2) + (z >>> 3 ^ y << 4)) ^ (sum ^ z) + (k[p & 3 ^ e] ^ y);
                    z = v[p] -= mx;
                }

                int y = v[n];
                int mx = ((y >>> 5 ^ z << 2) + (z >>> 3 ^ y << 4)) ^ (sum ^ z) + (k[p & 3 ^ e] ^ y);
                z = v[0] -= mx;
                sum -= delta;

            }
        }

        // The last word is read as the original byte length, and any padding bytes past it are
        // dropped.
        return intsToBytes(v, true);
    }

    /**
     * Reverses encryptBlocks in place on an array that is already words.
     */
    private static int[] decryptBlocks(int[] v, int[] k) {
        int n = v.length - 1;
        if (n <= 0) {
            return v;
        }
        int[] key = k;
        if (key.length < 4) {
            int[] key4 = new int[4];
            System.arraycopy(key, 0, key4, 0, key.length);
            key = key4;
        }

        int z = v[0];
        int sum = (6 + 52 / (n + 1)) * -1640531527;
        int delta = -1640531527;

        while (sum != 0) {
            int e = sum >>> 2 & 3;

            int p;
            for (p = n; p > 0; p--) {
                int y = v[p - 1];
                int mx = ((y >>> 5 ^ z << 2) + (z >>> 3 ^ y << 4)) ^ (sum ^ z) + (key[p & 3 ^ e] ^ y);
                z = v[p] -= mx;
            }

            int y = v[n];
            int mx = ((y >>> 5 ^ z << 2) + (z >>> 3 ^ y << 4)) ^ (sum ^ z) + (key[p & 3 ^ e] ^ y);
            z = v[0] -= mx;
            sum -= delta;

        }

        return v;
    }
}

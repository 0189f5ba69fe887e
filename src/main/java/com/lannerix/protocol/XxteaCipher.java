/*
 * Implements XXTEA-style encryption over byte arrays. encrypt packs the data into little-endian
 * 32-bit words plus a trailing word holding the byte length, mixes the words in place with a
 * 128-bit key, and unpacks every word to bytes. decrypt packs without adding a length word, runs
 * the rounds in reverse, and uses the last word to cut the output back to its original length.
 */
package com.lannerix.protocol;

public final class XxteaCipher {

    /**
     * Undoes encryptBlocks. sum starts at rounds times delta, which wraps in int arithmetic to the
     * value encryption ended with, then falls by delta each round until it is exactly zero. Words
     * are restored from last to first.
     */
    private static int[] decryptBlocks(int[] v, int[] k) {
        int n = v.length - 1;

        if (n <= 0) {
            return v;
        }

        // A key of fewer than four words is zero-padded. Only the first four words are ever
        // indexed, since p & 3 ^ e stays within 0 to 3.
        if (k.length < 4) {
            int[] key = new int[4];

            System.arraycopy(k, 0, key, 0, k.length);

            k = key;
        }

        int z = v[n];
        int y = v[0];

        int delta = 0x9e3779b9;
        int sum = (52 / (n + 1) + 6) * delta;

        while (sum != 0) {
            int e = (sum >>> 2) & 3;

            int p;
            for (p = n; p > 0; p--) {
                z = v[p - 1];
                y = (v[p] -= ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (k[p & 3
                        ^ e] ^ z)));
            }
            z = v[n];
            y = v[0] -= ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (k[p & 3 ^ e]
                    ^ z));
            sum -= delta;
        }
        return v;
    }

    /**
     * Fewer than two words are returned unmixed. It runs 6 + 52 / word-count rounds, so 2 words
     * give 32 rounds and 60 words give 6. Each round adds to every word a mix of its neighbours,
     * the running sum and one key word, wrapping on overflow; v is changed in place and also
     * returned.
     */
    private static int[] encryptBlocks(int v[], int k[]) {
        int n = v.length - 1;
        if (n <= 0) {
            return v;
        }
        if (k.length < 4) {
            int key[] = new int[4];
            System.arraycopy(k, 0, key, 0, k.length);
            k = key;
        }
        int z = v[n];
        int y = v[0];
        int delta = 0x9e3779b9;
        int q = 6 + 52 / (n + 1);
        int sum = 0;
        while (q-- > 0) {
            sum += delta;
            int e = sum >>> 2 & 3;
            int p;
            for (p = 0; p < n; p++) {
                y = v[p + 1];
                z = v[p] += (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y)
                        + (k[p & 3 ^ e] ^ z);
            }

            // The last word wraps around, taking the first word as its neighbour.
            y = v[0];
            z = v[n] += (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y)
                    + (k[p & 3 ^ e] ^ z);
        }

        return v;
    }

    /**
     * Maps a signed byte to 0..255, so -1 becomes 255, letting it be shifted into a word without
     * sign bits.
     */
    private static int a2u(final byte h) {
        int r2 = 0;
        if (h < 0) {
            r2 = 256 + h;
        } else {
            r2 = h;
        }
        return r2;

    }

    // convert byte array to integer array in little-endian byte order
    private static int[] toInts(final byte[] data, final boolean w_len) {
        final int data_len = data.length;
        // The word count rounds up: 5 bytes need 2 words, or 3 with the length word, whose value
        // is then 5. Missing high bytes stay zero.
        final int int_len =
                ((data_len & 3) == 0) ? data_len >>> 2 : (data_len >>> 2) + 1;
        final int[] long_data = w_len ? new int[int_len + 1] : new int[int_len];
        // the extra last element holds the original byte length
        if (w_len) {
            long_data[int_len] = data_len;
        }
        int i = 0;
        for (int val = 0; i < data_len; ++i) {
            // Byte i goes to word i / 4 at bit offset 8 * (i % 4).
            val = a2u(data[i]) << ((i & 3) << 3);
            long_data[i >>> 2] |= val;
        }
        return long_data;
    }
    // convert integer array into byte array in little-endian byte order
    private static byte[] toBytes(final int data[], final boolean r_len) {
        int len = data.length << 2;
        if (r_len) {
            // Takes the byte count from the last word and returns null unless it lies between 0
            // and the bytes held by the other words, so 3 words allow at most 8.
            final int checkLen = data[data.length - 1];
            if (checkLen < 0 || checkLen > len - 4) {
                return null;
            }
            len = checkLen;
        }
        final byte[] decrypt = new byte[len];
        for (int i = 0; i < len; i++) {
            decrypt[i] = (byte) (data[i >>> 2] >>> ((i & 3) << 3) & 0XFF);
        }
        return decrypt;
    }

    /**
     * Expects output of encrypt, whose last word carries the length. The result is null if that
     * word fails the range check in toBytes, and empty input is returned as the same array.
     */
    public static byte[] decrypt(final byte[] data, final byte[] key) {
        if (data.length == 0) {
            return data;
        }
        final int[] i_data = toInts(data, false);
        final int[] i_key = toInts(key, false);
        final int[] ret = decryptBlocks(i_data, i_key);
        final byte[] decrypt = toBytes(ret, true);
        return decrypt;
    }

    /**
     * For non-empty input, the output is a multiple of four bytes and one word longer than the
     * padded input, so 5 bytes encrypt to 12.
     */
    public static byte[] encrypt(final byte[] data, final byte[] key) {

        if (data.length == 0) {
            return data;
        }
        final int[] str = toInts(data, true);
        final int[] k = toInts(key, false);
        int[] r1 = encryptBlocks(str, k);
        final byte[] r2 = toBytes(r1, false);
        return r2;
    }
}

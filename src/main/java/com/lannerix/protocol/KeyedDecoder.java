/*
 * Wraps XxteaCipher with a class-wide 16-byte key and returns the results as text through
 * CommandEncoder.bytesToHex. decode decrypts with the key as it is, while decodeWithKey encrypts
 * with it.
 */
package com.lannerix.protocol;

public final class KeyedDecoder {
    // placeholder key
    private static byte[] key = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    public static String decode(final byte[] data) {
        final byte[] enkey = new byte[key.length];
        for (int i = 0; i < key.length; i++) {
            enkey[i] = (byte) (0 ^ key[i]);
        }
        byte[] encrypt_data = XxteaCipher.decrypt(data, key);
        return CommandEncoder.bytesToHex(encrypt_data);
    }

    /**
     * A zero en selects the class key unchanged. Any other value is XORed into every key byte, so
     * each distinct en gives a distinct key.
     */
    public final static String decodeWithKey(final byte[] data, final byte en) {
        final byte[] enkey = new byte[key.length];
        for (int i = 0; i < key.length; i++) {
            enkey[i] = (byte) (en ^ key[i]);
        }
        byte[] encrypt_data = XxteaCipher
                .encrypt(data, (en == (byte) 0) ? key : enkey);
        return CommandEncoder.bytesToHex(encrypt_data);
    }
}

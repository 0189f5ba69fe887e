package com.melrotia.protocol;

/**
 * XXTEA helpers using a fixed key; results are formatted as uppercase hex.
 */
public final class KeyDecrypter {

    /**
     * Cipher key. Placeholder values; the real key bytes must be supplied.
     */
    private static byte[] KEY = new byte[]{
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
    };

    /** Decrypt {@code encryptedBytes} and format as uppercase hex. */
    public static String decryptToString(byte[] encryptedBytes) {
        // mask stays 0, so the shared KEY array itself is used. When the decrypted length word
        // exceeds the data, decrypt returns null and bytesToHex throws.
        byte mask = 0;
        byte[] maskedKey = new byte[KEY.length];

        for (int i = 0; i < KEY.length; ++i) {
            maskedKey[i] = (byte) (KEY[i] ^ mask);
        }

        byte[] plain = Xxtea.decrypt(encryptedBytes, mask == 0 ? KEY : maskedKey);
        return HexUtils.bytesToHex(plain);
    }

    /**
     * Encrypt {@code encryptedBytes} with the key XORed by {@code keyOverride}
     * (the plain key when it is 0) and format as uppercase hex.
     */
    public static String decryptToStringWithMask(byte[] encryptedBytes, byte keyOverride) {
        // Each key byte is XORed with keyOverride, so 0x0F flips the low four bits of every byte.
        byte[] maskedKey = new byte[KEY.length];

        for (int i = 0; i < KEY.length; ++i) {
            maskedKey[i] = (byte) (KEY[i] ^ keyOverride);
        }

        byte[] result = Xxtea.encrypt(encryptedBytes, keyOverride == 0 ? KEY : maskedKey);
        return HexUtils.bytesToHex(result);
    }
}

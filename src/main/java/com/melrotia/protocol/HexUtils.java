/*
 * Converts between ints, byte arrays and hex strings for the protocol classes, and adds hex byte
 * pairs into a one-byte checksum. Hex output is uppercase and filled out to whole bytes, and
 * parsing reads the input two characters at a time.
 */
package com.melrotia.protocol;

/**
 * Hex string conversion helpers.
 */
public final class HexUtils {

    private static final String HEX_CHARS = "0123456789ABCDEF";

    /**
     * Pads to an even digit count so the result is whole bytes: 10 gives "A" and then "0A", and
     * 256 gives "100" and then "0100". Negative input gives eight digits from the two's-complement
     * form.
     */
    public static String intToHex(int number) {
        String hex = Integer.toHexString(number).toUpperCase();
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        return hex;
    }

    public static String padLeft(String src, int len) {
        int diff = len - src.length();
        if (diff > 0) {
            // Fills with zero characters on the left: padLeft("A", 3) formats 0 at width 2 as "00"
            // and returns "00A". Sources already at least len long are returned as they are.
            return String.format("%0" + diff + "d", 0) + src;
        }
        return src;
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuffer md5str = new StringBuffer();
        int digital;
        for (int i = 0; i < bytes.length; i++) {
            digital = bytes[i];
            // Maps the signed byte to 0..255, so (byte) 0xF0, which is -16, becomes 240 and is
            // printed as "f0" before the final uppercasing.
            if (digital < 0) {
                digital += 256;
            }
            if (digital < 16) {
                md5str.append("0");
            }
            md5str.append(Integer.toHexString(digital));
        }
        return md5str.toString().toUpperCase();
    }

    public static byte[] hexToBytes(String hex) {
        hex = hex.toUpperCase();
        int len = hex.length() / 2;
        byte[] result = new byte[len];
        char[] chars = hex.toCharArray();
        for (int i = 0; i < len; i++) {
            int pos = i * 2;
            // Each output byte takes the high nibble from the even character and the low nibble
            // from the odd one. An odd trailing character is ignored because len rounds down.
            result[i] = (byte) (HEX_CHARS.indexOf(chars[pos]) << 4 | HEX_CHARS.indexOf(chars[pos + 1]));
        }
        return result;
    }

    public static byte sumHexBytes(String hex) {
        int sum = 0;
        for (int i = 0; i < hex.toString().length(); i += 2) {
            byte byteValue = (byte) Integer.parseInt(hex.toString().substring(i, i + 2), 16);
            // Each pair is read as a signed byte before it is added, and the cast on return keeps
            // only the low 8 bits, so "FF01" sums -1 + 1 = 0.
            sum += byteValue;
        }
        return (byte) sum;
    }

    /**
     * The input length must be even, because each step takes a two-character substring. Each pair
     * becomes 0..255, for example "0AFF" gives {10, 255}.
     */
    public static int[] hexToInts(String hex) {
        int[] array = new int[hex.length() / 2];
        int index = 0;
        for (int i = 0; i < hex.length(); i += 2) {
            array[index] = Integer.parseInt(hex.substring(i, i + 2), 16);
            ++index;
        }
        return array;
    }

    private static int[] parseHexPairs(String hex) {
        int[] array = new int[hex.length() / 2];
        int i = 0;
        int index = 0;
        while (i < hex.length()) {
            array[index++] = Integer.parseInt(hex.substring(i, i + 2), 16);
            i += 2;
        }
        return array;
    }

    private static int parseHex(String hex) {
        return Integer.parseInt(hex, 16);
    }
}

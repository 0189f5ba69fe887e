/*
 * Converts between integers, hex strings and byte arrays for building command frames and
 * checksums; the short-named overloads near the end only delegate to these helpers.
 */
package com.lannerix.protocol;

public final class CommandEncoder {

    private static final String HEX_DIGITS = "0123456789ABCDEF";

    public static String intToHex(int num) {
        String hex = Integer.toHexString(num).toUpperCase();
        // An odd digit count gets a leading zero so the text is whole bytes: 10 gives "A" then
        // "0A", 256 gives "100" then "0100"; a negative number gives eight digits, -1 being
        // "FFFFFFFF".
        return (hex.length() % 2 != 0 ? "0" : "") + hex;
    }

    public static String padLeft(String data, int length) {
        StringBuilder sb = new StringBuilder();
        if (data.length() < length) {
            // Zeros are added only when data is shorter: padLeft("AB", 6) yields "0000AB", while
            // longer data is returned whole.
            sb.append(String.format("%0" + (length - data.length()) + "d", 0));
        }
        sb.append(data);
        return sb.toString();
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF turns a negative byte into 0..255, so -1 yields ff rather than
            // ffffffff.
            String hex = Integer.toHexString(bytes[i] & 0xFF);
            sb.append((hex.length() == 1 ? "0" : "") + hex);
        }
        return sb.toString().toUpperCase();
    }

    public static byte[] hexToBytes(String hex) {
        hex = hex.toUpperCase();
        // An odd-length input drops its last digit.
        byte[] data = new byte[hex.length() / 2];
        char[] chars = hex.toCharArray();
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) ((HEX_DIGITS.indexOf(chars[i * 2]) << 4) | HEX_DIGITS.indexOf(chars[i * 2 + 1]));
        }
        return data;
    }

    public static int[] hexToInts(String hex) {
        int[] result = new int[hex.length() / 2];
        // An odd-length input throws StringIndexOutOfBoundsException at the last two-digit slice.
        for (int i = 0, j = 0; i < hex.length(); i += 2, j++) {
            result[j] = parseHex(hex.substring(i, i + 2));
        }
        return result;
    }

    public static byte checksum(String hex) {
        byte sum = 0;
        for (int i = 0; i < hex.length(); i += 2) {
            // The byte sum wraps modulo 256: "FF01" adds 255 and 1 to give 0.
            sum += parseHex(hex.substring(i, i + 2));
        }
        return sum;
    }

    public static String toHex(int num) { return intToHex(num); }
    public static String toHex(byte[] bytes) { return bytesToHex(bytes); }
    public static byte[] toBytes(String hex) { return hexToBytes(hex); }
    public static int[] toIntArray(String hex) { return hexToInts(hex); }
    public static String padTo(String data, int length) { return padLeft(data, length); }

    private static int parseHex(String hex) {
        return Integer.parseInt(hex, 16);
    }
}

/*
 * Reads fixed fields from the first 16 bytes of a file header and packs and splits 16-bit values.
 * readHeaderCode opens the file and closes it after one read. It then checks a four-byte marker at
 * offsets 8 to 11 and, when the marker matches one of two recognised values, turns bytes 5, 4, 15
 * and 14 into an eight-digit hex code. The byte helpers share no state with it.
 */
package com.lannerix.protocol;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FileHeaderUtil {
    /**
     * Returns 1 or 2 when all four bytes at offsets 8 to 11 equal one of the two recognised
     * values, and 0 otherwise. The array needs at least 12 bytes or arraycopy throws.
     */
    private static int detectHeaderType(byte[] headerData) {
        int headerType = 0;
        byte[] headerField = new byte[4];
        System.arraycopy(headerData, 8, headerField, 0, 4);
        if ((headerField[0] == 0x42) && (headerField[1] == 0x42) && (headerField[2] == 0x42)
                && (headerField[3] == 0x42)) {
            headerType =1;
        } else if ((headerField[0] == 0x53) && (headerField[1] == 0x53) && (headerField[2] == 0x53)
                && (headerField[3] == 0x53)) {
            headerType =2;
        }
        return headerType;
    }



    /**
     * True only for the printable ASCII range, from space through tilde.
     */
    private static boolean isPrintable(final char i) {
        return ((i >= '\u0020') && (i < '\u007f'));
    }

    /**
     * Joins two bytes into an unsigned big-endian 16-bit value, and both branches give the same
     * result. For example, 0x12 and 0xAB give 0x12AB (4779), and 0x85 and 0x01 give 0x8501.
     */
    public static long combineBytes(byte highJudgeLongByte, byte lowByte) {
        long fileSize = 0;
        if ((highJudgeLongByte & 0x80) == 0x00) {
            fileSize = fileSize | (long) highJudgeLongByte;
            fileSize = fileSize & 0x7FFF;
            fileSize = fileSize << 8;
            long lowByteLong = (long) lowByte;
            lowByteLong = lowByteLong & 0xFF;
            fileSize = fileSize | lowByteLong;
        } else {
            // Here the byte is negative, so it arrives sign-extended. The 0x7FFF mask, the shift
            // and the 0xFFFF mask keep only its eight real bits in the high byte, and 0x8000 keeps
            // bit 15 set.
            fileSize = fileSize | (long) highJudgeLongByte;
            fileSize = fileSize & 0x7FFF;
            fileSize = fileSize << 8;
            fileSize = fileSize | ((long) lowByte & 0xFF);
            fileSize = fileSize & 0xFFFF;
            fileSize = fileSize | 0x8000;
        }
        return fileSize;
    }



    /**
     * Together with lowByte, splits a value back into its two lowest bytes, so 0x12AB gives 0x12
     * and 0xAB; higher bits are dropped.
     */
    private static byte highByte(final long value) {
        return (byte) (value >> 8);
    }

    private static byte lowByte(final long value) {
        return (byte) (value & (long) 0x00FF);
    }


    /**
     * Returns null when the file cannot be opened or read, when available() reports 16 bytes or
     * fewer, or when the marker does not match.
     */
    public static String readHeaderCode(final File file) {
        String sendStr = null;

        byte[] header = new byte[16];
        InputStream in = null;
        int headerType = 0;
        try {
            in = new FileInputStream(file);
            // The test is strictly greater, so a file of exactly 16 bytes counts as too short.
            if (in.available() > 16) {
                in.read(header, 0, 16);
                in.close();
                // 以下读取头部的固定值
                byte[] headerField = new byte[4];
                System.arraycopy(header, 8, headerField, 0, 4);
                if ((headerField[0] == 0x42) && (headerField[1] == 0x42) && (headerField[2] == 0x42)
                        && (headerField[3] == 0x42)) {
                    headerType = 1;
                } else if ((headerField[0] == 0x53) && (headerField[1] == 0x53) && (headerField[2] == 0x53)
                        && (headerField[3] == 0x53)) {
                    headerType = 2;
                }

                if (headerType == 1 || headerType == 2) {
                    // Each field is stored low byte first, so the higher byte is printed first.
                    // For example, header[4]=0x01, header[5]=0x02, header[14]=0x10 and
                    // header[15]=0x03 give "02010310".
                    byte[] in_version = new byte[3];
                    in_version[0] = header[5];
                    in_version[1] = header[4];

                    // %02X formats a negative byte as its unsigned value, so each part is exactly
                    // two uppercase hex digits.
                    String str5 = String.format("%02X", in_version[0]);
                    String str6 = String.format("%02X", in_version[1]);

                    byte[] out_version = new byte[2];
                    out_version[0] = header[15];
                    out_version[1] = header[14];

                    String str7 = String.format("%02X", out_version[0]);
                    String str8 = String.format("%02X", out_version[1]);

                    sendStr = str5 + str6 + str7 + str8;

                }
            } else {
                in.close();
            }
        } catch (IOException e) {
            sendStr = null;
        }
        return sendStr;
    }


}

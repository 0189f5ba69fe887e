/*
 * Hashes a string's UTF-8 bytes with MD5 into a 32-character lowercase hex string.
 */
package com.base.safe;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * MD5 (小写十六进制，UTF-8)
 */
public class Md5Coder {

    public static String MD5Str(String str) {
        try {
            StringBuilder sb = new StringBuilder();
            // Masking with 0xff makes a negative byte such as -1 print as "ff" instead of
            // sign-extending.
            for (byte b : MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}

/*
 * Decodes standard Base64 text into raw bytes.
 */
package com.base.safe;

import android.util.Base64;

/**
 * Base64解码
 */
public class Base64Utils {

    public static byte[] decode(String str) {
        return Base64.decode(str, Base64.DEFAULT);
    }
}

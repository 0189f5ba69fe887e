/*
 * Decrypts Base64 text with AES in ECB mode with PKCS5 padding, using the key's UTF-8 bytes
 * directly, which must number 16, 24 or 32. A bad key, padding or Base64 throws to the caller.
 */
package com.base.safe;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/ECB/PKCS5Padding，密钥为16位rdKey的UTF-8字节，密文为Base64
 */
public class AESCoder {

    public static String Decrypt(String content, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return new String(cipher.doFinal(Base64.decode(content, Base64.DEFAULT)), StandardCharsets.UTF_8);
    }
}

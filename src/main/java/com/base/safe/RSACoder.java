/*
 * Encrypts a string with an embedded RSA public key using PKCS#1 v1.5 padding. Long input is split
 * into chunks, and the cipher blocks are joined and Base64-encoded. Any failure is rethrown
 * unchecked.
 */
package com.base.safe;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA公钥加密 (RSA/ECB/PKCS1Padding, 1024位)，明文按117字节分段，密文拼接后Base64
 */
public class RSACoder {
    /**
     * Base64 of an X.509 SubjectPublicKeyInfo structure, parsed again on every call.
     */
    private static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDJQZ3Lq/ZFz/6dKA+Ed93OoohdAlolTj5gNGGC5olG08NE46rNLfswnfe2jqogAcRyKgnJSER2bKozaVewC/4By7H+zuOKbwhPmewdp17e3wCNg2GBi9GloGBMV0nZ5eRGPUQ5uax6zgrIE1HSy+zpCobzbTBwLfUVOO3w1bTJewIDAQAB";

    public static String startRSAEncode(String data) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] plain = data.getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // PKCS#1 v1.5 padding takes 11 bytes of a 128-byte block, leaving 117 for data. So 250
            // bytes go in chunks of 117, 117 and 16, giving three 128-byte blocks.
            for (int i = 0; i < plain.length; i += 117)
                out.write(cipher.doFinal(plain, i, Math.min(117, plain.length - i)));
            // NO_WRAP keeps the output on one line with no inserted newlines.
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}

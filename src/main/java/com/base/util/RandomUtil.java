/*
 * Builds random strings of letters and digits, or digits only, with SecureRandom.
 */
package com.base.util;

import java.security.SecureRandom;

/**
 * 随机字符串
 */
public class RandomUtil {
    private static final String LETTERS_NUMBERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * length位字母或数字
     */
    public static String getRandomStr(int length) {
        return random(LETTERS_NUMBERS, length);
    }

    /**
     * length位数字
     */
    public static String getRandomNumber(int length) {
        return random("0123456789", length);
    }

    private static String random(String chars, int length) {
        StringBuilder sb = new StringBuilder(length);
        // Each character is an independent, uniform pick from the alphabet. Length 0 gives "", and
        // a negative length makes the StringBuilder constructor throw.
        for (int i = 0; i < length; i++) sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return sb.toString();
    }
}

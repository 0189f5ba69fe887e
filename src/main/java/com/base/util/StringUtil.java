/*
 * Null-tolerant string checks; each pattern must match the whole string.
 */
package com.base.util;

/**
 * 字符串校验
 */
public class StringUtil {

    /**
     * null、空串或全是空白
     */
    public static boolean isEmptyString(String str) {
        // trim strips all characters up to space, so a string of spaces or tabs counts as empty.
        return str == null || str.trim().length() == 0;
    }

    /**
     * 手机号(不含区号): 6-15位数字
     */
    public static boolean isMobileNO(String str) {
        return str != null && str.matches("[0-9]{6,15}");
    }

    public static boolean isEmail(String str) {
        return str != null && str.matches("[\\w.%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");
    }

    /**
     * 密码: 6-16位字母或数字
     */
    public static boolean isPassword(String str) {
        return str != null && str.matches("[A-Za-z0-9]{6,16}");
    }
}

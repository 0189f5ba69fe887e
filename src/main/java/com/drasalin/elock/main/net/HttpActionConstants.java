/*
 * Request codes that callers pass as the what argument and get back on the listener, so one
 * listener can tell which call answered. The 10x values cover registration and password-recovery
 * requests. The 20x values cover login and the calls made after it. Every value shown is distinct.
 * Several HttpAction operations, including all TTLock calls, have no constant here, so their
 * callers supply their own codes.
 */
package com.drasalin.elock.main.net;

public class HttpActionConstants {
    public static final int ACTION_REG_SEND_SMS = 101;//获取注册验证码（手机号）
    public static final int ACTION_CHANGE_PASSWD_SEND_SMS = 102;//获取修改密码验证码（手机号）
    public static final int ACTION_CHANGE_PASSWD_SEND_EMAIL = 103;//获取修改密码验证码（邮箱）
    public static final int ACTION_REG_PHONE = 104;
    public static final int ACTION_REG_EMAIL = 105;
    public static final int ACTION_CHANGE_PASSWD = 106;

    /**
     * Login begins the 2xx range, even though it is sent before a session exists.
     */
    public static final int ACTION_LOGIN = 201;
    public static final int ACTION_LOGOUT = 202;
    public static final int ACTION_UPDATE_KEYS = 203;
    public static final int ACTION_VERIFY_USER = 204;
    public static final int ACTION_RESET_PASWD = 205;
    public static final int ACTION_SET_LOCK_1 = 206;
    public static final int ACTION_SET_LOCK_2 = 207;
    public static final int ACTION_SET_DYN_PASSWD_1 = 208;
    public static final int ACTION_SET_DYN_PASSWD_2 = 209;
    public static final int ACTION_DELETE_KEY = 210;
    public static final int ACTION_SAVE_UNLOCK_LOG = 211;//钥匙保存开锁记录
    public static final int ACTION_BATCH_SAVE_UNLOCK_LOG = 212;//多钥匙一次保存开锁记录
    public static final int ACTION_ADMIN_GET_DYN_PASSWD = 213;
    public static final int ACTION_ADMIN_SET_LOCK_NAME = 214;
    public static final int ACTION_ADMIN_SHARE_KEY = 215;
    public static final int ACTION_ADMIN_ALTER_SHARE_KEY = 216;
    public static final int ACTION_ADMIN_GET_SHARE_KEY = 217;
    public static final int ACTION_ADMIN_GET_UNLOCK_LOG = 218;
    public static final int ACTION_ADMIN_ACCREDIT_KEY = 219;
    public static final int ACTION_SHARE_USER_KEY = 220;
    public static final int ACTION_GET_OSS_KEY = 221;
    /**
     * Numbered after ACTION_GET_OSS_KEY, although it sits beside SET_LOCK_1 and SET_LOCK_2 in
     * purpose.
     */
    public static final int ACTION_SET_LOCK_0 = 222;
}

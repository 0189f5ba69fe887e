package com.drasalin.elock.receiver;

/**
 * 推送管理
 */
public class PushUtil {
}

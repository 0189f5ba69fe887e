package com.drasalin.elock.receiver;

/**
 * 友盟推送
 */
public class UMPushUtil {
}

/*
 * Holds the action string of the broadcast that tells listeners to refresh the unread-message
 * count.
 */
package com.drasalin.elock.receiver;

public class AliPushMessageReceiver {
    /**
     * 更新消息数量
     */
    public static final String UPDATE_MSG_SIZE = "updateMsgSize";
}

package com.drasalin.elock.receiver;

import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.drasalin.elock.main.data.DataManager;
import com.drasalin.elock.main.data.SharedPreferencesUtil;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;

/**
 * fcm推送，需安装google服务
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * A pushed lock message (msgUser, msgTime, msgType, equipmentId, userName, createdTime) is kept
     * for the message list and counted as unread; the home screens then refresh keys and unread mark.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        SharedPreferencesUtil.saveMsg(new JSONObject(new HashMap<String, Object>(remoteMessage.getData())));
        SharedPreferencesUtil.setLockMsgSize(DataManager.getLockMsgSize() + 1);
        sendBroadcast(new Intent("updateKey"));
        sendBroadcast(new Intent(AliPushMessageReceiver.UPDATE_MSG_SIZE));
    }
}

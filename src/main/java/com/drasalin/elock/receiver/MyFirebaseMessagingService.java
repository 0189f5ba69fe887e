/*
 * Receives FCM data messages. Every message is stored. One addressed to the signed-in account also
 * raises the unread count and posts a notification whose tap goes through
 * ShowNotificationReceiver. Two broadcasts then tell listeners to refresh.
 */
package com.drasalin.elock.receiver;

import android.content.Intent;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.alibaba.fastjson.JSONObject;
import com.drasalin.elock.R;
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
     * for the message list; one stored for the signed-in account is counted as unread and shown as
     * a notification. The home screens then refresh keys and unread mark.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The data map is copied into a fastjson object so fields can be read with getString,
        // which returns null for a missing key.
        JSONObject msg = new JSONObject(new HashMap<String, Object>(remoteMessage.getData()));
        SharedPreferencesUtil.saveMsg(msg);
        String user = msg.getString("msgUser");
        // Messages with no msgUser or msgTime, or meant for another account, are stored but
        // neither counted nor shown.
        if (user != null && msg.getString("msgTime") != null && user.equals(DataManager.getAccount())) {
            SharedPreferencesUtil.setLockMsgSize(DataManager.getLockMsgSize() + 1);
            NotificationManagerCompat manager = NotificationManagerCompat.from(this);
            manager.createNotificationChannel(new NotificationChannelCompat.Builder("lockMsg",
                    NotificationManagerCompat.IMPORTANCE_DEFAULT).setName(getString(R.string.messages)).build());
            // The notification id is the hash of msgTime, so a later message with the same msgTime
            // replaces the earlier notification. Every content intent shares one PendingIntent, so
            // all shown notifications carry the newest msgType.
            manager.notify(msg.getString("msgTime").hashCode(), new NotificationCompat.Builder(this, "lockMsg")
                    .setSmallIcon(R.mipmap.logo_2).setContentTitle(getString(R.string.app_name))
                    .setContentText(msg.getString("equipmentId")).setAutoCancel(true)
                    .setContentIntent(ShowNotificationReceiver.getPendingIntent(new Intent().putExtra("param", msg.getString("msgType"))))
                    .build());
        }
        // Sent for every message, counted or not.
        sendBroadcast(new Intent("updateKey"));
        sendBroadcast(new Intent(AliPushMessageReceiver.UPDATE_MSG_SIZE));
    }
}

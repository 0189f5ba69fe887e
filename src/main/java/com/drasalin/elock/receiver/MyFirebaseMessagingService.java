package com.drasalin.elock.receiver;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * fcm推送，需安装google服务
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

}

/*
 * Keeps the app in the foreground. onStartCommand promotes this service under an id it shares with
 * the nested helper service. Below API 18 it uses a bare Notification. Otherwise it starts the
 * helper, which calls startForeground under the same id, then stopForeground(true) to remove that
 * notification, then stopSelf. The helper's onStartCommand runs on the main thread only after this
 * one returns, so this service is already in the foreground when the notification is removed.
 */
package com.drasalin.elock.main.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.drasalin.elock.R;

/**
 * 前台保活服务
 */
public class GrayService extends Service {

    /**
     * Shared by both services; the helper's stopForeground(true) can only remove this service's
     * notification because both post under this same id.
     */
    private final static int GRAY_SERVICE_ID = 1001;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Below Android 4.3, an empty Notification is enough to enter the foreground.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            //4.3以下：直接以空Notification启动前台服务
            startForeground(GRAY_SERVICE_ID, new Notification());
        } else {
            //启动同样id的另一个service，由其调用stopForeground以隐藏notification
            Intent innerIntent = new Intent(this, GrayInnerService.class);
            startService(innerIntent);
            startForeground(GRAY_SERVICE_ID, notification(this));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The foreground notification, on the channel that Android 8 and later ask for.
     */
    static Notification notification(Service service) {
        // Creating the channel is a no-op below Android 8, and creating an existing channel again
        // only updates its name, so calling this on every start does no harm.
        NotificationManagerCompat.from(service).createNotificationChannel(new NotificationChannelCompat.Builder(
                "gray", NotificationManagerCompat.IMPORTANCE_MIN).setName(service.getString(R.string.app_name)).build());
        // Only the small icon is set, so the notification has no title or text.
        return new NotificationCompat.Builder(service, "gray").setSmallIcon(R.mipmap.logo_2).build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * 辅助服务
     * 以同样id启动前台后立即取消前台并关闭自身
     */
    public static class GrayInnerService extends Service {

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            startForeground(GRAY_SERVICE_ID, notification(this));
            stopForeground(true);
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }
}

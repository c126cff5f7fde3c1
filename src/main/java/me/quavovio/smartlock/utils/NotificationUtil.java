/*
 * Builds and posts one notification whose text is formatted with the lock name, using default
 * sound, vibration and lights, and cleared when tapped.
 */
package me.quavovio.smartlock.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import me.quavovio.smartlock.R;

public class NotificationUtil {
    public static void sendAutoUnlockedNotification(Context context, String lockName) {
        Notification notification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification_small)
                .setContentTitle(context.getString(R.string.string_515))
                .setContentText(context.getString(R.string.string_562, lockName))
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setAutoCancel(true)
                .build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed ID 0 means each call replaces a notification still showing instead of adding
        // another.
        notificationManager.notify(0,notification);
    }

}

/*
 * Registers one low-importance notification channel under a fixed id and tags notification
 * builders with that same id. Both methods use the Android 8.0 channel APIs.
 */
package com.melvalin.droid;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

final class NotificationChannelCompat {
    /**
     * Both methods share this id, so notifications built with setChannel land in the channel that
     * create registers.
     */
    private static final String CHANNEL = "shiro_vpn";

    static void create(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(
                new NotificationChannel(CHANNEL, "Shiro VPN",
                        NotificationManager.IMPORTANCE_LOW));
    }

    static void setChannel(Notification.Builder builder) {
        builder.setChannelId(CHANNEL);
    }
}

package com.velrotor.amaptrack.loc.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.alibaba.fastjson.JSONObject;

/**
 * Builds the notification that the location client shows while it locates in the background.
 */
public class NotificationUtil {

    private static final String CHANNEL_ID = "amap_track_background_location";

    /**
     * Reads "title" and "content" from notificationInfo; a null object or a missing key leaves
     * that text unset. The small icon is the app's own.
     */
    public static Notification buildNotification(Context context, JSONObject notificationInfo) {
        Notification.Builder builder;
        // Channels exist from API 26; there a notification is posted only through a channel, so
        // the channel is created before the builder names it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists keeps the user's settings for it, so
            // calling this on every build does not reset them.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Background location",
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        if (notificationInfo != null) {
            builder.setContentTitle(notificationInfo.getString("title"));
            builder.setContentText(notificationInfo.getString("content"));
        }
        // The system rejects a notification with no small icon, so one is always set.
        builder.setSmallIcon(context.getApplicationInfo().icon);
        return builder.build();
    }
}

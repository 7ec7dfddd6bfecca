/*
 * Builds the minimum-priority ongoing notification the audit logger needs for startForeground,
 * with a title but no body text. createNotification registers the channel, picks the builder by
 * API level and returns the notification without posting it. Tapping it opens TbsActivityMain.
 */
package com.quavero.poweralarm.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.quavero.poweralarm.R;
import com.quavero.poweralarm.TbsActivityMain;

/**
 * Ongoing notification that the audit logger shows while it runs in the foreground.
 */
public class TbsNotificationLogging extends TbsNotificationBase {

    /**
     * Kept apart from the charge-watch channel so the logging notification can have its own
     * minimum importance.
     */
    private static final String CHANNEL_ID_LOGGING = "TbsAuditLogger-Logging1";

    public static int getNotificationId() {
        return NOTIFICATION_ID_LOGGING;
    }

    /**
     * Builds the notification without posting it; the logger passes it to startForeground. Nothing
     * is logged here, since logging would queue another record for the logger itself.
     */
    public Notification createNotification(Context aContext) {
        Intent intent = new Intent(aContext.getApplicationContext(), TbsActivityMain.class);

        // Its own request code keeps this PendingIntent apart from the charge-watch one, which
        // targets the same activity; with FLAG_UPDATE_CURRENT, repeated calls reuse it.
        PendingIntent contentIntent = PendingIntent.getActivity(aContext.getApplicationContext(), NOTIFICATION_PENDINGINTENT_REQUEST_CODE_LOGGING,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String title = aContext.getResources().getString(R.string.tbs_notification_logging_title);

        // The channel is registered on every call, before the builder names it; registering the
        // same id again just updates the existing channel.
        createNotificationChannel(aContext, title);

        boolean isLollipop = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(aContext.getApplicationContext(), CHANNEL_ID_LOGGING);
        } else {
            // Below O, PRIORITY_MIN stands in for the channel's IMPORTANCE_MIN.
            builder = new Notification.Builder(aContext.getApplicationContext()).setPriority(Notification.PRIORITY_MIN);
        }

        // Ongoing and not auto-cancelled so it stays for as long as the logger is in the
        // foreground.
        return builder.setContentTitle(title).setSmallIcon(isLollipop ? R.mipmap.ic_silhouette : R.drawable.ic_notify).setOngoing(true)
                .setAutoCancel(false).setWhen(System.currentTimeMillis()).setContentIntent(contentIntent).setTicker(title).build();
    }

    /**
     * The title passed in becomes the channel description; below O this method does nothing.
     */
    private void createNotificationChannel(Context aContext, String aDescription) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID_LOGGING, CHANNEL_NAME, NotificationManager.IMPORTANCE_MIN);

            notificationChannel.setDescription(aDescription);
            NotificationManager notificationManager = aContext.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }
}

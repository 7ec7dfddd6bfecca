/*
 * Builds the ongoing notification shown while an alarm is sounding and returns it to the caller
 * instead of posting it. getNotificationId() supplies NOTIFICATION_ID_ALARM_SOUNDING (root + 9),
 * which is separate from the alarm-enabled id, so both can be shown at once. The flow matches the
 * alarm-enabled notification: register the channel on Android O and later, log, and then build on
 * the builder for the API level. Title, body and ticker all use one string resource, and a tap
 * opens TbsActivityMain.
 */
package com.quavero.poweralarm.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import com.quavero.poweralarm.R;
import com.quavero.poweralarm.TbsActivityMain;

public class TbsNotificationAlarmSounding extends TbsNotificationBase {

    /**
     * Separate channel id, so users can adjust this channel apart from the enabled and sounded
     * ones.
     */
    private static final String CHANNEL_ID_ALARM_SOUNDING = "TbsPowerAlarm-AlarmSounding1";

    public static int getNotificationId() {
        return NOTIFICATION_ID_ALARM_SOUNDING;
    }

    public Notification createNotification(Context aContext) {
        Intent intent = new Intent(aContext.getApplicationContext(), TbsActivityMain.class);

        // Same request code and intent as the other alarm notifications, so the same PendingIntent
        // is reused and updated.
        PendingIntent contentIntent = PendingIntent.getActivity(aContext.getApplicationContext(), NOTIFICATION_PENDINGINTENT_REQUEST_CODE,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap largeIcon = BitmapFactory.decodeResource(aContext.getResources(), R.mipmap.ic_launcher);

        String body = aContext.getResources().getString(R.string.tbs_notification_alarmsounding_title);
        String ticker = aContext.getResources().getString(R.string.tbs_notification_alarmsounding_title);

        Notification notification = null;

        // Must run before a notification is posted on the channel on O and later, and it is
        // harmless to repeat.
        createNotificationChannel(aContext);

        info(aContext, "createNotification()", "Showing alarm sounded notification.");

        boolean isLollipop = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);

        // Ongoing and not auto-cancelled in both branches, so the notification stays until code
        // cancels it by its id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new Notification.Builder(aContext.getApplicationContext(), CHANNEL_ID_ALARM_SOUNDING)
                    .setContentTitle(aContext.getResources().getString(R.string.tbs_notification_alarmsounding_title)).setContentText(body)
                    .setLargeIcon(largeIcon).setSmallIcon(isLollipop ? R.mipmap.ic_silhouette : R.drawable.ic_notify).setOngoing(true)
                    .setAutoCancel(false).setWhen(System.currentTimeMillis()).setContentIntent(contentIntent).setTicker(ticker).build();
        } else {
            // Below O there is no channel, so PRIORITY_LOW and the red 200/100 ms light are set on
            // the builder itself.
            notification = new Notification.Builder(aContext.getApplicationContext())
                    .setContentTitle(aContext.getResources().getString(R.string.tbs_notification_alarmsounding_title)).setContentText(body)
                    .setLargeIcon(largeIcon).setSmallIcon(isLollipop ? R.mipmap.ic_silhouette : R.drawable.ic_notify).setOngoing(true)
                    .setPriority(Notification.PRIORITY_LOW).setAutoCancel(false).setWhen(System.currentTimeMillis()).setContentIntent(contentIntent)
                    .setLights(Color.RED, 200, 100).setTicker(ticker).build();
        }

        return notification;
    }

    /**
     * Does nothing below O. It is skipped quietly if no NotificationManager is returned.
     */
    private void createNotificationChannel(Context aContext) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID_ALARM_SOUNDING, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);

            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setDescription(aContext.getResources().getString(R.string.tbs_alarm_sounding));
            NotificationManager notificationManager = aContext.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

}

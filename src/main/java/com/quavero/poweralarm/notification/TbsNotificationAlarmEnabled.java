/*
 * Builds the ongoing notification shown while an alarm is enabled and returns it rather than
 * posting it, with getNotificationId() supplying the id to post it under. Each call first
 * registers its channel on Android O and later, logs through the base class's info(), and then
 * builds the notification on one of two builder paths chosen by API level. Tapping the
 * notification opens TbsActivityMain. It is ongoing and not auto-cancelled, so it stays up until
 * code cancels it.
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

/**
 * TbsPowerAlarm notification that alerts the user that an alarm is enabled.
 * 
 */
public class TbsNotificationAlarmEnabled extends TbsNotificationBase {

    /**
     * Android keeps a channel's settings once it is created, so changes to the channel settings
     * below only reach existing installs under a new id.
     */
    private static final String CHANNEL_ID_ALARM_ENABLED = "TbsPowerAlarm-AlarmEnabled1";

    /**
     * Gives the shared base NOTIFICATION_ID (root + 1), which is distinct from the alarm-sounding
     * and charge-complete ids.
     */
    public static int getNotificationId() {
        return NOTIFICATION_ID;
    }

    public Notification createNotification(Context aContext) {
        Intent intent = new Intent(aContext.getApplicationContext(), TbsActivityMain.class);

        // Uses the same request code and the same activity intent as the alarm-sounded and
        // alarm-sounding notifications, so all three resolve to one PendingIntent;
        // FLAG_UPDATE_CURRENT keeps that one and refreshes its extras.
        PendingIntent contentIntent = PendingIntent.getActivity(aContext.getApplicationContext(), NOTIFICATION_PENDINGINTENT_REQUEST_CODE,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap largeIcon = BitmapFactory.decodeResource(aContext.getResources(), R.mipmap.ic_launcher);

        String body = aContext.getResources().getString(R.string.tbs_notification_alarmstate_action);
        String ticker = aContext.getResources().getString(R.string.tbs_notification_alarmstate_title);

        Notification notification = null;

        // On O and later the channel must exist before a notification on it is posted; creating an
        // existing channel again does not reset it, so this runs on every call.
        createNotificationChannel(aContext);

        info(aContext, "createNotification()", "Showing alarm enabled notification.");

        // Picks the silhouette mipmap as the small icon from API 21 on and the older drawable
        // below it; in the O branch this is always true.
        boolean isLollipop = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);

        // From O on, priority comes from the channel's IMPORTANCE_LOW, so only the pre-O branch
        // sets PRIORITY_LOW on the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new Notification.Builder(aContext.getApplicationContext(), CHANNEL_ID_ALARM_ENABLED)
                    .setContentTitle(aContext.getResources().getString(R.string.tbs_notification_alarmstate_title)).setContentText(body)
                    .setLargeIcon(largeIcon).setSmallIcon(isLollipop ? R.mipmap.ic_silhouette : R.drawable.ic_notify).setOngoing(true)
                    .setAutoCancel(false).setWhen(System.currentTimeMillis()).setContentIntent(contentIntent).setTicker(ticker).build();
        } else {
            notification = new Notification.Builder(aContext.getApplicationContext())
                    .setContentTitle(aContext.getResources().getString(R.string.tbs_notification_alarmstate_title)).setContentText(body)
                    .setLargeIcon(largeIcon).setSmallIcon(isLollipop ? R.mipmap.ic_silhouette : R.drawable.ic_notify).setOngoing(true)
                    .setPriority(Notification.PRIORITY_LOW).setAutoCancel(false).setWhen(System.currentTimeMillis()).setContentIntent(contentIntent)
                    .setTicker(ticker).build();
        }

        return notification;
    }

    /**
     * Does nothing below O. If no NotificationManager is returned, the channel is skipped without
     * an error.
     */
    private void createNotificationChannel(Context aContext) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID_ALARM_ENABLED, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);

            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setDescription(aContext.getResources().getString(R.string.tbs_alarm_enabled));
            NotificationManager notificationManager = aContext.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }
}

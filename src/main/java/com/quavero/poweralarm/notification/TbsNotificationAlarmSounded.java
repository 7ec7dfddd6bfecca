/*
 * Posts a one-off notification each time an alarm has sounded, stamped with the current time,
 * instead of returning it to the caller. The body and ticker both end with the time from
 * formatNow(). Each post uses a fixed tag and an id from setupNotificationId(), which changes
 * every second, so later soundings add new entries instead of replacing earlier ones. The
 * notification is not ongoing and is auto-cancelled, so it clears when tapped, and the tap opens
 * TbsActivityMain. On Android O and later its channel is registered before building.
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TbsNotificationAlarmSounded extends TbsNotificationBase {

    /**
     * Paired with the time-based id at notify(), this tag keeps these entries apart from
     * notifications posted without a tag that might share a numeric id.
     */
    private static final String NOTIFICATION_TAG_ALARM_SOUNDED = "TbsAlarmStateSounded";

    private static final String CHANNEL_ID_ALARM_SOUNDED = "TbsPowerAlarm-AlarmSounded1";

    /**
     * Throws IllegalArgumentException when no NotificationManager is available; this check runs
     * before the channel is created and before anything is logged.
     */
    public void notifyAlarmSounded(Context aContext) {

        Intent intent = new Intent(aContext.getApplicationContext(), TbsActivityMain.class);

        // Shares its request code and intent with the alarm-enabled and alarm-sounding
        // notifications, so it yields the same PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(aContext.getApplicationContext(), NOTIFICATION_PENDINGINTENT_REQUEST_CODE,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap largeIcon = BitmapFactory.decodeResource(aContext.getResources(), R.mipmap.ic_launcher);
        NotificationManager notificationManager = (NotificationManager) aContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (null == notificationManager) {
            throw new IllegalArgumentException("NotificationManager is null");
        }

        // formatNow() is called separately for the body and for the ticker.
        String body = aContext.getResources().getString(R.string.tbs_notification_alarmstate_actionsounded) + " " + formatNow();
        String ticker = aContext.getResources().getString(R.string.tbs_notification_alarmstate_actionsounded) + " " + formatNow();

        Notification notification = null;

        createNotificationChannel(aContext);

        info(aContext, "notifyAlarmSounded()", "Showing alarm sounded notification.");

        boolean isLollipop = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);

        // In the O branch, light and priority come from the channel. The pre-O branch sets
        // PRIORITY_LOW and a red light, 200 ms on and 100 ms off, directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new Notification.Builder(aContext.getApplicationContext(), CHANNEL_ID_ALARM_SOUNDED)
                    .setContentTitle(aContext.getResources().getString(R.string.tbs_notification_alarmstate_titleactionsounded)).setContentText(body)
                    .setLargeIcon(largeIcon).setSmallIcon(isLollipop ? R.mipmap.ic_silhouette : R.drawable.ic_notify).setOngoing(false)
                    .setAutoCancel(true).setWhen(System.currentTimeMillis()).setContentIntent(contentIntent).setTicker(ticker).build();
        } else {
            notification = new Notification.Builder(aContext.getApplicationContext())
                    .setContentTitle(aContext.getResources().getString(R.string.tbs_notification_alarmstate_titleactionsounded)).setContentText(body)
                    .setLargeIcon(largeIcon).setSmallIcon(isLollipop ? R.mipmap.ic_silhouette : R.drawable.ic_notify).setOngoing(false)
                    .setPriority(Notification.PRIORITY_LOW).setAutoCancel(true).setWhen(System.currentTimeMillis()).setContentIntent(contentIntent)
                    .setLights(Color.RED, 200, 100).setTicker(ticker).build();
        }

        // With a fixed tag, the id alone decides whether this post replaces an earlier one, which
        // happens only when both fall in the same second.
        notificationManager.notify(NOTIFICATION_TAG_ALARM_SOUNDED, setupNotificationId(), notification);
    }

    /**
     * Whole seconds since the epoch, reduced modulo Integer.MAX_VALUE so the cast cannot overflow.
     * For example, 1,700,000,000,123 ms gives 1,700,000,000 s, which is below 2,147,483,647 and is
     * kept unchanged.
     */
    private int setupNotificationId() {
        Date now = new Date();
        return (int) (now.getTime() / 1000L % Integer.MAX_VALUE);
    }

    /**
     * Builds a new formatter on each call, so no formatter state is shared. Hour, minute and
     * second are not zero-padded, so 9:05:03 in the morning prints as "9:5:3 AM", followed by " on
     * " and the month, day and year in US English.
     */
    private String formatNow() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("h:m:s a 'on' MMM d, yyyy", Locale.US);
        Date now = new Date();
        return dateFormat.format(now);
    }

    /**
     * Same setup as the other alarm channels, under its own id; does nothing below O or when no
     * NotificationManager is returned.
     */
    private void createNotificationChannel(Context aContext) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID_ALARM_SOUNDED, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);

            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setDescription(aContext.getResources().getString(R.string.tbs_alarm_sounded));
            NotificationManager notificationManager = aContext.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

}

/*
 * Builds the low-priority ongoing notification that shows the battery charge being watched and
 * whether power is connected. showChargeWatchNotification registers the channel and then hands
 * over to updateChargeWatchNotification, which callers reuse for each refresh. Both return a
 * Notification for the caller to post under getNotificationId(). Every build opens TbsActivityMain
 * when tapped, through one PendingIntent request code.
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
import com.quavero.poweralarm.model.TbsPowerState;

/**
 * Ongoing notification of the charge-complete service: the battery charge it watches and whether
 * power is connected. The caller posts it under getNotificationId().
 */
public class TbsNotificationChargeWatch extends TbsNotificationBase {

    /**
     * Used both to register the channel and to build on Android O and later; the two uses must
     * match or the notification has no channel to go to.
     */
    private static final String CHANNEL_ID_CHARGE_WATCH = "TbsChargeCompleteService-ChargeWatch1";

    public static int getNotificationId() {
        return NOTIFICATION_ID_CHARGEWATCH;
    }

    /**
     * The first notification, for startForeground; the channel is created before it.
     */
    public Notification showChargeWatchNotification(Context aContext, TbsPowerState aPowerState) {
        // Registers the channel before the first build, since on O and later a notification naming
        // an unregistered channel is not shown; registering an existing id again only updates it.
        createNotificationChannel(aContext);

        info(aContext, "showChargeWatchNotification()", "Showing charge watch notification.");

        return updateChargeWatchNotification(aContext, aPowerState);
    }

    /**
     * A new notification with the charge of aPowerState, e.g. "45% Connected".
     */
    public Notification updateChargeWatchNotification(Context aContext, TbsPowerState aPowerState) {
        Intent intent = new Intent(aContext.getApplicationContext(), TbsActivityMain.class);

        // A fixed request code with FLAG_UPDATE_CURRENT makes each refresh reuse one PendingIntent
        // rather than create another.
        PendingIntent contentIntent = PendingIntent.getActivity(aContext.getApplicationContext(), NOTIFICATION_PENDINGINTENT_REQUEST_CODE_CHARGEWATCH,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String title = aContext.getResources().getString(R.string.tbs_notification_chargewatch_title);
        // The charge is scaled by ONE_HUNDRED and rounded, so a scaled value of 45.6 shows as 46,
        // followed by the connected or disconnected text, e.g. 46% Connected.
        String body = Math.round(aPowerState.getBatteryChargePercent() * ONE_HUNDRED) + "% "
                + aContext.getResources().getString(aPowerState.isPowerConnected() ? R.string.tbs_content_poweralarm_connected : R.string.tbs_content_poweralarm_disconnected);

        boolean isLollipop = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);

        Notification.Builder builder;
        // Before O there are no channels, so the low priority is set on the builder instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(aContext.getApplicationContext(), CHANNEL_ID_CHARGE_WATCH);
        } else {
            builder = new Notification.Builder(aContext.getApplicationContext()).setPriority(Notification.PRIORITY_LOW);
        }

        // Ongoing and not auto-cancelled so the user cannot clear it while the watch runs;
        // only-alert-once keeps repeated updates silent after the first.
        return builder.setContentTitle(title).setContentText(body).setSmallIcon(isLollipop ? R.mipmap.ic_silhouette : R.drawable.ic_notify)
                .setOngoing(true).setAutoCancel(false).setOnlyAlertOnce(true).setWhen(System.currentTimeMillis()).setContentIntent(contentIntent)
                .setTicker(title).build();
    }

    /**
     * Does nothing below O; if the NotificationManager is unavailable the channel is skipped
     * without error.
     */
    private void createNotificationChannel(Context aContext) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID_CHARGE_WATCH, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setDescription(aContext.getResources().getString(R.string.tbs_notification_chargewatch_title));
            NotificationManager notificationManager = aContext.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }
}

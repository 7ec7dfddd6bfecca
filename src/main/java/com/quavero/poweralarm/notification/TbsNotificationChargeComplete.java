/*
 * Posts a notification telling the user that charging is complete. It vibrates in the shared
 * pattern and is dismissed when tapped, which opens TbsActivityMain. It is always posted under one
 * fixed tag and id, so a newer post replaces any earlier one still shown. On Android O and later
 * it uses its own high-importance channel. Below O the builder sets PRIORITY_MAX directly. Its
 * PendingIntent uses a request code of its own, so it stays separate from the alarm notifications'
 * shared PendingIntent.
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
import android.os.Build;

import com.quavero.poweralarm.R;
import com.quavero.poweralarm.TbsActivityMain;

/**
 * Show charging is complete notification to the users.
 * 
 */
public class TbsNotificationChargeComplete extends TbsNotificationBase {

    private static final String NOTIFICATION_TAG_CHARGECOMPLETE = "TbsChargeComplete";
    /**
     * Android fixes a channel's importance once it is created, so a change to the IMPORTANCE_HIGH
     * setting below only takes effect under a different channel id.
     */
    private static final String CHANNEL_ID_CHARGE_COMPLETE = "TbsChargeCompleteService-ChargeComplete2";

    /**
     * Throws IllegalArgumentException when no NotificationManager is available. This happens
     * before the channel is created or anything is logged, so a failed call leaves no trace.
     */
    public void showChargeCompleteNotification(final Context aContext) {
        NotificationManager notificationManager = (NotificationManager) aContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (null == notificationManager) {
            throw new IllegalArgumentException("aNotificationManager is nul");
        }

        Bitmap largeIcon = BitmapFactory.decodeResource(aContext.getResources(), R.mipmap.ic_launcher);

        // Must come before notify() so that the channel exists on O and later; repeating it for an
        // existing id does not reset that channel.
        createNotificationChannel(aContext);

        String title = aContext.getResources().getString(R.string.tbs_notification_chargecomplete_title);
        String body = aContext.getResources().getString(R.string.tbs_notification_chargecomplete_action);

        info(aContext, "showChargeCompleteNotification()", "Showing charge complete notification.");

        boolean isLollipop = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);

        String ticker = aContext.getResources().getString(R.string.tbs_notification_chargecomplete_title);
        // In this branch, importance comes from the IMPORTANCE_HIGH channel rather than from the
        // builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification n = new Notification.Builder(aContext.getApplicationContext(), CHANNEL_ID_CHARGE_COMPLETE).setContentTitle(title)
                    .setContentText(body).setLargeIcon(largeIcon).setSmallIcon(isLollipop ? R.mipmap.ic_silhouette : R.drawable.ic_notify)
                    .setOngoing(false).setAutoCancel(true).setWhen(System.currentTimeMillis()).setVibrate(VIBRATE_PATTERN)
                    .setContentIntent(setupChargeCompletePendingIntent(aContext)).setTicker(ticker).build();

            // The fixed tag and id mean repeated completions update a single notification.
            notificationManager.notify(NOTIFICATION_TAG_CHARGECOMPLETE, NOTIFICATION_ID_CHARGECOMPLETE, n);
        } else {
            // Below O there are no channels, so PRIORITY_MAX is set here to rank the notification
            // high.
            Notification n = new Notification.Builder(aContext.getApplicationContext()).setContentTitle(title).setContentText(body)
                    .setLargeIcon(largeIcon).setSmallIcon(isLollipop ? R.mipmap.ic_silhouette : R.drawable.ic_notify).setOngoing(false)
                    .setPriority(Notification.PRIORITY_MAX).setAutoCancel(true).setWhen(System.currentTimeMillis()).setVibrate(VIBRATE_PATTERN)
                    .setContentIntent(setupChargeCompletePendingIntent(aContext)).setTicker(ticker).build();

            notificationManager.notify(NOTIFICATION_TAG_CHARGECOMPLETE, NOTIFICATION_ID_CHARGECOMPLETE, n);
        }

    }

    /**
     * Returns the PendingIntent for a tap that opens TbsActivityMain. Its request code (root + 4)
     * differs from the alarm notifications' code, so this PendingIntent is not shared with theirs.
     */
    private PendingIntent setupChargeCompletePendingIntent(Context aContext) {
        Intent intentChargeCompleteClick = new Intent(aContext.getApplicationContext(), TbsActivityMain.class);

        PendingIntent piChargeCompleteContentIntent = PendingIntent.getActivity(aContext.getApplicationContext(),
                NOTIFICATION_PENDINGINTENT_REQUEST_CODE_CHARGECOMPLETE, intentChargeCompleteClick, PendingIntent.FLAG_UPDATE_CURRENT);
        return piChargeCompleteContentIntent;
    }

    /**
     * Unlike the alarm channels, this one sets no light. It does nothing below O or when no
     * NotificationManager is returned.
     */
    private void createNotificationChannel(Context aContext) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID_CHARGE_COMPLETE, CHANNEL_NAME, importance);
            notificationChannel
                    .setDescription(aContext.getResources().getString(R.string.tbs_notification_channel_description_chargingiscomplete));

            NotificationManager notificationManager = aContext.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

}

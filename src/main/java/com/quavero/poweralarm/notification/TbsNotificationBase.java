/*
 * Holds the ids, channel name, vibration pattern and logging that the notification subclasses
 * share. All notification ids and PendingIntent request codes are fixed offsets from one root
 * value, so they stay distinct from each other. info() and error() write to logcat under the
 * subclass's simple name plus the given tag. They also forward to TbsAuditLogger whenever the
 * log-activity preference is on, reading the default SharedPreferences on each call.
 */
package com.quavero.poweralarm.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;

import com.quavero.poweralarm.app.TbsApplication;
import com.quavero.poweralarm.log.TbsAuditLogger;

/**
 * Abstract base class for displaying a notification.
 * 
 */
public abstract class TbsNotificationBase {

    /**
     * A single display name shared by every channel; channels are told apart only by their ids.
     */
    protected static final CharSequence CHANNEL_NAME = "Power Alarm Service";

    public static final float ONE_HUNDRED = 100f;

    /**
     * With a root of 9756595, the ids and request codes below become 9756596, 9756597, 9756598,
     * 9756599, 9756600, 9756601, 9756604, 9756605 and 9756606, which are all different.
     */
    private static final int NOTIFICATION_ID_ROOT = 9756595;
    protected static final int NOTIFICATION_ID = NOTIFICATION_ID_ROOT + 1;
    protected static final int NOTIFICATION_PENDINGINTENT_REQUEST_CODE = NOTIFICATION_ID + 1;

    protected static final int NOTIFICATION_ID_CHARGECOMPLETE = NOTIFICATION_ID_ROOT + 3;
    protected static final int NOTIFICATION_PENDINGINTENT_REQUEST_CODE_CHARGECOMPLETE = NOTIFICATION_ID_CHARGECOMPLETE + 1;

    protected static final int NOTIFICATION_ID_CHARGEWATCH = NOTIFICATION_ID_ROOT + 5;
    protected static final int NOTIFICATION_PENDINGINTENT_REQUEST_CODE_CHARGEWATCH = NOTIFICATION_ID_CHARGEWATCH + 1;

    protected static final int NOTIFICATION_ID_ALARM_SOUNDING = NOTIFICATION_ID_ROOT + 9;

    protected static final int NOTIFICATION_ID_LOGGING = NOTIFICATION_ID_ROOT + 10;
    protected static final int NOTIFICATION_PENDINGINTENT_REQUEST_CODE_LOGGING = NOTIFICATION_ID_LOGGING + 1;

    /**
     * Android's vibrate pattern form: the first value is a delay of 0, and then on and off times
     * alternate, giving three 500 ms buzzes separated by 150 ms pauses.
     */
    protected static final long[] VIBRATE_PATTERN = {0, 500, 150, 500, 150, 500};
    private static final long VIBRATE_PATTERN_ON = 500;
    private static final long VIBRATE_PATTERN_OFF = 150;

    protected Resources getResources(final Context aContext) {
        return aContext.getResources();
    }

    /**
     * Logcat always gets the message; the audit log gets it only when isLogActivity() is true.
     */
    protected void info(Context aContext, String aTag, String aMessage) {
        Log.i(getClassname() + " " + aTag, aMessage);
        if (isLogActivity(aContext)) {
            TbsAuditLogger.logInfo(aContext, getClassNameTbs(), aTag, aMessage);
        }
    }

    protected void error(Context aContext, String aTag, String aMessage) {
        Log.e(getClassname() + " " + aTag, aMessage);
        if (isLogActivity(aContext)) {
            TbsAuditLogger.logError(aContext, getClassNameTbs(), aTag, aMessage);
        }
    }

    /**
     * Uses the runtime class, so a subclass logs under its own name. For example,
     * "com.quavero.poweralarm.notification.TbsNotificationChargeComplete" becomes
     * "TbsNotificationChargeComplete".
     */
    private String getClassname() {
        String fullClassName = getClass().getName();
        return fullClassName.substring(fullClassName.lastIndexOf('.') + 1);
    }

    protected SharedPreferences getSharedPreferences(Context aContext) {
        return PreferenceManager.getDefaultSharedPreferences(aContext);
    }

    /**
     * When the preference has never been stored, TbsApplication.PREFERENCE_NAME_LOG_ACTIVITY_TRUE
     * decides the result.
     */
    private boolean isLogActivity(Context aContext) {
        return getSharedPreferences(aContext).getBoolean(TbsApplication.PREFERENCE_NAME_LOG_ACTIVITY, TbsApplication.PREFERENCE_NAME_LOG_ACTIVITY_TRUE);
    }

    /**
     * Gives the same result as getClassname(); it supplies the class name to the audit logger.
     */
    private String getClassNameTbs() {
        String fullClassName = getClass().getName();
        return fullClassName.substring(fullClassName.lastIndexOf('.') + 1);
    }

}

/*
 * Shared base for the app's broadcast receivers, supplying preference reads and a logging layer.
 * debug, info and error all write to Logcat, tagged with the runtime subclass name plus the method
 * name. Each message is prefixed with a per-instance traceid, so lines from one receiver instance
 * can be grouped. When the log-activity preference is on, the same message is also passed to
 * TbsAuditLogger. Debug output is written at all only when TbsApplication.isDebugStatic() is true.
 */
package com.quavero.poweralarm.receiver.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;

import com.quavero.poweralarm.app.TbsApplication;
import com.quavero.poweralarm.app.TbsApplicationBase;
import com.quavero.poweralarm.log.TbsAuditLogger;

public abstract class TbsBroadcastReceiverBase extends BroadcastReceiver {

    /**
     * Holds the construction time in milliseconds. Two instances created within the same
     * millisecond share the same id.
     */
    private long traceid = 0;

    public TbsBroadcastReceiverBase() {
        traceid = System.currentTimeMillis();
    }


    protected Resources getResources(Context context) {
        return context.getResources();
    }

    protected SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Subclasses call this to decide whether to act; a missing key yields the default constant
     * from TbsApplication.
     */
    protected boolean isAlarmEnabled(Context context){
        return getSharedPreferences(context).getBoolean(TbsApplication.PREFERENCE_NAME_ALARM_ENABLED, TbsApplication.PREFERENCE_NAME_ALARM_ENABLED_FALSE);
    }

    /**
     * Routed through debug, so nothing is printed unless debug mode is on. Fields that are unset
     * appear as "null" in the text.
     */
    protected void dumpIntent(Context context, String methodName, Intent intent) {
        debug(context, methodName, "Intent action=" + intent.getAction() +
                ", dataString=" + intent.getDataString() +
                ", flags=" + intent.getFlags() +
                ", package=" + intent.getPackage() +
                ", scheme=" + intent.getScheme() +
                ", type=" + intent.getType()+".");

    }
    /**
     * A null context returns false, so the logging methods skip the audit logger instead of
     * failing in getSharedPreferences. Otherwise a missing key uses the ..._TRUE default constant.
     */
    protected boolean isLogActivity(Context context) {
        return context!=null? getSharedPreferences(context).getBoolean(TbsApplication.PREFERENCE_NAME_LOG_ACTIVITY, TbsApplication.PREFERENCE_NAME_LOG_ACTIVITY_TRUE):false;
    }

    protected boolean isDebug() {
        return TbsApplication.isDebugStatic();
    }

    protected void debug(Context context, String methodName, String message) {
        // When debug is off, both the Logcat line and the audit entry are skipped.
        if (TbsApplication.isDebugStatic()) {
            Log.d(getClassnameTbs() + " " + methodName, traceid + "," + message);
            if (isLogActivity(context)) {
                TbsAuditLogger.logDebug(context, getClassnameTbs(), methodName, message);
            }
        }
    }

    protected void info(Context context, String methodName, String message) {
        Log.i(getClassnameTbs() + " " + methodName, traceid + "," + message);
        if (isLogActivity(context)) {
            TbsAuditLogger.logInfo(context, getClassnameTbs(), methodName, message);
        }
    }

    /**
     * Both overloads format the exception into a message and delegate to the four-argument form.
     * Java picks this one for Exception arguments and the Throwable one for anything else, and the
     * result is the same.
     */
    protected void error(Context context, String methodName, Exception e) {
        error(context, methodName, TbsApplicationBase.formatLogException(e), e);
    }

    protected void error(Context context, String methodName, Throwable e) {
        error(context, methodName, TbsApplicationBase.formatLogException(e), e);
    }

    protected void error(Context context, String methodName, String message, Throwable e) {
        Log.e(getClassnameTbs() + " " + methodName, traceid + "," + message);
        // The throwable is null when a caller supplies its own message, so a stack trace goes to
        // standard error only for real failures.
        if (e != null) {
            e.printStackTrace();
        }
        // The audit log receives only the message text, never the stack trace.
        if (isLogActivity(context)) {
            TbsAuditLogger.logError(context, getClassnameTbs(), methodName, message);
        }
    }

    protected String getClassnameTbs(){
        // uses the runtime subclass name, e.g.
        // "com.quavero.poweralarm.receiver.TbsBootCompleteReceiver" gives "TbsBootCompleteReceiver";
        // with no package, lastIndexOf is -1 and the whole name is kept.
        final String fqcn = getClass().getName();
        return fqcn.substring(fqcn.lastIndexOf('.') + 1);
    }

}

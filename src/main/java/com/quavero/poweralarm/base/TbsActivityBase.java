/*
 * Base activity that gates every screen behind the terms-of-use check and gives subclasses shared
 * helpers for preferences, API-level tests and logging. onCreate compares the agreed terms value
 * stored in default shared preferences with the application version, and sends the user to
 * TbsActivityTermsAgree when they differ. The logging methods write to logcat with the tag
 * "ClassName method". When the log-activity preference is on, they also queue the same text into
 * TbsAuditLogger, which appends it to a file.
 */
package com.quavero.poweralarm.base;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.quavero.poweralarm.TbsActivityTermsAgree;
import com.quavero.poweralarm.app.TbsApplication;
import com.quavero.poweralarm.app.TbsApplicationBase;
import com.quavero.poweralarm.app.TbsLogLogger;
import com.quavero.poweralarm.log.TbsAuditLogger;

//----------------------------------------------------------------------------------------------------------------------------------------------------
public abstract class TbsActivityBase extends AppCompatActivity implements TbsLogLogger
{
    public static final int TOAST_GRAVITY_CENTER = Gravity.CENTER;
    public static final int TOAST_Y_OFFSET = -50;

    //------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(final Bundle pSavedInstanceState)
    {
        // The banner lines are only wanted in debug mode; debug() would drop them anyway, so the
        // check just skips three calls.
        if (isDebug()) {
            debug("onCreate()", ".");
            debug("onCreate()", "onCreate BASE STARTED.");
            debug("onCreate()", ".");
        }

        super.onCreate(pSavedInstanceState);

        // The check runs after super.onCreate(), so the activity is fully created before finish()
        // is called on it.
        if (!isAgreedToTerms()) {
            info("onCreateInitComplete()", "User has not agreed, starting TbsActivityTermsAgree.");
            // finish() does not stop the subclass's own onCreate, which keeps running after
            // super.onCreate() returns, so subclasses still reach their setup code on this path.
            startActivity(new Intent(this, TbsActivityTermsAgree.class));
            finish();
        }

        // Left outside the isDebug() test because debug() makes the same check itself.
        debug("onCreate()", "onCreate BASE ENDED.");
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(final MenuItem pItem)
    {
        boolean result = false;

        // android.R.id.home is the action bar Up button; it simply finishes this activity and
        // returns the event as handled, instead of navigating to a declared parent.
        if (pItem.getItemId() == android.R.id.home) {
            result = true;
            finish();
        }
        else {
            result = super.onOptionsItemSelected(pItem);
        }

        return result;
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------
    protected boolean isSmsApp()
    {
        return (TbsApplication.PACKAGE_NAME_SMSAPP.equals(getPackageName()));
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------
    protected SharedPreferences getSharedPreferences()
    {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------
    protected boolean isAgreedToTerms()
    {
        // The stored value is the application version at which the user agreed, with 0 meaning
        // never. With version 12 and stored 11, this is false and the terms screen is shown again,
        // so a new version asks for agreement again.
        return (TbsApplication.getVersionStatic() == getSharedPreferences().getInt(TbsApplication.PREFERENCE_NAME_TERMS_OF_AGREEMENT, 0));
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------
    protected boolean isNotNullAndNotBlank(final String pString)
    {
        // Only the length is tested, so a string of spaces such as "  " counts as not blank.
        return ((pString != null) && (pString.length() > 0));
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------
    protected boolean isNullOrBlank(final String pString)
    {
        return ((pString == null) || (pString.length() == 0));
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------
    protected boolean isDebug()
    {
        return TbsApplication.isDebugStatic();
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------
    private boolean isLogActivity()
    {
        // When the preference has never been set, the default given by
        // PREFERENCE_NAME_LOG_ACTIVITY_TRUE decides whether audit file logging happens.
        return getSharedPreferences().getBoolean(TbsApplication.PREFERENCE_NAME_LOG_ACTIVITY, TbsApplication.PREFERENCE_NAME_LOG_ACTIVITY_TRUE);
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------
    protected boolean isApi26()
    {
        boolean result = false;

        // VERSION_CODES.O is API 26, Android 8.0; the methods below use N (24), M (23) and
        // LOLLIPOP (21) the same way, each true on that level or any later one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            result = true;
        }

        return result;
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------
    protected boolean isApi24()
    {
        boolean result = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = true;
        }

        return result;
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------
    protected boolean isApi23()
    {
        boolean result = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = true;
        }

        return result;
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------
    protected boolean isApi21()
    {
        boolean result = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            result = true;
        }

        return result;
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void debug(final String pMethod, final String pMessage)
    {
        // Every exception is swallowed, so a failure in logcat, preferences or the audit queue
        // never reaches the caller of debug().
        try {
            if (isDebug()) {
                // The tag joins the short class name and the method, for example "MainActivity
                // onCreate()".
                Log.d(getClassnameTbs() + " " + pMethod, pMessage);

                if (isLogActivity()) {
                    TbsAuditLogger.logDebug(getApplicationContext(), getClassnameTbs(), pMethod, pMessage);
                }
            }
        }
        catch (Exception e) {
            // NOTHING TO DO
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------
    protected void info(final String pMethod, final String pMessage)
    {
        // Unlike debug(), info() is written in every mode and has no try block, so a failure
        // reading preferences or queueing propagates to the caller.
        Log.i(getClassnameTbs() + " " + pMethod, pMessage);

        if (isLogActivity()) {
            TbsAuditLogger.logInfo(getApplicationContext(), getClassnameTbs(), pMethod, pMessage);
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void error(final String pMethod, final Exception pException)
    {
        // Both single-argument forms build the message from the exception with formatLogException
        // and pass the exception on, so the stack trace is printed as well.
        error(pMethod, TbsApplicationBase.formatLogException(pException), pException);
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------
    protected void error(final String pMethod, final Throwable pThrowable)
    {
        error(pMethod, TbsApplicationBase.formatLogException(pThrowable), pThrowable);
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void error(final String pMethod, final String pMessage, final Throwable pException)
    {
        Log.e(getClassnameTbs() + " " + pMethod, pMessage);

        // A null throwable is allowed; only the message is logged then.
        if (pException != null) {
            pException.printStackTrace();
        }

        // Only the message reaches the audit file; the stack trace goes to standard error alone.
        if (isLogActivity()) {
            TbsAuditLogger.logError(getApplicationContext(), getClassnameTbs(), pMethod, pMessage);
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------
    protected void errorNotify(final String pMethod, final Throwable pThrowable)
    {
        try {
            // If logging the original throwable fails, the failure is logged once more under the
            // name errorNotify(), using the exception thrown by the logger.
            error(pMethod, pThrowable);
        }
        catch (final Exception e) {
            error("errorNotify()", e);
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------
    protected String getClassnameTbs()
    {
        final String className = getClass().getName();

        // lastIndexOf returns -1 when there is no dot, so substring(0) keeps the whole name;
        // "com.quavero.poweralarm.MainActivity" gives "MainActivity", and a nested class keeps its
        // "$" part.
        return className.substring(className.lastIndexOf('.') + 1);
    }

}
//----------------------------------------------------------------------------------------------------------------------------------------------------

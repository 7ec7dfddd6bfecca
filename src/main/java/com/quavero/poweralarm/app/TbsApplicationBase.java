/*
 * Shared application base that sets up process-wide state when the app starts: it reads the
 * package version code once, installs an uncaught exception handler, runs a hook for subclasses
 * and then hands the default shared preferences and version to the subclass's initPreferences. The
 * version and the debug flag are static, so static accessors serve them to activities and
 * fragments without a reference to the application. It also implements both logger contracts,
 * writing to Logcat and, while activity logging is enabled, to the audit log.
 */
package com.quavero.poweralarm.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.quavero.poweralarm.log.TbsAuditLogger;

public abstract class TbsApplicationBase extends Application implements TbsLogLogger, TbsUncaughtExceptionHandler.TbsUncaughtExceptionLogger
{
  /**
   * Fragments used to build log messages, as in formatLogException.
   */
  public static final String PERIOD                  = ".";

  public static final char CHAR_PERIOD               = '.';

  public static final String SEPARATOR               = "|";

  public static final String COMMA                   = ",";

  public static final String COMMA_SPACE_MESSAGE     = ", message=";

  public static final String CAUGHT_SPACE            = "Caught ";

  public static final String SPACE                   = " ";

  public static final String EXCEPTION               = "Exception";

  public static final String BLANK                   = "";

  /**
   * Package version code, filled on the first onCreate and 0 until then or when the lookup fails.
   */
  private static       int          VERSION  = 0;

  private static final int          BASE_VERSION = 1;

  private static       boolean      debug    = false;

  @Deprecated
  protected TbsApplicationBase()
  {
    this(true);
  }

  protected TbsApplicationBase(boolean aDebug)
  {
    // Written to a static field, so the flag of the most recently constructed application applies
    // to every caller of isDebugStatic.
    debug = aDebug;
  }

  public static int getVersionStatic()
  {
    return VERSION;
  }

  public static boolean isDebugStatic()
  {
    return debug;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    try
    {
      if (debug) debug("onCreate()", "Initializing, base version="+BASE_VERSION+".");
      // Looked up only while still 0, so a failed lookup is retried on a later onCreate in the
      // same process.
      if (VERSION == 0)
      {
        VERSION = getVersion();
        if (debug) debug("onCreate()", "Initializing, app version="+VERSION+".");
      }
      // Installed before preCreate and initPreferences, so failures in them that the catch below
      // does not take reach this handler.
      setupUncaughtExceptionHandler();
      preCreate();
      initPreferences(getSharedPreferences(), VERSION);
    }
    catch (Exception e)
    {
      error("onCreate()", e);
    }

  } // onCreate

  protected void preCreate()
  {
    // do nothing, default method.
  } // preCreate

  protected abstract void initPreferences(SharedPreferences aPrefs, int aVersion);

  @Override
  public Context getContext()
  {
    return getApplicationContext();
  } // getContext

  @Override
  public void onTerminate()
  {
    try
    {
      if (debug) debug("onTerminate()", "Terminating.");
    }
    catch (Exception e)
    {
      error("onTerminate()", e);
    }

    super.onTerminate();
  } // onTerminate

  protected boolean isDebug()
  {
    return debug;
  } // isDebug

  protected SharedPreferences getSharedPreferences()
  {
    // We use the default prefs always never the app specific ones, this supports preparing Preference XML Files which is convenient but not as good as programmatically creating the
    // preferences themselves.
    SharedPreferences tmpPrefs = null;
    try
    {
      // Returns null on IllegalStateException, so callers must check; isLogActivity does.
      tmpPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }
    catch(IllegalStateException e)
    {
      error("getSharedPreferences()", e);
    }
    return tmpPrefs;
  } // getSharedPreferences

  private boolean isLogActivity()
  {
    // Activity logging counts as on when the preference is unset, and as off when preferences are
    // unavailable.
    return getSharedPreferences() != null && getSharedPreferences().getBoolean(TbsApplication.PREFERENCE_NAME_LOG_ACTIVITY, TbsApplication.PREFERENCE_NAME_LOG_ACTIVITY_TRUE);
  } // isLogActivity

  @Override
  public void debug(String aMethod, String aMsg)
  {
    if (debug)
    {
      Log.d(getClassname() + SPACE + aMethod, aMsg);

      if (isLogActivity())
        TbsAuditLogger.logDebug(getApplicationContext(), getClassname(), aMethod, aMsg);
    }
  } // debug

  @Override
  public void error(String aMethod, Exception aE)
  {
    error(aMethod, formatLogException(aE), aE);
  } // error

  @Override
  public void error(String aMethod, Throwable aE)
  {
    error(aMethod, formatLogException(aE), aE);
  } // error

  @Override
  public void error(String aMethod, String aMsg, Throwable aE)
  {
    Log.e(getClassname() + SPACE + aMethod, aMsg);
    if (aE != null)
    {
      aE.printStackTrace();
    }

    if (isLogActivity())
      TbsAuditLogger.logError(getApplicationContext(), getClassname(), aMethod, aMsg);
  } // error

  private void setupUncaughtExceptionHandler()
  {
    try
    {
      Thread.setDefaultUncaughtExceptionHandler(new TbsUncaughtExceptionHandler(this));
    }
    catch (Exception e)
    {
      error("setupUncaughtExceptionHandler()", e);
    }
  } // setupUncaughtExceptionHandler

  private int getVersion()
  {
    PackageInfo tmpPackageInfo = null;

    try
    {
      tmpPackageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS);
    }
    catch (PackageManager.NameNotFoundException e)
    {
      error("getVersion()", e);
    }

    // versionCode is the integer version from the manifest; 0 stands for a failed lookup.
    return tmpPackageInfo == null ? 0 : tmpPackageInfo.versionCode;
  } // getVersion

  private String getClassname()
  {
    String tmpClassname = getClass().getName();
    return tmpClassname.substring(tmpClassname.lastIndexOf('.')+1);
  } // getClassname

  public static String formatLogException(Exception aE)
  {
    // For example an IllegalStateException with message "bad" gives "Caught
    // java.lang.IllegalStateException, message=bad."; null gives an empty string.
    return aE == null ? BLANK : CAUGHT_SPACE + aE.getClass().getName() + COMMA_SPACE_MESSAGE + aE.getMessage() + PERIOD;
  } // formatLogException

  /**
   * Same output as the Exception overload; this one takes any Throwable, such as an Error.
   */
  public static String formatLogException(Throwable aE)
  {
    return aE == null ? BLANK : CAUGHT_SPACE + aE.getClass().getName() + COMMA_SPACE_MESSAGE + aE.getMessage() + PERIOD;
  } // formatLogException

} // TbsApplicationBase

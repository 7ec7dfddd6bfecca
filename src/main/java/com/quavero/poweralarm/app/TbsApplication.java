/*
 * Defines the app's preference keys and defaults and, on each application start, brings the stored
 * preferences up to date for the installed version. The base application calls initPreferences
 * with the default shared preferences and the package version code. A missing install date marks a
 * first install, which seeds defaults from the developer preference XML and records install date,
 * version and a random device id. Otherwise a version higher than the stored one records the new
 * version and defaults any preference introduced in between.
 */
package com.quavero.poweralarm.app;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.quavero.poweralarm.R;

import java.util.UUID;

public class TbsApplication extends TbsApplicationBase
{
  /**
   * Passed to the base constructor, which keeps it in a static debug flag; also used as the
   * readAgain argument when seeding defaults.
   */
  private static final boolean DEBUG = false;

  private static final String PREFERENCE_NAME_DEVICEID                             = "TbsDeviceId";
  private static final String PREFERENCE_NAME_INSTALL_DATE                         = "TbsInstallDate";
  private static final String PREFERENCE_NAME_VERSION                              = "TbsVersionCode";

  public static final String PACKAGE_NAME_SMSAPP                                   = "com.quavero.poweralarmsms";

  public static final String  PREFERENCE_NAME_TERMS_OF_AGREEMENT                   = "TbsTermsOfAgreement2";

  public static final String  PREFERENCE_NAME_ALARM_TIMEOUT_SECONDS                = "TbsAlarmTimeOutSeconds";
  public static final int     PREFERENCE_NAME_ALARM_TIMEOUT_SECONDS_DEFAULT        = 30;
  public static final String  PREFERENCE_NAME_ALARM_GRACE_SECONDS                  = "TbsAlarmGraceSeconds";
  public static final int     PREFERENCE_NAME_ALARM_GRACE_SECONDS_DEFAULT          = 5;
  public static final String  PREFERENCE_NAME_PASSWORD                             = "TbsPassword";
  public static final String  PREFERENCE_NAME_ALARM_ENABLED                        = "TbsAlarmEnabled";
  public static final boolean PREFERENCE_NAME_ALARM_ENABLED_FALSE                  = false;

  public static final String  PREFERENCE_NAME_ALARM_CHARGE_PERCENT_TRIGGER         = "TbsAlarmChargePercentTrigger";
  public static final int     PREFERENCE_NAME_ALARM_CHARGE_PERCENT_TRIGGER_DEFAULT = 97;
  public static final String  PREFERENCE_NAME_CHARGECOMPLETE_ENABLED               = "TbsChargeCompleteEnabled";
  public static final boolean PREFERENCE_NAME_CHARGECOMPLETE_ENABLED_FALSE         = false;

  public static final String  PREFERENCE_NAME_CANCEL_ALARM_WHEN_PLUGGED_IN         = "TbsCancelAlarmWhenPluggedIn";
  public static final boolean PREFERENCE_NAME_CANCEL_ALARM_WHEN_PLUGGED_IN_TRUE    = true;

  public static final String  PREFERENCE_NAME_ALARM_STOPPED                        = "TbsAlarmStopped";
  public static final boolean PREFERENCE_NAME_ALARM_STOPPED_TRUE                   = true;
  public static final boolean PREFERENCE_NAME_ALARM_STOPPED_FALSE                  = false;

  public static final String  PREFERENCE_NAME_ALARM_SOUNDING                       = "TbsAlarmSounding";
  public static final String  PREFERENCE_NAME_SOUND_RESOURCEID                     = "TbsSoundResourceId2";
  public static final String  PREFERENCE_NAME_SOUND_RESOURCEID_DEFAULT             = Integer.toString(R.raw.tbspoweralarm_voice1);
  public static final String  PREFERENCE_NAME_LOG_ACTIVITY                         = "TbsLogActivity";
  public static final boolean PREFERENCE_NAME_LOG_ACTIVITY_TRUE                    = true;

  public static final String PREFERENCE_NAME_USEALARMVOLUME_ENABLED                = "TbsAlarmUsesAlarmVolume";
  public static final boolean PREFERENCE_NAME_USEALARMVOLUME_ENABLED_FALSE         = false;

  public TbsApplication()
  {
    this(DEBUG);
  }

  protected TbsApplication(boolean aDebug)
  {
    super(aDebug);
  }

  @Override
  protected void initPreferences(SharedPreferences aPrefs, int aVersion)
  {
    // Check if we have already stored our preferences.
    if (aPrefs == null)
    {
      // A null comes from the base getSharedPreferences when the default preferences could not be
      // opened.
      error("initPreferences()", "SharedPreferences is null, skipping.", null);
    }
    else if (isFirstInstall(aPrefs))
    {
      debug("initPreferences()", "isFirstInstall, pVersion="+aVersion+".");
      SharedPreferences.Editor tmpEditor = aPrefs.edit();

      // The developer XML is the source of defaults here, regardless of which XML the settings
      // screen later loads.
      initPreferenceDefaults();

      // Initialize our app.
      // Store the date of install.
      tmpEditor.putLong(PREFERENCE_NAME_INSTALL_DATE, System.currentTimeMillis());
      tmpEditor.putString(PREFERENCE_NAME_VERSION, Integer.toString(aVersion));
      // A random UUID written once at first install; later starts take the upgrade branch or do
      // nothing, so it is kept.
      tmpEditor.putString(PREFERENCE_NAME_DEVICEID, UUID.randomUUID().toString());
      tmpEditor.apply();
    }
    else if (isVersionUpgrade(aPrefs, aVersion))
    {
      SharedPreferences.Editor tmpEditor = aPrefs.edit();
      // The version is stored as a decimal string; an absent value reads as 0.
      int tmpPreviousVersion = Integer.parseInt(aPrefs.getString(PREFERENCE_NAME_VERSION, Integer.toString(0)));
      debug("initPreferences()", "aPreviousVersion="+tmpPreviousVersion+", pVersion="+aVersion+".");
      tmpEditor.putString(PREFERENCE_NAME_VERSION, Integer.toString(aVersion));
      tmpEditor.apply();

      // Default new preferences accordingly. An upgrade across 1.1.4, which added the alarm volume
      // preference, defaults it.
      if (301140100 > tmpPreviousVersion
          &&
          301140100 <= aVersion)
      {
        // For example, an upgrade from 301130000 to 301140100 takes this branch, while one from
        // 301140100 to 301150000 does not, so an existing choice is not reset.
        debug("initPreferences()", "Defaulting pref "+TbsApplication.PREFERENCE_NAME_USEALARMVOLUME_ENABLED+".");
        tmpEditor.putBoolean(TbsApplication.PREFERENCE_NAME_USEALARMVOLUME_ENABLED, TbsApplication.PREFERENCE_NAME_USEALARMVOLUME_ENABLED_FALSE);
        tmpEditor.apply();
      }
    }
  } // initPreferences

  /**
   * With readAgain set to DEBUG, which is false, setDefaultValues applies the XML defaults only if
   * it has never run before for this app, as tracked by its own has-set-defaults flag.
   */
  private void initPreferenceDefaults()
  {
    // We need to call setDefaultValues so defined default preferences will take over, does not overwrite existing preferences.
    PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.tbspreferencesdev, DEBUG);
  } // initPreferenceDefaults

  /**
   * An install date of 0, the getLong fallback, means the key was never written.
   */
  private boolean isFirstInstall(SharedPreferences aPrefs)
  {
    long tmpInstallDate = aPrefs.getLong(PREFERENCE_NAME_INSTALL_DATE, 0);
    return tmpInstallDate == 0;
  } // isFirstInstall

  /**
   * True only when the running version exceeds the stored one; an equal or lower version, such as
   * 0 from a failed version lookup, leaves preferences untouched.
   */
  private boolean isVersionUpgrade(SharedPreferences aPrefs, int aVersion)
  {
    int tmpInstallVersion = Integer.parseInt(aPrefs.getString(PREFERENCE_NAME_VERSION, Integer.toString(0)));
    return tmpInstallVersion < aVersion;
  } // isVersionUpgrade
} // TbsApplication

/*
 * Builds the settings screen from one of two preference XML resources, a normal set or a developer
 * set, and keeps the alarm sound choice within a fixed list. onCreatePreferences calls
 * setupPreferences, which loads the XML, fills and checks the sound list, then arms a hidden tap
 * sequence on the log-activity preference that swaps between the two resources. The choice of
 * resource lives in a static flag shared by every instance, while the tap count and deadline
 * belong to each instance and are reset in onResume. Errors go to Logcat and, when activity
 * logging is on, to the audit log.
 */
package com.quavero.poweralarm;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.quavero.poweralarm.app.TbsApplication;
import com.quavero.poweralarm.app.TbsApplicationBase;
import com.quavero.poweralarm.log.TbsAuditLogger;
import com.quavero.poweralarm.service.TbsAlarmService;

public class TbsFragmentSettings extends PreferenceFragmentCompat
{
  /**
   * Window in milliseconds (5 s) counted from the first tap of the developer sequence; a countdown
   * tap after it restarts the sequence.
   */
  private static final int SHOW_DEVELOPER_SETTINGS_SWITCH_TIMEOUT  = 1000*5;
  private static final int DEVELOPER_SWITCH_COUNT_INIT             = -1;
  private static final int DEVELOPER_SWITCH_COUNT_LIMIT            = 4;
  private static final int DEVELOPER_SWITCH_COUNT_HIT              = 0;

  /**
   * Static, so once switched it stays in effect for later instances of this fragment in the same
   * process; debug builds force it on.
   */
  private static boolean showDeveloperSettings                     = false;
  private              long showDeveloperSettingsSwitchDeadline     = 0;
  private              int  developerSwitchCount              = DEVELOPER_SWITCH_COUNT_INIT;

  @Override
  public void onCreate(Bundle aSavedInstanceState)
  {
    try
    {
      super.onCreate(aSavedInstanceState);
    }
    catch(Throwable e)
    {
      errorNotify("onCreate()", e);
    }
  } // onCreate

  @Override
  public void onResume()
  {
    try
    {
      super.onResume();
      // Restarts the tap sequence so taps from an earlier visit do not count toward this one.
      developerSwitchCount = DEVELOPER_SWITCH_COUNT_INIT;
    }
    catch(Throwable e)
    {
      errorNotify("onResume()", e);
    }
  } // onResume

  @Override
  public void onCreatePreferences(Bundle aSavedInstanceState, String aRootKey)
  {
    try
    {
      setupPreferences();
    }
    catch(Throwable e)
    {
      errorNotify("onCreatePreferences()", e);
    }
  } // onCreatePreferences

  private void setupPreferences()
  {
    // In a debug build the flag is forced true on every load, so the developer preferences always
    // show there.
    if (isDebug()) showDeveloperSettings = true;

    // setPreferencesFromResource replaces the whole hierarchy, which is why a switch can rebuild
    // the screen by calling this method again.
    if (showDeveloperSettings)
      setPreferencesFromResource(R.xml.tbspreferencesdev, null);
    else
      setPreferencesFromResource(R.xml.tbspreferences, null);

    setupPreferencesDefaults();

    setupDeveloperSettings();

  } // setupPreferences

  private void setupPreferencesDefaults()
  {
    Preference tmpSoundPreference = findPreference(TbsApplication.PREFERENCE_NAME_SOUND_RESOURCEID);
    if (tmpSoundPreference != null && tmpSoundPreference instanceof ListPreference)
    {
      ListPreference tmpList = (ListPreference)tmpSoundPreference;
      setupSoundPreference(tmpList);

      // An empty or unset value falls back to the voice sound, written both to shared preferences
      // and to the list.
      if (isNullOrBlank(tmpList.getValue()))
      {
        getSharedPreferences().edit().putString(TbsApplication.PREFERENCE_NAME_SOUND_RESOURCEID, Integer.toString(R.raw.tbspoweralarm_voice1)).commit();
        tmpList.setValue(Integer.toString(R.raw.tbspoweralarm_voice1));
      }
      else
      {
        // A stored value that is not a number makes parseInt throw; the exception reaches the
        // catch in onCreatePreferences and setupDeveloperSettings is skipped.
        int tmpSoundValue = Integer.parseInt(tmpList.getValue());
        // Only the three raw sound ids and the silent id are accepted; any other stored number is
        // logged and replaced with the voice sound.
        if (tmpSoundValue != R.raw.tbspoweralarm_siren1
            &&
            tmpSoundValue != R.raw.tbspoweralarm_siren2
            &&
            tmpSoundValue != R.raw.tbspoweralarm_voice1
            &&
            tmpSoundValue != TbsAlarmService.SOUND_FILE_ID_SILENT)
        {
          error("setupPreferencesDefaults()", "aSoundValue="+tmpSoundValue+" is not valid defaulting.", null);
          getSharedPreferences().edit().putString(TbsApplication.PREFERENCE_NAME_SOUND_RESOURCEID, Integer.toString(R.raw.tbspoweralarm_voice1)).commit();
          tmpList.setValue(Integer.toString(R.raw.tbspoweralarm_voice1));
        }
      }
    }
    else
    {
      error("setupPreferencesDefaults()", "PREFERENCE_NAME_SOUND_RESOURCEID is not a ListPreference.", null);
    }
  } // setupPreferencesDefaults

  private void setupSoundPreference(ListPreference aList )
  {
    // Labels and values are parallel arrays: entry i shows label i and stores value i as a decimal
    // string, with silent first, then the two sirens, then the voice.
    String[] tmpSoundLabels = new String[4];
    String[] tmpSoundValues = new String[4];

    Resources tmpResources = getContext().getResources();
    if (tmpResources != null)
    {
      tmpSoundLabels[0] = tmpResources.getString(R.string.tbs_preference_soundresource_none);
      tmpSoundValues[0] = Integer.toString(TbsAlarmService.SOUND_FILE_ID_SILENT);

      tmpSoundLabels[1] = tmpResources.getString(R.string.tbs_preference_soundresource_siren1);
      tmpSoundValues[1] = Integer.toString(R.raw.tbspoweralarm_siren1);

      tmpSoundLabels[2] = tmpResources.getString(R.string.tbs_preference_soundresource_siren2);
      tmpSoundValues[2] = Integer.toString(R.raw.tbspoweralarm_siren2);

      tmpSoundLabels[3] = tmpResources.getString(R.string.tbs_preference_soundresource_voice1);
      tmpSoundValues[3] = Integer.toString(R.raw.tbspoweralarm_voice1);
    }

    aList.setEntries(tmpSoundLabels);
    aList.setEntryValues(tmpSoundValues);
  } // setupSoundPreference

  private void setupDeveloperSettings()
  {
    final Preference tmpSwitch = findPreference(getSwitchPreference());
    // The listener is attached only while developer settings are hidden; after a switch shows
    // them, the rebuilt preference has no listener.
    if (!showDeveloperSettings && tmpSwitch != null)
    {
      tmpSwitch.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference aP)
        {
          // The first click sets the count to 4 and the deadline to now plus 5 s. Clicks two to
          // five count down to 0, and the sixth toggles the settings if it is within the deadline.
          // A countdown click past the deadline resets the count to -1, so the next click starts
          // over.
          if (developerSwitchCount == DEVELOPER_SWITCH_COUNT_INIT)
          {
            developerSwitchCount = DEVELOPER_SWITCH_COUNT_LIMIT;
            showDeveloperSettingsSwitchDeadline = System.currentTimeMillis()+SHOW_DEVELOPER_SETTINGS_SWITCH_TIMEOUT;
          }
          else if (developerSwitchCount > 0)
          {
            developerSwitchCount--;

            if (System.currentTimeMillis() > showDeveloperSettingsSwitchDeadline)
            {
              developerSwitchCount = DEVELOPER_SWITCH_COUNT_INIT;
            }
          }
          else if (developerSwitchCount == DEVELOPER_SWITCH_COUNT_HIT)
          {
            developerSwitchCount--;
            if (System.currentTimeMillis() <= showDeveloperSettingsSwitchDeadline)
            {
              switchDeveloperSettings();
            }
          }

          // Returning false leaves the click unconsumed, so the preference's normal click handling
          // still happens.
          return false;
        }
      });
    }
  } // setupDeveloperSettings

  private void switchDeveloperSettings()
  {
    try
    {
      Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.tbs_toast_developersettingsswitched), Toast.LENGTH_SHORT);
      toast.show();

      // Flip before rebuilding, since setupPreferences picks the XML resource from this flag.
      showDeveloperSettings = !showDeveloperSettings;

      setupPreferences();
    }
    catch(Exception e)
    {
      error("switchDeveloperSettings()", e);
    }
  } // switchDeveloperSettings

  private boolean isLogActivity()
  {
    // Activity logging defaults to on when the preference has never been stored.
    return getSharedPreferences().getBoolean(TbsApplication.PREFERENCE_NAME_LOG_ACTIVITY, TbsApplication.PREFERENCE_NAME_LOG_ACTIVITY_TRUE);
  } // isLogActivity

  private SharedPreferences getSharedPreferences()
  {
    // Uses the default shared preferences file, which the androidx preference screens also use
    // unless told otherwise; getActivity() must be non-null, so the fragment has to be attached.
    return PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
  } // getSharedPreferences

  private boolean isNotNullAndNotBlank(String aStr)
  {
    return aStr != null && aStr.length() > 0;
  } // isNotNullAndNotBlank

  private boolean isNullOrBlank(String aStr)
  {
    return aStr == null || aStr.length() == 0;
  } // isNullOrBlank


  private String getSwitchPreference()
  {
    return TbsApplication.PREFERENCE_NAME_LOG_ACTIVITY;
  } // getSwitchPreference

  private boolean isDebug()
  {
    return TbsApplicationBase.isDebugStatic();
  } // isDebug

  private void debug(String aMethod, String aMsg)
  {
    try
    {
      if (isDebug())
      {
        Log.d(getClassname() + " " + aMethod, aMsg);
        if (isLogActivity())
          TbsAuditLogger.logDebug(getActivity().getApplicationContext(), getClassname(), aMethod, aMsg);
      }
    }
    catch(Exception e)
    {
    }
  } // debug

  private void error(String aMethod, Exception aE)
  {
    error(aMethod, "Caught " + aE.getClass().getName() + ", message=" + aE.getMessage() + ".", aE);
  } // error

  /**
   * Logs to Logcat, prints the stack trace when an exception is given, and copies the message to
   * the audit log while activity logging is on.
   */
  private void error(String aMethod, String aMsg, Exception aE)
  {
    Log.e(getClassname() + " " + aMethod, aMsg);

    if (aE != null)
    {
      aE.printStackTrace();
    }

    if (isLogActivity())
      TbsAuditLogger.logError(getActivity().getApplicationContext(), getClassname(), aMethod, aMsg);
  } // error

  private void error(String aMethod, Throwable aE)
  {
    String tmpMsg = "Caught " + aE.getClass().getName() + ", message=" + aE.getMessage() + ".";
    Log.e(getClassname() + " " + aMethod, tmpMsg);

    if (aE != null)
    {
      aE.printStackTrace();
    }

    if (isLogActivity())
      TbsAuditLogger.logError(getActivity().getApplicationContext(), getClassname(), aMethod, tmpMsg);
  } // error

  /**
   * If reporting the first failure throws, that second exception is reported instead of escaping
   * the lifecycle method.
   */
  private void errorNotify(String aMethod, Throwable aE)
  {
    try
    {
      error(aMethod, aE);
    }
    catch (Exception eNotify)
    {
      error("errorNotify()", eNotify);
    }
  } // errorNotify

  private String getClassname()
  {
    String tmpClassname = getClass().getName();
    // Strips the package: "com.quavero.poweralarm.TbsFragmentSettings" becomes "TbsFragmentSettings".
    // A name with no period is kept whole.
    return tmpClassname.substring(tmpClassname.lastIndexOf('.')+1);
  } // getClassname

} // TbsFragmentSettings

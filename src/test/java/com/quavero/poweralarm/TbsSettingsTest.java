/*
 * Checks the settings fragment hosted by TbsActivitySettings: the preferences it shows and the
 * types each one stores, the reset of a stored sound id, and a hidden switch to a developer
 * preference set reached by six clicks on the log activity switch within a window. Every test
 * stores the agreement first so the gate lets the screen open, and resets the static set choice so
 * one test's switch does not carry into the next.
 */
package com.quavero.poweralarm;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;
import androidx.preference.TwoStatePreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static com.quavero.poweralarm.TbsTestSupport.activity;
import static com.quavero.poweralarm.TbsTestSupport.agree;
import static com.quavero.poweralarm.TbsTestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * Job 11: the settings screen and its hidden developer switch.
 */
@RunWith(RobolectricTestRunner.class)
public class TbsSettingsTest
{
    @Before
    public void setUp()
    {
        agree();
        // The chosen preference set lives for the process; each test starts from the normal one.
        ReflectionHelpers.setStaticField(TbsFragmentSettings.class, "showDeveloperSettings", false);
    }

    private static PreferenceFragmentCompat settings()
    {
        // Each call builds a new activity and fragment, so a second call sees the preferences as
        // they start from what is stored now.
        TbsActivitySettings activity = activity(TbsActivitySettings.class);
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.tbs_settings_fragment);
    }

    private static void click(Preference pPreference, int pTimes)
    {
        for (int i = 0; i < pTimes; i++)
        {
            pPreference.performClick();
        }
    }

    @Test
    public void settingsShowThePreferencesStoringTheTypesTheCodeReads()
    {
        PreferenceFragmentCompat fragment = settings();

        EditTextPreference password = fragment.findPreference("TbsPassword");
        password.setText("1234");
        assertEquals("1234", prefs().getString("TbsPassword", null));

        ListPreference sound = fragment.findPreference("TbsSoundResourceId2");
        assertEquals("[None, Siren 1, Siren 2, Voice 1]", Arrays.toString(sound.getEntries()));
        sound.setValueIndex(1);
        // The sound list stores the raw resource id as a string, not as an int.
        assertEquals(Integer.toString(R.raw.tbspoweralarm_siren1), prefs().getString("TbsSoundResourceId2", null));

        SeekBarPreference trigger = fragment.findPreference("TbsAlarmChargePercentTrigger");
        trigger.setValue(90);
        assertEquals(90, prefs().getInt("TbsAlarmChargePercentTrigger", 0));

        // Each switch is flipped from whatever it holds; reading back with the old value as
        // default also fails if nothing was written.
        for (String key : new String[] {"TbsCancelAlarmWhenPluggedIn", "TbsAlarmUsesAlarmVolume", "TbsLogActivity"})
        {
            TwoStatePreference flag = fragment.findPreference(key);
            boolean before = prefs().getBoolean(key, false);
            flag.setChecked(!before);
            assertEquals(!before, prefs().getBoolean(key, before));
        }
        // Developer-only preferences are absent from the normal set.
        assertNull(fragment.findPreference("TbsAlarmTimeOutSeconds"));
    }

    @Test
    public void blankOrInvalidStoredSoundIsResetToVoiceOne()
    {
        String voice1 = Integer.toString(R.raw.tbspoweralarm_voice1);
        settings();
        // Opening settings with no stored sound stores voice1's id; an unknown id such as 12345 is
        // replaced by it, while -1 is kept as stored.
        assertEquals(voice1, prefs().getString("TbsSoundResourceId2", null));

        prefs().edit().putString("TbsSoundResourceId2", "12345").commit();
        settings();
        assertEquals(voice1, prefs().getString("TbsSoundResourceId2", null));

        prefs().edit().putString("TbsSoundResourceId2", "-1").commit();
        settings();
        assertEquals("-1", prefs().getString("TbsSoundResourceId2", null));
    }

    @Test
    public void sixClicksOnLogActivitySwitchToDeveloperSettings()
    {
        PreferenceFragmentCompat fragment = settings();

        // Five clicks change nothing and show no toast; the sixth switches, toasts, and brings in
        // the developer preferences with timeout 30 and grace 5 while keeping the password.
        click(fragment.findPreference("TbsLogActivity"), 5);
        assertNull(fragment.findPreference("TbsAlarmTimeOutSeconds"));
        assertNull(ShadowToast.getLatestToast());

        click(fragment.findPreference("TbsLogActivity"), 1);
        assertEquals("Developer settings switched.", ShadowToast.getTextOfLatestToast());
        assertEquals(30, ((SeekBarPreference) fragment.findPreference("TbsAlarmTimeOutSeconds")).getValue());
        assertEquals(5, ((SeekBarPreference) fragment.findPreference("TbsAlarmGraceSeconds")).getValue());
        assertNotNull(fragment.findPreference("TbsPassword"));

        // A new settings screen keeps the developer set, since the choice is held in a static
        // field.
        assertNotNull(settings().findPreference("TbsAlarmGraceSeconds"));
    }

    @Test
    public void clicksOutsideTheFiveSecondWindowStartOver()
    {
        PreferenceFragmentCompat fragment = settings();
        Preference logActivity = fragment.findPreference("TbsLogActivity");

        click(logActivity, 2);
        // Moving the deadline into the past drops the two earlier clicks: 2 plus 4 would reach
        // six, yet the set does not switch until three more clicks.
        ReflectionHelpers.setField(fragment, "showDeveloperSettingsSwitchDeadline", System.currentTimeMillis() - 1);
        click(logActivity, 4);
        assertNull(fragment.findPreference("TbsAlarmTimeOutSeconds"));

        click(logActivity, 3);
        assertNotNull(fragment.findPreference("TbsAlarmTimeOutSeconds"));
    }
}

/*
 * Robolectric tests of what the application does on start: a first start, an upgrade from an older
 * stored version code, and a restart at the same version. The application's onCreate has already
 * run before each test. Tests change SharedPreferences and call onCreate again to see what it
 * rewrites.
 */
package com.quavero.poweralarm;

import android.content.SharedPreferences;

import com.quavero.poweralarm.app.TbsApplication;
import com.quavero.poweralarm.app.TbsUncaughtExceptionHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.quavero.poweralarm.TbsTestSupport.app;
import static com.quavero.poweralarm.TbsTestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 1: the application's start.
 */
@RunWith(RobolectricTestRunner.class)
public class TbsAppStartTest
{
    @Test
    public void firstStartSeedsDefaultsAndStampsTheInstall()
    {
        // The values are read after the start that Robolectric ran when it created the
        // application.
        SharedPreferences prefs = prefs();

        assertEquals(BuildConfig.VERSION_CODE, TbsApplication.getVersionStatic());
        // The version code is stored as a string.
        assertEquals("301140100", prefs.getString("TbsVersionCode", null));
        assertNotEquals(0L, prefs.getLong("TbsInstallDate", 0));
        // The device id is 36 characters of lowercase hex and dashes, the form of a UUID string.
        assertTrue(prefs.getString("TbsDeviceId", "").matches("[0-9a-f-]{36}"));
        // Seeded defaults: 97 percent charge trigger, 30-second timeout, 5-second grace, cancel on
        // plug-in, music rather than alarm volume, and activity logging on.
        assertEquals(97, prefs.getInt("TbsAlarmChargePercentTrigger", 0));
        assertEquals(30, prefs.getInt("TbsAlarmTimeOutSeconds", 0));
        assertEquals(5, prefs.getInt("TbsAlarmGraceSeconds", 0));
        assertTrue(prefs.getBoolean("TbsCancelAlarmWhenPluggedIn", false));
        assertFalse(prefs.getBoolean("TbsAlarmUsesAlarmVolume", true));
        assertTrue(prefs.getBoolean("TbsLogActivity", false));
        // The start also installs the crash handler as the default for every thread.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof TbsUncaughtExceptionHandler);
    }

    @Test
    public void upgradeStoresTheNewVersionAndKeepsTheInstall()
    {
        String deviceId = prefs().getString("TbsDeviceId", null);
        long installDate = prefs().getLong("TbsInstallDate", 0);
        // An older version code and one removed default simulate an upgrade.
        prefs().edit().putString("TbsVersionCode", "301130100").remove("TbsAlarmUsesAlarmVolume").commit();

        app().onCreate();

        // The removed default is seeded again with its usual false value.
        assertTrue(prefs().contains("TbsAlarmUsesAlarmVolume"));
        assertFalse(prefs().getBoolean("TbsAlarmUsesAlarmVolume", true));

        assertEquals("301140100", prefs().getString("TbsVersionCode", null));
        // The device id and install date survive the upgrade.
        assertEquals(deviceId, prefs().getString("TbsDeviceId", null));
        assertEquals(installDate, prefs().getLong("TbsInstallDate", 0));
    }

    @Test
    public void sameVersionChangesNothing()
    {
        // With the stored version equal to the current one, onCreate leaves even a changed device
        // id alone.
        prefs().edit().putString("TbsDeviceId", "kept").putString("TbsVersionCode", "301140100").commit();

        app().onCreate();

        assertEquals("kept", prefs().getString("TbsDeviceId", null));
        assertEquals("301140100", prefs().getString("TbsVersionCode", null));
    }
}

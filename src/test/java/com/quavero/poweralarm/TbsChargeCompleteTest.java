/*
 * Robolectric tests of the charge-complete watch started from the main screen's charge button. The
 * button sets TbsChargeCompleteEnabled and starts TbsChargeCompleteService. Each reported battery
 * level updates the service's foreground notification until the charge reaches
 * TbsAlarmChargePercentTrigger. At that point the service clears the preference, alerts and stops
 * once its sound has finished.
 */
package com.quavero.poweralarm;

import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.BatteryManager;
import android.widget.ToggleButton;

import com.quavero.poweralarm.service.TbsChargeCompleteService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

import static com.quavero.poweralarm.TbsTestSupport.activity;
import static com.quavero.poweralarm.TbsTestSupport.agree;
import static com.quavero.poweralarm.TbsTestSupport.battery;
import static com.quavero.poweralarm.TbsTestSupport.idle;
import static com.quavero.poweralarm.TbsTestSupport.media;
import static com.quavero.poweralarm.TbsTestSupport.notifications;
import static com.quavero.poweralarm.TbsTestSupport.prefs;
import static com.quavero.poweralarm.TbsTestSupport.sound;
import static com.quavero.poweralarm.TbsTestSupport.startedService;
import static com.quavero.poweralarm.TbsTestSupport.stoppedService;
import static com.quavero.poweralarm.TbsTestSupport.text;
import static com.quavero.poweralarm.TbsTestSupport.title;
import static com.quavero.poweralarm.TbsTestSupport.vibrator;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 10: the charge-complete watch.
 */
@RunWith(RobolectricTestRunner.class)
public class TbsChargeCompleteTest
{
    @Before
    public void setUp()
    {
        agree();
        media();
    }

    @Test
    public void watchShowsTheChargeAndAlertsAtTheTrigger() throws Exception
    {
        // Plugged in at 50 percent before the screen opens, so the first notification reads 50%
        // Connected.
        battery(BatteryManager.BATTERY_PLUGGED_USB, 50);
        TbsActivityMain main = activity(TbsActivityMain.class);
        ToggleButton button = main.findViewById(R.id.tbs_chargestatus_button);
        assertEquals("Tell me when charged", button.getText().toString());

        button.performClick();
        assertTrue(prefs().getBoolean("TbsChargeCompleteEnabled", false));
        assertEquals("Stop charge watch", button.getText().toString());
        // Built from the intent the button started, as the platform would start it.
        TbsChargeCompleteService service = Robolectric.buildService(TbsChargeCompleteService.class, startedService(TbsChargeCompleteService.class)).create().get();
        assertEquals("Watching the charge", title(shadowOf(service).getLastForegroundNotification()));
        assertEquals("50% Connected", text(shadowOf(service).getLastForegroundNotification()));

        // 96 is below the default trigger of 97, so only the notification text changes.
        battery(BatteryManager.BATTERY_PLUGGED_USB, 96);
        assertEquals("96% Connected", text(shadowOf(service).getLastForegroundNotification()));
        assertTrue(prefs().getBoolean("TbsChargeCompleteEnabled", false));

        // Reaching 97 ends the watch: the preference clears, the phone vibrates for 1000 ms, a
        // beep plays, the charged notification is posted and the charged sound starts.
        battery(BatteryManager.BATTERY_PLUGGED_USB, 97);
        assertFalse(prefs().getBoolean("TbsChargeCompleteEnabled", true));
        assertEquals(1000, vibrator().getMilliseconds());
        assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().get(0).type());
        assertTrue(notifications().contains("Charging complete"));
        MediaPlayer player = ReflectionHelpers.getField(service, "mMediaPlayer");
        assertTrue(player.isPlaying());
        assertEquals(sound(R.raw.tbs_batterycharged), shadowOf(player).getDataSource());
        // The service stays until the sound completes, so the completion listener is what stops
        // it.
        assertFalse(shadowOf(service).isStoppedBySelf());
        shadowOf(player).invokeCompletionListener();
        assertTrue(shadowOf(service).isStoppedBySelf());

        // The button then shows Charged and is disabled.
        assertEquals("Charged", button.getText().toString());
        assertFalse(button.isEnabled());
    }

    @Test
    public void triggerFollowsThePreferenceAndToggleStopsTheWatch()
    {
        // A trigger of 80 replaces the default, and the battery is reported unplugged throughout.
        prefs().edit().putInt("TbsAlarmChargePercentTrigger", 80).commit();
        battery(0, 79);
        TbsActivityMain main = activity(TbsActivityMain.class);
        ToggleButton button = main.findViewById(R.id.tbs_chargestatus_button);
        // Below the trigger the button stays enabled.
        assertTrue(button.isEnabled());

        button.performClick();
        Robolectric.buildService(TbsChargeCompleteService.class, startedService(TbsChargeCompleteService.class)).create();
        // 79 stays below 80 and the watch continues; 81 passes it and ends the watch even though
        // power is not connected.
        battery(0, 79);
        assertTrue(prefs().getBoolean("TbsChargeCompleteEnabled", false));
        battery(0, 81);
        assertFalse(prefs().getBoolean("TbsChargeCompleteEnabled", true));

        // The watch is enabled again directly and pending work runs first; the click then turns
        // the watch off and stops the service.
        prefs().edit().putBoolean("TbsChargeCompleteEnabled", true).commit();
        idle();
        button.performClick();
        assertFalse(prefs().getBoolean("TbsChargeCompleteEnabled", true));
        assertTrue(stoppedService(TbsChargeCompleteService.class));
    }
}

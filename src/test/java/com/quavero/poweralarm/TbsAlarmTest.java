/*
 * Robolectric tests of the power alarm: arming from the main screen, the alarm service started
 * when power is disconnected, the alarm screen, cancelling on plug-in and the start after boot.
 * Tests and app code pass state through SharedPreferences keys such as TbsAlarmEnabled,
 * TbsAlarmSounding and TbsAlarmStopped. Tests set these keys, send power and boot broadcasts,
 * drive the services through ServiceControllers and advance the clock with idleFor. Private fields
 * such as mMediaPlayer, mHandler and soundPool are read by reflection to check playback and the
 * worker thread.
 */
package com.quavero.poweralarm;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.BatteryManager;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.quavero.poweralarm.receiver.TbsBootCompleteReceiver;
import com.quavero.poweralarm.service.TbsAlarmService;
import com.quavero.poweralarm.service.TbsPowerConnectionService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static com.quavero.poweralarm.TbsTestSupport.activity;
import static com.quavero.poweralarm.TbsTestSupport.agree;
import static com.quavero.poweralarm.TbsTestSupport.app;
import static com.quavero.poweralarm.TbsTestSupport.battery;
import static com.quavero.poweralarm.TbsTestSupport.broadcast;
import static com.quavero.poweralarm.TbsTestSupport.idle;
import static com.quavero.poweralarm.TbsTestSupport.idleFor;
import static com.quavero.poweralarm.TbsTestSupport.media;
import static com.quavero.poweralarm.TbsTestSupport.notifications;
import static com.quavero.poweralarm.TbsTestSupport.prefs;
import static com.quavero.poweralarm.TbsTestSupport.sound;
import static com.quavero.poweralarm.TbsTestSupport.startedActivity;
import static com.quavero.poweralarm.TbsTestSupport.startedService;
import static com.quavero.poweralarm.TbsTestSupport.stoppedService;
import static com.quavero.poweralarm.TbsTestSupport.text;
import static com.quavero.poweralarm.TbsTestSupport.title;
import static com.quavero.poweralarm.TbsTestSupport.vibrator;
import static com.quavero.poweralarm.TbsTestSupport.work;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 5 to 9: arming, the alarm on unplug, the alarm screen, plugging back in and the start after
 * boot.
 */
@RunWith(RobolectricTestRunner.class)
public class TbsAlarmTest
{
    /**
     * Runs before each test, so every test starts with agree() and media() already applied.
     */
    @Before
    public void setUp()
    {
        agree();
        media();
    }

    private static void arm()
    {
        // commit writes synchronously, so listeners and later reads see the armed state at once.
        prefs().edit().putBoolean("TbsAlarmEnabled", true).commit();
    }

    /** The alarm service as the power connection service starts it on unplug. */
    private static ServiceController<TbsAlarmService> unplug()
    {
        // The power connection service is created first so it is listening when the disconnect
        // broadcast arrives; the alarm service is then run with the intent that service started.
        Robolectric.buildService(TbsPowerConnectionService.class).create();
        broadcast(Intent.ACTION_POWER_DISCONNECTED);
        return start(startedService(TbsAlarmService.class));
    }

    private static ServiceController<TbsAlarmService> start(Intent pIntent)
    {
        // Start id 1 for the first start; later tests call onStartCommand on the same instance
        // with ids 2 and 3.
        ServiceController<TbsAlarmService> controller = Robolectric.buildService(TbsAlarmService.class, pIntent).create().startCommand(0, 1);
        work(controller.get());
        return controller;
    }

    private static MediaPlayer player(Object pService)
    {
        // Null until the service has begun playing, and again after it has torn the player down.
        return ReflectionHelpers.getField(pService, "mMediaPlayer");
    }

    @Test
    public void toggleArmsWithClickAndNotificationThenDisarms()
    {
        TbsActivityMain main = activity(TbsActivityMain.class);
        ToggleButton button = main.findViewById(R.id.tbs_poweralarm_button);
        assertEquals("Enable alarm", button.getText().toString());

        // Arming vibrates for 10 ms, plays the lock sound at volume 0.1 and starts the power
        // connection service in the foreground with an ongoing notification.
        button.performClick();
        assertTrue(prefs().getBoolean("TbsAlarmEnabled", false));
        assertEquals("Disable alarm", button.getText().toString());
        assertEquals(app().getString(R.string.tbs_content_poweralarm_instructions_disable), text(main, R.id.tbs_poweralarm_instructions));
        assertEquals(10, vibrator().getMilliseconds());
        assertEquals(0.1f, shadowOf((SoundPool) ReflectionHelpers.getField(main, "soundPool")).getResourcePlaybacks(R.raw.sounds_lock).get(0).leftVolume, 0f);
        // The service is built from the intent the click started, as the platform would start it.
        TbsPowerConnectionService service = Robolectric.buildService(TbsPowerConnectionService.class, startedService(TbsPowerConnectionService.class)).create().get();
        assertEquals("Power Alarm is armed", title(shadowOf(service).getLastForegroundNotification()));
        assertTrue((shadowOf(service).getLastForegroundNotification().flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // The second click disarms: the preference clears, the service is stopped and the unlock
        // sound plays.
        button.performClick();
        assertFalse(prefs().getBoolean("TbsAlarmEnabled", true));
        assertEquals("Enable alarm", button.getText().toString());
        assertTrue(stoppedService(TbsPowerConnectionService.class));
        assertTrue(shadowOf((SoundPool) ReflectionHelpers.getField(main, "soundPool")).wasResourcePlayed(R.raw.sounds_unlock));
    }

    @Test
    public void unplugWhileArmedSoundsTheAlarmAfterGraceAtFullVolumeUntilTimeout() throws Exception
    {
        arm();
        ServiceController<TbsAlarmService> controller = unplug();
        TbsAlarmService service = controller.get();

        // The unplug has already marked the alarm sounding, started vibration, posted the sounded
        // notification, scheduled a repeating alarm every 2000 ms and opened the alarm screen, all
        // before any sound plays.
        assertTrue(prefs().getBoolean("TbsAlarmSounding", false));
        assertFalse(prefs().getBoolean("TbsAlarmStopped", true));
        assertTrue(vibrator().isVibrating());
        assertTrue(notifications().contains("Power Alarm sounded"));
        assertEquals("Alarm sounding", title(shadowOf(service).getLastForegroundNotification()));
        ShadowAlarmManager.ScheduledAlarm repeating = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertEquals(2000, repeating.getIntervalMs());
        assertEquals(TbsActivitySoundAlarm.class.getName(), startedActivity().getComponent().getClassName());

        // With the seeded defaults the sound starts between 5.9 and 6.1 seconds after the unplug.
        // There is no player at 5900 ms and a playing one at 6100 ms, on the music stream raised
        // to its maximum.
        idleFor(5900);
        assertNull(player(service));
        idleFor(200);
        MediaPlayer player = player(service);
        assertTrue(player.isPlaying());
        assertEquals(sound(R.raw.tbspoweralarm_voice1), shadowOf(player).getDataSource());
        assertEquals(1.0f, shadowOf(player).getLeftVolume(), 0f);
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // By 30.1 seconds in (6100 + 24000 ms) the service has stopped itself, in line with the
        // 30-second default timeout.
        assertFalse(shadowOf(service).isStoppedBySelf());
        idleFor(24000);
        assertTrue(shadowOf(service).isStoppedBySelf());

        // The handler's thread is captured before destroy, since destroy has to end it; the join
        // waits up to 5 seconds for that.
        Thread worker = ((Handler) ReflectionHelpers.getField(service, "mHandler")).getLooper().getThread();
        controller.destroy();
        worker.join(5000);
        assertFalse(worker.isAlive());
        // Destroy also resets both flags, stops vibration and releases the player.
        assertFalse(prefs().getBoolean("TbsAlarmSounding", true));
        assertTrue(prefs().getBoolean("TbsAlarmStopped", false));
        assertFalse(vibrator().isVibrating());
        assertNull(player(service));
    }

    @Test
    public void unplugWhileDisarmedStartsNothing()
    {
        Robolectric.buildService(TbsPowerConnectionService.class).create();
        broadcast(Intent.ACTION_POWER_DISCONNECTED);

        // With TbsAlarmEnabled unset the disconnect starts no alarm service.
        assertNull(startedService(TbsAlarmService.class));
    }

    @Test
    public void alarmUsesTheChosenSoundTheAlarmStreamAndItsGraceAndTimeout() throws Exception
    {
        arm();
        // Grace 0 and timeout 2 seconds shorten the timeline, and the alarm-volume flag moves
        // playback to the alarm stream.
        prefs().edit().putString("TbsSoundResourceId2", Integer.toString(R.raw.tbspoweralarm_siren2)).putBoolean("TbsAlarmUsesAlarmVolume", true)
                .putInt("TbsAlarmGraceSeconds", 0).putInt("TbsAlarmTimeOutSeconds", 2).commit();
        TbsAlarmService service = unplug().get();

        // At 1 ms elapsed, with no grace, the chosen siren is already loaded and the alarm stream
        // is at its maximum.
        idleFor(1);
        assertEquals(sound(R.raw.tbspoweralarm_siren2), shadowOf(player(service)).getDataSource());
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        // At 1901 ms elapsed the service still runs; at 2001 ms it has stopped itself, so the
        // 2-second timeout ends it within that last 100 ms.
        idleFor(1900);
        assertFalse(shadowOf(service).isStoppedBySelf());
        idleFor(100);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void invalidSoundIsResetToVoiceOneAndNoneOnlyVibrates() throws Exception
    {
        arm();
        // An id that is not one of the sounds is replaced in the preference by voice 1, which then
        // plays after the default grace.
        prefs().edit().putString("TbsSoundResourceId2", "12345").commit();
        ServiceController<TbsAlarmService> controller = unplug();
        idleFor(6100);

        assertEquals(Integer.toString(R.raw.tbspoweralarm_voice1), prefs().getString("TbsSoundResourceId2", null));
        assertEquals(sound(R.raw.tbspoweralarm_voice1), shadowOf(player(controller.get())).getDataSource());
        controller.destroy();

        // -1 selects no sound: past the grace there is still no player, only vibration.
        prefs().edit().putString("TbsSoundResourceId2", "-1").commit();
        TbsAlarmService service = unplug().get();
        idleFor(6100);
        assertNull(player(service));
        assertTrue(vibrator().isVibrating());
    }

    @Test
    public void disarmingStopsTheSoundingAlarm()
    {
        arm();
        TbsAlarmService service = unplug().get();

        // Only the preference changes, yet the running service stops itself, so it reacts to
        // disarming on its own.
        prefs().edit().putBoolean("TbsAlarmEnabled", false).commit();

        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void repeatingAlarmRestartsALostAlarmAndRestartCheckFollowsTheAlarm()
    {
        arm();
        // A repeating-alarm start with no alarm running restarts it: the sounding flag is set and
        // the alarm screen opens.
        Intent repeating = TbsAlarmService.setupIntent(app(), "com.quavero.poweralarm.action.REPEATINGALARM");
        TbsAlarmService restarted = start(repeating).get();
        assertTrue(prefs().getBoolean("TbsAlarmSounding", false));
        assertEquals(TbsActivitySoundAlarm.class.getName(), startedActivity().getComponent().getClassName());

        // A second tick on the same instance, with the alarm already sounding, opens no further
        // screen.
        restarted.onStartCommand(repeating, 0, 2);
        work(restarted);
        assertNull(startedActivity());

        // The restart check that the alarm screen sends when it is left opens the screen again
        // while this instance sounds.
        restarted.onStartCommand(TbsAlarmService.setupIntent(app(), TbsAlarmService.ACTION_ACTIVITY_END_RESTART_CHECK), 0, 3);
        work(restarted);
        assertEquals(TbsActivitySoundAlarm.class.getName(), startedActivity().getComponent().getClassName());

        // A new instance that has not sounded the alarm itself opens no screen on the check and
        // stops itself.
        TbsAlarmService idle = Robolectric.buildService(TbsAlarmService.class).create().get();
        idle.onStartCommand(TbsAlarmService.setupIntent(app(), TbsAlarmService.ACTION_ACTIVITY_END_RESTART_CHECK), 0, 1);
        work(idle);
        assertNull(startedActivity());
        assertTrue(shadowOf(idle).isStoppedBySelf());
    }

    private static void sounding()
    {
        // Marks the alarm armed and sounding without running the service, so the alarm screen can
        // be tested on its own.
        prefs().edit().putBoolean("TbsAlarmEnabled", true).putBoolean("TbsAlarmSounding", true).commit();
    }

    @Test
    public void alarmScreenSilencesWithoutPassword()
    {
        sounding();
        TbsActivitySoundAlarm screen = activity(TbsActivitySoundAlarm.class);
        // Without TbsPassword the screen hides the password field and offers a plain silence
        // button.
        assertEquals(app().getString(R.string.tbs_content_poweralarm_instructions_silence), text(screen, R.id.tbs_poweralarm_sound_instructions));
        assertEquals(View.GONE, screen.findViewById(R.id.tbs_poweralarm_password).getVisibility());
        assertEquals("Silence alarm", text(screen, R.id.tbs_poweralarm_button));

        screen.findViewById(R.id.tbs_poweralarm_button).performClick();

        // Silencing stops the alarm service and hides the button; the screen closes only once
        // TbsAlarmStopped is set, as the service does on destroy.
        assertTrue(stoppedService(TbsAlarmService.class));
        assertEquals(View.GONE, screen.findViewById(R.id.tbs_poweralarm_button).getVisibility());
        prefs().edit().putBoolean("TbsAlarmStopped", true).commit();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void alarmScreenWithPasswordSilencesOnlyOnTheRightOne()
    {
        sounding();
        prefs().edit().putString("TbsPassword", "secret").commit();
        TbsActivitySoundAlarm screen = activity(TbsActivitySoundAlarm.class);
        EditText password = screen.findViewById(R.id.tbs_poweralarm_password);
        assertEquals(View.VISIBLE, password.getVisibility());
        assertEquals(app().getString(R.string.tbs_content_poweralarm_instructions_silence_password), text(screen, R.id.tbs_poweralarm_sound_instructions));

        // The comparison is case-sensitive: the wrong case shows a toast, clears the field and
        // leaves the service running.
        password.setText("Secret");
        screen.findViewById(R.id.tbs_poweralarm_button).performClick();
        assertEquals("Password is not valid.", ShadowToast.getTextOfLatestToast());
        assertEquals("", password.getText().toString());
        assertFalse(stoppedService(TbsAlarmService.class));

        password.setText("secret");
        // The Go action on the keyboard silences just as the button does.
        password.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertTrue(stoppedService(TbsAlarmService.class));
    }

    @Test
    public void alarmScreenClosesOnDisarmOrPlugInAndAsksBackWhenLeft()
    {
        sounding();
        TbsActivitySoundAlarm screen = activity(TbsActivitySoundAlarm.class);
        // Charge changes while unplugged leave the screen open; plugging in closes it only while
        // TbsCancelAlarmWhenPluggedIn is true, for AC and USB alike.
        battery(0, 50);
        assertFalse(screen.isFinishing());

        prefs().edit().putBoolean("TbsCancelAlarmWhenPluggedIn", false).commit();
        battery(BatteryManager.BATTERY_PLUGGED_AC, 50);
        assertFalse(screen.isFinishing());
        prefs().edit().putBoolean("TbsCancelAlarmWhenPluggedIn", true).commit();
        battery(BatteryManager.BATTERY_PLUGGED_USB, 50);
        assertTrue(screen.isFinishing());

        battery(0, 50);
        ActivityController<TbsActivitySoundAlarm> left = Robolectric.buildActivity(TbsActivitySoundAlarm.class).setup();
        // Pausing the screen without silencing asks the service to check whether it should reopen
        // it.
        left.pause();
        assertEquals(TbsAlarmService.ACTION_ACTIVITY_END_RESTART_CHECK, startedService(TbsAlarmService.class).getAction());

        left.resume();
        // Disarming closes an open screen, and a screen opened afterwards finishes at once.
        prefs().edit().putBoolean("TbsAlarmEnabled", false).commit();
        assertTrue(left.get().isFinishing());
        assertTrue(activity(TbsActivitySoundAlarm.class).isFinishing());
    }

    @Test
    public void plugInStopsTheSoundingAlarmAndDisarmedServiceStopsItself()
    {
        sounding();
        TbsPowerConnectionService service = Robolectric.buildService(TbsPowerConnectionService.class).create().get();

        // With cancel-on-plug-in off, connecting power leaves the alarm running.
        prefs().edit().putBoolean("TbsCancelAlarmWhenPluggedIn", false).commit();
        broadcast(Intent.ACTION_POWER_CONNECTED);
        assertFalse(stoppedService(TbsAlarmService.class));

        prefs().edit().putBoolean("TbsCancelAlarmWhenPluggedIn", true).commit();
        broadcast(Intent.ACTION_POWER_CONNECTED);
        // With it on, the alarm service is stopped but the power connection service stays, since
        // the alarm is still armed.
        assertTrue(stoppedService(TbsAlarmService.class));
        assertFalse(shadowOf(service).isStoppedBySelf());

        // Once the alarm is neither armed nor sounding, the next connect makes the power
        // connection service stop itself.
        prefs().edit().putBoolean("TbsAlarmEnabled", false).putBoolean("TbsAlarmSounding", false).commit();
        broadcast(Intent.ACTION_POWER_CONNECTED);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void bootWhileArmedStartsTheWatchThatSoundsWhenUnplugged()
    {
        arm();
        battery(0, 50);
        // While armed, each of the three boot actions starts the power connection service with
        // ACTION_BOOT.
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_LOCKED_BOOT_COMPLETED, "android.intent.action.QUICKBOOT_POWERON"})
        {
            broadcast(action);
            Intent boot = startedService(TbsPowerConnectionService.class);
            assertEquals(TbsPowerConnectionService.ACTION_BOOT, boot.getAction());
        }

        TbsPowerConnectionService service = Robolectric.buildService(TbsPowerConnectionService.class).create().get();
        // On the boot start, with the battery reported unplugged, the service starts the alarm
        // with ACTION_START.
        service.onStartCommand(new Intent(app(), TbsPowerConnectionService.class).setAction(TbsPowerConnectionService.ACTION_BOOT), 0, 1);
        work(service);
        assertEquals(TbsAlarmService.ACTION_START, startedService(TbsAlarmService.class).getAction());
    }

    @Test
    public void bootWhilePluggedInStartsNoAlarm()
    {
        arm();
        battery(BatteryManager.BATTERY_PLUGGED_AC, 50);
        TbsPowerConnectionService service = Robolectric.buildService(TbsPowerConnectionService.class).create().get();
        service.onStartCommand(new Intent(app(), TbsPowerConnectionService.class).setAction(TbsPowerConnectionService.ACTION_BOOT), 0, 1);
        work(service);

        // Plugged in at boot, the boot start raises no alarm.
        assertNull(startedService(TbsAlarmService.class));
    }

    @Test
    public void bootWhileDisarmedOnlyLogsAndOtherActionsLogAnError()
    {
        ShadowLog.clear();
        // Disarmed, the boot broadcast starts nothing and logs that decision under the
        // handleBootComplete tag.
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertNull(startedService(TbsPowerConnectionService.class));
        assertTrue(ShadowLog.getLogsForTag("TbsBootCompleteReceiver handleBootComplete()").get(0).msg.endsWith("Not starting power connection service."));

        arm();
        // An unexpected action is logged as an error and starts nothing, even while armed.
        new TbsBootCompleteReceiver().onReceive(app(), new Intent(Intent.ACTION_POWER_CONNECTED));
        assertNull(startedService(TbsPowerConnectionService.class));
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("TbsBootCompleteReceiver onReceive()").get(0).type);
    }
}

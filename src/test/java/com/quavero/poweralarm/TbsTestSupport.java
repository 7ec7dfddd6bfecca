/*
 * Static helpers the Robolectric tests share for the device's side: preferences, the stored
 * agreement, broadcasts, looper idling, recorded starts and stops, notifications and media. The
 * broadcast helpers idle the main looper right after sending, so receivers have run before the
 * caller checks anything. The start and stop readers consume the shadow application's records, so
 * each record is returned at most once, in order.
 */
package com.quavero.poweralarm;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.quavero.poweralarm.app.TbsApplication;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.Supplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part in the tests: preferences, battery broadcasts, loopers, media and the records
 * of started services and activities.
 */
final class TbsTestSupport
{
    private TbsTestSupport()
    {
    }

    static Application app()
    {
        return RuntimeEnvironment.getApplication();
    }

    static ShadowApplication shadowApp()
    {
        return shadowOf(app());
    }

    static SharedPreferences prefs()
    {
        // Tests write this file directly to set up a screen's state before building it.
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** Stores the agreement as the terms screen does. */
    static void agree()
    {
        // Stores the current version number as the agreement, so the gate treats the terms as
        // accepted.
        prefs().edit().putInt(TbsApplication.PREFERENCE_NAME_TERMS_OF_AGREEMENT, TbsApplication.getVersionStatic()).commit();
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long pMillis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(pMillis));
    }

    /** Runs what the service's worker thread holds, then the main looper. */
    static void work(Service pService)
    {
        // Reads the service's mHandler by reflection, so the service must have that field; its
        // worker looper runs first, then the main looper, so work posted to main from the worker
        // also runs.
        Handler handler = ReflectionHelpers.getField(pService, "mHandler");
        shadowOf(handler.getLooper()).idle();
        idle();
    }

    /** The sticky battery state, as the device broadcasts it; scale 100. */
    static void battery(int pPlugged, int pLevel)
    {
        // Scale is fixed at 100, so the level equals the percent shown.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, pPlugged)
                .putExtra(BatteryManager.EXTRA_LEVEL, pLevel)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        idle();
    }

    static void broadcast(String pAction)
    {
        app().sendBroadcast(new Intent(pAction));
        idle();
    }

    /** The next started service of that class; the audit logger's starts in between are skipped. */
    static Intent startedService(Class<?> pClass)
    {
        return next(shadowApp()::getNextStartedService, pClass);
    }

    static boolean stoppedService(Class<?> pClass)
    {
        return next(shadowApp()::getNextStoppedService, pClass) != null;
    }

    private static Intent next(Supplier<Intent> pRecords, Class<?> pClass)
    {
        Intent intent;
        // Records that do not match are taken and dropped, so later calls cannot see them; null
        // once the records run out.
        while ((intent = pRecords.get()) != null)
        {
            if (pClass.getName().equals(intent.getComponent().getClassName()))
            {
                return intent;
            }
        }
        return null;
    }

    static Intent startedActivity()
    {
        return shadowApp().getNextStartedActivity();
    }

    static <T extends Activity> T activity(Class<T> pClass)
    {
        // Runs the full setup through resume and returns the activity even if it finished during
        // setup.
        return Robolectric.buildActivity(pClass).setup().get();
    }

    static ShadowVibrator vibrator()
    {
        return shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE));
    }

    /** Titles of the notifications posted now. */
    static String notifications()
    {
        StringBuilder result = new StringBuilder();
        // Appends '|' after each title, so two notifications give "A|B|" and none gives "".
        for (Notification notification : shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
        {
            result.append(title(notification)).append('|');
        }
        return result.toString();
    }

    static String title(Notification pNotification)
    {
        // String.valueOf turns a missing title into the text "null".
        return String.valueOf(pNotification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    static String text(Activity pActivity, int pId)
    {
        return ((TextView) pActivity.findViewById(pId)).getText().toString();
    }

    static String text(Notification pNotification)
    {
        return String.valueOf(pNotification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Lets the media player shadow play every raw sound, for a minute, each known by its place in the package. */
    static void media()
    {
        // Keys each raw sound by its file offset, the same key sound() builds, so a test can match
        // what the player was given; every source reports a 60000 ms duration and no preparation
        // delay.
        DataSource.setFileDescriptorTransform((pFd, pOffset) -> "offset" + pOffset);
        ShadowMediaPlayer.setMediaInfoProvider(pSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    static DataSource sound(int pRawId) throws Exception
    {
        // Only the start offset is needed, so the descriptor is closed once it is read.
        try (AssetFileDescriptor descriptor = app().getResources().openRawResourceFd(pRawId))
        {
            return DataSource.toDataSource("offset" + descriptor.getStartOffset());
        }
    }
}

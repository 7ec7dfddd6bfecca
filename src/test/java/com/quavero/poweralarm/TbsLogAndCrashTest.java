/*
 * Robolectric tests of the audit log and the crash report. Log calls from any part start
 * TbsAuditLogger, which writes time-stamped lines to a file whose path it caches statically once
 * its own looper runs. The tests reset that path to find it again, and check the line format, the
 * TbsLogActivity switch and the external cache. The crash tests drive the default uncaught
 * exception handler with System.exit blocked and check the crash list it hands to
 * TbsActivityCrash. They also check the crash screen's email report and close button.
 */
package com.quavero.poweralarm;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.widget.EditText;

import com.quavero.poweralarm.log.TbsAuditLogger;
import com.quavero.poweralarm.receiver.TbsBootCompleteReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;

import static com.quavero.poweralarm.TbsTestSupport.activity;
import static com.quavero.poweralarm.TbsTestSupport.agree;
import static com.quavero.poweralarm.TbsTestSupport.app;
import static com.quavero.poweralarm.TbsTestSupport.prefs;
import static com.quavero.poweralarm.TbsTestSupport.startedActivity;
import static com.quavero.poweralarm.TbsTestSupport.startedService;
import static com.quavero.poweralarm.TbsTestSupport.text;
import static com.quavero.poweralarm.TbsTestSupport.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 15 and 16: the activity log and the crash report.
 */
@RunWith(RobolectricTestRunner.class)
public class TbsLogAndCrashTest
{
    /**
     * Matches a timestamp of four-digit year, then two-digit month, day, hour, minute and second,
     * with slashes and colons.
     */
    private static final String TIME = "\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2}";

    /** Runs the logger as the platform would for the starts it was asked for, and returns the log. */
    private static String runLogger() throws Exception
    {
        // The logger writes on its own looper, so that looper is idled to flush the queued records
        // before the file is read.
        TbsAuditLogger logger = Robolectric.buildService(TbsAuditLogger.class).create().startCommand(0, 1).get();
        shadowOf((Looper) ReflectionHelpers.getField(logger, "mServiceLooper")).idle();
        assertEquals("Logging activity", title(shadowOf(logger).getLastForegroundNotification()));
        return new String(Files.readAllBytes(TbsAuditLogger.getLogPath(app()).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void infoAndErrorLinesOfEveryPartAreAppendedToTheLog() throws Exception
    {
        // Each test stands for a new process, whose log path is found again.
        ReflectionHelpers.setStaticField(TbsAuditLogger.class, "logPathFile", null);
        // Agreeing to the terms and an unexpected boot action both produce log lines, and logging
        // starts the logger service.
        activity(TbsActivityTermsAgree.class).findViewById(R.id.tbsterms_agreebutton).performClick();
        new TbsBootCompleteReceiver().onReceive(app(), new Intent("unexpected.one"));
        assertEquals(TbsAuditLogger.class.getName(), startedService(TbsAuditLogger.class).getComponent().getClassName());

        String log = runLogger();

        // The log file is PowerAlarmLog.txt in a cache directory.
        assertTrue(TbsAuditLogger.getLogPath(app()).getPath().endsWith("/cache/PowerAlarmLog.txt"));
        // Each line is timestamp,class,method,message; the first record may start the file with no
        // newline before it.
        assertTrue(log.matches("(?s).*\n?" + TIME + ",TbsActivityTermsAgree,onClick\\(\\),User clicked agree\\.\n.*"));
        assertTrue(log.matches("(?s).*\n" + TIME + ",TbsBootCompleteReceiver,onReceive\\(\\),Unexpected action=unexpected\\.one\\.\n.*"));

        // With TbsLogActivity off, later records are not written.
        prefs().edit().putBoolean("TbsLogActivity", false).commit();
        new TbsBootCompleteReceiver().onReceive(app(), new Intent("unexpected.two"));
        assertFalse(runLogger().contains("unexpected.two"));
    }

    @Test
    public void logGoesToTheExternalCacheWhenItIsMounted()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The cached path is cleared so getLogPath chooses again now that external storage is
        // mounted; the call also creates the file.
        ReflectionHelpers.setStaticField(TbsAuditLogger.class, "logPathFile", null);

        assertEquals(new File(app().getExternalCacheDir(), "PowerAlarmLog.txt"), TbsAuditLogger.getLogPath(app()));
        assertTrue(TbsAuditLogger.getLogPath(app()).exists());
    }

    /** Lets the crash handler end the process only in words: System.exit throws instead. */
    private static final class NoExit extends SecurityManager
    {
        /**
         * Allowing every other permission check lets the test remove this manager again in
         * finally.
         */
        @Override
        public void checkPermission(Permission pPermission)
        {
        }

        @Override
        public void checkExit(int pStatus)
        {
            throw new SecurityException("exit " + pStatus);
        }
    }

    @Test
    public void uncaughtExceptionOpensTheCrashScreenWithTheCrashList()
    {
        IllegalStateException crash = new IllegalStateException("boom", new IllegalArgumentException("cause"));
        // The handler's exit would otherwise end the test JVM; with NoExit the exit call throws,
        // so the handler never returns normally.
        System.setSecurityManager(new NoExit());
        try
        {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            fail("the handler returned");
        }
        catch (SecurityException e)
        {
            // The handler exits with status 10 after killing its own process.
            assertEquals("exit 10", e.getMessage());
        }
        finally
        {
            System.setSecurityManager(null);
        }

        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        Intent intent = startedActivity();
        assertEquals(TbsActivityCrash.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Each crash list entry starts with Exception|id|. The list holds the exception's class
        // and message, one index|class method line entry per frame, a cause follows marker, then
        // the cause laid out the same way. With 40 frames and a 30-frame cause, the marker is
        // entry 41, the cause header entry 42, and the list holds 73 entries.
        String id = intent.getStringExtra("CrashId");
        ArrayList<String> list = intent.getStringArrayListExtra("CrashList");
        int frames = crash.getStackTrace().length;
        StackTraceElement top = crash.getStackTrace()[0];
        assertEquals("Exception|" + id + "|java.lang.IllegalStateException,boom", list.get(0));
        assertEquals("Exception|" + id + "|0|" + top.getClassName() + " " + top.getMethodName() + " " + top.getLineNumber(), list.get(1));
        assertEquals("Exception|" + id + "| cause follows", list.get(frames + 1));
        assertEquals("Exception|" + id + "|java.lang.IllegalArgumentException,cause", list.get(frames + 2));
        assertEquals(frames + crash.getCause().getStackTrace().length + 3, list.size());
    }

    private static TbsActivityCrash crashScreen()
    {
        // Opens a crash screen with id 42 and a one-entry crash list, in the form the handler
        // sends.
        ArrayList<String> list = new ArrayList<>();
        list.add("Exception|42|java.lang.IllegalStateException,boom");
        Intent intent = new Intent(app(), TbsActivityCrash.class).putExtra("CrashId", "42").putStringArrayListExtra("CrashList", list);
        return Robolectric.buildActivity(TbsActivityCrash.class, intent).setup().get();
    }

    @Test
    public void sendReportMailsTheCommentVersionsDetailsAndLog() throws Exception
    {
        // The log path is reset so the attached file is found afresh.
        ReflectionHelpers.setStaticField(TbsAuditLogger.class, "logPathFile", null);
        agree();
        TbsActivityCrash screen = crashScreen();
        assertEquals("Power Alarm stopped unexpectedly. Add a comment and tap Send report to email the details.", text(screen, R.id.tbscrash_description));
        ((EditText) screen.findViewById(R.id.tbscrash_edittext)).setText("it broke");

        screen.findViewById(R.id.tbscrash_reportbutton).performClick();

        // The report goes through a chooser wrapping a SEND intent whose mailto selector narrows
        // it to email apps.
        Intent chooser = startedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("mailto", email.getSelector().getData().getScheme());
        // The body holds the comment, the app version code, the SDK level the test runs at, then
        // each crash list entry on its own line.
        assertEquals("Power Alarm problem. Comment: it broke\n\nApp Version: 301140100\nAndroid Version: 35\nDetail:\nException|42|java.lang.IllegalStateException,boom\n",
                email.getStringExtra(Intent.EXTRA_TEXT));
        // The log is attached as a FileProvider content URI with read permission granted, and it
        // can be opened.
        Uri log = email.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.quavero.poweralarm.fileprovider/cache/PowerAlarmLog.txt", log.toString());
        assertTrue((email.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertNotNull(app().getContentResolver().openInputStream(log));
        // Sending also finishes the screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void closeFinishesTheCrashScreen()
    {
        agree();
        TbsActivityCrash screen = crashScreen();

        // Close finishes the screen without starting any activity.
        screen.findViewById(R.id.tbscrash_closebutton).performClick();

        assertTrue(screen.isFinishing());
        assertNull(startedActivity());
    }
}

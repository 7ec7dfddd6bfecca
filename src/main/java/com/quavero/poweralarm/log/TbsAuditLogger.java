/*
 * Writes audit log lines to a text file through a background IntentService. The static logDebug,
 * logInfo and logError methods wrap their arguments in a TbsLogRecord, add it to a process-wide
 * queue and ask the system to start this service. The service's worker thread then drains the
 * queue and appends each formatted record to the file found by getLogPath. That file lives in the
 * external cache directory when storage is mounted and in the internal cache directory otherwise.
 * The service runs in the foreground with a notification while it works, and reports its own
 * failures only to logcat so logging never feeds back into itself.
 */
package com.quavero.poweralarm.log;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.quavero.poweralarm.app.TbsApplicationBase;
import com.quavero.poweralarm.notification.TbsNotificationLogging;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.ConcurrentLinkedQueue;

//----------------------------------------------------------------------------------------------------------------------------------------------------
public class TbsAuditLogger extends IntentService
{
    /**
     * Four-letter level tags handed to each queued record.
     */
    private static final String LEVEL_DEBUG = "Debu";
    private static final String LEVEL_INFO = "Info";
    private static final String LEVEL_ERROR = "Erro";
    private static final String THREAD_NAME = "TbsAuditLogger";
    private static final String FILENAME = "PowerAlarmLog.txt";
    /**
     * Static, so records from every caller and thread wait here until a service run drains them;
     * one run may write records from many log calls, and later starts can find it already empty.
     */
    private static final ConcurrentLinkedQueue<TbsLogRecord> queue = new ConcurrentLinkedQueue<TbsLogRecord>();
    /**
     * Cached after the first successful getLogPath; while it is null, every call retries the
     * lookup.
     */
    private static File logPathFile = null;
    /**
     * Keeps the path announcement in logcat to once per process.
     */
    private static boolean loggedPath = false;

    //------------------------------------------------------------------------------------------------------------------------------------------------
    public static void logDebug(final Context pContext, final String pClassname, final String pMethod, final String pMessage)
    {
        queue(pContext, LEVEL_DEBUG, pClassname, pMethod, pMessage);
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------
    public static void logInfo(final Context pContext, final String pClassname, final String pMethod, final String pMessage)
    {
        queue(pContext, LEVEL_INFO, pClassname, pMethod, pMessage);
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------
    public static void logError(final Context pContext, final String pClassname, final String pMethod, final String pMessage)
    {
        queue(pContext, LEVEL_ERROR, pClassname, pMethod, pMessage);
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------
    public static File getLogPath(final Context pContext)
    {
        // If setupFilePath throws, the field stays null and the next call tries again.
        if (logPathFile == null) {
            logPathFile = setupFilePath(pContext);
        }

        return logPathFile;
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------
    private static void queue(final Context pContext, final String pLevel, final String pClassname, final String pMethod, final String pMessage)
    {

        try {
            // The record is queued before the service is started, so if the start fails it is not
            // lost; the next run that does start writes it too.
            queue.add(new TbsLogRecord(pLevel, pClassname, pMethod, pMessage));

            // A null context still queues the record, but no run is started by this call.
            if (pContext != null) {
                pContext.startService(new Intent(pContext, TbsAuditLogger.class));
            }
        }
        catch (IllegalStateException e) {
            // From API 26 the system rejects startService for an app in the background with this
            // IllegalStateException; the fallback starts it as a foreground service, and onCreate
            // then calls startForeground as such a start requires.
            if ((e.getMessage().startsWith("Not allowed to start service Intent")) && (isApi26())) {

                try {
                   pContext.startForegroundService(new Intent(pContext, TbsAuditLogger.class));
                }
                catch (Exception f) {
                    Log.e(getClassnameStatic() + " queue()", "Inner, Caught " + f.getClass().getName() + ", with message=" + f.getMessage() + ".");
                    f.printStackTrace();
                }
            }
            else {
                Log.e(getClassnameStatic() + " queue()", "Caught " + e.getClass().getName() + ", with message=" + e.getMessage() + ".");
            }
        }
        catch (Exception e) {
            Log.e(getClassnameStatic() + " queue()", "Caught " + e.getClass().getName() + ", with message=" + e.getMessage() + ".");
            e.printStackTrace();
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------
    private static boolean isApi26()
    {
        boolean result = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            result = true;
        }

        return result;
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------
    private static File setupFilePath(final Context pContext)
    {
        File result = null;
        final String externalStorageState = Environment.getExternalStorageState();

        // Only MEDIA_MOUNTED leads to the external cache directory; every other known state just
        // logs its reason and falls through to the internal cache below.
        if (Environment.MEDIA_UNMOUNTED.equals(externalStorageState)) {
            Log.i(getClassnameStatic() + " setupFilePath()", "External storage is unmounted.");
        }
        else if (Environment.MEDIA_UNMOUNTABLE.equals(externalStorageState)) {
            Log.i(getClassnameStatic() + " setupFilePath()", "External storage is unmountable.");
        }
        else if (Environment.MEDIA_NOFS.equals(externalStorageState)) {
            Log.i(getClassnameStatic() + " setupFilePath()", "External storage does not have a file system.");
        }
        else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState)) {
            Log.i(getClassnameStatic() + " setupFilePath()", "External storage is mounted read only.");
        }
        else if (Environment.MEDIA_REMOVED.equals(externalStorageState)) {
            Log.i(getClassnameStatic() + " setupFilePath()", "External storage is removed.");
        }
        else if (Environment.MEDIA_EJECTING.equals(externalStorageState)) {
            Log.i(getClassnameStatic() + " setupFilePath()", "External storage is ejecting.");
        }
        else if (Environment.MEDIA_SHARED.equals(externalStorageState)) {
            Log.i(getClassnameStatic() + " setupFilePath()", "External storage is shared.");
        }
        else if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            // getExternalCacheDir can still return null, which the internal-cache fallback below
            // also covers.
            result = pContext.getExternalCacheDir();
        }
        else if (Environment.MEDIA_CHECKING.equals(externalStorageState)) {
            Log.i(getClassnameStatic() + " setupFilePath()", "External storage is checking.");
        }
        else {
            // An unknown state string ends here; the exception leaves getLogPath and is caught and
            // logged by onHandleIntent, so those records are dropped.
            throw new IllegalStateException("External storage state '" + externalStorageState + "' not expected");
        }

        if (result == null) {
            result = pContext.getCacheDir();
        }

        if (result == null) {
            throw new IllegalStateException("Not able to get a file from storage");
        }

        // A failed mkdirs is only logged; writing then fails later in FileWriter and is reported
        // for each record.
        if (!result.exists()) {

            if (!result.mkdirs()) {
                Log.e(getClassnameStatic() + " setupFilePath()", "Mkdirs failed for auditlog directory.");
            }
            else {
                // Scanning makes the new directory, and below the new file, show up to media-store
                // based browsers such as a USB file view.
                MediaScannerConnection.scanFile(pContext, new String[]{result.getAbsolutePath()}, null, null);
            }
        }

        final File resultFile = new File(result, FILENAME);

        if (!resultFile.exists()) {

            try {
                // createNewFile returns false when the file appeared meanwhile, and then no scan
                // is made.
                if (resultFile.createNewFile()) {
                    MediaScannerConnection.scanFile(pContext, new String[]{resultFile.getAbsolutePath()}, null, null);
                }
            }
            catch (IOException e) {
                Log.e(getClassnameStatic() + " setupFilePath()", "Create for auditlog file failed with message=" + e.getMessage() + ".");
            }
        }

        if (loggedPath == false) {
            loggedPath = true;
            Log.i(getClassnameStatic() + " setupFilePath()", "AuditLog path=" + resultFile.getAbsolutePath() + ".");
        }

        return resultFile;
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------
    private static String getClassnameStatic()
    {
        final String className = TbsAuditLogger.class.getName();

        return className.substring(className.lastIndexOf('.') + 1);
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------
    public TbsAuditLogger()
    {
        // The name becomes the IntentService worker thread name; the millisecond suffix gives each
        // instance its own name.
        super(THREAD_NAME + System.currentTimeMillis());
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onCreate()
    {
        try {
            super.onCreate();
            // Runs for every start, including those made through startForegroundService, which
            // must reach startForeground soon or the system stops the app.
            startForeground(TbsNotificationLogging.getNotificationId(), new TbsNotificationLogging().createNotification(this));
        }
        catch (Exception e) {
            // The private error() only writes to logcat, so a failure here never queues another
            // audit record and starts the service again.
            error("onCreate()", e);
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onHandleIntent(final Intent pIntent)
    {
        try {
            // Pauses 10 ms before draining; an interruption only ends the pause early.
            Thread.sleep(10);
        }
        catch (InterruptedException e) {
            // NOTHING TO DO
        }

        try {
            // Every intent triggers a full drain, so a run for a later intent may find the queue
            // already empty.
            processLogRecords(getLogPath(getApplicationContext()));
        }
        catch (final Exception e) {
            error("onHandleIntent()", e);
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onDestroy()
    {
        try {
            // Passing true also removes the logging notification.
            stopForeground(true);
            super.onDestroy();
        }
        catch (final Exception e) {
            error("onDestroy()", e);
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------
    private synchronized void processLogRecords(final File pLogPathFile)
    {
        // Records added while this loop runs are picked up by later polls, so the loop ends only
        // when the queue is seen empty.
        TbsLogRecord record = queue.poll();

        while (record != null) {

            // A record that fails to write has already been removed from the queue, so it is lost;
            // the loop still goes on with the rest.
            try {
                writeRecord(pLogPathFile, record.format());
            }
            catch (IOException e) {
                Log.e(getClassnameTbs() + " processLogRecords()", "Caught IOException message=" + e.getMessage() + ".");
            }
            catch (final Exception e) {
                Log.e(getClassnameTbs() + " processLogRecords()", "Caught " + e.getClass().getName() + " message=" + e.getMessage() + ".");
                e.printStackTrace();
            }

            record = queue.poll();
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------
    private void writeRecord(final File pFile, final String pRecord) throws IOException
    {

        // These exceptions are not IOException, so processLogRecords reaches them through its
        // general catch.
        if (pFile == null) {
            throw new IllegalArgumentException("pFile is null");
        }

        if (pRecord == null) {
            throw new IllegalArgumentException("pRecord is null");
        }

        Writer writer = null;

        try {
            // Opened in append mode and closed again for each record, so every line is on disk
            // before the next is written.
            writer = new FileWriter(pFile, true);
            writer.write(pRecord);
            writer.flush();
        }
        finally {

            if (writer != null) {

                try {
                    // A close failure after a successful flush is ignored.
                    writer.close();
                }
                catch (IOException e) {
                    // NOTHING TO DO
                }
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------
    private void error(final String pMethod, final Exception pException)
    {
        error(pMethod, TbsApplicationBase.formatLogException(pException), pException);
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------
    private void error(final String pMethod, final String pMessage, final Throwable pException)
    {
        // Logcat only, never the audit file.
        Log.e(getClassnameTbs() + " " + pMethod, pMessage);

        if (pException != null) {
            pException.printStackTrace();
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------
    private String getClassnameTbs()
    {
        final String className = getClass().getName();

        return className.substring(className.lastIndexOf('.') + 1);
    }

}
//----------------------------------------------------------------------------------------------------------------------------------------------------

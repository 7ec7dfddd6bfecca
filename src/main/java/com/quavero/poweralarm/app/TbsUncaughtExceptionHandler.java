package com.quavero.poweralarm.app;

import android.content.Context;
import android.content.Intent;

import com.quavero.poweralarm.TbsActivityCrash;

import java.util.ArrayList;

/**
 * Provides an uncaught exception handler that captures the stack trace and passes it to an activity for review.
 */
public class TbsUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
{

  /*
  * The Logger.
  */
  private final TbsUncaughtExceptionLogger logger;

  /*
  * The Crash List Intent Key and Id
  */
  public static final String CRASHID   = "CrashId";
  public static final String CRASHLIST = "CrashList";

  /**
   * Construct a handler to handle uncaught exceptions.
   *
   * @param aLogger logger used to report the exception, required
   */
  public TbsUncaughtExceptionHandler(TbsUncaughtExceptionLogger aLogger)
  {
    // A missing logger fails here, at install time, rather than inside the crash path.
    if (aLogger == null) throw new IllegalArgumentException("Logger is required");
    logger = aLogger;
  } // TbsUncaughtExceptionHandler

  /**
   * Handles the exception by presenting the user with the stack trace and relevant information so they can see it.
   *
   * @param thread    The thread the exception was thrown on.
   * @param throwable The exception.
   */
  @Override
  public void uncaughtException(Thread thread, Throwable throwable)
  {
    try
    {
      logger.error("uncaughtException()", throwable);

      // The current time in milliseconds identifies this crash and prefixes every reported line.
      String tmpCrashId = Long.toString(System.currentTimeMillis());
      Intent tmpCrashListIntent = new Intent(logger.getContext(), TbsActivityCrash.class);
      ArrayList<String> tmpCrashList = new ArrayList<>();
      formatStackTrace(tmpCrashList, tmpCrashId, throwable);
      tmpCrashListIntent.putExtra(CRASHID, tmpCrashId);
      tmpCrashListIntent.putStringArrayListExtra(CRASHLIST, tmpCrashList);
      // The logger's context may be the application context, which needs NEW_TASK to start an
      // activity.
      tmpCrashListIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

      logger.getContext().startActivity(tmpCrashListIntent);
    }
    catch (Throwable t)
    {
      // Whatever failed while reporting, the finally block still kills the process.
      try
      {
        logger.error("uncaughtException()", t);
      }
      finally
      {
        // Kill the application.
        android.os.Process.killProcess(android.os.Process.myPid());

        // Exit with a non-zero status.
        System.exit(10);
      }
    }

    // Kill the application.
    android.os.Process.killProcess(android.os.Process.myPid());

    // Exit with a non-zero status.
    System.exit(10);

  } // uncaughtException

  /**
   * Formats the given exception stack trace so that it can be presented to the user.
   *
   * @param aCrashList list to hold resulting stack trace lines
   * @param aTbsErrorId    id prefixed to each line
   * @param aTbsException  exception
   */
  private static void formatStackTrace(ArrayList<String> aCrashList, String aTbsErrorId, Throwable aTbsException)
  {
    // A null throwable adds nothing to the list.
    if (aTbsException != null)
    {
      String tmpTbsErrorPrefix = formatErrorPrefix(aTbsErrorId);
      // Header line, e.g. "Exception|12345|java.lang.IllegalStateException,boom".
      aCrashList.add(tmpTbsErrorPrefix+aTbsException.getClass().getName()+TbsApplicationBase.COMMA+aTbsException.getMessage());

      StackTraceElement[] stackTraceElements = aTbsException.getStackTrace();
      if (stackTraceElements != null)
      {
        int tmpStackTraceLength = stackTraceElements.length;

        for (int i = 0; i < tmpStackTraceLength; i++)
        {
          // Frame line, e.g. "Exception|12345|0|Foo run 42". The index counts from the top frame.
          aCrashList.add(tmpTbsErrorPrefix+i+TbsApplicationBase.SEPARATOR+stackTraceElements[i].getClassName() + TbsApplicationBase.SPACE + stackTraceElements[i].getMethodName() + TbsApplicationBase.SPACE + stackTraceElements[i].getLineNumber());
        }

        // Cause chains are appended after the frames under the same id. A cause is followed only
        // when a stack trace array was returned.
        if (aTbsException.getCause() != null)
        {
          Throwable cause = aTbsException.getCause();
          aCrashList.add(tmpTbsErrorPrefix+" cause follows");
          formatStackTrace(aCrashList, aTbsErrorId, cause);
        }
      }
    }
  } // formatStackTrace

  private static String formatErrorPrefix(String aTbsErrorId)
  {
    return TbsApplicationBase.EXCEPTION+ TbsApplicationBase.SEPARATOR+aTbsErrorId+TbsApplicationBase.SEPARATOR;
  } // formatErrorPrefix

  public interface TbsUncaughtExceptionLogger
  {
    void error(String aMethod, Throwable throwable);

    Context getContext();
  } // TbsUncaughtExceptionLogger

} // TbsUncaughtExceptionHandler

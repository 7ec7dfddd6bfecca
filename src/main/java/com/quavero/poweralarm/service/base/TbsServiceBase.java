/*
 * Runs a foreground service whose start requests are turned into Messages and handled one at a
 * time on its own worker thread by a subclass. onCreate shows the subclass's notification, then
 * starts a HandlerThread and binds the handler to its looper. onStartCommand fills each message
 * with the start id, a code chosen by setupWhat and the intent's extras. The class also offers
 * text formatters for MediaPlayer codes, access to the default preferences, and log helpers that
 * write to logcat and, when the log-activity preference is on, to the audit logger.
 */
package com.quavero.poweralarm.service.base;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.Log;

import com.quavero.poweralarm.app.TbsApplication;
import com.quavero.poweralarm.app.TbsApplicationBase;
import com.quavero.poweralarm.log.TbsAuditLogger;

public abstract class TbsServiceBase extends Service {

	// variables
	private Handler mHandler;

	/**
	 * Set to the creation time in milliseconds and put before each message the log helpers send to
	 * logcat, so lines from one service instance can be grouped.
	 */
	private long traceId = 0;

	// constants
	protected static final int WHAT_REPEATINGALARM = 2;
	protected static final int WHAT_ACTIVITY_END_RESTART_CHECK = 3;
	protected static final int WHAT_BOOT = 5;
	/**
	 * WHAT_START is the only code this class picks itself, as the default from setupWhat; the
	 * others are for subclasses to return.
	 */
	protected static final int WHAT_START = 1;
	protected static final int WHAT_STOP = 4;

	public TbsServiceBase() {
		super();

		traceId = System.currentTimeMillis();
	}

	// hands messages queued by onStartCommand() to the subclass on the worker thread.
	private class TbsServiceHandler extends Handler {
		public TbsServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// Runs on the worker thread, so subclass handling never blocks the main thread, and
			// messages are handled in the order they were queued.
			TbsServiceBase.this.handleMessage(msg);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The subclass's notification methods are called here, before mHandler exists, so they
		// must not depend on the handler.
		startForeground(getNotificationId(), getNotification());

		// start a background worker thread and assign it to the HandlerThread
		HandlerThread thread = new HandlerThread(getClassNameTbs(), Process.THREAD_PRIORITY_FOREGROUND);
		// The thread is named after the subclass's simple name and runs until onDestroy quits its
		// looper.
		thread.start();

		// get the HandlerThread's Looper and use it for our Handler
		mHandler = new TbsServiceHandler(thread.getLooper());
	}
	
	abstract protected void handleMessage(Message msg);

	abstract protected int getNotificationId();

	abstract protected Notification getNotification();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Because of START_STICKY, the system may restart the service with a null intent, and then
		// nothing is queued.
		if (intent != null)  {
			// set the message status
			Message msg = mHandler.obtainMessage();
			// Lets the subclass tell which start request a message belongs to.
			msg.arg1 = startId;

			msg.what = setupWhat(intent);
			msg.setData(intent.getExtras());

			// process the message
			mHandler.sendMessage(msg);
		}

		// keep running until stopped explicitly.
		return START_STICKY;
	}

	/**
	 * Subclasses override this to map an intent to one of the WHAT codes. The default always gives
	 * WHAT_START.
	 */
	protected int setupWhat(Intent intent) {
		return WHAT_START;
	}
	
	/**
	 * Removes the current notification and then promotes the service again under the same id with
	 * the new one.
	 */
	protected void updateNotification(Notification notification) {
		this.stopForeground(true);
		
		startForeground(getNotificationId(), notification);
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		// Ends the worker thread started in onCreate.
		mHandler.getLooper().quit();
		super.onDestroy();
	}

	/**
	 * Gives a name plus the raw value. For example, MEDIA_ERROR_SERVER_DIED gives
	 * "MEDIA_ERROR_SERVER_DIED(100)", and an unmatched 42 gives "Unknown(42)".
	 */
	protected String formatErrorWhat(int what) {
		StringBuilder sb = new StringBuilder();

		switch (what) {
		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			sb.append("MEDIA_ERROR_UNKNOWN");
			break;
		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			sb.append("MEDIA_ERROR_SERVER_DIED");
			break;
		default:
			sb.append("Unknown");
		}

		sb.append("(");
		sb.append(what);
		sb.append(")");

		return sb.toString();
	}

	/**
	 * Uses the same "NAME(value)" pattern for the extra code that MediaPlayer reports with an
	 * error.
	 */
	protected String formatErrorExtra(int extra) {
		StringBuilder sb = new StringBuilder();

		switch (extra) {
		case MediaPlayer.MEDIA_ERROR_MALFORMED:
			sb.append("MEDIA_ERROR_MALFORMED");
			break;
		case MediaPlayer.MEDIA_ERROR_IO:
			sb.append("MEDIA_ERROR_IO");
			break;
		case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
			sb.append("MEDIA_ERROR_TIMED_OUT");
			break;
		case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
			sb.append("MEDIA_ERROR_UNSUPPORTED");
			break;
		default:
			sb.append("Unknown");
		}

		sb.append("(");
		sb.append(extra);
		sb.append(")");

		return sb.toString();
	}

	/**
	 * Uses the same pattern for info codes. Values not listed give "Unknown(value)".
	 */
	protected String formatInfoWhat(int what) {
		StringBuilder sb = new StringBuilder();

		switch (what) {
		case MediaPlayer.MEDIA_INFO_UNKNOWN:
			sb.append("MEDIA_INFO_UNKNOWN");
			break;
		case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
			sb.append("MEDIA_INFO_VIDEO_TRACK_LAGGING");
			break;
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			sb.append("MEDIA_INFO_BUFFERING_START");
			break;
		case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			sb.append("MEDIA_INFO_BUFFERING_END");
			break;
		case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
			sb.append("MEDIA_INFO_BAD_INTERLEAVING");
			break;
		case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
			sb.append("MEDIA_INFO_NOT_SEEKABLE");
			break;
		case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
			sb.append("MEDIA_INFO_METADATA_UPDATE");
			break;
		case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
			sb.append("MEDIA_INFO_VIDEO_RENDERING_START");
			break;
		default:
			sb.append("Unknown");
		}

		sb.append("(");
		sb.append(what);
		sb.append(")");

		return sb.toString();
	}

	protected SharedPreferences getSharedPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	}

	/**
	 * Static form for callers that have a Context but no service instance. The instance form uses
	 * the application context.
	 */
	protected static SharedPreferences getSharedPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	protected boolean isSmsApp() {
		return TbsApplication.PACKAGE_NAME_SMSAPP.equals(getPackageName());
	}	

	protected boolean isLogActivity() {
		// The preference is read again on every call, so a change takes effect on the next log
		// line. If the preference is missing, the constant default is used.
		return getSharedPreferences().getBoolean(TbsApplication.PREFERENCE_NAME_LOG_ACTIVITY, TbsApplication.PREFERENCE_NAME_LOG_ACTIVITY_TRUE);
	}

	protected void debug(String tag, String message) {
		Log.d(getClassNameTbs() + " " + tag, traceId + "," + message);

		if (isLogActivity()) {
			TbsAuditLogger.logDebug(getApplicationContext(), getClassNameTbs(), tag, message);
		}
	}
	
	protected void info(String tag, String message) {
		Log.i(getClassNameTbs() + " " + tag, traceId + "," + message);

		if (isLogActivity()) {
			TbsAuditLogger.logInfo(getApplicationContext(), getClassNameTbs(), tag, message);
		}
	}

	protected void error(String tag, Throwable tr) {
		String message = TbsApplicationBase.formatLogException(tr);

		error(tag, message, tr);
	}

	/**
	 * Calls with an Exception argument resolve to this more specific overload, and it behaves like
	 * the Throwable one.
	 */
	protected void error(String tag, Exception ex) {
		String message = TbsApplicationBase.formatLogException(ex);

		error(tag, message, ex);
	}

	protected void error(String tag, String message) {
		error(tag, message, null);
	}

	protected void error(String tag, String message, Throwable tr) {
		Log.e(getClassNameTbs() + " " + tag, traceId + "," + message);

		if (tr != null) {
			// The stack trace goes to standard error, not through Log.e, and the audit logger gets
			// only the message.
			tr.printStackTrace();
		}

		if (isLogActivity()) {
			TbsAuditLogger.logError(getApplicationContext(), getClassNameTbs(), tag, message);
		}
	}

	/**
	 * Keeps the text after the last dot; for example "a.b.Foo" becomes "Foo". A name without a dot
	 * gives -1 + 1 = 0 and is kept whole.
	 */
	protected String getClassNameTbs() {
		String className = this.getClass().getName();
		int index = className.lastIndexOf('.');

		return className.substring(index + 1);
	}

}

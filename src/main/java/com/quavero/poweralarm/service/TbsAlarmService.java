package com.quavero.poweralarm.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.quavero.poweralarm.R;
import com.quavero.poweralarm.TbsActivitySoundAlarm;
import com.quavero.poweralarm.app.TbsApplication;
import com.quavero.poweralarm.notification.TbsNotificationAlarmSounded;
import com.quavero.poweralarm.notification.TbsNotificationAlarmSounding;
import com.quavero.poweralarm.service.base.TbsWakelockService;

import java.io.IOException;
import java.util.Calendar;

@SuppressWarnings("DeprecatedIsStillUsed")
public class TbsAlarmService extends TbsWakelockService implements MediaPlayer.OnPreparedListener,
MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener,
AudioManager.OnAudioFocusChangeListener
{
	public static final String ACTION_START = "com.quavero.poweralarm.action.START";
	public static final String ACTION_STOP = "com.quavero.poweralarm.action.STOP";
	public static final String ACTION_ACTIVITY_END_RESTART_CHECK = "com.quavero.poweralarm.action.ACTIVITYENDEDRESTARTCHECK";
	private static final String ACTION_REPEATINGALARM = "com.quavero.poweralarm.action.REPEATINGALARM";

	/**
	 * Used both in outgoing intent extras and when reading back the message data in handleMessage.
	 */
	private static final String EXTRA_SOUND_FILE_ID = "TbsSoundFileId";
	private static final String EXTRA_TIMEOUT = "TbsTimeout";
	private static final String EXTRA_GRACE = "TbsGrace";

	/**
	 * Marks that no stream volume was captured, so restoreSoundVolume leaves the volume unchanged.
	 */
	private static final int AUDIO_MANAGER_VOLUME_NOT_SAVED = -1;
	/**
	 * Zero means no sound was selected, so the sound id is taken from preferences. Sound playback
	 * is also skipped for this value.
	 */
	private static final int SOUND_FILE_ID_INVALID = 0;
	private static final int ONE_INT = 1;
	private static final int ZERO_INT = 0;
	private static final long TWOFIFTY_LONG = 250;
	private static final long ONE_LONG = 1;
	private static final long ZERO_LONG = 0;
	private static final long ONETHOUSAND_LONG = 1000;
	private static final double ONE_POINT_FIVE = 1.5;

	/**
	 * Vibration without any media player.
	 */
	public static final int SOUND_FILE_ID_SILENT = -1;

	private static final long MAX_VOLUME_INTERVAL = 1000;
	private static final int REPEATING_ALARM_INTERVAL_SECONDS = 2;

	private int mSoundFileId = SOUND_FILE_ID_INVALID;
	private int mTimeout = TbsApplication.PREFERENCE_NAME_ALARM_TIMEOUT_SECONDS_DEFAULT;
	private int mGrace = TbsApplication.PREFERENCE_NAME_ALARM_GRACE_SECONDS_DEFAULT;
	private Vibrator mVibrator = null;
	private AudioManager mAudioManager = null;
	private AudioFocusRequest mAudioFocusRequest;
	private MediaPlayer mMediaPlayer = null;
	private AssetFileDescriptor mAssetFileDescriptor = null;
	private boolean mAlarmActive = false;
	private int mPreviousAudioManagerVolume = AUDIO_MANAGER_VOLUME_NOT_SAVED;
	private int mAudioManagerVolume = ZERO_INT;
	private float mMediaPlayerVolume = 0.0f;
	private final Handler mAudioFocusHandler = new Handler();
	private final Handler mTimeoutHandler = new Handler();
	private final Handler mGraceHandler = new Handler();
	private final Handler mMaxVolumeHandler = new Handler();
	private int mSavedAudioMode = AudioManager.MODE_NORMAL;
	private int mSavedRingerMode = AUDIO_MANAGER_VOLUME_NOT_SAVED;
	private boolean mSavedBluetoothScoOn = false;
	private boolean mSavedSpeakerphoneOn = false;
	private BroadcastReceiver mHeadsetPlugReceiver = null;
	/**
	 * Static lock guarding mAlarmActive across message handling, the preference listener,
	 * onPrepared and onDestroy.
	 */
	private static final Object sLock = new Object();
	private final SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener()
	{
		@Override
		public void onSharedPreferenceChanged(SharedPreferences pSharedPreferences, String pKey)
		{
			if(pKey != null)
			{
				if(TbsApplication.PREFERENCE_NAME_ALARM_ENABLED.equals(pKey) == true)
				{
					boolean alarmEnabled = pSharedPreferences.getBoolean(pKey,
						false);

					info("onSharedPreferenceChanged()",
						TbsApplication.PREFERENCE_NAME_ALARM_ENABLED
						+ "=" + alarmEnabled + ".");

					// Disabling the alarm in preferences stops a sounding alarm. Enabling it here
					// does not start one.
					if(alarmEnabled == false)
					{
						stopAlarm();
					}
				}
				else
				{
					debug("onSharedPreferenceChanged()",
						pKey +  ".");
				}
			}
		}
	};

	/**
	 * Only logs headset plug-in events. It does not change routing or volume.
	 */
	private class TbsHeadsetPlugReceiver extends BroadcastReceiver
	{
		public TbsHeadsetPlugReceiver()
		{
			super();
		}

		@Override
		public void onReceive(Context pContext, Intent pIntent)
		{
			if((pIntent != null)
				&& (AudioManager.ACTION_HEADSET_PLUG.equals(pIntent.getAction()) == true))
			{
				int state = pIntent.getIntExtra("state",
					-1);
				if(state == ONE_INT)
				{
					info("onReceive()",
						"Headset plugged in.");
				}
			}
		}
	}

	/**
	 * Snapshots the current preferences into the intent extras at call time. Later preference
	 * changes do not affect this intent. A non-numeric sound preference makes parseInt throw here.
	 */
	public static Intent setupIntent(final Context pContext,
		final String pAction)
	{
		Intent intent = new Intent(pContext,
			TbsAlarmService.class);
		intent.setAction(pAction);

		//Store the preference values in the intent.
		intent.putExtra(EXTRA_SOUND_FILE_ID,
			Integer.parseInt(getSharedPreferences(pContext).getString(
			TbsApplication.PREFERENCE_NAME_SOUND_RESOURCEID,
			TbsApplication.PREFERENCE_NAME_SOUND_RESOURCEID_DEFAULT)));
		intent.putExtra(EXTRA_TIMEOUT, getSharedPreferences(pContext).getInt(
			TbsApplication.PREFERENCE_NAME_ALARM_TIMEOUT_SECONDS,
			TbsApplication.PREFERENCE_NAME_ALARM_TIMEOUT_SECONDS_DEFAULT));
		intent.putExtra(EXTRA_GRACE, getSharedPreferences(pContext).getInt(
			TbsApplication.PREFERENCE_NAME_ALARM_GRACE_SECONDS,
			TbsApplication.PREFERENCE_NAME_ALARM_GRACE_SECONDS_DEFAULT));

		return intent;
	}

	@Override
	public IBinder onBind(Intent pIntent)
	{
		//Intentionally blank.
		return null;
	}

	@Override
	protected int getNotificationId()
	{
		return TbsNotificationAlarmSounding.getNotificationId();
	}

	@Override
	protected Notification getNotification()
	{
		TbsNotificationAlarmSounding notification = new TbsNotificationAlarmSounding();
		return notification.createNotification(this);
	}

	@Override
	public void onCreate()
	{
		try
		{
			super.onCreate();
			//Listen for changes to the shared preferences
			getSharedPreferences().registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
		}
		catch(Exception e)
		{
			error("onCreate()",
				e);
		}
	}

	/**
	 * Maps each action to the WHAT_ message code that handleMessage dispatches on. Both methods
	 * must change together. An unknown action throws instead of being ignored.
	 */
	@Override
	protected int setupWhat(Intent pIntent)
	{
		int result;
		String action = pIntent.getAction();

		if(ACTION_REPEATINGALARM.equals(action) == true)
		{
			result = WHAT_REPEATINGALARM;
		}
		else if(ACTION_START.equals(action) == true)
		{

			result = WHAT_START;
		}
		else if(ACTION_ACTIVITY_END_RESTART_CHECK.equals(action) == true)
		{
			result = WHAT_ACTIVITY_END_RESTART_CHECK;
		}
		else if(ACTION_STOP.equals(action) == true)
		{
			result = WHAT_STOP;
		}
		else
		{
			throw new IllegalArgumentException("Action=" + action + " is not valid");
		}

		return result;
	}

	@Override
	protected void handleMessage(Message pMessage)
	{
		try
		{
			if(pMessage == null)
			{
				error("handleMessage()",
					"pMessage is null.", null);
			}
			else
			{
				int restartAction = pMessage.what;
				// Repeating-alarm broadcasts do nothing while an alarm is already running. They
				// only become a start when the in-memory flag is false but the TbsAlarmEnabled
				// preference is still true, which happens when a new service instance handles the
				// broadcast after the previous one was lost.
				if(WHAT_REPEATINGALARM == restartAction)
				{
					debug("handleMessage()",
						"Action is repeating alarm.");

					/*
					There is a race condition betweeen repeating alarms and setting mAlarmActive on startup.

					It is possible that a repeating alarm could set off before mAlarmActive is set when the app starts up.

					This guard condition ensures that if the repeating alarm is the first thing that happens at app startup
					that the alarm will still start.
					*/
					synchronized (sLock)
					{
						// Both the in-memory flag check and the conversion to a start happen under
						// the lock, so a concurrent startAlarm or stopAlarm cannot interleave
						// between them.
						if(mAlarmActive == false)
						{
							if(isAlarmActive() == true)
							{
								info("handleMessage()",
									"App killed, restarting alarm.");
								restartAction = WHAT_START;
							}
						}
					}
				}

				if(WHAT_START == restartAction)
				{
					debug("handleMessage()",
						"Action is start.");

					/*
					Extract the various selections from the message data.
					If they are null use the current shared preferences.
					*/
					Bundle bundle = pMessage.getData();

					// Without message data, each setting falls back to the current preferences.
					// The setters apply their own fallbacks when values are zero or negative.
					setSoundFileId((bundle == null)
						?Integer.parseInt(getSharedPreferences().getString(
						TbsApplication.PREFERENCE_NAME_SOUND_RESOURCEID,
						TbsApplication.PREFERENCE_NAME_SOUND_RESOURCEID_DEFAULT))
						:bundle.getInt(EXTRA_SOUND_FILE_ID));
					setTimeout((bundle == null)
						?getSharedPreferences().getInt(TbsApplication.PREFERENCE_NAME_ALARM_TIMEOUT_SECONDS,
							TbsApplication.PREFERENCE_NAME_ALARM_TIMEOUT_SECONDS_DEFAULT)
						:bundle.getInt(EXTRA_TIMEOUT));
					setGrace((bundle == null)
						?getSharedPreferences().getInt(TbsApplication.PREFERENCE_NAME_ALARM_GRACE_SECONDS,
							TbsApplication.PREFERENCE_NAME_ALARM_GRACE_SECONDS_DEFAULT)
						:bundle.getInt(EXTRA_GRACE));

					// Vibration starts at once. Sound follows after the grace delay, and the
					// activity is opened afterwards.
					startAlarm();

					/*
					Display alarm.
					*/
					info("handleMessage()",
						"Starting alarm activity.");

					Context appContext = getApplicationContext();
					appContext.startActivity(TbsActivitySoundAlarm.createIntent(appContext));
				}
				else if(WHAT_ACTIVITY_END_RESTART_CHECK == restartAction)
				{
					debug("handleMessage()",
						"Action is alarm activity end restart check.");

					/*
					There is a race condition betweeen the alarm activity ending and restarting and stopAlarm().

					There is check and possible restart of an activity that happens when the alarm activity exits.

					It is possible that the alarm delete alarm button is touched before the restart check makes a state change from started to not started,
					if it is both the alarm service and activity will get stopped.

					This guard condition ensures that if the alarm activity end restart check processing is the last thing that happens,
					the alarm will still be stopped.
					*/
					synchronized (sLock)
					{
						// Holding the lock means a stop that has already cleared the flag wins,
						// and the service stops instead of reopening the alarm activity.
						if(mAlarmActive == true)
						{
							info("handleMessage()",
								"Restarting alarm activity.");

							Context appContext = getApplicationContext();
							appContext.startActivity(TbsActivitySoundAlarm.createIntent(appContext));
						}
						else
						{
							/*
							Stop the service
							*/
							stopSelf();
						}
					}
				}
				else if(WHAT_STOP == restartAction)
				{
					/*
					Shutdown the alarm service.
					*/
					debug("handleMessage()",
						"Action is stop.");

					stopAlarm();
				}
			}
		}
		catch(Throwable t)
		{
			error("handleMessage()",
				t);
		}
	}

	@Override
	public void onDestroy()
	{
		try
		{
			synchronized(sLock)
			{
				// The flag is cleared under the lock before any cleanup. A player that finishes
				// preparing after this point sees an inactive alarm in onPrepared and does not
				// start playback.
				mAlarmActive = false;
				getSharedPreferences().unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);

				// TbsAlarmStopped and TbsAlarmSounding are written by both startAlarm and
				// onDestroy, and each always sets the opposite values of the other.
				getSharedPreferences().edit().putBoolean(
					TbsApplication.PREFERENCE_NAME_ALARM_STOPPED,
					TbsApplication.PREFERENCE_NAME_ALARM_STOPPED_TRUE).putBoolean(TbsApplication.PREFERENCE_NAME_ALARM_SOUNDING, false).commit();

				/*
				Stop repeating alarm.
				*/
				cancelRepeatingAlarm();

				/*
				Stop maximum volume timer.
				*/
				cancelMaxVolumeTimer();

				/*
				Remove any outstanding grace handler.
				*/
				cancelGraceTimer();

				/*
				Remove any outstanding timeout handler to free memory if the alarm is stopped.
				*/
				cancelTimeoutBroadcast();

				/*
				Stop vibration.
				*/
				stopVibrator();

				/*
				Stop sound.
				*/
				stopSound();
			}

			super.onDestroy();
		}
		catch(Exception e)
		{
			error("onDestroy()",
				e);
		}
	}

	/**
	 * A second start while already active is ignored entirely, so timers, vibration and the
	 * repeating broadcast are never armed twice.
	 */
	private void startAlarm()
	{
		synchronized(sLock)
		{
			if(mAlarmActive == false)
			{
				mAlarmActive = true;


				// commit() writes synchronously, so the stopped and sounding flags are already
				// stored before the timers and the activity start below run.
				getSharedPreferences().edit().putBoolean(
					TbsApplication.PREFERENCE_NAME_ALARM_STOPPED,
					TbsApplication.PREFERENCE_NAME_ALARM_STOPPED_FALSE).putBoolean(TbsApplication.PREFERENCE_NAME_ALARM_SOUNDING, true).commit();


				/*
				Start vibration.
				*/
				startVibrator();

				/*
				Start grace timer.
				*/
				createGraceTimer();

				/*
				Set alarm timer for appropriate action.
				*/
				createTimeoutBroadcast();

				/*
				Start maximum volume timer.
				*/
				createMaxVolumeTimer();

				/*
				Notify that the alarm has been sounded.
				*/
				TbsNotificationAlarmSounded notification = new TbsNotificationAlarmSounded();
				notification.notifyAlarmSounded(this);

				/*
				start up repeating alarm broadcast receiver
				*/
				startRepeatingAlarm();
			}
		}
	}

	/**
	 * Only clears the flag and stops the service. All timers, vibration, sound and audio-state
	 * restoration are undone in onDestroy, so any path that ends the service gets the same
	 * cleanup.
	 */
	private void stopAlarm()
	{
		synchronized(sLock)
		{
			if(mAlarmActive == true)
			{
				mAlarmActive = false;

				/*
				Stop the service.
				*/
				stopSelf();
			}
		}
	}

	@Override
	public void onAudioFocusChange(int pFocusChange)
	{
		//Handle audio focus change events.
		switch (pFocusChange)
		{
			case AudioManager.AUDIOFOCUS_GAIN:
			case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
			case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
			case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
				// resume playback
				if((mMediaPlayer != null) && (mMediaPlayer.isPlaying() == false))
				{
					info("onAudioFocusChange()",
						getResources().getString(R.string.tbs_logmsg_startingalarmsound));
					mMediaPlayer.start();

					info("onAudioFocusChange()",
						getResources().getString(R.string.tbs_logmsg_alarmvolumetomax));
					// Restores the saved maximum, which also undoes the 0.2 duck applied on a
					// may-duck loss.
					mMediaPlayer.setVolume(mMediaPlayerVolume,
						mMediaPlayerVolume);
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				// Lost focus: pause playback
				if ((mMediaPlayer != null) && (mMediaPlayer.isPlaying() == true))
				{
					info("onAudioFocusChange()",
						getResources().getString(R.string.tbs_logmsg_lostaudiofocus));
					mMediaPlayer.pause();
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				// Lost focus for a short time, but it's ok to keep playing at an attenuated level
				if ((mMediaPlayer != null) && (mMediaPlayer.isPlaying() == true))
				{
					info("onAudioFocusChange()",
						getResources().getString(R.string.tbs_logmsg_ducking));
					// Ducks to a fixed 0.2 until focus is regained. In the meantime, the max
					// volume timer may push the volume back up.
					mMediaPlayer.setVolume(0.2f,
						0.2f);
				}
				break;
		}
	}

	/**
	 * Called when MediaPlayer is ready.
	 */
	@Override
	public void onPrepared(MediaPlayer pMediaPlayer)
	{
		try
		{
			info("onPrepared()",
				getResources().getString(R.string.tbs_logmsg_playingalarmsound));

			// Volume is forced to maximum before start() so the first audible sample is already at
			// full level.
			setSoundVolume(pMediaPlayer);

			synchronized (sLock)
			{
				// Preparation is asynchronous, so the alarm may have been stopped while the player
				// was preparing. Playback starts only if it is still active.
				if(mAlarmActive == true)
				{
					pMediaPlayer.setLooping(true);
					pMediaPlayer.seekTo(ZERO_INT);
					pMediaPlayer.start();
				}
			}
		}
		catch(Exception e)
		{
			error("onPrepared()",
				getResources().getString(R.string.tbs_logmsg_onpreparedexception)
				+ " '" + e.getMessage()
				+ "'.");
			error("onPrepared()",
				e);
		}
	}



	@Override
	public void onCompletion(MediaPlayer pMediaPlayer)
	{
		//Intentionally blank.
	}

	/*
	Format values using the android return values.

	return	True:	To indicate that this method handles the error condition and the OnCompletionListener should not be called.
			False:	To indicate that this method did not handle the error condition and the OnCompletionListener should be called.
	*/
	@Override
	public boolean onError(MediaPlayer pMediaPlayer, int pWhat, int pExtra)
	{
		error("onError()",
			getResources().getString(R.string.tbs_logmsg_initalarmplayerror)
			+ " MediaPlayer What=" + formatErrorWhat(pWhat)
			+ ", Extra=" + formatErrorExtra(pExtra)
			+ ".");

		// Returning false lets the OnCompletionListener run, and that listener does nothing.
		return false;
	}

	@Override
	public boolean onInfo(MediaPlayer pMp, int pWhat, int pExtra)
	{
		// Handle media player information events.
		return false;
	}

	private void restoreSoundVolume(MediaPlayer pMediaPlayer)
	{
		if(pMediaPlayer == null)
		{
			throw new IllegalArgumentException("pMediaPlayer is null");
		}
		if(mAudioManager == null)
		{
			throw new IllegalArgumentException("pAudioManager is null");
		}

		//Only try to restore the volume if it was set.
		if(mPreviousAudioManagerVolume == AUDIO_MANAGER_VOLUME_NOT_SAVED)
		{
			debug("restoreSoundVolume()",
				"mPreviousAudioManagerVolume not saved, not restoring volumes.");
		}
		else
		{
			// Uses the same preference as setSoundVolume to pick the stream, so the saved volume
			// goes back to the stream it was read from.
			boolean alarmStream = getSharedPreferences().getBoolean(
				TbsApplication.PREFERENCE_NAME_USEALARMVOLUME_ENABLED,
				TbsApplication.PREFERENCE_NAME_USEALARMVOLUME_ENABLED_FALSE);

			float newPlayerVolume = convertVolume(mPreviousAudioManagerVolume,
				mAudioManager.getStreamMaxVolume((alarmStream == true)
				?(AudioManager.STREAM_ALARM)
				:(AudioManager.STREAM_MUSIC)));

			info("restoreSoundVolume()",
				getResources().getString(R.string.tbs_logmsg_currentmanagervolume)
				+ " " + mAudioManagerVolume
				+ " " + getResources().getString(R.string.tbs_logmsg_currentplayervolume)
				+ " " + mMediaPlayerVolume
				+ ".");

			//Restore audio manager volume.
			mAudioManager.setStreamVolume((alarmStream == true)
				?(AudioManager.STREAM_ALARM)
				:(AudioManager.STREAM_MUSIC),
				mPreviousAudioManagerVolume,
				AudioManager.FLAG_PLAY_SOUND);
			//Restore media player volume.
			pMediaPlayer.setVolume(newPlayerVolume, newPlayerVolume);
		}

	}

	/**
	 * Stores the stream maximum as the target for both stream and player volume. The max volume
	 * timer reapplies these same fields.
	 */
	private void setSoundVolume(MediaPlayer pMediaPlayer)
	{
		if(pMediaPlayer == null)
		{
			throw new IllegalArgumentException("pMediaPlayer is null");
		}
		if(mAudioManager == null)
		{
			throw new IllegalArgumentException("mAudioManager is null");
		}
		/*
		Set volume to maximum.
		*/
		//Check preferences for how the sound is played.
		boolean alarmStream = getSharedPreferences().getBoolean(
			TbsApplication.PREFERENCE_NAME_USEALARMVOLUME_ENABLED,
			TbsApplication.PREFERENCE_NAME_USEALARMVOLUME_ENABLED_FALSE);

		//Get and save the maximum volume of the stream.
		int maxPlayerVolume = mAudioManager.getStreamMaxVolume(
			(alarmStream == true)?(AudioManager.STREAM_ALARM):(AudioManager.STREAM_MUSIC));
		mAudioManagerVolume = maxPlayerVolume;
		mMediaPlayerVolume = convertVolume(maxPlayerVolume,
			maxPlayerVolume);

		setVolume(pMediaPlayer, mAudioManager);
	}

	private void setVolume(MediaPlayer pMediaPlayer, AudioManager pAudioManager)
	{
		if(pAudioManager != null)
		{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				info("setVolume()",
					"isVolumeFixed=" + pAudioManager.isVolumeFixed() + ".");
			}

			//Set audio manager volume to maximum.
			boolean alarmStream = getSharedPreferences().getBoolean(
				TbsApplication.PREFERENCE_NAME_USEALARMVOLUME_ENABLED,
				TbsApplication.PREFERENCE_NAME_USEALARMVOLUME_ENABLED_FALSE);

			pAudioManager.setStreamVolume((alarmStream == true)
				?(AudioManager.STREAM_ALARM)
				:(AudioManager.STREAM_MUSIC),
				mAudioManagerVolume,
				AudioManager.FLAG_PLAY_SOUND);
		}
		if(pMediaPlayer != null)
		{
			//Set media player volume to maximum.
			pMediaPlayer.setVolume(mMediaPlayerVolume, mMediaPlayerVolume);
		}
	}

	private float convertVolume(int pCurrentVolume, int pMaximumLevel)
	{
		float result = 0.0f;

		// A current volume of zero or below always yields 0.
		if(pCurrentVolume > 0)
		{
			//Decibels below the maximum over a 72 dB range, in integer arithmetic, as a gain: the maximum gives 1.
			result = (float) Math.pow(10, (pCurrentVolume - pMaximumLevel) * 72 / 20 / pMaximumLevel);
		}

		return result;
	}

	private void requestAudioFocus()
	{
		if(mAudioManager != null)
		{
			boolean alarmStream = getSharedPreferences().getBoolean(
				TbsApplication.PREFERENCE_NAME_USEALARMVOLUME_ENABLED,
				TbsApplication.PREFERENCE_NAME_USEALARMVOLUME_ENABLED_FALSE);

			//Request audio focus.
			if(isApi26() == true)
			{
				//Android 8.0.
				AudioAttributes stream_type = new AudioAttributes.Builder()
					.setUsage(((alarmStream == true)
					?(AudioAttributes.USAGE_ALARM)
					:(AudioAttributes.USAGE_MEDIA)))
					.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
					.build();

				// The request is kept in mAudioFocusRequest so abandonAudioFocus can release the
				// same object. A failed request is only logged and does not stop playback.
				mAudioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
					.setAudioAttributes(stream_type)
					.setAcceptsDelayedFocusGain(true)
					.setWillPauseWhenDucked(false)
					.setOnAudioFocusChangeListener(this,
					mAudioFocusHandler)
					.build();

				if(AudioManager.AUDIOFOCUS_REQUEST_GRANTED != mAudioManager.requestAudioFocus(mAudioFocusRequest))
				{
					//Could not gain focus.
					error("requestAudioFocus()",
						getResources().getString(R.string.tbs_logmsg_requestaudiofocusfailed));
				}
			}
			else
			{
				if(AudioManager.AUDIOFOCUS_REQUEST_GRANTED != mAudioManager.requestAudioFocus(this,
					(alarmStream == true)?(AudioManager.STREAM_ALARM):(AudioManager.STREAM_MUSIC),
					AudioManager.AUDIOFOCUS_GAIN))
				{
					//Could not gain focus.
					error("requestAudioFocus()",
						getResources().getString(R.string.tbs_logmsg_requestaudiofocusfailed));
				}
			}
		}
	}

	private void abandonAudioFocus()
	{
		/* Release resources. */
		if(mAudioManager != null)
		{
			/* Stop listening for audio focus. */
			if(isApi26() == true)
			{
				//Android 8.0.
				if(mAudioFocusRequest != null)
				{
					if(AudioManager.AUDIOFOCUS_REQUEST_GRANTED != mAudioManager.abandonAudioFocusRequest(mAudioFocusRequest))
					{
						//Failed to abandon focus.
						error("abandonAudioFocus()",
							getResources().getString(R.string.tbs_logmsg_abandonaudiofocusfailed));
					}
					// Cleared so a second call does not abandon the same request again.
					mAudioFocusRequest = null;
				}
			}
			else
			{
				if(AudioManager.AUDIOFOCUS_REQUEST_GRANTED != mAudioManager.abandonAudioFocus(this))
				{
					//Failed to abandon focus.
					error("abandonAudioFocus()",
						getResources().getString(R.string.tbs_logmsg_abandonaudiofocusfailed));
				}
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void initMediaPlayer()
	{
		/*
		Checks.
		*/
		if((mSoundFileId == SOUND_FILE_ID_INVALID) || (SOUND_FILE_ID_SILENT == mSoundFileId))
		{
			// Callers reach this only through startSound, which already skips the invalid and
			// silent ids.
			throw new IllegalArgumentException("Sound File Id is not valid");
		}

		/*
		Listen for headset plug events.
		*/
		mHeadsetPlugReceiver = new TbsHeadsetPlugReceiver();
		// The receiver only logs a plugged-in headset. It is unregistered in stopSound.
		registerReceiver(mHeadsetPlugReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

		/*
		Save previously selected preference values and set to desired values.
		*/
		boolean alarmStream = getSharedPreferences().getBoolean(
			TbsApplication.PREFERENCE_NAME_USEALARMVOLUME_ENABLED,
			TbsApplication.PREFERENCE_NAME_USEALARMVOLUME_ENABLED_FALSE);

		/*
		Take control of the audio.
		*/
		//Use the audio manager to save the current ringer state.
		mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		if(mAudioManager == null)
		{
			//Could not get audio manager.
			error("initMediaPlayer()",
				getResources().getString(R.string.tbs_logmsg_noconnectiontoautdiomanager));
		}
		else
		{
			// The ringer mode, audio mode, Bluetooth SCO state, speakerphone state and stream
			// volume are saved before anything is changed, and stopSound restores them. The stream
			// is then unmuted and routed to the speaker in call mode.
			try
			{
				//Get the current ringer state.
				mSavedRingerMode = mAudioManager.getRingerMode();
				//Check if the ringer was not normal.
				if(AudioManager.RINGER_MODE_NORMAL != mSavedRingerMode)
				{
					//Log the saved ringer mode.
					debug("initMediaPlayer()",
						"mSavedRingerMode=" + mSavedRingerMode + ".");
				}

				//Save the communication state.
				mSavedAudioMode = mAudioManager.getMode();

				//Save the bluetooth sco state.
				mSavedBluetoothScoOn = mAudioManager.isBluetoothScoOn();

				//Save the speaker phone state.
				mSavedSpeakerphoneOn = mAudioManager.isSpeakerphoneOn();

				//Save the current stream volume.
				mPreviousAudioManagerVolume = mAudioManager.getStreamVolume((alarmStream == true)
					?(AudioManager.STREAM_ALARM)
					:(AudioManager.STREAM_MUSIC));

				info("initMediaPlayer()",
					getResources().getString(R.string.tbs_logmsg_savingmanagervolume)
					+ " " + mPreviousAudioManagerVolume
					+ ".");

				//Unmute audio if required.
				if(isApi23() == true)
				{
					//Android 6.0.
					mAudioManager.adjustStreamVolume((alarmStream == true)
						?(AudioManager.STREAM_ALARM)
						:(AudioManager.STREAM_MUSIC),
						AudioManager.ADJUST_UNMUTE,
						0);
				}
				else
				{
					mAudioManager.setStreamMute((alarmStream == true)
						?(AudioManager.STREAM_ALARM)
						:(AudioManager.STREAM_MUSIC),
						false);
				}


				//In call audio mode.
				mAudioManager.setMode(AudioManager.MODE_IN_CALL);

				//No bluetooth headset.
				mAudioManager.setBluetoothScoOn(false);
				//Speaker phone on.
				mAudioManager.setSpeakerphoneOn(true);
				//No wired headset.
				mAudioManager.setWiredHeadsetOn(false);
				//Set ringer mode to normal.
				setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			}
			catch(Exception e)
			{
				error("initMediaPlayer()",
					e);
			}
		}

		//Create media player.
		mMediaPlayer = new MediaPlayer();
		//Listen for events.
		mMediaPlayer.setOnPreparedListener(this);
		mMediaPlayer.setOnErrorListener(this);
		mMediaPlayer.setOnCompletionListener(this);
		mMediaPlayer.setOnInfoListener(this);

		try
		{
			/*
			Set up the sound file.
			*/
			// Set the media player's data source to an asset file descriptor.
			debug("initMediaPlayer()",
				"Setting up mSoundFileId=" + mSoundFileId + ".");
			mAssetFileDescriptor = getResources().openRawResourceFd(mSoundFileId);

			// Android 8.0 and later use audio attributes. Older versions set the legacy stream
			// type, chosen by the same preference.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				/*
				Set the type of audio stream.
				*/

				mMediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(((alarmStream == true)
					?(AudioAttributes.USAGE_ALARM)
					:(AudioAttributes.USAGE_MEDIA)))
					.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
			}
			else
			{
				/*
				Set the type of audio stream.
				*/
				mMediaPlayer.setAudioStreamType((alarmStream == true)
					?(AudioManager.STREAM_ALARM)
					:(AudioManager.STREAM_MUSIC));
			}

			// The offset and length limit playback to this resource inside the packaged file.
			mMediaPlayer.setDataSource(mAssetFileDescriptor.getFileDescriptor(),
				mAssetFileDescriptor.getStartOffset(), mAssetFileDescriptor.getDeclaredLength());

			// Start media player in an asynchronous way.
			mMediaPlayer.prepareAsync();
		}
		catch(Resources.NotFoundException e)
		{
			error("initMediaPlayer()",
				getResources().getString(R.string.tbs_logmsg_initalarmplaynotfoundexception)
				+ " '" + e.getMessage()
				+ "'.");
			error("initMediaPlayer()",
				e);
			mMediaPlayer = null;
		}
		catch(IllegalArgumentException e)
		{
			error("initMediaPlayer()",
				getResources().getString(R.string.tbs_logmsg_initalarmplayillargexception)
				+ " '" + e.getMessage()
				+ "'.");
			error("initMediaPlayer()",
				e);
			mMediaPlayer = null;
		}
		catch(IllegalStateException e)
		{
			error("initMediaPlayer()",
				getResources().getString(R.string.tbs_logmsg_initalarmplayillstateexception)
				+ " '" + e.getMessage()
				+ "'.");
			error("initMediaPlayer()",
				e);
			mMediaPlayer = null;
		}
		catch(IOException e)
		{
			error("initMediaPlayer()",
				getResources().getString(R.string.tbs_logmsg_initalarmplayioexception)
				+ " '" + e.getMessage()
				+ "'.");
			error("initMediaPlayer()",
				e);
			mMediaPlayer = null;
		}
		catch(Exception e)
		{
			error("initMediaPlayer()",
				e);
			mMediaPlayer = null;
		}
	}

	private void setRingerMode(int pNewRingerMode)
	{
		/* Set new ringer mode. */
		if(mAudioManager != null)
		{
			boolean ringerCanBeSet = true;

			/* Find out if silent mode has been set in the interruption filter. */
			if(isApi23() == true)
			{
				//Android 6.0.
				NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
				// On Android 6.0 and later, the ringer is changed only when the current
				// interruption filter is ALL. Under any other filter, the ringer is left alone.
				if(notificationManager != null)
				{
					info("setRingerMode()",
						"CurrentInterruptionFilter=" + formatInterruptionFilter(notificationManager.getCurrentInterruptionFilter()) + ".");

					/*
					Only set the ringer mode if the interruption filter is normal.
					*/
					ringerCanBeSet = (NotificationManager.INTERRUPTION_FILTER_ALL == notificationManager.getCurrentInterruptionFilter());
				}
			}

			/* Adjust ringer mode if required. */
			if(ringerCanBeSet == true)
			{
				try
				{
					// A SecurityException is logged and swallowed, so a refused ringer change
					// never blocks the alarm sound.
					mAudioManager.setRingerMode(pNewRingerMode);
				}
				catch(SecurityException e)
				{
					info("setRingerMode()",
						"SecurityException during setRingerMode, message="
						+ e.getMessage()
						+ ".");
				}
			}
		}
	}

	private void startRepeatingAlarm()
	{
		AlarmManager alarm = ((AlarmManager)getSystemService(Context.ALARM_SERVICE));
		if(alarm != null)
		{
			/*
			Start first repeating alarm after one interval.
			Java time.
			*/
			Calendar triggerTime = Calendar.getInstance();
			// The first broadcast fires 2 s from now and then every 2 * 1000 = 2000 ms. RTC_WAKEUP
			// wakes the device for each one.
			triggerTime.add(Calendar.SECOND, REPEATING_ALARM_INTERVAL_SECONDS);

			/*
			Start repeating alarm.
			*/
			alarm.setRepeating(AlarmManager.RTC_WAKEUP,
				triggerTime.getTimeInMillis(),
				(REPEATING_ALARM_INTERVAL_SECONDS * ONETHOUSAND_LONG),
				setupPendingIntent());
		}
	}

	/**
	 * Builds the repeating broadcast intent from the current field values. cancelRepeatingAlarm
	 * builds it again to find the same registration.
	 */
	private PendingIntent setupPendingIntent()
	{
		Intent intent = new Intent(getApplicationContext(), TbsAlarmService.class);
		intent.setAction(ACTION_REPEATINGALARM);

		//Add the alarm data for the repeating alarm.
		intent.putExtra(EXTRA_SOUND_FILE_ID, mSoundFileId);
		intent.putExtra(EXTRA_TIMEOUT, mTimeout);
		// Grace is forced to zero so an alarm restarted by the repeating broadcast sounds at once
		// instead of waiting out a second grace period.
		intent.putExtra(EXTRA_GRACE, ZERO_INT);

		return PendingIntent.getService(getApplicationContext(),
			0,
			intent,
			0);
	}

	private void cancelRepeatingAlarm()
	{
		/* Cancel repeating alarm. */
		AlarmManager alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		if(alarm != null)
		{
			// Cancelling works because the rebuilt intent has the same component and action.
			// PendingIntent matching ignores extras, so the differing sound, timeout and grace
			// values do not matter.
			alarm.cancel(setupPendingIntent());
		}
	}

	private final Runnable mTimeoutRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			info("run()",
				"Alarm timeout reached.");

			// Ends the alarm through the normal service shutdown path. onDestroy performs the
			// cleanup and clears the active flag.
			stopSelf();
		}
	};

	private void createTimeoutBroadcast()
	{
		//Remove any timeout handler from a previous alarm.
		mTimeoutHandler.removeCallbacks(mTimeoutRunnable);

		//Setup the new timeout handler.
		long ms = setupTimeoutTime();

		info("createTimeoutBroadcast()",
			getResources().getString(R.string.tbs_logmsg_timeoutis)
			+ " " + ms
			+ " " + getResources().getString(R.string.tbs_logmsg_ms));

		//Optimal timer implementation for timers that don't have to fire while the device is off.
		if(!mTimeoutHandler.postDelayed(mTimeoutRunnable, ms))
		{
			error("createTimeoutBroadcast()",
				getResources().getString(R.string.tbs_logmsg_postdelayedfailedtimeout));
		}
	}

	private void cancelTimeoutBroadcast()
	{
		mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
	}

	/**
	 * Values below one fall back to the stored preference (default 30). That stored value is not
	 * range checked here; setupTimeoutTime clamps it later.
	 */
	private void setTimeout(int pTimeout)
	{
		//Check for a valid timeout selection.
		if(pTimeout < ONE_INT)
		{
			//Timeout is not valid
			//Get timeout default value from preferences.
			mTimeout = getSharedPreferences().getInt(TbsApplication.PREFERENCE_NAME_ALARM_TIMEOUT_SECONDS,
				TbsApplication.PREFERENCE_NAME_ALARM_TIMEOUT_SECONDS_DEFAULT);
		}
		else
		{
			// Timeout is valid.
			mTimeout = pTimeout;
		}
	}

	/**
	 * A timeout below one second is raised to one. Example: 30 gives 30 * 1000 = 30000 ms, and 0
	 * or -4 gives 1000 ms.
	 */
	private long setupTimeoutTime()
	{
		long ms;

		if(mTimeout < ONE_INT)
		{
			mTimeout = ONE_INT;
		}

		ms = mTimeout * ONETHOUSAND_LONG;

		return ms;
	}

	private final Runnable mGraceRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			info("run()",
				"Grace time reached.");

			startSound();
		}
	};

	private void createGraceTimer()
	{
		//Remove any grace handler stragglers.
		mGraceHandler.removeCallbacks(mGraceRunnable);

		//Setup the new grace handler.
		long ms = setupGraceTime();

		info("createGraceTimer()",
			getResources().getString(R.string.tbs_logmsg_gracetimeis)
			+ " " + ms
			+ " " + getResources().getString(R.string.tbs_logmsg_ms));

		//Optimal timer implementation for timers that don't have to fire while the device is off.
		if(mGraceHandler.postDelayed(mGraceRunnable, ms) == false)
		{
			error("createGraceTimer()",
				getResources().getString(R.string.tbs_logmsg_postdelayedfailedgrace));

			// If the grace callback cannot be posted, sound starts immediately rather than never.
			startSound();
		}
	}

	private void cancelGraceTimer()
	{
		mGraceHandler.removeCallbacks(mGraceRunnable);
	}

	/**
	 * Zero is a valid grace and is kept, because the repeating broadcast depends on it. Only
	 * negative values fall back to the stored preference (default 5).
	 */
	private void setGrace(int pGraceSeconds)
	{
		//Check for a valid grace selection.
		if(pGraceSeconds < ZERO_INT)
		{
			//Grace is not valid
			//Get grace default value from preferences.
			mGrace = getSharedPreferences().getInt(TbsApplication.PREFERENCE_NAME_ALARM_GRACE_SECONDS,
				TbsApplication.PREFERENCE_NAME_ALARM_GRACE_SECONDS_DEFAULT);
		}
		else
		{
			// Grace is valid.
			mGrace = pGraceSeconds;
		}
	}

	/**
	 * Converts grace seconds to a delay in milliseconds. A negative value is clamped to zero.
	 * Example: grace 5 gives (5 + 1) * 1000 = 6000 ms, and grace 0 gives 1 ms.
	 */
	private long setupGraceTime()
	{
		long ms = ONE_LONG;

		if(mGrace < 0)
		{
			mGrace = ZERO_INT;
		}

		// A grace of zero still goes through the handler with a 1 ms delay. Sound therefore always
		// starts from the handler, never inline in startAlarm.
		if(mGrace == ZERO_INT)
		{
			ms = ONE_LONG;
		}
		else
		{
			//Work out when to make the sound.
			//Add one because the timer isn't 100% perfect.
			ms = (mGrace + ONE_INT) * ONETHOUSAND_LONG;
		}

		return ms;
	}

	/**
	 * Re-posts itself every MAX_VOLUME_INTERVAL, forcing stream and player volume back to the
	 * saved maximum if the user or the system lowered them. It runs until cancelMaxVolumeTimer in
	 * onDestroy.
	 */
	private final Runnable mMaxVolumeRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			info("run()",
				"Set max volume called.");

			setVolume(mMediaPlayer, mAudioManager);

			//Reset timer.
			createMaxVolumeTimer();
		}
	};

	private void createMaxVolumeTimer()
	{
		//Remove maximum volume handler if it is running.
		mMaxVolumeHandler.removeCallbacks(mMaxVolumeRunnable);

		//Setup the new maximum volume handler.
		if(mMaxVolumeHandler.postDelayed(mMaxVolumeRunnable, MAX_VOLUME_INTERVAL) == false)
		{
			error("createMaxVolumeTimer()",
				getResources().getString(R.string.tbs_logmsg_postdelayedfailedmaxvol));
		}
	}

	private void cancelMaxVolumeTimer()
	{
		mMaxVolumeHandler.removeCallbacks(mMaxVolumeRunnable);
	}

	/**
	 * Zero means no sound was passed, so the stored preference is used. Integer.parseInt throws
	 * NumberFormatException on a non-numeric preference, and handleMessage's catch absorbs it, so
	 * the alarm does not start.
	 */
	private void setSoundFileId(int pSoundFileId)
	{
		/*
		Validate the sound file id.
		*/
		if(pSoundFileId == SOUND_FILE_ID_INVALID)
		{
			//Get sound file id from preferences.
			mSoundFileId = Integer.parseInt(getSharedPreferences().getString(
				TbsApplication.PREFERENCE_NAME_SOUND_RESOURCEID,
				TbsApplication.PREFERENCE_NAME_SOUND_RESOURCEID_DEFAULT));
		}
		else
		{
			//Valid sound file id.
			mSoundFileId = pSoundFileId;
		}

		//Make sure the sound file Id is a defined value.
		if((mSoundFileId == R.raw.tbspoweralarm_siren1)
			|| (mSoundFileId == R.raw.tbspoweralarm_siren2)
			|| (mSoundFileId == R.raw.tbspoweralarm_voice1)
			|| (mSoundFileId == SOUND_FILE_ID_SILENT))
		{
			//Sound file id is a defined sound or nosound so just keep going.
		}
		else
		{
			//Sound file id is not defined, revert to default.
			error("setSoundFileId()",
				"mSoundFileId=" + mSoundFileId
				+ " is not valid defaulting.");

			// Any id outside the three raw sounds and the silent marker is replaced by voice1. The
			// replacement is also written back to the preference so later reads agree.
			mSoundFileId = R.raw.tbspoweralarm_voice1;

			//Store the default value.
			getSharedPreferences().edit().putString(
				TbsApplication.PREFERENCE_NAME_SOUND_RESOURCEID,
				Integer.toString(R.raw.tbspoweralarm_voice1)).apply();
		}
	}

	private void startSound()
	{
		if(mMediaPlayer != null)
		{
			// Releases any previous player and restores its audio state before creating a new one.
			stopSound();
		}

		/*
		Set up sound if it is not silent.
		*/

		if((mSoundFileId == SOUND_FILE_ID_INVALID)
			|| (SOUND_FILE_ID_SILENT == mSoundFileId))
		{
			info("startSound()",
				getResources().getString(R.string.tbs_logmsg_soundfileprefsilent));
		}
		else
		{
			/*
			Set up media player.
			*/
			initMediaPlayer();

			/*
			Request audio focus.
			*/
			requestAudioFocus();
		}
	}

	private void stopSound()
	{
		/*
		Release audio focus.
		*/
		abandonAudioFocus();

		/*
		Unregister headset plug receiver.
		*/
		if(mHeadsetPlugReceiver != null)
		{
			try
			{
				// The field is cleared only after a successful unregister.
				unregisterReceiver(mHeadsetPlugReceiver);
				mHeadsetPlugReceiver = null;
			}
			catch(IllegalArgumentException e)
			{
				debug("stopSound()",
					"IllegalArgumentException.");

			}
			catch(Exception e)
			{
				error("stopSound()",
					e);
			}
		}

		/*
		Release media player resources.
		*/
		if(mMediaPlayer != null)
		{
			// Volume is restored only while the player is still playing, before stop(). A player
			// that never started leaves the stream at its raised level.
			if(mMediaPlayer.isPlaying() == true)
			{
				//Restore any volumes that were set to maximum.
				restoreSoundVolume(mMediaPlayer);

				info("stopSound()",
					getResources().getString(R.string.tbs_logmsg_stoppingalarmsound));

				//Stop the sound in the media player itself.
				mMediaPlayer.stop();
			}
			// reset() before release() returns the player to its idle state whether it was
			// playing, paused or still preparing.
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;

			/*
			Get the ringer back to normal.
			*/
			boolean alarmStream = getSharedPreferences().getBoolean(
				TbsApplication.PREFERENCE_NAME_USEALARMVOLUME_ENABLED,
				TbsApplication.PREFERENCE_NAME_USEALARMVOLUME_ENABLED_FALSE);

			if(isApi23() == true)
			{
				//Android 6.0.
				mAudioManager.adjustStreamVolume((alarmStream == true)
					?(AudioManager.STREAM_ALARM)
					:(AudioManager.STREAM_MUSIC),
					AudioManager.ADJUST_UNMUTE,
					0);
			}
			else
			{
				mAudioManager.setStreamMute((alarmStream == true)
					?(AudioManager.STREAM_ALARM)
					:(AudioManager.STREAM_MUSIC),
					false);
			}

			/*
			Reset various audio modes.
			*/
			mAudioManager.setMode(mSavedAudioMode);
			// Puts back the audio routing captured in initMediaPlayer, and the ringer mode is
			// again subject to the interruption filter check.
			mAudioManager.setBluetoothScoOn(mSavedBluetoothScoOn);
			mAudioManager.setSpeakerphoneOn(mSavedSpeakerphoneOn);
			setRingerMode(mSavedRingerMode);
			mAudioManager = null;

			// The descriptor is closed only after the player that read from it has been released.
			if(mAssetFileDescriptor != null)
			{
				// Always release the file descriptor in the stop method.
				try
				{
					mAssetFileDescriptor.close();
				}
				catch(IOException e)
				{
					error("stopSound()",
						e);
				}
				mAssetFileDescriptor = null;
			}
		}
	}

	private void startVibrator()
	{
		if(mVibrator != null)
		{
			//Always stop the vibrator before starting just in case.
			stopVibrator();
		}

		mVibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		if(mVibrator == null)
		{
			//Could not get vibrator.
			error("startVibrator()",
				getResources().getString(R.string.tbs_logmsg_noconnectiontovibratorservice));
		}
		else
		{
			// Pattern: 0 ms delay, then Math.round(1000 * 1.5) = 1500 ms on, then 250 ms off.
			long[] vibratePattern = {ZERO_LONG, Math.round(ONETHOUSAND_LONG * ONE_POINT_FIVE), TWOFIFTY_LONG};	// Vibrate on for 1.5 seconds, off for 0.25 second.

			info("startVibrator()",
				getResources().getString(R.string.tbs_logmsg_startingvibrator));

			// A repeat index of 0 loops the whole pattern until stopVibrator cancels it.
			if(isApi26() == true)
			{
				//Android 8.0.
				mVibrator.vibrate(VibrationEffect.createWaveform(vibratePattern, ZERO_INT));
			}
			else
			{
				mVibrator.vibrate(vibratePattern, ZERO_INT);
			}
		}
	}

	private void stopVibrator()
	{
		if(mVibrator != null)
		{
			info("stopVibrator()",
				getResources().getString(R.string.tbs_logmsg_stoppingvibrator));

			//Stop the vibrator pattern.
			mVibrator.cancel();

			//Remove resources.
			mVibrator = null;
		}
	}

	/**
	 * Reads the persisted TbsAlarmEnabled preference, not the in-memory mAlarmActive flag, so it
	 * survives the process being restarted.
	 */
	private boolean isAlarmActive()
	{
		return getSharedPreferences().getBoolean(TbsApplication.PREFERENCE_NAME_ALARM_ENABLED,
			TbsApplication.PREFERENCE_NAME_ALARM_ENABLED_FALSE);
	}

	private boolean isApi23()
	{
		return(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
	}

	private boolean isApi26()
	{
		return(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
	}

	/**
	 * Used only to make the logged interruption filter readable. Unlisted values show as
	 * "Unknown".
	 */
	private String formatInterruptionFilter(int pInterruptionFilter)
	{
		String result = "Unknown";
		if(NotificationManager.INTERRUPTION_FILTER_ALL == pInterruptionFilter)
		{
			result = "All";
		}
		else if(NotificationManager.INTERRUPTION_FILTER_ALARMS == pInterruptionFilter)
		{
			result = "Alarms";
		}
		else if(NotificationManager.INTERRUPTION_FILTER_NONE == pInterruptionFilter)
		{
			result = "None";
		}
		else if(NotificationManager.INTERRUPTION_FILTER_PRIORITY == pInterruptionFilter)
		{
			result = "Priority";
		}
		return result;
	}
}

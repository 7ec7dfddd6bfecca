/*
 * Waits for the battery to reach a charge target and then raises the charge-complete alarm.
 * Battery-changed broadcasts are registered when the notification is built and feed
 * onReceiveBatteryChanged. That method refreshes the charge-watch notification until the charge
 * reaches the preferred percentage. Then it clears the enabled preference, vibrates, beeps,
 * reroutes audio, plays a raw sound through MediaPlayer and shows a completion notification. When
 * playback ends, onCompletion stops the service, and onDestroy unregisters the receiver, releases
 * the tone generator, player and descriptor, and restores the saved audio mode.
 */
package com.quavero.poweralarm.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.quavero.poweralarm.R;
import com.quavero.poweralarm.app.TbsApplication;
import com.quavero.poweralarm.model.TbsPowerState;
import com.quavero.poweralarm.notification.TbsNotificationChargeComplete;
import com.quavero.poweralarm.notification.TbsNotificationChargeWatch;
import com.quavero.poweralarm.service.base.TbsWakelockService;

import java.io.IOException;

public class TbsChargeCompleteService extends TbsWakelockService implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener
{
    protected int getNotificationId()
    {
        return TbsNotificationChargeWatch.getNotificationId();
    }

    protected Notification getNotification()
    {
        // Registering here starts battery updates flowing to mReceiver. Because
        // ACTION_BATTERY_CHANGED is sticky, the call also returns the current battery intent, so
        // the first notification shows the live state without waiting for a broadcast.
        Intent intentForSticky = registerReceiver(this.mReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return new TbsNotificationChargeWatch().showChargeWatchNotification(this, new TbsPowerState(intentForSticky));
    }

    @Override
    public IBinder onBind(Intent pIntent)
    {
        // Return null because binding to the service is not allowed.
        return null;
    }

    @Override
    protected void handleMessage(Message pMessage)
    {
        //No messages sent to this service.
    }

    @Override
    public void onCreate()
    {
        try
        {
            // Failures in the base setup are only logged, not rethrown to the framework.
            super.onCreate();
        }
        catch (Exception e)
        {
            error("onCreate()", e);
        }
    }

    @Override
    public void onDestroy()
    {
        try
        {
            // The flag is normally cleared by onReceiveBatteryChanged when the target is reached,
            // so finding it still set means the service is stopping before charging completed;
            // this is logged and cleanup still continues.
            if (isChargeCompleteEnabled())
            {
                error("onDestroy()", getResources().getString(R.string.tbs_logmsg_chargecompleteenabledstoppingshouldnotbe), null);
            }
            // Undoes the registration made in getNotification, so no battery broadcast reaches
            // this service after it stops.
            this.unregisterReceiver(this.mReceiver);
            if (this.mToneGenerator != null)
            {
                this.mToneGenerator.release();
            }
            closeMediaPlayer();
            super.onDestroy();
        }
        catch (Exception e)
        {
            error("onDestroy()", e);
        }
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context pContext, Intent pIntent)
        {
            try
            {
                // The receiver is registered with only the battery-changed filter, so any other
                // action is logged as unexpected.
                if (Intent.ACTION_BATTERY_CHANGED.equals(pIntent.getAction()))
                {
                    onReceiveBatteryChanged(pContext, pIntent);
                }
                else
                {
                    error("onReceive()", "Action=" + pIntent.getAction() + ", not expected.", null);
                }
            }
            catch (Exception e)
            {
                error("onReceive()", e);
            }
        }
    };

    /**
     * Last state shown in the charge-watch notification; it starts null and is replaced only when
     * isChanged reports a difference, so repeated identical broadcasts do not rebuild the
     * notification.
     */
    private TbsPowerState mLastPowerState = null;

    private void onReceiveBatteryChanged(Context pContext, Intent pIntent)
    {
        debug("onReceiveBatteryChanged()", "Battery changed.");

        // Once the flag is cleared in the branch below, every later broadcast does nothing here,
        // so the alarm fires once until something sets the flag again.
        if (isChargeCompleteEnabled())
        {
            TbsPowerState powerState = new TbsPowerState(pIntent);

            // Example: a stored trigger of 95 gives a threshold of 0.95; a state below it only
            // updates the notification, and a state at or above it fires the alarm.
            if (powerState.getBatteryChargePercent() < getPreferenceChargePercentTrigger())
            {
                if (powerState.isChanged(this.mLastPowerState))
                {
                    this.mLastPowerState = powerState;
                    updateNotification(new TbsNotificationChargeWatch().updateChargeWatchNotification(pContext, powerState));
                }
            }
            else
            {
                info("onReceiveBatteryChanged()", pContext.getResources().getString(R.string.tbs_logmsg_chargeiscomplete));
                // Cleared first because battery broadcasts keep arriving while the sound plays;
                // they now skip this branch instead of repeating vibration, beep and playback.
                resetChargeCompleteEnabled();
                vibrate();
                doBeep();
                // Playback is asynchronous; the service stops itself in onCompletion once the
                // sound ends.
                initMediaPlayer();
                new TbsNotificationChargeComplete().showChargeCompleteNotification(pContext);
            }
        }
    }

    private void resetChargeCompleteEnabled()
    {
        SharedPreferences sharedPreferences = getSharedPreferences();
        // commit writes synchronously, so isChargeCompleteEnabled already sees the cleared flag
        // when the next broadcast is handled.
        sharedPreferences.edit().putBoolean(TbsApplication.PREFERENCE_NAME_CHARGECOMPLETE_ENABLED, TbsApplication.PREFERENCE_NAME_CHARGECOMPLETE_ENABLED_FALSE).commit();
    }

    private boolean isApi23()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    private boolean isApi26()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    private boolean isChargeCompleteEnabled()
    {
        return getSharedPreferences().getBoolean(TbsApplication.PREFERENCE_NAME_CHARGECOMPLETE_ENABLED, TbsApplication.PREFERENCE_NAME_CHARGECOMPLETE_ENABLED_FALSE);
    }

    private float getPreferenceChargePercentTrigger()
    {
        // The int is cast to float before dividing, so 95 gives 0.95 rather than the integer
        // result 0; the caller compares this fraction with getBatteryChargePercent.
        return (float)getSharedPreferences().getInt(TbsApplication.PREFERENCE_NAME_ALARM_CHARGE_PERCENT_TRIGGER, TbsApplication.PREFERENCE_NAME_ALARM_CHARGE_PERCENT_TRIGGER_DEFAULT)/100;
    }

    private void vibrate()
    {
        Vibrator vibrator = (Vibrator)this.getSystemService(Context.VIBRATOR_SERVICE);

        // getSystemService can return null, in which case the alarm simply has no vibration.
        if (vibrator != null)
        {
            // VibrationEffect exists from API 26, and older releases use the duration-only call;
            // both vibrate for 1000 ms.
            if (this.isApi26())
            {
                vibrator.vibrate(VibrationEffect.createOneShot(1000, VibrationEffect.DEFAULT_AMPLITUDE));
            }
            else
            {
                vibrator.vibrate(1000);
            }
        }
    }

    private void doBeep()
    {
        // 100 is the top of ToneGenerator's 0 to 100 volume range.
        // Kept until onDestroy releases it, so the beep is not cut short.
        this.mToneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
        this.mToneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
    }

    private ToneGenerator mToneGenerator = null;
    /**
     * Audio mode restored by closeMediaPlayer; it defaults to MODE_NORMAL in case initMediaPlayer
     * fails before saving the current mode.
     */
    private int mSavedAudioMode = AudioManager.MODE_NORMAL;
    private AudioManager mAudioManager = null;
    private MediaPlayer mMediaPlayer = null;
    /**
     * Descriptor of the raw sound resource, kept open while the player reads from it and closed in
     * closeMediaPlayer.
     */
    private AssetFileDescriptor mAssetFileDescriptor = null;

    private void initMediaPlayer()
    {
        SharedPreferences sharedPreferences = getSharedPreferences();
        // Chooses between the alarm and music streams for unmuting and playback; when unset it
        // falls back to PREFERENCE_NAME_USEALARMVOLUME_ENABLED_FALSE.
        boolean usesAlarmVolume = sharedPreferences.getBoolean(TbsApplication.PREFERENCE_NAME_USEALARMVOLUME_ENABLED, TbsApplication.PREFERENCE_NAME_USEALARMVOLUME_ENABLED_FALSE);

        this.mAudioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);

        // Without an AudioManager the unmute and routing steps are skipped, but the player is
        // still created and the sound is still attempted.
        if (this.mAudioManager == null)
        {
            error("initMediaPlayer()", this.getResources().getString(R.string.tbs_logmsg_noconnectiontoautdiomanager), null);
        }
        else
        {
            try
            {
                // ADJUST_UNMUTE through adjustStreamVolume exists from API 23, and earlier
                // releases use setStreamMute; the stream matches the one used for playback below,
                // so the sound is not muted.
                if (this.isApi23())
                {
                    this.mAudioManager.adjustStreamVolume(usesAlarmVolume ? AudioManager.STREAM_ALARM : AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
                }
                else
                {
                    this.mAudioManager.setStreamMute(usesAlarmVolume ? AudioManager.STREAM_ALARM : AudioManager.STREAM_MUSIC, false);
                }

                // Requests speakerphone and turns off SCO and wired-headset routing. Any failure
                // here is only logged, and playback is still attempted. closeMediaPlayer restores
                // the audio mode.
                this.mSavedAudioMode = this.mAudioManager.getMode();
                this.mAudioManager.setMode(AudioManager.MODE_IN_CALL);
                this.mAudioManager.setBluetoothScoOn(false);
                this.mAudioManager.setSpeakerphoneOn(true);
                this.mAudioManager.setWiredHeadsetOn(false);
                // setRingerMode skips the change when an interruption filter is active.
                this.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            }
            catch(Exception e)
            {
                error("initMediaPlayer()", e);
            }
        }

        // Listeners are attached before preparation so onPrepared, onError, onCompletion and
        // onInfo all reach this service.
        this.mMediaPlayer = new MediaPlayer();
        this.mMediaPlayer.setOnPreparedListener(this);
        this.mMediaPlayer.setOnErrorListener(this);
        this.mMediaPlayer.setOnCompletionListener(this);
        this.mMediaPlayer.setOnInfoListener(this);

        try
        {
            // A raw resource sits inside the package file, so setDataSource below needs the
            // descriptor's start offset and declared length to read just that sound.
            this.mAssetFileDescriptor = this.getResources().openRawResourceFd(R.raw.tbs_batterycharged);

            // AudioAttributes replace stream types from API 26; the alarm or media usage mirrors
            // the stream choice used on older releases.
            if (this.isApi26())
            {
                this.mMediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(usesAlarmVolume ? AudioAttributes.USAGE_ALARM : AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build());
            }
            else
            {
                this.mMediaPlayer.setAudioStreamType(usesAlarmVolume ? AudioManager.STREAM_ALARM : AudioManager.STREAM_MUSIC);
            }

            this.mMediaPlayer.setDataSource(this.mAssetFileDescriptor.getFileDescriptor(), this.mAssetFileDescriptor.getStartOffset(), this.mAssetFileDescriptor.getDeclaredLength());
            // Preparation runs in the background, and onPrepared starts playback when it is ready.
            this.mMediaPlayer.prepareAsync();
        }
        catch (Resources.NotFoundException e)
        {
            error("initMediaPlayer()", this.getResources().getString(R.string.tbs_logmsg_initalarmplaynotfoundexception) + " '" + e.getMessage() + "'.", null);
            error("initMediaPlayer()", e);
            // A null player makes closeMediaPlayer skip the stop and release steps; each catch
            // below does the same.
            this.mMediaPlayer = null;
        }
        catch (IllegalArgumentException e)
        {
            error("initMediaPlayer()", this.getResources().getString(R.string.tbs_logmsg_initalarmplayillargexception) + " '" + e.getMessage() + "'.", null);
            error("initMediaPlayer()", e);
            this.mMediaPlayer = null;
        }
        catch (IllegalStateException e)
        {
            error("initMediaPlayer()", this.getResources().getString(R.string.tbs_logmsg_initalarmplayillstateexception) + " '" + e.getMessage() + "'.", null);
            error("initMediaPlayer()", e);
            this.mMediaPlayer = null;
        }
        catch (IOException e)
        {
            error("initMediaPlayer()", this.getResources().getString(R.string.tbs_logmsg_initalarmplayioexception) + " '" + e.getMessage() + "'.", null);
            error("initMediaPlayer()", e);
            this.mMediaPlayer = null;
        }
    }

    private void setRingerMode(final int pRingerMode)
    {
        if (this.mAudioManager != null)
        {
            // Starts true, so below API 23 or without a NotificationManager the ringer mode is
            // always set.
            boolean allow = true;

            if (this.isApi23())
            {
                NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);

                if (notificationManager != null)
                {
                    info("setRingerMode()", "CurrentInterruptionFilter=" + this.formatInterruptionFilter(notificationManager.getCurrentInterruptionFilter()) + ".");

                    // From API 23 only the unrestricted filter allows the change; under Alarms,
                    // None or Priority the ringer mode is left alone, because changing it while Do
                    // Not Disturb is active needs notification policy access.
                    if (NotificationManager.INTERRUPTION_FILTER_ALL == notificationManager.getCurrentInterruptionFilter())
                    {
                        allow = true;
                    }
                    else
                    {
                        allow = false;
                    }
                }
            }

            if (allow)
            {
                try
                {
                    this.mAudioManager.setRingerMode(pRingerMode);
                }
                catch (SecurityException e)
                {
                    // A refused change is only logged, and playback goes ahead without it.
                    info("setRingerMode()","SecurityException during setRingerMode, message=" + e.getMessage() + ".");
                }
            }
        }
    }

    private void closeMediaPlayer()
    {
        if (this.mMediaPlayer != null)
        {
            // stop is called only while playing; reset and release then free the native player in
            // every case.
            if (this.mMediaPlayer.isPlaying())
            {
                this.mMediaPlayer.stop();
            }
            this.mMediaPlayer.reset();
            this.mMediaPlayer.release();
            // Nulling the field makes repeated calls skip this block.
            this.mMediaPlayer = null;
        }

        if (this.mAudioManager != null)
        {
            // Restores the mode saved in initMediaPlayer, undoing the in-call mode used for
            // routing.
            this.mAudioManager.setMode(this.mSavedAudioMode);
        }
        this.mAudioManager = null;

        if (this.mAssetFileDescriptor != null)
        {
            try
            {
                this.mAssetFileDescriptor.close();
            }
            catch (IOException e)
            {
                error("closeMediaPlayer()", e);
            }

            this.mAssetFileDescriptor = null;
        }
    }

    private String formatInterruptionFilter(int pInterruptionFilter)
    {
        // Gives log names to the four known filters; any other value prints Unknown.
        return (NotificationManager.INTERRUPTION_FILTER_ALL == pInterruptionFilter ? "All" :
                (NotificationManager.INTERRUPTION_FILTER_ALARMS == pInterruptionFilter ? "Alarms" :
                        (NotificationManager.INTERRUPTION_FILTER_NONE == pInterruptionFilter ? "None" :
                                (NotificationManager.INTERRUPTION_FILTER_PRIORITY == pInterruptionFilter ? "Priority" : "Unknown"))));
    }

    // Implementation of interfaces/abstract classes.

    @Override
    public void onPrepared(MediaPlayer pMediaPlayer)
    {
        try
        {
            info("onPrepared()", getResources().getString(R.string.tbs_logmsg_playingchargecompletesound));

            // Looping is off and playback starts from the beginning, so the sound plays once and
            // onCompletion can stop the service.
            pMediaPlayer.setLooping(false);
            pMediaPlayer.seekTo(0);
            pMediaPlayer.start();
        }
        catch (Exception e)
        {
            error("onPrepared()", getResources().getString(R.string.tbs_logmsg_onpreparedexception) + " '" + e.getMessage() + "'.", null);
            error("onPrepared()", e);
        }
    }

    @Override
    public boolean onError(MediaPlayer pMediaPlayer, int pWhat, int pExtra)
    {
        error("onError()", this.getResources().getString(R.string.tbs_logmsg_initalarmplayerror) + " MediaPlayer What=" + this.formatErrorWhat(pWhat) + ", Extra=" + this.formatErrorExtra(pExtra) + ".", null);
        // Returning false marks the error as unhandled, which makes MediaPlayer call onCompletion,
        // so the service also stops after a playback error.
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer pMediaPlayer)
    {
        // Stopping leads to onDestroy, which unregisters the receiver, releases the tone generator
        // and player, and restores the audio mode.
        stopSelf();
    }

    @Override
    public boolean onInfo(MediaPlayer pMediaPlayer, int pWhat, int pExtra)
    {
        this.debug("onInfo()", "MediaPlayer pWhat=" + this.formatInfoWhat(pWhat) + ".");
        // Info events are only logged; returning false leaves them unhandled.
        return false;
    }
}

/*
 * Watches for the charger being plugged in or unplugged, with a receiver registered for the
 * service's whole lifetime in onCreate. Unplugging while the alarm preference is enabled starts
 * TbsAlarmService. Plugging in stops that service when an alarm is sounding and cancel-on-plug is
 * allowed, then stops this service if the alarm is disabled. setupWhat turns a start carrying
 * ACTION_BOOT into WHAT_BOOT, and handleMessage then registers a one-time battery-changed receiver
 * to learn whether power is already connected, because plug broadcasts report only changes. Every
 * decision reads shared preferences.
 */
package com.quavero.poweralarm.service;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Message;

import com.quavero.poweralarm.app.TbsApplication;
import com.quavero.poweralarm.model.TbsPowerState;
import com.quavero.poweralarm.notification.TbsNotificationAlarmEnabled;
import com.quavero.poweralarm.service.base.TbsWifiLockService;

public class TbsPowerConnectionService extends TbsWifiLockService
{
    /**
     * Intent action marking a start after device boot; setupWhat maps it to WHAT_BOOT.
     */
    public static final String ACTION_BOOT = "com.quavero.poweralarm.action.BOOT";

    @Override
    public IBinder onBind(Intent pIntent)
    {
        // Return null because binding to the service is not allowed.
        return null;
    }

    @Override
    protected int getNotificationId()
    {
        return TbsNotificationAlarmEnabled.getNotificationId();
    }

    @Override
    protected Notification getNotification()
    {
        return new TbsNotificationAlarmEnabled().createNotification(this);
    }

    @Override
    protected void handleMessage(final Message pMessage)
    {
        try
        {
            // A null message is only logged; messages other than WHAT_BOOT, such as WHAT_START,
            // are ignored.
            if (pMessage == null)
            {
                error("handleMessage()", "pMessage is null.", null);
            }
            // WHAT_BOOT is the message sent for the first start after boot.
            else if (WHAT_BOOT == pMessage.what)
            {
                debug("handleMessage()", "Action is boot.");

                if (isAlarmEnabled())
                {
                    // Skipped when the alarm is disabled. Battery-changed is sticky, so the
                    // receiver gets the current state right after registering.
                    this.registerReceiver(this.mBatteryChangedReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                }
            }
        }
        catch (Throwable t)
        {
            error("handleMessage()", t);
        }
    }

    private final BroadcastReceiver mBatteryChangedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context pContext, Intent pIntent)
        {
            try
            {
                if (Intent.ACTION_BATTERY_CHANGED.equals(pIntent.getAction()))
                {
                    handleBatteryChanged(pIntent);
                }
                else
                {
                    error("onReceive()", "Action=" + pIntent.getAction() + ", is not expected.", null);

                }
            }
            catch (Exception e)
            {
                error("onReceive()", e);
            }
        }
    };

    private void handleBatteryChanged(Intent pIntent)
    {
        // Unregistered on the first broadcast, so the receiver acts once as a snapshot of the plug
        // state after boot; later changes arrive through mReceiver.
        this.unregisterReceiver(this.mBatteryChangedReceiver);
        TbsPowerState powerState = new TbsPowerState(pIntent);

        // Reuses the live plug handlers, so a boot while unplugged starts the alarm service just
        // as an unplug would.
        if (powerState.isPowerConnected())
        {
            info("handleBatteryChanged()", "After restart, power is connected.");
            handlePowerConnected();
        }
        else
        {
            info("handleBatteryChanged()", "After restart, power is not connected.");
            handlePowerDisconnected();
        }
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context pContext, Intent pIntent)
        {
            try
            {
                if (Intent.ACTION_POWER_CONNECTED.equals(pIntent.getAction()))
                {
                    handlePowerConnected();
                }
                else if (Intent.ACTION_POWER_DISCONNECTED.equals(pIntent.getAction()))
                {
                    handlePowerDisconnected();
                }
                else
                {
                    error("onReceive()", "Action=" + pIntent.getAction() + ", is not expected.", null);
                }
            }
            catch (Exception e)
            {
                error("onReceive()", e);
            }
        }
    };

    @Override
    public void onCreate()
    {
        try
        {
            debug("onCreate()", "Starting power connection service.");

            super.onCreate();

            // Both actions go to one receiver, which stays registered until onDestroy.
            IntentFilter filter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
            filter.addAction(Intent.ACTION_POWER_DISCONNECTED);

            this.registerReceiver(this.mReceiver, filter);
        }
        catch (Exception e)
        {
            error("onCreate()", e);
        }
    }

    @Override
    protected int setupWhat(Intent pIntent)
    {
        // Boot starts map to WHAT_BOOT, which handleMessage acts on. All other starts map to
        // WHAT_START, which handleMessage ignores.
        return (ACTION_BOOT.equals(pIntent.getAction()) ? WHAT_BOOT : WHAT_START);
    }

    @Override
    public void onDestroy()
    {
        try
        {
            debug("onDestroy()", "Stopping power connection service.");

            this.unregisterReceiver(this.mReceiver);

            super.onDestroy();
        }
        catch (Exception e)
        {
            error("onDestroy()", e);
        }
    }

    private void handlePowerConnected()
    {
        this.debug("handlePowerConnected()", "Power connected.");

        // When unset, the cancel preference falls back to
        // PREFERENCE_NAME_CANCEL_ALARM_WHEN_PLUGGED_IN_TRUE and the sounding flag to false.
        if (isAlarmSounding() && isCancelAlarmWhenPluggedIn())
        {
            info("handlePowerConnected()", "Power connected, stopping alarm.");
            Intent intent = new Intent(this, TbsAlarmService.class);
            intent.setAction(TbsAlarmService.ACTION_STOP);
            stopService(intent);
        }

        // With the alarm disabled there is nothing left to watch, so the service ends; while it is
        // enabled the service keeps waiting for the next unplug.
        if (!isAlarmEnabled())
        {
            stopSelf();
        }
    }

    private void handlePowerDisconnected()
    {
        this.debug("handlePowerDisconnected()", "Power disconnected.");

        if (this.isAlarmEnabled())
        {
            // Each unplug while enabled sends a new start request; nothing here checks whether an
            // alarm is already sounding.
            startService(TbsAlarmService.setupIntent(this, TbsAlarmService.ACTION_START));
        }
    }

    private TbsSend getSend()
    {
        return new TbsSendNothing();
    }

    protected boolean isAlarmSounding()
    {
        return getSharedPreferences().getBoolean(TbsApplication.PREFERENCE_NAME_ALARM_SOUNDING, false);
    }

    protected boolean isAlarmEnabled()
    {
        return getSharedPreferences().getBoolean(TbsApplication.PREFERENCE_NAME_ALARM_ENABLED, TbsApplication.PREFERENCE_NAME_ALARM_ENABLED_FALSE);
    }

    private boolean isCancelAlarmWhenPluggedIn()
    {
        return getSharedPreferences().getBoolean(TbsApplication.PREFERENCE_NAME_CANCEL_ALARM_WHEN_PLUGGED_IN, TbsApplication.PREFERENCE_NAME_CANCEL_ALARM_WHEN_PLUGGED_IN_TRUE);
    }
}

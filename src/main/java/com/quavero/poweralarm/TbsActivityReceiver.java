/*
 * Tracks charger connection and battery level while the activity is in the foreground, and pushes
 * the result into views a subclass supplies. The receiver is registered in onResume and
 * unregistered in onPause. Each connected, disconnected or battery-changed intent goes through
 * onReceive to refreshBatteryState, which decodes plug type and level and calls setStateConnected.
 * The last known charge is kept in mBatteryChargePercent and compared against the stored trigger,
 * both for the text colour and for isEnableChargeCompleteButton. A subclass can turn the display
 * off by returning null views, or replace setStateConnected outright.
 */
package com.quavero.poweralarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.widget.TextView;

import com.quavero.poweralarm.app.TbsApplication;
import com.quavero.poweralarm.base.TbsActivityBase;

import java.text.DecimalFormat;

public abstract class TbsActivityReceiver
	extends TbsActivityBase
{
	/**
	 * Charge as a fraction from 0 to 1, not a percent. It stays 0 until an intent carries a level,
	 * and keeps its last value across intents without one.
	 */
	private float					mBatteryChargePercent = 0.0f;
	
	/**
	 * Receives on the main thread and hands each intent to the private onReceive below.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() 
	{
		public void onReceive(Context aContext, Intent pIntent) 
		{
			TbsActivityReceiver.this.onReceive(pIntent);
		}
	};

	@Override
	protected void onResume() 
	{
		super.onResume();
		IntentFilter myIntentFilter;
		
		myIntentFilter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
		myIntentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		myIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		// Battery-changed is a sticky broadcast, so registering also delivers the current battery
		// state at once, and the display fills in on every resume.
		registerReceiver(mReceiver, myIntentFilter);
	}

	@Override
	protected void onPause() 
	{
		// Removed before super.onPause so each onResume registration is matched by exactly one
		// unregister.
		unregisterReceiver(mReceiver);
		super.onPause();
	}

	protected float getChargePercentTrigger()
	{
		float			myResults;
		int				myValue;
		
		myValue = getSharedPreferences().getInt(TbsApplication.PREFERENCE_NAME_ALARM_CHARGE_PERCENT_TRIGGER, TbsApplication.PREFERENCE_NAME_ALARM_CHARGE_PERCENT_TRIGGER_DEFAULT);
		// The preference holds a whole percent; dividing by 100 puts it on the same scale as the
		// stored charge, so 80 becomes 0.8.
		myResults = myValue / 100.0f;
		
		return(myResults);
	}

	protected boolean isEnableChargeCompleteButton()
	{
		boolean	myResults;

		// With a trigger of 0.8, a charge of 0.45 gives true and 0.8 gives false; before any
		// battery intent the charge is 0, so this is true.
		myResults = mBatteryChargePercent < getChargePercentTrigger();
		return(myResults);
	}

	/**
	 * All three actions refresh from the intent's extras. Extras missing from an intent fall back
	 * to the -1 defaults below; a power-connected intent without them still reads as connected.
	 */
	private void onReceive(Intent pIntent)
	{
		try
		{
			debug("onReceive()", "Called, action=" + pIntent.getAction() + ".");
			if(Intent.ACTION_POWER_CONNECTED.equals(pIntent.getAction()))
			{
				refreshBatteryState(pIntent);
			}
			else if(Intent.ACTION_POWER_DISCONNECTED.equals(pIntent.getAction()))
			{
				refreshBatteryState(pIntent);
			}
			else if(Intent.ACTION_BATTERY_CHANGED.equals(pIntent.getAction()))
			{
				refreshBatteryState(pIntent);
			}
			else
			{
				error("onReceive()", "Unexpected action=" + pIntent.getAction() + ".", null);
			}
		}
		catch(Throwable e)
		{
			error("onReceive()", e);
		}
	}

	/**
	 * Builds one snapshot of plug type and charge from the intent and always passes it on to
	 * setStateConnected, even when the intent has neither extra.
	 */
	private void refreshBatteryState(Intent aIntent)
	{
		boolean					myStateConnected, myPowerTypeAcQ, myPowerTypeWirelessQ;
		int						myPlugged, myBatteryLevel, myBatteryMax;
	
		myStateConnected = false;
		myPowerTypeAcQ = false;
		myPowerTypeWirelessQ = false;
		myPlugged = aIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		// A missing extra (-1) leaves the state disconnected, except on the power-connected
		// broadcast, which carries no extras. 0 means running on battery. Unknown values are
		// logged and also read as disconnected.
		if(-1 != myPlugged)
		{
			if(BatteryManager.BATTERY_PLUGGED_USB == myPlugged)
			{
				myStateConnected = true;
			}
			else if(BatteryManager.BATTERY_PLUGGED_AC == myPlugged)
			{
				myStateConnected = true;
				myPowerTypeAcQ = true;
			}
			else if(BatteryManager.BATTERY_PLUGGED_WIRELESS == myPlugged)
			{
				myStateConnected = true;
				myPowerTypeWirelessQ = true;
			}
			else if(0 == myPlugged)
			{
				myStateConnected = false;
			}
			else
			{
				error("refreshBatteryState()", "Unexpected aPlugged=" + myPlugged + ".", null);
			}
		}
		else if(Intent.ACTION_POWER_CONNECTED.equals(aIntent.getAction()))
		{
			myStateConnected = true;
		}
		myBatteryLevel = aIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		myBatteryMax = aIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		if(-1 != myBatteryLevel)
		{
			// Level over scale, e.g. level 45 and scale 100 give 0.45.
			mBatteryChargePercent = myBatteryLevel / (float) myBatteryMax;
		}
		setStateConnected(myStateConnected, myPowerTypeAcQ, myPowerTypeWirelessQ, mBatteryChargePercent);
	}

	protected void setStateConnected(final boolean pConnected, final boolean pPowerTypeAc, final boolean pPowerTypeWireless, final float pChargePercent)
	{
		// With no state view nothing is updated, not even the power-type or charge views. The work
		// is posted so it runs on the view's UI thread.
		if(getStateTextView() != null)
		{
			getStateTextView().post
			(
				new Runnable()
				{
					public void run()
					{
						if(pConnected)
						{
							getStateTextView().setTextColor(getResources().getColor(R.color.tbs_text_color_green));
							getStateTextView().setText(getResources().getString(R.string.tbs_content_poweralarm_connected));
						}
						else
						{
							getStateTextView().setTextColor(getResources().getColor(R.color.tbs_text_color_red));
							getStateTextView().setText(getResources().getString(R.string.tbs_content_poweralarm_disconnected));
						}
						if(getPowerTypeTextView() != null)
						{
							getPowerTypeTextView().setText(formatPowerType(pConnected, pPowerTypeAc, pPowerTypeWireless));
						}
						if(getChargeTextView() != null)
						{
							getChargeTextView().setText(formatChargePercent(pChargePercent));
							// The comparison is inclusive, so a charge exactly at the trigger
							// already shows green.
							if(pChargePercent >= getChargePercentTrigger())
							{
								getChargeTextView().setTextColor(getResources().getColor(R.color.tbs_text_color_green));
							}
							else
							{
								getChargeTextView().setTextColor(getResources().getColor(R.color.tbs_text_color_red));
							}
						}
						setButtonState();
					}
				}
			);
		}
	}

	/**
	 * Empty when disconnected; otherwise the label in parentheses, with wireless checked before AC
	 * and neither flag meaning USB.
	 */
	private String formatPowerType(boolean pConnected, boolean pPowerTypeAcQ, boolean pPowerTypeWirelessQ)
	{
		StringBuilder			myResults;
		
		myResults = new StringBuilder();
		if(pConnected)
		{
			myResults.append("(");
			if(pPowerTypeWirelessQ)
			{
				myResults.append(getResources().getString(R.string.tbs_content_poweralarm_wireless));
			}
			else if(pPowerTypeAcQ)
			{
				myResults.append(getResources().getString(R.string.tbs_content_poweralarm_ac));
			}
			else
			{
				myResults.append(getResources().getString(R.string.tbs_content_poweralarm_usb));
			}
			myResults.append(")");
		}
		return(myResults.toString());
	}
	
	protected String formatChargePercent(float pChargePercent)
	{
		StringBuilder			myResults;
		DecimalFormat			myNumberFormatter;
		
		// Pattern #0 rounds to a whole number with at least one digit: 0.456 becomes 45.6 and then
		// "46%".
		myNumberFormatter = new DecimalFormat("#0");
		myResults = new StringBuilder();
		myResults.append(myNumberFormatter.format(pChargePercent * 100.0f));
		myResults.append("%");
		return(myResults.toString());
	}

	/**
	 * Abstract methods.
	 */
	protected abstract TextView getStateTextView();
	protected abstract TextView getPowerTypeTextView();
	protected abstract TextView getChargeTextView();
	/**
	 * Run on the UI thread at the end of every display refresh.
	 */
	protected abstract void		setButtonState();
}

/*
 * Screen shown while the alarm sounds. It lets the user silence the alarm, behind the stored
 * password when one is set, and closes itself once the alarm is disabled or stopped, or the
 * charger is connected and the preference allows that. Views are bound once in onCreate. onResume
 * starts the background animation, registers the preference listener and clears the password
 * field; onPause undoes those and, if the alarm is still enabled, sends TbsAlarmService the
 * restart-check action. Battery updates from TbsActivityReceiver reach only the overridden
 * setStateConnected, since this screen shows no battery views.
 */
package com.quavero.poweralarm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.quavero.poweralarm.app.TbsApplication;
import com.quavero.poweralarm.service.TbsAlarmService;

public class TbsActivitySoundAlarm 
	extends TbsActivityReceiver
{
	private EditText 				passwordEditText = null;
	private TextView 				instructionsTextView = null;
	private ToggleButton 			alarmButton = null;
	private AnimationDrawable 		animation = null;

	public static Intent createIntent(Context context) 
	{
		Intent intent = new Intent(context, TbsActivitySoundAlarm.class);
		// No-history drops the screen from the back stack once left, and single-top reuses a top
		// instance through onNewIntent. New-task allows starting it from a non-activity context,
		// and exclude-from-recents keeps it out of the recent apps list.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
				| Intent.FLAG_FROM_BACKGROUND);
		return intent;
	}

	@Override
	protected void onCreate(Bundle aBundle) 
	{
		try
		{
			super.onCreate(aBundle);
			setContentView(R.layout.tbs_activity_sound_alarm);
			// Volume keys adjust the alarm stream while this screen is in front.
			setVolumeControlStream(AudioManager.STREAM_ALARM);
			onBind();
		}
		catch(Throwable e)
		{
			errorNotify("onCreate()", e);
		}
	}

	private void onBind() 
	{
		// The background must be an AnimationDrawable; a different drawable or a missing view
		// throws here, onCreate's catch reports it, and the remaining views stay unbound.
		animation = (AnimationDrawable) findViewById(R.id.tbs_soundalarm_bg).getBackground();
		instructionsTextView = (TextView) findViewById(R.id.tbs_poweralarm_sound_instructions);
		passwordEditText = (EditText) findViewById(R.id.tbs_poweralarm_password);
		if(passwordEditText != null)
		{
			passwordEditText.setOnFocusChangeListener
			(
				new View.OnFocusChangeListener()
				{
					public void onFocusChange(View aView, boolean pHasFocus) 
					{
						if (pHasFocus)
						{
							showKeyboard();
						}
						else
						{
							hideKeyboard();
						}
					}
				}
			);
			
			// The keyboard's Go action does the same as the button; other actions return false so
			// default handling still runs.
			passwordEditText.setOnEditorActionListener
			(
				new TextView.OnEditorActionListener()
				{
					@Override
					public boolean onEditorAction(TextView pView, int pActionId, KeyEvent pKeyEvent) 
					{
						boolean myResults = false;
						
						if(pActionId == EditorInfo.IME_ACTION_GO)
						{
							handleGoButtonClicked();
							myResults = true;
						}
						return(myResults);
					}
				}
			);
		}
		else
		{
			error("onBind()", "tbs_poweralarm_password not found in layout.", null);
		}
		
		alarmButton = (ToggleButton) findViewById(R.id.tbs_poweralarm_button);
		if(alarmButton != null)
		{
			alarmButton.setOnClickListener
			(
				new View.OnClickListener() 
				{
	                @Override
	                public void onClick(View view) 
	                {
	                	handleGoButtonClicked();
	                }
				}
			);
		}
		else
		{
			error("onBind()", "tbs_poweralarm_button not found in layout.", null);
		}
	}

	@Override
	protected void onResume() 
	{
		try
		{
			super.onResume();
			if(isAlarmEnabled())
			{
				// Indicate that activity playing alarm sound.
				setVolumeControlStream(AudioManager.STREAM_ALARM);
	
				if(animation != null)
				{
					animation.start();
				}
				// The listener is registered only when the alarm is enabled, but onPause
				// unregisters it in both cases.
				getSharedPreferences().registerOnSharedPreferenceChangeListener(mListener);
				if(passwordEditText != null)
				{
					passwordEditText.setText("");
				}
				setButtonState(isAlarmEnabled());
			}
			else
			{
				// Alarm is no longer needed.
				debug("onResume()", "Alarm is not enabled, calling finish.");
				// Closes right away instead of showing silencing controls for an alarm that is
				// off.
				finish();
			}
		}
		catch(Throwable e)
		{
			errorNotify("onResume()", e);
		}
	}

	@Override
	protected void onNewIntent(Intent aIntent)
	{
		try
		{
			debug("onNewIntent()", "Started.");
			// Only logs and forwards; nothing on screen is refreshed here.
			super.onNewIntent(aIntent);
		}
		catch(Throwable e)
		{
			errorNotify("onNewIntent()", e);
		}
	}

	@Override
	public void onPause() 
	{
		try
		{
			debug("onPause()", "Started.");
			if(animation != null)
			{
				animation.stop();
			}
			// Unregistered before super.onPause, which removes the battery receiver, so no
			// callback reaches this screen while paused.
			getSharedPreferences().unregisterOnSharedPreferenceChangeListener(mListener);
			super.onPause();

			if(isAlarmEnabled())
			{
				// Activity is stopping and alarm is still running, ensure activity restarted.
				startService
				(
					TbsAlarmService.setupIntent
					(
						TbsActivitySoundAlarm.this,
						TbsAlarmService.ACTION_ACTIVITY_END_RESTART_CHECK
					)
				);
			}
		}
		catch(Throwable e)
		{
			errorNotify("onPause()", e);
		}
	}

	/**
	 * Replaces the base display update entirely: no views change, and the screen only closes when
	 * connected and the cancel preference is on, with
	 * PREFERENCE_NAME_CANCEL_ALARM_WHEN_PLUGGED_IN_TRUE as its default. Nothing here stops the
	 * alarm service.
	 */
	protected void setStateConnected(final boolean pConnected, final boolean pPowerTypeAc, final boolean pPowerTypeWireless, final float pChargePercent) 
	{
		// Leave when the charger has been connected to the phone.
		if (pConnected && isCancelAlarmWhenPluggedIn()) 
		{
			finish();
		}
	}

	@Override
	protected TextView getStateTextView() 
	{
		return null;
	}

	@Override
	protected TextView getPowerTypeTextView() 
	{
		return null;
	}

	@Override
	protected TextView getChargeTextView() 
	{
		return null;
	}

	/**
	 * Left empty; the controls are driven by the one-argument overload below.
	 */
	@Override
	protected void setButtonState() 
	{
	}

	/**
	 * With the alarm on, the password field and password instructions show only when a password is
	 * stored; otherwise the plain silence instructions show. If the field is missing the
	 * instructions are not touched, but the button is still shown. With the alarm off, all three
	 * are hidden.
	 */
	private void setButtonState(final boolean isAlarmEnabled) 
	{
		if (isAlarmEnabled) 
		{
			if (passwordEditText != null) 
			{
				if (isHavePasswordSet()) 
				{
					passwordEditText.setVisibility(View.VISIBLE);
					if(instructionsTextView != null)
					{
						instructionsTextView.setVisibility(View.VISIBLE);
						instructionsTextView.setText(getResources().getString(R.string.tbs_content_poweralarm_instructions_silence_password));
					}

				} 
				else 
				{
					passwordEditText.setVisibility(View.GONE);
					if(instructionsTextView != null)
					{
						instructionsTextView.setVisibility(View.VISIBLE);
						instructionsTextView.setText(getResources().getString(R.string.tbs_content_poweralarm_instructions_silence));
					}
				}
			} 
			else
			{
				error("setButtonState()", "passwordEditText is null.", null);
			}
			if(alarmButton != null)
			{
				alarmButton.setVisibility(View.VISIBLE);
				alarmButton.setEnabled(true);
				alarmButton.setText(getResources().getString(R.string.tbs_button_silencealarm));
			}

		}
		else 
		{
			if(instructionsTextView != null)
			{
				instructionsTextView.setVisibility(View.GONE);
			}
			if(passwordEditText != null)
			{
				passwordEditText.setVisibility(View.GONE);
			}
			if(alarmButton != null)
			{
				alarmButton.setVisibility(View.GONE);
			}
		}
	}

	/** Make the keyboard visible for typing the password. */
	private void showKeyboard() 
	{
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	private void hideKeyboard() 
	{
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * With a password set, a wrong entry leaves the alarm sounding; without one, any press
	 * silences it.
	 */
	private void handleGoButtonClicked() 
	{
		if (isHavePasswordSet()) 
		{
			if (isPasswordValid()) 
			{
				hideKeyboard();
				disableAlarm();
			}
		} 
		else 
		{
			disableAlarm();
		}
	}

	private boolean isPasswordValid() 
	{
		boolean myResults;
		String myPassword;

		myResults = false;
		myPassword = getPreferencePassword();
		if(myPassword.equals(passwordEditText.getText().toString()))
		{
			myResults = true;
		} 
		else 
		{
			final Toast passwordInvalidToast = Toast.makeText(
					TbsActivitySoundAlarm.this, getResources().getString(R.string.tbs_toast_passwordnotvalid), Toast.LENGTH_SHORT);
			passwordInvalidToast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, -50);
			passwordInvalidToast.show();
		}
		// Cleared on success and failure alike, so each try starts from an empty field.
		passwordEditText.setText("");
		return(myResults);
	}

	private void disableAlarm() 
	{
		info("disableAlarm()", getResources().getString(R.string.tbs_logmsg_alarmsilenced));

		final Intent intent = new Intent(TbsActivitySoundAlarm.this, TbsAlarmService.class);
		intent.setAction(TbsAlarmService.ACTION_STOP);
		// The service is stopped and the controls hidden, but this method does not finish the
		// screen.
		stopService(intent);

		setButtonState(false);
	}

	/**
	 * Held in a field because SharedPreferences keeps registered listeners only weakly. It closes
	 * the screen when alarm-enabled turns false or alarm-stopped turns true, and ignores null keys
	 * and any other key.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener mListener = new SharedPreferences.OnSharedPreferenceChangeListener() 
	{
		@Override
		public void onSharedPreferenceChanged(final SharedPreferences pSharedPreferences, final String pKey) 
		{
			if (pKey != null) 
			{
				debug("onSharedPreferenceChanged()", "pKey=" + pKey + ".");
				if (TbsApplication.PREFERENCE_NAME_ALARM_ENABLED.equals(pKey)) 
				{
					debug("onSharedPreferenceChanged()", "Alarm enabled matched.");
					if (!pSharedPreferences.getBoolean(pKey, false)) 
					{
						debug("onSharedPreferenceChanged()", "Alarm disabled.");
						setButtonState(isAlarmEnabled());
						finish();
					}
				} 
				else if (TbsApplication.PREFERENCE_NAME_ALARM_STOPPED.equals(pKey)) 
				{
					debug("onSharedPreferenceChanged()", "Alarm stopped matched.");
					if (pSharedPreferences.getBoolean(pKey, false)) 
					{
						debug("onSharedPreferenceChanged()", "Alarm stopped.");
						setButtonState(isAlarmEnabled());
						finish();
					}
				}
			}
		}
	};

	private boolean isCancelAlarmWhenPluggedIn() 
	{
		return getSharedPreferences().getBoolean(TbsApplication.PREFERENCE_NAME_CANCEL_ALARM_WHEN_PLUGGED_IN, TbsApplication.PREFERENCE_NAME_CANCEL_ALARM_WHEN_PLUGGED_IN_TRUE);
	}

	private boolean isAlarmEnabled() 
	{
		return getSharedPreferences().getBoolean(TbsApplication.PREFERENCE_NAME_ALARM_ENABLED, TbsApplication.PREFERENCE_NAME_ALARM_ENABLED_FALSE);
	}

	private boolean isHavePasswordSet() 
	{
		// An empty stored string, the default when none is saved, counts as no password.
		return getPreferencePassword().length() > 0;
	}

	private String getPreferencePassword() 
	{
		return getSharedPreferences().getString(TbsApplication.PREFERENCE_NAME_PASSWORD, "");
	}
}

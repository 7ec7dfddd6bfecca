/*
 * Runs the app's main screen, where the user turns the power-disconnect alarm and the
 * charge-complete alert on or off, optionally behind a password screen. onCreate inflates the
 * layout, decides whether the password has already been accepted, loads the click sounds and binds
 * every view in onBind. From then on setButtonState is the single place that redraws the screen:
 * it shows either the PIN layout or the content layouts depending on passwordOk, and fills the
 * toggles from shared preferences. Toggling a button writes the preference, starts or stops the
 * matching service and redraws. While the activity is resumed, a preference listener also redraws
 * whenever either of those two preferences changes.
 */
package com.quavero.poweralarm;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.quavero.poweralarm.app.TbsApplication;
import com.quavero.poweralarm.service.TbsChargeCompleteService;
import com.quavero.poweralarm.service.TbsPowerConnectionService;

public class TbsActivityMain extends TbsActivityMainBase {
	/**
	 * Bundle key under which passwordOk survives recreation, so a rotation does not ask for the
	 * password again.
	 */
	private static final String BUNDLE_PASSWORD_STATE = "passwordState";

	private TextView warningTextView = null;
	private TextView instructionsTextView = null;
	private TextView stateTextView = null;
	private TextView powerTypeTextView = null;
	private TextView chargeTextView = null;
	private TextView chargePrefTextView = null;
	
	private ToggleButton alarmButton = null;
	private ToggleButton chargeStatusButton = null;
	private ToggleButton enableSendMsgButton = null;
	
	/**
	 * Obtained in initClickSound; stays null if that setup throws first, and playClickSound then
	 * only logs.
	 */
	private Vibrator mVibrator; 
    /**
     * Plays at most one stream at a time. It is set back to null if a sound fails to load or the
     * activity is destroyed, and every use checks for null.
     */
    private SoundPool soundPool;
    /**
     * Sound ids returned by SoundPool.load, passed back to play in playClickSound.
     */
    private int soundIdLock;
    private int soundIdUnlock;
	
	private View contentPinLayout = null;	
	private View contentLayout = null;
	/**
	 * Unlike the other layouts, these three optional containers are not reported through
	 * failLayout when missing, and every use null-checks them.
	 */
	private View contentLayout2 = null;
	private View contentLayoutbutton1 = null;
	private View contentLayoutbutton2 = null;
	private EditText passwordEditText = null;
	/**
	 * True once the user has passed the password screen, or when no password is stored. It decides
	 * which half of the screen setButtonState shows.
	 */
	private boolean passwordOk = false;

	/**
	 * Supplies the base class with the view bound in onBind; it is null until onBind runs.
	 */
	@Override
	protected TextView getStateTextView() {
		return stateTextView;
	}
	
	@Override
	protected TextView getPowerTypeTextView() {
		return powerTypeTextView;
	}
	
	@Override
	protected TextView getChargeTextView() {
		return chargeTextView;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Any Throwable from creation is routed to errorNotify instead of crashing the activity.
		try {
			super.onCreate(savedInstanceState);
			try {
				// A NoClassDefFoundError while inflating is only logged, so creation goes on and
				// onBind reports any views that are then missing.
				setContentView(R.layout.tbs_activity_main);
			} catch (NoClassDefFoundError aE) {
				debug("onCreate()", "Ignoring NoClassDefFoundError message=" + aE.getMessage() + ".");
			}
			super.onCreatePost();

			// A saved state wins. Otherwise the screen starts unlocked only when the stored
			// password is empty; for example, a stored password of "1234" gives passwordOk false
			// and the PIN layout is shown.
			if ((savedInstanceState != null) && (savedInstanceState.containsKey(BUNDLE_PASSWORD_STATE))) {
				passwordOk = savedInstanceState.getBoolean(BUNDLE_PASSWORD_STATE);
			} else {
				passwordOk = !isHavePasswordSet();
			}
			
			// Must run before the click listeners in onBind can fire, since they play the loaded
			// sounds.
			initClickSound();

			onBind();
		} catch (Throwable e) {
			errorNotify("onCreate()", e);
		}
	}

	/**
	 * Logs the missing view id and asks the activity to finish. The caller keeps binding the
	 * remaining views, because finish does not stop the current method.
	 */
	private void failLayout(String aLayout) {
		error("failLayout()", "LayoutId=" + aLayout + " not found.", null);
		finish();
	}

	/**
	 * Looks up every view by id and attaches listeners. A missing required view goes to
	 * failLayout, and on that path its field stays null.
	 */
	private void onBind() {
		passwordEditText = (EditText) findViewById(R.id.tbs_poweralarm_password);
		if (passwordEditText == null) {
			failLayout("tbs_poweralarm_password");
		} else {
			passwordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean aHasFocus) {
					// Focus on the password field switches the window's soft input mode so the
					// keyboard shows, and losing focus hides it.
					if (aHasFocus) { showKeyboard(); } else { hideKeyboard(); }
				}
			});
			passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView aV, int aActionId, KeyEvent aEvent) {
				    // Only the keyboard's Go action submits the password; returning false for
				    // other actions leaves them to the default handling.
				    if (aActionId == EditorInfo.IME_ACTION_GO) {
						handlePasswordGoClicked();
						return true;
					} else {
						return false;
					}
				}
			});
		}

		Button passwordButton = (Button) findViewById(R.id.tbs_poweralarm_password_button);
		if (passwordButton == null) {
			failLayout("tbs_poweralarm_password_button");
		} else {
			passwordButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View aV) {
					handlePasswordGoClicked();
				}
			});
		}

		contentPinLayout = findViewById(R.id.tbs_poweralarm_contentpinll);
		if (contentPinLayout == null) {
			failLayout("tbs_poweralarm_contentpinll");
		}
	
		contentLayout = findViewById(R.id.tbs_poweralarm_contentll);
		if (contentLayout == null) {
			failLayout("tbs_poweralarm_contentll");
		}
		
		warningTextView = (TextView) findViewById(R.id.tbs_poweralarm_warning);
		if (warningTextView == null) {
			failLayout("tbs_poweralarm_warning");
		} else {
			warningTextView.setText("");
		}
	
		instructionsTextView = (TextView) findViewById(R.id.tbs_poweralarm_instructions);
		if (instructionsTextView == null) {
			failLayout("tbs_poweralarm_instructions");
		} else {
			// The enable text is only a starting value; setButtonState replaces it with the text
			// matching the stored alarm state.
			instructionsTextView.setText(getResources().getString(R.string.tbs_content_poweralarm_instructions_enable));
		}
		
		stateTextView = (TextView) findViewById(R.id.tbs_poweralarm_state);
		if (stateTextView == null) {
			failLayout("tbs_poweralarm_state");
		} else {
			stateTextView.setText(getResources().getString(R.string.tbs_content_poweralarm_initializing));
		}

		powerTypeTextView = (TextView) findViewById(R.id.tbs_poweralarm_powertype);
		if (powerTypeTextView == null) {
			failLayout("tbs_poweralarm_powertype");
		} else {
			powerTypeTextView.setText("");
		}
		
		alarmButton = (ToggleButton) findViewById(R.id.tbs_poweralarm_button);
		if (alarmButton == null) {
			failLayout("tbs_poweralarm_button");
		} else {
			alarmButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View aV) {
					// The sound is picked from the state before the toggle, then the inverse is
					// written. setButtonState is called even though the preference listener would
					// also redraw while resumed.
					playClickSound(isAlarmEnabled());
					setAlarmEnabled(!isAlarmEnabled());
					setButtonState();
				}
			});
		}
		
		chargeTextView = (TextView) findViewById(R.id.tbs_poweralarm_charge);
		if (chargeTextView == null) {
			failLayout("tbs_poweralarm_charge");
		} else {
			chargeTextView.setText(getResources().getString(R.string.tbs_content_poweralarm_initializing));
		}
		
		chargePrefTextView = (TextView) findViewById(R.id.tbs_poweralarm_charge_pref);
		if (chargePrefTextView == null) {
			failLayout("tbs_poweralarm_charge_pref");
		} else {
			chargePrefTextView.setText(getResources().getString(R.string.tbs_content_poweralarm_initializing));
		}

		chargeStatusButton = (ToggleButton) findViewById(R.id.tbs_chargestatus_button);
		if (chargeStatusButton == null) {
			failLayout("tbs_chargestatus_button");
		} else {
			chargeStatusButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View aV) {
					// Same pattern as the alarm toggle, using the charge-complete preference and
					// service.
					playClickSound(isChargeStateEnabled());
					setChargeCompleteEnabled(!isChargeStateEnabled());
					setButtonState();
				}
			});
		}
	
		enableSendMsgButton = (ToggleButton) findViewById(R.id.tbs_enablesendmsg_button);
		if (enableSendMsgButton == null) {
			failLayout("tbs_enablesendmsg_button");
		} else {
			enableSendMsgButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View aV) {
					// This toggle writes nothing; redrawing resets it to unchecked and disabled,
					// as setButtonStatePasswordOk always does.
					setButtonState();
				}
			});
		}

		// These three may be absent from the layout, so they are looked up without failLayout.
		contentLayout2 = findViewById(R.id.tbs_poweralarm_contentll2);
		contentLayoutbutton1 = findViewById(R.id.tbs_poweralarm_contentllbutton1);
		contentLayoutbutton2 = findViewById(R.id.tbs_poweralarm_contentllbutton2);
	}

	@Override
	protected void onResume() {
		try {
			super.onResume();
			// While the alarm preference says it is sounding, this screen hands over to the
			// sound-alarm activity and closes itself instead of showing the toggles.
			if (isAlarmSounding()) {
				startActivity(TbsActivitySoundAlarm.createIntent(this.getApplicationContext()));
				finish();
			} else {
				// The listener is registered only between onResume and onPause, so preference
				// changes made while the screen is hidden do not redraw it. The redraw here
				// catches up on them.
				getSharedPreferences().registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
				if (passwordEditText != null) {
					// Any half-typed password is cleared each time the screen returns.
					passwordEditText.setText("");
				}
				setButtonState();
				setWarning();
				// The hardware volume keys control the same stream the click sounds use: the alarm
				// stream when the alarm-volume preference is on, otherwise media.
				setVolumeControlStream(getSharedPreferences().getBoolean(TbsApplication.PREFERENCE_NAME_USEALARMVOLUME_ENABLED, TbsApplication.PREFERENCE_NAME_USEALARMVOLUME_ENABLED_FALSE)  ? AudioManager.STREAM_ALARM : AudioManager.STREAM_MUSIC);
			}
		} catch (Throwable e) {
			errorNotify("onResume()", e);
		}
	}

	@Override
	protected void onPause() {
		try {
			// Unregistered before super.onPause, mirroring the registration in onResume.
			getSharedPreferences().unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
			super.onPause();
		} catch (Throwable e) {
			errorNotify("onPause()", e);
		}
	}

	@Override
	protected void onDestroy() {
		try {
			// Frees the click sounds that onCreate loaded.
			if (soundPool != null) {
				soundPool.release();
				soundPool = null;
			}
			super.onDestroy();
		} catch (Throwable e) {
			errorNotify("onDestroy()", e);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle anOutState) {
		super.onSaveInstanceState(anOutState);
		anOutState.putBoolean(BUNDLE_PASSWORD_STATE, passwordOk);
	}

	private boolean isHavePasswordSet() {
		// An empty stored password, which is also the default when none is saved, counts as no
		// password.
		return (getPreferencePassword().length() > 0);
	}

	@Override
	protected void setButtonState() {
		// Every redraw goes through here, from clicks, onResume, a correct password and the
		// preference listener.
		if (passwordOk) {
			setButtonStatePasswordOk();
		} else {
			setButtonStatePasswordNotOk();
		}
	}
	
	/**
	 * Shows the content layouts and hides the PIN layout, then sets each toggle's checked state,
	 * text, enabled flag and color from the current preferences. The views it uses are the ones
	 * bound by onBind; only the three optional layouts are null-checked.
	 */
	private void setButtonStatePasswordOk() {
		contentLayout.setVisibility(View.VISIBLE);
		if (contentLayout2 != null) {
			contentLayout2.setVisibility(View.VISIBLE);
		}
		if (contentLayoutbutton1 != null) {
			contentLayoutbutton1.setVisibility(View.VISIBLE);
		}
		if (contentLayoutbutton2 != null) {
			contentLayoutbutton2.setVisibility(View.VISIBLE);
		}
		warningTextView.setVisibility(View.VISIBLE);
		contentPinLayout.setVisibility(View.GONE);
	
		if (isAlarmEnabled()) {
			instructionsTextView.setText(getResources().getString(R.string.tbs_content_poweralarm_instructions_disable));
			alarmButton.setEnabled(true);
			alarmButton.setChecked(true);
			alarmButton.setText(getResources().getString(R.string.tbs_button_disablealarm));
		} else {
			instructionsTextView.setText(getResources().getString(R.string.tbs_content_poweralarm_instructions_enable));
			alarmButton.setEnabled(true);
			alarmButton.setChecked(false);
			alarmButton.setText(getResources().getString(R.string.tbs_button_enablelarm));
		}
		
		if (isChargeStateEnabled()) {
			// The charge trigger text is the same in both branches; only the button differs.
			chargePrefTextView.setText(formatChargePercent(getChargePercentTrigger()));
			chargeStatusButton.setChecked(true);
			chargeStatusButton.setText(getResources().getString(R.string.tbs_button_poweralarm_button_chargecomplete_disable));
			chargeStatusButton.setTextColor(getResources().getColor(R.color.tbs_text_color_primary_inverse));
		} else {  
			chargePrefTextView.setText(formatChargePercent(getChargePercentTrigger()));
			chargeStatusButton.setChecked(false);
			// When charge-complete is off and the base class reports the button should not be
			// offered, the button is shown disabled with the charged text and the disabled color.
			if (isEnableChargeCompleteButton()) {
				chargeStatusButton.setText(getResources().getString(R.string.tbs_button_poweralarm_button_chargecomplete_enable));
				chargeStatusButton.setEnabled(true);
				chargeStatusButton.setTextColor(getResources().getColor(R.color.tbs_text_color_primary_inverse));
			} else {
				chargeStatusButton.setText(getResources().getString(R.string.tbs_button_poweralarm_button_chargecomplete_charged));
				chargeStatusButton.setEnabled(false);
				chargeStatusButton.setTextColor(getResources().getColor(R.color.tbs_text_color_disabled));
			}
		}
		
		// The send-message toggle is hidden unless isSmsApp is true. When shown, both network
		// branches leave it unchecked and disabled and differ only in the text.
		if (isHideSendMsgButton()) {
			enableSendMsgButton.setVisibility(View.GONE);
		} else {
			enableSendMsgButton.setVisibility(View.VISIBLE);
			enableSendMsgButton.setChecked(false);
			if (isNetworkAvailable()) {
				enableSendMsgButton.setText(getResources().getString(R.string.tbs_button_poweralarm_button_sendmsg_notconfig));
				enableSendMsgButton.setEnabled(false);
				enableSendMsgButton.setTextColor(getResources().getColor(R.color.tbs_text_color_disabled));
			} else {
				enableSendMsgButton.setText(getResources().getString(R.string.tbs_button_poweralarm_button_sendmsg_nonetwork));
				enableSendMsgButton.setEnabled(false);
				enableSendMsgButton.setTextColor(getResources().getColor(R.color.tbs_text_color_disabled));
			}
		}

		// Hides any implicitly shown keyboard left over from the password screen once the content
		// is visible.
		InputMethodManager anInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (anInputMethodManager != null) {
			anInputMethodManager.hideSoftInputFromWindow(passwordEditText.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
		} else {
			error("setButtonState()", "anInputMethodManager is null.", null);
		}
	}

	/**
	 * The reverse of the unlocked layout: content hidden, PIN layout shown, and focus plus an
	 * implicit keyboard request put on the password field.
	 */
	private void setButtonStatePasswordNotOk() {
		contentLayout.setVisibility(View.GONE);
		if (contentLayout2 != null) {
			contentLayout2.setVisibility(View.GONE);
		}
		if (contentLayoutbutton1 != null) {
			contentLayoutbutton1.setVisibility(View.GONE);
		}
		if (contentLayoutbutton2 != null) {
			contentLayoutbutton2.setVisibility(View.GONE);
		}
		warningTextView.setVisibility(View.GONE);
		contentPinLayout.setVisibility(View.VISIBLE);
		passwordEditText.requestFocus();

		InputMethodManager anInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (anInputMethodManager != null) {
			anInputMethodManager.showSoftInput(passwordEditText, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	private boolean isAlarmEnabled() {
		return getSharedPreferences().getBoolean(TbsApplication.PREFERENCE_NAME_ALARM_ENABLED, TbsApplication.PREFERENCE_NAME_ALARM_ENABLED_FALSE);
	}
	
	private boolean isAlarmSounding() {
		// Defaults to false when the preference has never been written.
		return getSharedPreferences().getBoolean(TbsApplication.PREFERENCE_NAME_ALARM_SOUNDING, false);
	}
	
	private boolean isChargeStateEnabled() {
		return getSharedPreferences().getBoolean(TbsApplication.PREFERENCE_NAME_CHARGECOMPLETE_ENABLED, TbsApplication.PREFERENCE_NAME_CHARGECOMPLETE_ENABLED_FALSE);
	}
	
	private boolean isHideSendMsgButton() {
		return !isSmsApp();
	}
	
	/**
	 * Returns false without asking the system when isSmsApp is false. Otherwise it is true only if
	 * there is an active network and it is connected, and any exception from the lookup is logged
	 * and yields false.
	 */
	private boolean isNetworkAvailable() {
		boolean retVal = false;
		if (isSmsApp()) {
			try {
				ConnectivityManager aConnectivityMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				if (aConnectivityMgr != null) {
					NetworkInfo aNetworkInfo = aConnectivityMgr.getActiveNetworkInfo();
					if (aNetworkInfo != null) {
						retVal = aNetworkInfo.isConnected();
					}
				}
			} catch (Exception e) {
				error("isNetworkAvailable()", e);
			}
		}
		return retVal;
	}

	private boolean isLogActivity() {
		// Defaults to logging on when the preference is missing.
		return getSharedPreferences().getBoolean(TbsApplication.PREFERENCE_NAME_LOG_ACTIVITY, TbsApplication.PREFERENCE_NAME_LOG_ACTIVITY_TRUE);
	}
	
	private String getPreferencePassword() {
		return getSharedPreferences().getString(TbsApplication.PREFERENCE_NAME_PASSWORD, "");
	}
	
	/**
	 * On API 23 and later, it compares the Do Not Disturb filter with the alarm-volume preference.
	 * Without alarm volume, any filter other than ALL shows the DND-setting warning. With alarm
	 * volume, a NONE or PRIORITY filter shows the other warning. Every other case, and older APIs,
	 * clear the text.
	 */
	private void setWarning() {
		if (warningTextView != null) {
			if (isApi23()) {
				NotificationManager aNotificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				if (aNotificationMgr != null) {
					boolean anIsUseAlarmVolume = getSharedPreferences().getBoolean(TbsApplication.PREFERENCE_NAME_USEALARMVOLUME_ENABLED, TbsApplication.PREFERENCE_NAME_USEALARMVOLUME_ENABLED_FALSE);
					if ((anIsUseAlarmVolume == false) && (NotificationManager.INTERRUPTION_FILTER_ALL != aNotificationMgr.getCurrentInterruptionFilter())) {
						// The filter is looked up again only to format it for the log.
						error("setWarning()", "Not using alarm volume and 'Do Not Disturb' is turned on (" + formatInterruptionFilter(aNotificationMgr.getCurrentInterruptionFilter()) + ").", null);
						warningTextView.setText(getResources().getString(R.string.tbs_content_poweralarm_warning_dnd_setting));
					} else if ((anIsUseAlarmVolume == true) && 
							((NotificationManager.INTERRUPTION_FILTER_NONE == aNotificationMgr.getCurrentInterruptionFilter()) ||
							 (NotificationManager.INTERRUPTION_FILTER_PRIORITY == aNotificationMgr.getCurrentInterruptionFilter()))) {
						error("setWarning()", "Using alarm volume and 'Do Not Disturb' is 'All'.", null);
						warningTextView.setText(getResources().getString(R.string.tbs_content_poweralarm_warning_dnd_all));
					} else { 
						info("setWarning()", "isUseAlarmVolume is " + anIsUseAlarmVolume + ", 'Do Not Disturb' is " + formatInterruptionFilter(aNotificationMgr.getCurrentInterruptionFilter()) + ".");
						warningTextView.setText("");
					}
				} else {
					warningTextView.setText("");
				}
			} else {
				warningTextView.setText("");
			}
		}
	}
	
	@Override
	protected void setAlarmEnabled(boolean aValue) {
		// The warning is refreshed before the preference changes, so it reflects the current
		// volume and DND settings whenever the alarm is toggled.
		setWarning();
		SharedPreferences aPrefs = getSharedPreferences();
		if (aPrefs != null) {
			SharedPreferences.Editor aEditor = aPrefs.edit();
			if (aEditor != null) {
				info("setAlarmEnabled()", getResources().getString(aValue ? R.string.tbs_logmsg_alarmenabled : R.string.tbs_logmsg_alarmdisabled ) + TbsApplication.getVersionStatic() + ".");
				aEditor.putBoolean(TbsApplication.PREFERENCE_NAME_ALARM_ENABLED, aValue);
				// commit writes synchronously, so the preference already holds the new value when
				// the service is started or stopped below.
				aEditor.commit();
				if (aValue) {
					// Enabling starts the power connection service; disabling stops it. Both use
					// the same explicit intent.
					startService(new Intent(this, TbsPowerConnectionService.class));
				} else {
					stopService(new Intent(this, TbsPowerConnectionService.class));
				}
			}
		}
	}
	
	@Override
	protected void setChargeCompleteEnabled(boolean aValue) {
		SharedPreferences aPrefs = getSharedPreferences();
		if (aPrefs != null) {
			SharedPreferences.Editor aEditor = aPrefs.edit();
			if (aEditor != null) {
				// Unlike setAlarmEnabled, this log line depends on the log-activity preference.
				if (isLogActivity()) {
					info("setChargeCompleteEnabled()", getResources().getString(aValue ? R.string.tbs_logmsg_chargecompleteenabled : R.string.tbs_logmsg_chargecompletedisabled ));
				}
				aEditor.putBoolean(TbsApplication.PREFERENCE_NAME_CHARGECOMPLETE_ENABLED, aValue);
				aEditor.commit();
				if (aValue) {
					startService(new Intent(this, TbsChargeCompleteService.class));
				} else {
					stopService(new Intent(this, TbsChargeCompleteService.class));
				}
			}
		}
	}
	
	private void showKeyboard() {
		// Soft input modes apply to the whole window, not only the password field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	private void hideKeyboard() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * A wrong password leaves passwordOk unchanged; isPasswordValid has already shown the toast.
	 */
	private void handlePasswordGoClicked() {
		if (isPasswordValid()) {
			hideKeyboard();
			passwordOk = true;
			setButtonState();
		}
	}
	
	/**
	 * It reads and then clears the typed text before comparing, so the field is empty after every
	 * attempt, right or wrong. The comparison is exact, so "1234" does not match "1234 ". When no
	 * password is stored, an empty entry matches.
	 */
	private boolean isPasswordValid() {
		boolean retVal = false;
		String aPassword = getPreferencePassword();
		if ((passwordEditText != null) && (passwordEditText.getText() != null)) {
			String aText = passwordEditText.getText().toString();
			passwordEditText.setText("");
			if (aPassword.equals(aText)) {
				retVal = true;
			} else {
				Toast aToast = Toast.makeText(this, getResources().getString(R.string.tbs_toast_passwordnotvalid), Toast.LENGTH_SHORT);
				// The toast is centred on screen and moved 50 pixels up from the middle.
				aToast.setGravity(Gravity.CENTER, 0, -50);
				aToast.show();
			}
		}
		return retVal;
	} 
	
	/**
	 * It builds a one-stream SoundPool whose usage or stream follows the alarm-volume preference,
	 * and loads the lock and unlock sounds. API 21 and later use the builder with audio
	 * attributes; older versions use the legacy constructor with the matching stream type.
	 */
	private void initClickSound() {
		boolean anIsUseAlarmVolume = getSharedPreferences().getBoolean(TbsApplication.PREFERENCE_NAME_USEALARMVOLUME_ENABLED, TbsApplication.PREFERENCE_NAME_USEALARMVOLUME_ENABLED_FALSE);
		if (isApi21()) {
			try {
				AudioAttributes aAudioAttributes = new AudioAttributes.Builder()
		                .setUsage(anIsUseAlarmVolume  ? AudioAttributes.USAGE_ALARM : AudioAttributes.USAGE_MEDIA)
		                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
		                .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
		                .build();
				soundPool = new SoundPool.Builder().setMaxStreams(1).setAudioAttributes(aAudioAttributes).build();
				soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
					@Override
					public void onLoadComplete(SoundPool aSoundPool, int pSoundId, int pStatus) {
						// A non-zero load status drops the whole pool, so later clicks log the
						// null pool instead of playing.
						if (pStatus != 0) {
							error("onLoadComplete()", "Failed to load sound, pSoundId=" + pSoundId + ", pStatus=" + pStatus + ".", null);
							soundPool = null;
						}
					}
				});
				soundIdLock = soundPool.load(this, R.raw.sounds_lock, 1);
				soundIdUnlock = soundPool.load(this, R.raw.sounds_unlock, 1);
				// The vibrator is fetched only after both loads succeed, since an exception above
				// skips this line.
				mVibrator = (Vibrator)this.getSystemService(Service.VIBRATOR_SERVICE);
			} catch (Exception e) {
				error("initClickSound()", e);
			}
		} else {
			try {
				soundPool = new SoundPool(1, anIsUseAlarmVolume  ? AudioManager.STREAM_ALARM : AudioManager.STREAM_MUSIC, 0);
				soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
					@Override
					public void onLoadComplete(SoundPool aSoundPool, int pSoundId, int pStatus) {
						if (pStatus != 0) {
							error("onLoadComplete()", "Failed to load sound, pSoundId=" + pSoundId + ", pStatus=" + pStatus + ".", null);
	 						soundPool = null;
						}
					}
				});
				soundIdLock = soundPool.load(this, R.raw.sounds_lock, 1);
				soundIdUnlock = soundPool.load(this, R.raw.sounds_unlock, 1);
				mVibrator = (Vibrator)this.getSystemService(Service.VIBRATOR_SERVICE);
			} catch (Exception e) {
				error("initClickSound()", e);
			}
		}
	}

	// aLockAlarm is the state before the toggle: an enabled state plays the unlock sound
	private void playClickSound(boolean aLockAlarm) {
		try {
			if (mVibrator != null) {
				if (isApi26()) {
					// A 10 ms buzz for each click; API 26 and later need a VibrationEffect, and
					// older versions take the duration directly.
					VibrationEffect aVibrationEffect = VibrationEffect.createOneShot(10, VibrationEffect.DEFAULT_AMPLITUDE);
					mVibrator.vibrate(aVibrationEffect);
				} else {
					mVibrator.vibrate(10);
				}
			} else {
				error("playClickSound()", "mVibrator is null.", null);
			}
			if (soundPool != null) {
				// play takes a volume from 0 to 1 of the chosen stream's own, so the click plays
				// at a tenth of it.
				float aVolume = 0.1f;
				// The arguments are sound id, left and right volume, priority 1, loop 0 (play
				// once) and rate 1.0 (normal speed).
				soundPool.play(aLockAlarm ? soundIdUnlock : soundIdLock, aVolume, aVolume, 1, 0, 1.0f);
			} else {
				error("playClickSound()", "soundPool is null.", null);
			}
		} catch (Exception e) {
			error("playClickSound()", e);
		}
	}
	
	/**
	 * Turns an interruption filter constant into a word for the log messages in setWarning. Any
	 * value not listed falls to Unknown.
	 */
	private String formatInterruptionFilter(int aValue) {
	    switch(aValue) {
	        case NotificationManager.INTERRUPTION_FILTER_ALL:
	            return "All";
	        case NotificationManager.INTERRUPTION_FILTER_ALARMS:
	            return "Alarms";
	        case NotificationManager.INTERRUPTION_FILTER_NONE:
	            return "None";
	        case NotificationManager.INTERRUPTION_FILTER_PRIORITY:
	            return "Priority";
	        case NotificationManager.INTERRUPTION_FILTER_UNKNOWN:
	        default:
	            return "Unknown";
	    }
	}
	
	private final SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {	
		@Override
		public void onSharedPreferenceChanged(SharedPreferences pSharedPreferences, String pKey) {
			// It only redraws for the charge-complete and alarm-enabled keys, which are the
			// preferences the two toggles write, so changes made elsewhere to those keys also
			// refresh the buttons.
			if (pKey != null) {
				if (TbsApplication.PREFERENCE_NAME_CHARGECOMPLETE_ENABLED.equals(pKey) ||
					TbsApplication.PREFERENCE_NAME_ALARM_ENABLED.equals(pKey)) {
					setButtonState();
				}
			}
		}
	};
}

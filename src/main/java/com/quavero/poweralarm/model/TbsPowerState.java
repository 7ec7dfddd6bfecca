package com.quavero.poweralarm.model;

import android.content.Intent;
import android.os.BatteryManager;
import android.util.Log;

/**
 * This class is used internally to hold information about the power source (ac,
 * usb power or battery).
 *
 */
public class TbsPowerState {
    /**
     * Value of EXTRA_PLUGGED while the device runs on battery only.
     */
    public static final int BATTERY_UNPLUGGED = 0;
    /**
     * Default passed to getIntExtra, so that a missing extra can be told apart from a real
     * reading.
     */
    public static final int POWER_EXTRA_INVALID = -1;

    private boolean powerConnected = false;
    private boolean powerAc = false;
    private float batteryChargePercent = 0f;

    /**
     * Leaves every field at its default: not connected, not AC, and a charge of 0.
     */
    @Deprecated
    protected TbsPowerState() {
    }

    /**
     * Ctor.
     * 
     * @param aIntent current battery intent, must not be <code>null</code>
     * @throws IllegalArgumentException if the required battery intent
     *             <code>aIntent</code> is <code>null</code>.
     */
    public TbsPowerState(Intent aIntent) {
        // A null intent is rejected at once rather than left to fail on the first getIntExtra
        // call.
        if (null == aIntent) {
            throw new IllegalArgumentException("Battery intent is required");
        }

        int plugged = aIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, POWER_EXTRA_INVALID);
        // A missing EXTRA_PLUGGED is handled the same way as unplugged.
        if (POWER_EXTRA_INVALID == plugged) {
            powerConnected = false;
            powerAc = false;
        } else if (BatteryManager.BATTERY_PLUGGED_USB == plugged) {
            powerConnected = true;
            powerAc = false;
        } else if (BatteryManager.BATTERY_PLUGGED_AC == plugged) {
            powerConnected = true;
            powerAc = true;
        } else if (getBatteryPluggedWireLess() == plugged) {
            powerConnected = true;
            powerAc = false;
        } else if (BATTERY_UNPLUGGED == plugged) {
            powerConnected = false;
            powerAc = false;
        } else {
            // Any plug type not listed above is logged and then treated as unplugged.
            error("handleRequest()", "Unexpected aPlugged=" + plugged + ".");
            powerConnected = false;
            powerAc = false;
        }

        int level = aIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, POWER_EXTRA_INVALID);
        int scale = aIntent.getIntExtra(BatteryManager.EXTRA_SCALE, POWER_EXTRA_INVALID);
        // A missing level or a zero scale gives 0 instead of dividing. Float division by zero
        // would give Infinity or NaN.
        if ((POWER_EXTRA_INVALID == level) || (0 == scale)) {
            batteryChargePercent = 0f;
        } else {
            // Stores a fraction, not 0 to 100. For example, level 45 with scale 100 gives 0.45.
            batteryChargePercent = (float) level / scale;
        }
    }

    /**
     * Check if any of the state attribute are different.
     * 
     * @param aPowerState new power state to compare which is allowed to be
     *            <code>null</code>.
     * @return <code>true</code> if the state is different, otherwise
     *         <code>false</code>.
     */
    public boolean isChanged(TbsPowerState aPowerState) {
        // A missing previous state always counts as a change.
        if (null == aPowerState) {
            return true;
        }

        // The floats are compared exactly, so a one-step change in level is reported as a change.
        if ((powerConnected != aPowerState.isPowerConnected())
                || (powerAc != aPowerState.isPowerAc())
                || (batteryChargePercent != aPowerState.getBatteryChargePercent())) {
            return true;
        }

        return false;
    }

    private void error(String aTag, String aMessage) {
        Log.e(getClassNameTbs() + " " + aTag, aMessage);
    }

    private String getClassNameTbs() {
        String fullClassName = getClass().getName();
        return fullClassName.substring(fullClassName.lastIndexOf('.') + 1);
    }

    /**
     * Access.
     * 
     * @return <code>true</code> if the power is connected, otherwise
     *         <code>false</code>.
     */
    public boolean isPowerConnected() {
        return powerConnected;
    }

    /**
     * Access.
     * 
     * @return <code>true</code> if alternative current (AC) is the power source,
     *         otherwise <code>false</code>.
     */
    public boolean isPowerAc() {
        return powerAc;
    }

    /**
     * Access.
     * 
     * @return the charged percentage of the battery.
     */
    public float getBatteryChargePercent() {
        return batteryChargePercent;
    }

    /**
     * Access.
     * 
     * @return the power extra for wireless use.
     */
    private int getBatteryPluggedWireLess() {
        return BatteryManager.BATTERY_PLUGGED_WIRELESS;
    }

}

/*
 * Checks how TbsPowerState reads a battery-changed intent into connection, AC flag, charge
 * fraction and a change test against an earlier state. Every case goes through the state helper,
 * so only plug type, level and scale vary.
 */
package com.quavero.poweralarm;

import android.content.Intent;
import android.os.BatteryManager;

import com.quavero.poweralarm.model.TbsPowerState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The power state that the charge watch reads from battery broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class TbsPowerStateTest
{
    /**
     * A null plug or level leaves that extra out of the intent, so the tests see what the state
     * reads when the extra is absent rather than zero.
     */
    private static TbsPowerState state(Integer pPlugged, Integer pLevel, int pScale)
    {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_SCALE, pScale);
        if (pPlugged != null)
        {
            intent.putExtra(BatteryManager.EXTRA_PLUGGED, pPlugged);
        }
        if (pLevel != null)
        {
            intent.putExtra(BatteryManager.EXTRA_LEVEL, pLevel);
        }
        return new TbsPowerState(intent);
    }

    @Test
    public void plugTypesGiveConnectionAndAc()
    {
        // Only the AC constant gives isPowerAc; the last two entries, 0 and 99, must give neither
        // connection nor AC.
        int[] plugged = {BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_PLUGGED_USB, BatteryManager.BATTERY_PLUGGED_WIRELESS, 0, 99};
        boolean[] connected = {true, true, true, false, false};
        boolean[] ac = {true, false, false, false, false};
        for (int i = 0; i < plugged.length; i++)
        {
            TbsPowerState state = state(plugged[i], 50, 100);
            assertEquals("plugged=" + plugged[i], connected[i], state.isPowerConnected());
            assertEquals("plugged=" + plugged[i], ac[i], state.isPowerAc());
        }
        assertFalse(state(null, 50, 100).isPowerConnected());
    }

    @Test
    public void chargeIsLevelOverScaleAndZeroWithoutLevelOrScale()
    {
        // The result is a fraction, not a percent: level 45 over scale 100 gives 0.45, and a
        // missing level or a zero scale gives 0; the zero delta demands an exact float match.
        assertEquals(0.45f, state(0, 45, 100).getBatteryChargePercent(), 0f);
        assertEquals(0f, state(0, null, 100).getBatteryChargePercent(), 0f);
        assertEquals(0f, state(0, 45, 0).getBatteryChargePercent(), 0f);
    }

    @Test
    public void changeIsAnyDifferenceOrNoPreviousState()
    {
        TbsPowerState state = state(BatteryManager.BATTERY_PLUGGED_USB, 50, 100);

        // A null previous state always counts as changed; a different plug type, a lost connection
        // or a one-point level step does too, while an identical intent does not.
        assertTrue(state.isChanged(null));
        assertFalse(state.isChanged(state(BatteryManager.BATTERY_PLUGGED_USB, 50, 100)));
        assertTrue(state.isChanged(state(BatteryManager.BATTERY_PLUGGED_AC, 50, 100)));
        assertTrue(state.isChanged(state(0, 50, 100)));
        assertTrue(state.isChanged(state(BatteryManager.BATTERY_PLUGGED_USB, 51, 100)));
    }
}

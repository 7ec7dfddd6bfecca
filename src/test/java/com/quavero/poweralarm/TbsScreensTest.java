/*
 * Drives the app's screens under Robolectric and checks what they show and start: the terms gate,
 * the main screen's battery display and Do Not Disturb warning, its password lock and drawer menu,
 * and the help, terms and privacy texts. Preferences are written directly before an activity is
 * built, and started activities and stopped services are read from the shadow application's
 * records, so each check consumes the next record in order.
 */
package com.quavero.poweralarm;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.quavero.poweralarm.service.TbsChargeCompleteService;
import com.quavero.poweralarm.service.TbsPowerConnectionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static com.quavero.poweralarm.TbsTestSupport.activity;
import static com.quavero.poweralarm.TbsTestSupport.agree;
import static com.quavero.poweralarm.TbsTestSupport.app;
import static com.quavero.poweralarm.TbsTestSupport.battery;
import static com.quavero.poweralarm.TbsTestSupport.broadcast;
import static com.quavero.poweralarm.TbsTestSupport.prefs;
import static com.quavero.poweralarm.TbsTestSupport.startedActivity;
import static com.quavero.poweralarm.TbsTestSupport.stoppedService;
import static com.quavero.poweralarm.TbsTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 2, 3, 4, 12, 13 and 14: the terms gate, the main screen, its password lock and drawer, and the
 * help, terms and privacy screens.
 */
@RunWith(RobolectricTestRunner.class)
public class TbsScreensTest
{
    /**
     * Compares the color in effect, so tests match it against app().getColor of the expected
     * resource.
     */
    private static int color(TbsActivityMain pActivity, int pId)
    {
        return ((TextView) pActivity.findViewById(pId)).getCurrentTextColor();
    }

    private static int visibility(TbsActivityMain pActivity, int pId)
    {
        return pActivity.findViewById(pId).getVisibility();
    }

    @Test
    public void termsGateOpensAgreeScreenAndAgreeOpensMainInNewTask()
    {
        // With no stored agreement the main screen finishes at once and starts the agree screen
        // instead.
        TbsActivityMain main = activity(TbsActivityMain.class);
        assertTrue(main.isFinishing());
        assertEquals(TbsActivityTermsAgree.class.getName(), startedActivity().getComponent().getClassName());

        TbsActivityTermsAgree terms = activity(TbsActivityTermsAgree.class);
        assertTrue(text(terms, R.id.tbsterms_description).startsWith("Terms of service"));
        terms.findViewById(R.id.tbsterms_agreebutton).performClick();

        // Agreeing stores 301140100 under TbsTermsOfAgreement2, the same number the help title
        // shows as the version.
        assertEquals(301140100, prefs().getInt("TbsTermsOfAgreement2", 0));
        Intent next = startedActivity();
        assertEquals(TbsActivityMain.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(terms.isFinishing());
        // Once the agreement is stored, a new main screen no longer finishes, so the gate lets it
        // through.
        assertFalse(activity(TbsActivityMain.class).isFinishing());
    }

    @Test
    public void notAgreeClosesWithoutAgreeing()
    {
        TbsActivityTermsAgree terms = activity(TbsActivityTermsAgree.class);
        terms.findViewById(R.id.tbsterms_notagreebutton).performClick();

        assertTrue(terms.isFinishing());
        // Declining starts nothing and leaves the preference at its default 0.
        assertNull(startedActivity());
        assertEquals(0, prefs().getInt("TbsTermsOfAgreement2", 0));
    }

    @Test
    public void agreementToAnOlderVersionOpensTheTermsAgain()
    {
        // A stored number below the current one (301130100 against 301140100) does not pass the
        // gate, and the help screen is gated as well as the main one.
        prefs().edit().putInt("TbsTermsOfAgreement2", 301130100).commit();

        assertTrue(activity(TbsActivityHelp.class).isFinishing());
        assertEquals(TbsActivityTermsAgree.class.getName(), startedActivity().getComponent().getClassName());
    }

    @Test
    public void mainScreenShowsPowerStateFromBatteryBroadcasts()
    {
        agree();
        TbsActivityMain main = activity(TbsActivityMain.class);

        // The helper sends a sticky broadcast and idles the main looper, so the texts are already
        // updated. Against the 97% shown as the preference, level 50 is red, and at 97 the charge
        // turns green, so reaching the shown value counts.
        battery(BatteryManager.BATTERY_PLUGGED_AC, 50);
        assertEquals("Connected", text(main, R.id.tbs_poweralarm_state));
        assertEquals(app().getColor(R.color.tbs_text_color_green), color(main, R.id.tbs_poweralarm_state));
        assertEquals("(AC)", text(main, R.id.tbs_poweralarm_powertype));
        assertEquals("50%", text(main, R.id.tbs_poweralarm_charge));
        assertEquals(app().getColor(R.color.tbs_text_color_red), color(main, R.id.tbs_poweralarm_charge));
        assertEquals("97%", text(main, R.id.tbs_poweralarm_charge_pref));

        battery(BatteryManager.BATTERY_PLUGGED_USB, 97);
        assertEquals("(USB)", text(main, R.id.tbs_poweralarm_powertype));
        assertEquals(app().getColor(R.color.tbs_text_color_green), color(main, R.id.tbs_poweralarm_charge));

        battery(BatteryManager.BATTERY_PLUGGED_WIRELESS, 97);
        assertEquals("(Wireless)", text(main, R.id.tbs_poweralarm_powertype));

        // Plug value 0 gives Disconnected in red and an empty power type.
        battery(0, 96);
        assertEquals("Disconnected", text(main, R.id.tbs_poweralarm_state));
        assertEquals(app().getColor(R.color.tbs_text_color_red), color(main, R.id.tbs_poweralarm_state));
        assertEquals("", text(main, R.id.tbs_poweralarm_powertype));
        assertEquals("96%", text(main, R.id.tbs_poweralarm_charge));

        // A plain power-connected broadcast sets the state to Connected even though the sticky
        // battery intent still says unplugged.
        broadcast(Intent.ACTION_POWER_CONNECTED);
        assertEquals("Connected", text(main, R.id.tbs_poweralarm_state));
    }

    @Test
    public void doNotDisturbWarningFollowsTheVolumeStream()
    {
        agree();
        // The warning depends on both the interruption filter and TbsAlarmUsesAlarmVolume. With
        // alarms-only and the flag off, the DnD setting warning shows; with the flag on,
        // alarms-only gives none, but priority gives the dnd_all warning. Each check builds a new
        // main activity to read the current state.
        NotificationManager notificationManager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS);
        assertEquals(app().getString(R.string.tbs_content_poweralarm_warning_dnd_setting), text(activity(TbsActivityMain.class), R.id.tbs_poweralarm_warning));

        prefs().edit().putBoolean("TbsAlarmUsesAlarmVolume", true).commit();
        assertEquals("", text(activity(TbsActivityMain.class), R.id.tbs_poweralarm_warning));

        notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        assertEquals(app().getString(R.string.tbs_content_poweralarm_warning_dnd_all), text(activity(TbsActivityMain.class), R.id.tbs_poweralarm_warning));

        notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
        prefs().edit().putBoolean("TbsAlarmUsesAlarmVolume", false).commit();
        assertEquals("", text(activity(TbsActivityMain.class), R.id.tbs_poweralarm_warning));
    }

    @Test
    public void passwordLockShowsOnlyThePinUntilTheRightPassword()
    {
        agree();
        // A stored password means only the pin layout shows until it is entered.
        prefs().edit().putString("TbsPassword", "1234").commit();
        TbsActivityMain main = activity(TbsActivityMain.class);
        EditText password = main.findViewById(R.id.tbs_poweralarm_password);

        assertEquals(View.VISIBLE, visibility(main, R.id.tbs_poweralarm_contentpinll));
        assertEquals(View.GONE, visibility(main, R.id.tbs_poweralarm_contentll));

        password.setText("4321");
        main.findViewById(R.id.tbs_poweralarm_password_button).performClick();
        // A wrong password shows a toast, clears the field and keeps the content hidden.
        assertEquals("Password is not valid.", ShadowToast.getTextOfLatestToast());
        assertEquals("", password.getText().toString());
        assertEquals(View.GONE, visibility(main, R.id.tbs_poweralarm_contentll));

        // Resetting lets the next check see a new toast rather than the one already shown.
        ShadowToast.reset();
        password.setText("");
        main.findViewById(R.id.tbs_poweralarm_password_button).performClick();
        assertEquals("Password is not valid.", ShadowToast.getTextOfLatestToast());

        password.setText("1234");
        // The keyboard's go action unlocks just as the button does.
        password.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals(View.VISIBLE, visibility(main, R.id.tbs_poweralarm_contentll));
        assertEquals(View.GONE, visibility(main, R.id.tbs_poweralarm_contentpinll));
    }

    @Test
    public void noPasswordShowsTheContentAtOnce()
    {
        agree();
        TbsActivityMain main = activity(TbsActivityMain.class);

        assertEquals(View.VISIBLE, visibility(main, R.id.tbs_poweralarm_contentll));
        assertEquals(View.GONE, visibility(main, R.id.tbs_poweralarm_contentpinll));
    }

    /**
     * Fires the item through the NavigationView's menu, as a tap on the drawer entry would.
     */
    private static void select(TbsActivityMain pActivity, int pId)
    {
        NavigationView navigation = pActivity.findViewById(R.id.nav_view);
        navigation.getMenu().performIdentifierAction(pId, 0);
    }

    @Test
    public void drawerOpensEachScreen()
    {
        agree();
        TbsActivityMain main = activity(TbsActivityMain.class);
        int[] items = {R.id.action_settings, R.id.action_help, R.id.action_terms, R.id.action_privacy};
        Class<?>[] screens = {TbsActivitySettings.class, TbsActivityHelp.class, TbsActivityTerms.class, TbsActivityPrivacy.class};

        for (int i = 0; i < items.length; i++)
        {
            select(main, items[i]);
            // Each selection records one started activity, read here in order, and the main screen
            // stays open.
            assertEquals(screens[i].getName(), startedActivity().getComponent().getClassName());
        }
        assertFalse(main.isFinishing());

        select(main, R.id.action_exit);
        assertTrue(main.isFinishing());
    }

    @Test
    public void exitAndStopDisarmsBothFeatures()
    {
        agree();
        // Both features are enabled first, so the checks below show that exit-and-stop turned each
        // off and stopped both services.
        prefs().edit().putBoolean("TbsAlarmEnabled", true).putBoolean("TbsChargeCompleteEnabled", true).commit();
        TbsActivityMain main = activity(TbsActivityMain.class);

        select(main, R.id.action_exit_stop);

        assertFalse(prefs().getBoolean("TbsAlarmEnabled", true));
        assertFalse(prefs().getBoolean("TbsChargeCompleteEnabled", true));
        assertTrue(stoppedService(TbsPowerConnectionService.class));
        assertTrue(stoppedService(TbsChargeCompleteService.class));
        assertTrue(main.isFinishing());
    }

    @Test
    public void testItemLogsADeliberateErrorAndBackClosesTheDrawerFirst()
    {
        agree();
        TbsActivityMain main = activity(TbsActivityMain.class);
        // Clearing the log makes get(0) the entry written by the test item.
        ShadowLog.clear();

        select(main, R.id.action_test);
        // The test item's NullPointerException is logged under this tag instead of reaching the
        // test.
        assertTrue(ShadowLog.getLogsForTag("TbsActivityMain onNavigationItemSelected()").get(0).msg.contains("NullPointerException"));

        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // With the drawer open, back only closes it and the activity stays; with it closed, back
        // finishes. The false arguments skip the animation.
        drawer.openDrawer(GravityCompat.START, false);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        drawer.closeDrawer(GravityCompat.START, false);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void helpShowsTitleTextsAndLogPath()
    {
        agree();
        TbsActivityHelp help = activity(TbsActivityHelp.class);

        assertEquals("Power Alarm\nCopyright 2020 by Jordan Sample\nVersion 301140100", text(help, R.id.tbshelp_title));
        assertTrue(text(help, R.id.tbshelp_content1).startsWith("Power Alarm sounds an alarm"));
        assertTrue(text(help, R.id.tbshelp_content2).startsWith("Enable the alarm"));
        // The log path must be absolute and end with PowerAlarmLog.txt and a newline.
        assertTrue(text(help, R.id.tbshelp_logpath).matches("The activity log is at /.*/PowerAlarmLog.txt\n"));
    }

    @Test
    public void termsAndPrivacyShowTheirHtml()
    {
        agree();
        String terms = text(activity(TbsActivityTerms.class), R.id.tbsterms_content);
        String privacy = text(activity(TbsActivityPrivacy.class), R.id.tbsprivacy_content);

        assertTrue(terms.startsWith("Terms of service\n"));
        assertTrue(privacy.startsWith("Privacy\n"));
        // No '<' in either text shows the HTML was rendered, not shown as markup.
        assertFalse((terms + privacy).contains("<"));
    }
}

/*
 * Robolectric tests of the main menu screen. Each test builds a fresh MainActivity through start,
 * usually with the launcher intent, and drives it with clicks, back presses or saved preferences.
 * It then checks which activity starts next, whether the menu finishes, and which dialog or toast
 * appears. Preferences are written before start because their effect is expected as the screen
 * opens. idle() runs posted work, such as store or ad callbacks, before results are checked.
 */
package com.rennenia.laserlevel.activity;

import static com.rennenia.laserlevel.TestSupport.context;
import static com.rennenia.laserlevel.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;


import com.exatools.laserlevel.R;
import com.rennenia.laserlevel.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.dialog.HelpDialog;
import core.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * ACTION_MAIN plus CATEGORY_LAUNCHER is what a home-screen launch sends; tests that need
     * extras such as DONT_SHOW_HELP build a plain Intent instead.
     */
    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /**
     * setup() runs create, start, post-create, resume and visible, so any dialog, redirect or
     * finish the screen does on opening has happened when this returns.
     */
    private static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Several tests buy premium or write preferences while others expect neither, so the shared
     * test state is reset after every test.
     */
    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void launcherStartShowsMainMenu() {
        MainActivity activity = start(launcher());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.contentRoot).getVisibility());
        // The menu is the first child of fragment_container, and its own children are read by
        // index below.
        ViewGroup menu = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.fragment_container)).getChildAt(0);
        assertTrue(menu.isShown());
        assertTrue(activity.findViewById(R.id.premium_button).isShown());
        assertTrue(ShadowDialog.getLatestDialog() instanceof HelpDialog);
    }

    @Test
    public void menuOpensEachTool() {
        ViewGroup menu = (ViewGroup) ((ViewGroup) start(launcher()).findViewById(R.id.fragment_container)).getChildAt(0);
        Class<?>[] screens = {LaserActivity.class, BubbleActivity.class, ClinometerActivity.class, SettingsActivity.class};
        for (int i = 0; i < screens.length; i++) {
            MainActivity activity = start(launcher());
            menu = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.fragment_container)).getChildAt(0);
            // Child i + 1 is expected to open screens[i], so child 0 is no tool entry; a fresh
            // activity is built each round because a click finishes the menu.
            menu.getChildAt(i + 1).performClick();
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void premiumUserGoesStraightToTheChosenScreen() {
        TestSupport.buyPremium();
        assertFalse(start(launcher()).findViewById(R.id.premium_button).isShown());
        // With premium bought, startup_screen "2" is expected to skip the menu and open
        // BubbleActivity.
        AppPreferences.getPreferences(context()).edit().putString("startup_screen", "2").commit();
        MainActivity activity = start(launcher());
        assertEquals(BubbleActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startScreenChoiceNeedsPremium() {
        // Same preference as above but without premium: the choice must be ignored, so nothing is
        // started and the menu stays open.
        AppPreferences.getPreferences(context()).edit().putString("startup_screen", "2").commit();
        MainActivity activity = start(launcher());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void secondBackWithinTwoSecondsLeaves() {
        MainActivity activity = start(launcher());
        // The first back only shows a toast; the immediate second one falls inside the window and
        // closes the screen.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertNotNull(ShadowToast.getLatestToast());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void helpShowsUntilDoNotShowAgainOrWhenComingFromSettings() {
        start(launcher());
        HelpDialog help = (HelpDialog) ShadowDialog.getLatestDialog();
        help.findViewById(R.id.help_dont_show_again).performClick();
        // Clearing Robolectric's dialog record means any non-null latest dialog afterwards can
        // only come from the next start.
        ShadowDialog.reset();
        start(launcher());
        assertNull(ShadowDialog.getLatestDialog());

        // Turning the DONT_SHOWP_AGAIN flag back off leaves the DONT_SHOW_HELP extra as the only
        // reason help stays hidden.
        AppPreferences.getPreferences(context()).edit().putBoolean("DONT_SHOWP_AGAIN", false).commit();
        start(new Intent().putExtra("DONT_SHOW_HELP", true));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void failedInterstitialOnReturnFromToolOpensPremium() {
        MainActivity activity = start(new Intent().putExtra("show_interstitial", true));
        // idle lets the posted interstitial work end, and the test expects its failure to open
        // PremiumActivity for a result.
        idle();
        Intent next = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PremiumActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void rateDialogAfterTwentyHoursBroadcastsEachAnswer() {
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE};
        String[] keys = {"dont_show_rate", "dont_show_rate", "dont_show_rate_not_settings"};
        for (int i = 0; i < buttons.length; i++) {
            // clear() wipes the previous round's answer, and app_enter_time is set 21 hours back
            // (21 × 3600 × 1000 = 75,600,000 ms) so the rate prompt is due on this start.
            AppPreferences.getPreferences(context()).edit().clear()
                    .putLong("app_enter_time", System.currentTimeMillis() - 21L * 3600 * 1000).commit();
            MainActivity activity = start(launcher());
            android.app.AlertDialog rate = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            rate.getButton(buttons[i]).performClick();
            idle();
            // Positive and neutral are expected to set dont_show_rate, and negative only
            // dont_show_rate_not_settings, which the settings screen reads to offer its rate row.
            assertTrue(keys[i], AppPreferences.getPreferences(activity).getBoolean(keys[i], false));
        }
    }
}

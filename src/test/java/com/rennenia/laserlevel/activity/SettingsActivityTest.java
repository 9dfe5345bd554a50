/*
 * Robolectric tests of the settings screen. start builds SettingsActivity and finds its
 * SettingsFragment in applib_activity_content; click calls the fragment's onPreferenceClick for a
 * key, then idles. The tests check which rows free and premium users see, the calibration-reset
 * confirmation, the rate row driven by preferences and a broadcast, and language and
 * keep-screen-on changes. They also cover the about dialog and going back to the menu. State the
 * screen reads at creation is written before start, and start is called again to see a fresh
 * screen after a change.
 */
package com.rennenia.laserlevel.activity;

import static com.rennenia.laserlevel.TestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Spanned;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;

import com.android.billingclient.api.BillingClient;
import com.exatools.laserlevel.R;
import com.rennenia.laserlevel.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.text.CustomTypefaceSpan;
import core.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private SettingsActivity activity;
    private SettingsActivity.SettingsFragment fragment;

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    private void start(Intent intent) {
        activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The fragment must be re-read after every start, since each start builds a new activity
        // with its own fragment.
        fragment = (SettingsActivity.SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.applib_activity_content);
    }

    private Preference pref(String key) {
        return fragment.findPreference(key);
    }

    private void click(String key) {
        // Passes the Preference object to the fragment's handler instead of clicking a list row;
        // the idle afterwards lets any dialog or activity it posts appear.
        fragment.onPreferenceClick(pref(key));
        TestSupport.idle();
    }

    @Test
    public void calibrationResetClearsTheOffsetsOnlyWhenConfirmed() {
        SharedPreferences prefs = AppPreferences.getPreferences(context());
        prefs.edit().putFloat("CALIB_X", 0.1f).putFloat("CALIB_Y", 0.2f).putFloat("CALIB_ANGLE", 3f).commit();
        start(new Intent());
        // Each reset click opens an AlertDialog, and the negative answer, tried first, must leave
        // the stored offsets untouched.
        click("CALIBRATION_RESET");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertEquals(0.1f, prefs.getFloat("CALIB_X", 0), 0);

        click("CALIBRATION_RESET");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // Defaults of 1 make a removed key add 1 to the sum, so 0 proves all three were written as
        // 0 rather than deleted; the old 0.1 + 0.2 + 3 would also fail.
        assertEquals(0f, prefs.getFloat("CALIB_X", 1) + prefs.getFloat("CALIB_Y", 1) + prefs.getFloat("CALIB_ANGLE", 1), 0);
        assertEquals(activity.getString(R.string.calibration_restarted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowsDependOnPremium() {
        start(new Intent());
        // Without premium the startup-screen and notification rows are hidden and the ad,
        // other-apps and extras rows are shown; buying premium flips all five.
        assertFalse(pref("startup_screen").isVisible());
        assertFalse(pref("notifications_group").isVisible());
        assertTrue(pref("REMOVE_ADS").isVisible());
        assertTrue(pref("OTHER_APPS").isVisible());
        assertTrue(pref("EXTRAS").isVisible());
        click("REMOVE_ADS");
        // REMOVE_ADS opens the shop for a result, which the next test feeds back.
        assertEquals(PremiumActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

        TestSupport.buyPremium();
        start(new Intent());
        assertTrue(pref("startup_screen").isVisible());
        assertTrue(pref("notifications_group").isVisible());
        assertFalse(pref("REMOVE_ADS").isVisible());
        assertFalse(pref("OTHER_APPS").isVisible());
        assertFalse(pref("EXTRAS").isVisible());
    }

    @Test
    public void purchaseFromTheRemoveAdsRowUpdatesTheRows() {
        start(new Intent());
        click("REMOVE_ADS");
        Intent premium = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Recorded before the shop is built, so its own store queries find the product owned and
        // it finishes without any click.
        BillingClient.setPurchased("laserlevel_premium", true);
        PremiumActivity shop = Robolectric.buildActivity(PremiumActivity.class, premium).setup().get();
        TestSupport.waitFor(shop::isFinishing);
        // Handing the shop's result code back to the settings activity is what must refresh the
        // rows without a restart.
        shadowOf(activity).receiveResult(premium, shadowOf(shop).getResultCode(), null);
        TestSupport.idle();
        assertTrue(pref("startup_screen").isVisible());
        assertFalse(pref("REMOVE_ADS").isVisible());
    }

    @Test
    public void rateRowShowsAfterACancelledPromptUntilRated() {
        start(new Intent());
        assertFalse(pref("RATE_US").isVisible());

        // The main menu's negative rate answer writes this flag, and with it set the rate row must
        // appear.
        AppPreferences.getPreferences(context()).edit().putBoolean("dont_show_rate_not_settings", true).commit();
        start(new Intent());
        assertTrue(pref("RATE_US").isVisible());
        Spanned title = (Spanned) pref("RATE_US").getTitle();
        assertEquals(1, title.getSpans(0, title.length(), CustomTypefaceSpan.class).length);
        assertTrue(title.toString().endsWith(" OOOOO"));

        TestSupport.buyPremium();
        start(new Intent());
        // setPackage keeps the broadcast inside this app; the screen must already be listening,
        // since the broadcast is sent after start.
        activity.sendBroadcast(new Intent("broadcast_rate_us_rated_clicked").setPackage(activity.getPackageName()));
        TestSupport.idle();
        assertFalse(pref("RATE_US").isVisible());
        // EXTRAS is hidden because premium was bought before this start, not because of the
        // rating.
        assertFalse(pref("EXTRAS").isVisible());
        assertTrue(AppPreferences.getPreferences(context()).getBoolean("dont_show_rate", false));
    }

    @Test
    public void languageChangeRestartsTheScreenInThatLanguage() {
        start(new Intent());
        assertEquals("Settings", activity.getSupportActionBar().getTitle().toString());
        // callChangeListener only runs the listener and doesn't persist the value, so the saved
        // "pl" shows the listener stored it itself before restarting.
        pref("locale").callChangeListener("pl");
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals("pl", AppPreferences.getPreferences(context()).getString("locale", ""));
        // Starting from the restart intent shows the new screen uses the stored locale, where the
        // test default gave "Settings".
        start(restart);
        assertEquals("Ustawienia", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void keepScreenOnSetsTheWindowFlag() {
        start(new Intent());
        pref("KeepScreenOn").callChangeListener(true);
        // The listener sets the flag on the current window at once.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // callChangeListener did not persist the value, so it is written here for screens created
        // later to read; HistoryActivity is one such screen.
        AppPreferences.getPreferences(context()).edit().putBoolean("KeepScreenOn", true).commit();
        HistoryActivity other = Robolectric.buildActivity(HistoryActivity.class, new Intent()).setup().get();
        assertTrue((other.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void aboutShowsTheVersionsAndHidesPrivacySettingsWhenNotRequired() {
        start(new Intent());
        // idle lets work posted during setup finish before the about dialog is opened.
        TestSupport.idle();
        click("ABOUT_US");
        android.app.Dialog about = ShadowDialog.getLatestDialog();
        assertEquals("Version 1.0.5_22.6_6.2.1", ((TextView) about.findViewById(R.id.version_about)).getText().toString());
        assertEquals(View.GONE, about.findViewById(R.id.about_www_privacy_settings).getVisibility());
        about.findViewById(R.id.about_us_close).performClick();
        // Close must dismiss the whole dialog, not just hide a view in it.
        assertFalse(about.isShowing());
    }

    @Test
    public void backReturnsToTheMenuWithoutHelp() {
        start(new Intent());
        activity.onBackPressed();
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The menu reads DONT_SHOW_HELP to skip its help dialog on this return, as
        // MainActivityTest checks.
        assertTrue(main.getBooleanExtra("DONT_SHOW_HELP", false));
    }
}

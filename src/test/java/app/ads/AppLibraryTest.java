/*
 * Robolectric tests of the app's store, remote-config, sharing and ad-banner behaviour, driven
 * through real activities. TestSupport supplies the context, idles queued work and is reset after
 * each test. BillingClient.setPurchased decides what the next store query finds.
 */
package app.ads;

import static com.rennenia.laserlevel.TestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.ads.AdView;
import com.rennenia.laserlevel.TestSupport;
import com.rennenia.laserlevel.activity.BubbleActivity;
import com.rennenia.laserlevel.activity.LaserActivity;
import com.rennenia.laserlevel.activity.MainActivity;
import com.rennenia.laserlevel.activity.SettingsActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import config.RemoteConfigFetcher;
import core.AppPreferences;
import dialogs.ExitAdDialog;
import remoteconfig.RemoteConfigServer;
import res.R;

@RunWith(RobolectricTestRunner.class)
public class AppLibraryTest {
    /**
     * Runs after every test so that state set through TestSupport does not carry into the next
     * test.
     */
    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    /** Starts a screen with billing, whose start queries the store. */
    private static SettingsActivity queryStore() {
        // setup drives the activity through create, start and resume; idling then lets the queued
        // store query finish.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, new Intent()).setup().get();
        TestSupport.idle();
        return activity;
    }

    @Test
    public void storePurchasesAndRevocationsReachThePreferences() {
        String[] products = {"laserlevel_remove_ads", "laserlevel_premium", "laserlevel_premium_promo"};
        for (String product : products) {
            BillingClient.setPurchased(product, true);
            queryStore();
            // Only the first product removes ads; the other two grant premium without ad-free.
            boolean removeAds = product.equals(products[0]);
            assertEquals(product, removeAds, AppPreferences.isAdFree(context()));
            assertEquals(product, !removeAds, AppPreferences.isPremium(context()));

            // Each product is revoked before the next one is bought, so at most one purchase is
            // active in each check.
            BillingClient.setPurchased(product, false);
            queryStore();
            assertEquals(product, false, AppPreferences.isAdFree(context()) || AppPreferences.isPremium(context()));
        }
    }

    @Test
    public void remoteConfigIsFetchedAndApplied() throws Exception {
        File config = File.createTempFile("config", ".json");
        // The served JSON sets Feat and UpdateDelay, which the test then expects to find in the
        // preferences.
        Files.write(config.toPath(), "{\"Feat\": 2, \"UpdateDelay\": 1000, \"AutoRecomTimeout\": 5}".getBytes());
        // A local HTTP server on port 8765 serves the file; it is stopped in finally so the port
        // is free for later tests.
        HttpServer server = RemoteConfigServer.start(8765, config.toPath());
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
            // Moves the main looper's clock forward 600 ms so delayed start-up work runs, then
            // waits for the fetch to end and idles to deliver its result.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            TestSupport.waitFor(() -> !RemoteConfigFetcher.isRunning());
            TestSupport.idle();
            assertEquals(2, AppPreferences.getPreferences(context()).getInt("Feat", 0));
            assertEquals(1000, AppPreferences.getPreferences(context()).getLong("UpdateDelay", 0));
            // Feat bit 2 turns the exit toast of the menu into the exit dialog.
            main.onBackPressed();
            assertTrue(ShadowDialog.getLatestDialog() instanceof ExitAdDialog);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void storePageFallsBackToAnErrorDialogOrTheNetworkSettings() {
        // With checkActivities on, Robolectric throws when no activity can handle a started
        // intent, as when no store app is installed, and the screen must fall back to its error
        // dialog.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        SettingsActivity settings = queryStore();
        settings.openStorePage();
        assertEquals(settings.getString(R.string.sAppGoogleError),
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());

        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network and activity checks off, opening the store page must start the
        // wireless settings instead.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        // Drops the intents started earlier, so the next started activity is the one from this
        // call.
        shadowOf(settings).clearNextStartedActivities();
        settings.openStorePage();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
    }

    @Test
    public void shareOpensTheChooserWithTheStoreLink() {
        SettingsActivity settings = queryStore();
        settings.shareApp();
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent, whose text is the app's store page link.
        Intent text = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=com.exatools.laserlevel", text.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void failedBannerLeavesTheLevelScreensWorking() {
        // Both level screens are started with an accelerometer present.
        TestSupport.addAccelerometer();
        for (Class<? extends BaseAdActivity> screen : new Class[]{BubbleActivity.class, LaserActivity.class}) {
            BaseAdActivity activity = Robolectric.buildActivity(screen, new Intent()).setup().get();
            TestSupport.idle();
            ViewGroup holder = activity.findViewById(R.id.adHolder);
            // The ad holder keeps its AdView and stays visible, while the ad_banner view is gone
            // and the screen's content is still shown.
            assertTrue(holder.getChildAt(0) instanceof AdView);
            assertEquals(View.VISIBLE, holder.getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.ad_banner).getVisibility());
            assertTrue(activity.findViewById(R.id.contentRoot).isShown());
        }
    }

    @Test
    public void adFreeUserGetsNoBanner() {
        BillingClient.setPurchased("laserlevel_remove_ads", true);
        // The main screen starts and idles first, so its start-up work is done before the laser
        // screen builds its ad holder.
        Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        TestSupport.idle();
        TestSupport.addAccelerometer();
        LaserActivity laser = Robolectric.buildActivity(LaserActivity.class, new Intent()).setup().get();
        TestSupport.idle();
        // An empty holder means no AdView was added for the ad-free user.
        assertEquals(0, ((ViewGroup) laser.findViewById(R.id.adHolder)).getChildCount());
    }
}

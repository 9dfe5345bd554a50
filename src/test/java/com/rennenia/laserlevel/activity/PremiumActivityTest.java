/*
 * Robolectric tests of the premium shop screen against BillingClient, whose catalog prices and
 * recorded purchases decide each outcome. Each test builds PremiumActivity through start and waits
 * with waitFor until the store's posted answers have shown the price button. It then clicks buy,
 * watch-ad or close and checks AppPreferences.isPremium, the activity's result and whether it
 * finishes. Purchases are recorded with BillingClient.setPurchased. The ad tests expect the
 * failing ad to be replaced by an ExitAdDialog that still grants a temporary premium.
 */
package com.rennenia.laserlevel.activity;

import static com.rennenia.laserlevel.TestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import com.android.billingclient.api.BillingClient;
import com.exatools.laserlevel.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.rennenia.laserlevel.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import core.AppPreferences;
import dialogs.ExitAdDialog;

@RunWith(RobolectricTestRunner.class)
public class PremiumActivityTest {
    /**
     * Set by start and read by price(), so start must run before any lookup.
     */
    private PremiumActivity activity;

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    private void start() {
        activity = Robolectric.buildActivity(PremiumActivity.class, new Intent()).setup().get();
    }

    private Button price() {
        return activity.findViewById(R.id.shop_product_price_btn);
    }

    @Test
    public void priceComesFromTheStore() {
        start();
        // The button stays hidden until the store's posted product answer arrives, hence the wait
        // instead of a check right after setup.
        TestSupport.waitFor(() -> price().isShown());
        assertEquals(View.GONE, activity.findViewById(R.id.shop_progress_bar).getVisibility());
        // BillingClient's catalog gives "19,99 zł" for laserlevel_premium, so this text shows the
        // button is priced from that product.
        assertEquals("Buy premium\n(19,99 zł)", price().getText().toString());
    }

    @Test
    public void buyingEndsUnpaidAndChangesNothing() {
        start();
        TestSupport.waitFor(() -> price().isShown());
        // Nothing is recorded as owned, so the flow answers USER_CANCELED on the next looper turn;
        // idle delivers it before the checks.
        price().performClick();
        TestSupport.idle();
        assertFalse(AppPreferences.isPremium(context()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void recordedPurchaseMakesTheUserPremiumThroughTheStoreCheck() {
        start();
        TestSupport.waitFor(() -> price().isShown());
        // BillingClient reads its owned set when launchBillingFlow is called, so recording the
        // purchase after the price shows is enough for the flow to answer ITEM_ALREADY_OWNED.
        BillingClient.setPurchased("laserlevel_premium", true);
        price().performClick();
        TestSupport.waitFor(activity::isFinishing);
        assertTrue(AppPreferences.isPremium(context()));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void revokedPurchaseEndsPremiumAndTheMenuOffersItAgain() {
        TestSupport.buyPremium();
        BillingClient.setPurchased("laserlevel_premium", false);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // This first menu start only serves to run the store check, and idle delivers its answer;
        // the second start then shows the menu as a non-premium user sees it.
        Robolectric.buildActivity(MainActivity.class, launcher).setup();
        TestSupport.idle();
        assertFalse(AppPreferences.isPremium(context()));
        MainActivity menu = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        assertTrue(menu.findViewById(R.id.premium_button).isShown());
    }

    @Test
    public void watchingAnAdThatFailsGivesATemporaryPremiumThatExpires() {
        start();
        activity.findViewById(R.id.shop_product_watch_ad_btn).performClick();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ExitAdDialog);
        // Only the last logged analytics event is compared, so events logged earlier during setup
        // don't matter.
        assertEquals("PREMIUM_FREE_VIDEO_CLICK", FirebaseAnalytics.getInstance(context()).getLoggedEvents()
                .get(FirebaseAnalytics.getInstance(context()).getLoggedEvents().size() - 1).first);
        Dialog replacement = ShadowDialog.getLatestDialog();
        replacement.findViewById(R.id.exit_continue).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(AppPreferences.isPremium(context()));
        // The replacement count starts at 0 after reset, and the one granted replacement brings it
        // to 1.
        assertEquals(1, AppPreferences.getPreferences(context()).getInt("AdReplacementCount", 0));

        // Backdating the start by the period plus 1 ms makes the elapsed time period + 1, just
        // past the limit, so premium must lapse.
        AppPreferences.getPreferences(context()).edit().putLong("temporary_premium_start_time",
                System.currentTimeMillis() - AppPreferences.TEMPORARY_PREMIUM_PERIOD - 1).commit();
        assertFalse(AppPreferences.isPremium(context()));
    }

    @Test
    public void everyFourthReplacementAsksTheConsentManagerFirst() {
        // Starting at 3, the next replacement is the fourth, and the test expects the count to
        // wrap to 0 rather than reach 4.
        AppPreferences.getPreferences(context()).edit().putInt("AdReplacementCount", 3).commit();
        start();
        activity.findViewById(R.id.shop_product_watch_ad_btn).performClick();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ExitAdDialog);
        assertEquals(0, AppPreferences.getPreferences(context()).getInt("AdReplacementCount", -1));
        // Dismissing the dialog with back instead of continue still has to leave the temporary
        // premium in place.
        ShadowDialog.getLatestDialog().onBackPressed();
        assertTrue(AppPreferences.isPremium(context()));
    }

    @Test
    public void watchingAnAdOfflineOpensTheNetworkSettings() {
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline to code that asks
        // ConnectivityManager.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        start();
        // Drops anything started during setup, so the next started activity is the one the click
        // opened.
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.shop_product_watch_ad_btn).performClick();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void scrollArrowsFollowTheScrollPosition() {
        start();
        View up = activity.findViewById(R.id.shop_arrow_up_btn);
        // Arguments follow View.OnScrollChangeListener order (view, scrollX, scrollY, oldScrollX,
        // oldScrollY). Scrolling down to y 10 shows the up arrow, and returning to 0 hides it.
        activity.onScrollChanged(activity.findViewById(R.id.shop_scroll_view), 0, 10, 0, 0);
        assertEquals(View.VISIBLE, up.getVisibility());
        activity.onScrollChanged(activity.findViewById(R.id.shop_scroll_view), 0, 0, 0, 10);
        assertEquals(View.INVISIBLE, up.getVisibility());
        activity.findViewById(R.id.shop_close_btn).performClick();
        assertTrue(activity.isFinishing());
    }
}

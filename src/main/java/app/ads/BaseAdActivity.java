/*
 * Hosts a subclass's screen inside a shared base layout and wraps it with ads, consent, billing, a
 * side drawer, a launch splash and background refreshes. Each part is switched on by bits of two
 * integer masks. featureFlags is fixed at setup and tested with hasFeature. features is read from
 * the "Feat" preference and reread on start and on a config broadcast. onCreate runs initActivity,
 * then setupActivity, which inflates base_content, records contentRoot and plays the launch
 * sequence. The overridden setContentView methods then place the subclass view inside contentRoot
 * and rerun setupAdsForLayout, so setupActivity must run before any setContentView call. Consent
 * state is spread across several flags that onStart, onResume and the AdManager callbacks read and
 * set.
 */
package app.ads;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.rennenia.applib.BaseApplication;
import com.rennenia.applib.recom.RecomUpdater;
import com.rennenia.applib.utils.InAppUpdater;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import billing.BillingManager;
import config.AdConfig;
import config.RemoteConfigFetcher;
import consent.ConsentDebugOptions;
import consent.ConsentOptions;
import core.AdIds;
import core.Analytics;
import core.AppConfig;
import core.AppPreferences;
import dialogs.ExitAdDialog;
import helpers.AdManager;
import helpers.AppConfigHelper;
import helpers.ProductDetails;
import menu.MenuAdapter;
import menu.MenuItem;
import menu.SideMenuHeaderModel;
import menu.SideMenuHeaderViews;
import recommendations.RecomLoader;
import res.R;
import startup.InterstitialHolder;
import startup.StartupAdTask;

/**
 * Activity that is providing its content using pre-defined layout.
 * Allow interstitial and banner ad.
 */
public abstract class BaseAdActivity extends AppCompatActivity {
    /**
     * Container inside base_content where every setContentView override puts the subclass content;
     * it stays null until setupActivity has run.
     */
    protected View contentRoot;
    /**
     * Fallback image banner shown behind the AdView; onAdLoaded hides it and a failed load shows
     * it again unless ads are suppressed.
     */
    private ImageView bannerView;
    /**
     * When true, logDebug writes to the log; otherwise its messages are dropped.
     */
    protected boolean debugLogging;


    /**
     * Created in setupActivity and used for the delayed launch steps and for scheduleUpdateCheck,
     * so those paths need setupActivity to have run first.
     */
    private Handler handler;
    /**
     * Registered in registerActionReceiver and unregistered in onDestroy only if it was created.
     */
    private ActionReceiver actionReceiver;
    /**
     * The most recently loaded interstitial, shown by the delayed runnable in
     * wrapInterstitialListener.
     */
    private InterstitialAd interstitialAd;

    /**
     * Time of the latest requestInterstitial call; the wrapper listener compares elapsed time
     * against adTimeout to decide whether a load or failure still counts.
     */
    private long adRequestTime = 0;
    /**
     * Request timeout in milliseconds; requestInterstitial overwrites it with each call's timeout,
     * and the fallback AdConfig objects copy its current value.
     */
    private long adTimeout = 10000;
    /**
     * Reset to false on each request and set true by a load or an in-time failure, so the timeout
     * runnable reports a timeout only when neither happened.
     */
    protected boolean interstitialLoaded = false;
    /**
     * Startup interstitial delivered by StartupAdTask; showStartupAd shows it once and then clears
     * it.
     */
    private InterstitialHolder startupAd = null;

    //drawer and menu
    private DrawerLayout drawerLayout;
    /**
     * Rebuilt on each setupDrawer call; notifyMenuItem does nothing while it is null.
     */
    private MenuAdapter menuAdapter;
    /**
     * Kept so that a later setupDrawer call can remove the old listener before adding a new one;
     * otherwise the ad-hiding listeners would pile up.
     */
    private DrawerLayout.DrawerListener drawerListener;
    /**
     * Looked up in setupDrawer when bit 1024 is set.
     */
    private ImageView drawerImage;
    /**
     * Header views are inflated only once; later setupDrawer calls restyle the same views through
     * applySideMenuHeader.
     */
    private SideMenuHeaderViews sideMenuHeader;

    /**
     * Shown while a purchase check runs and dismissed when the billing query reports back.
     */
    private ProgressDialog progressDialog;
    /**
     * Full-screen loader created by showLoader and set back to null by dismissLoader, so the next
     * showLoader builds a fresh dialog.
     */
    private Dialog loaderDialog;

    /**
     * Cached lazily by getPrefs; code should go through getPrefs rather than read this field
     * directly.
     */
    private SharedPreferences prefs;


    /**
     * Bitmask tested by hasFeature. Its default of 1 is replaced in setupActivity by the features
     * argument, and enableFeature can only add bits to it.
     */
    private int featureFlags = 1;


    /**
     * Optional listener that receives every banner AdView event after the built-in handling.
     */
    private AdListener adListenerOverride;

    /**
     * Time of the last back press that showed the exit toast; a second press within 2000 ms falls
     * through to the default back action.
     */
    private long lastBackPressTime = 0;
    private View footerView;

    /**
     * When false, onPause, onStop and onDestroy leave the sound playing. External screens such as
     * settings or sharing set it to false, and onRestart, onResume and onStart set it back to
     * true.
     */
    protected boolean expectingResult = true;//to prevent premature sound stopping when activity started


    /**
     * onBackPressed ignores presses while this is false; the consent launch path sets it to true
     * only after 3700 ms.
     */
    protected boolean ready = true;//use to shield activity before it is rendered
    /**
     * Mask read from the "Feat" preference. Bits 1, 2, 4 and 8 are tested by isRecomEnabled,
     * isInterstitialEnabled, isBannerFeatureEnabled and isAdsConsentRequired.
     */
    private int features;
    /**
     * Fallback for the "Feat" preference when it is absent; stored by setupActivity.
     */
    private int defaultFeatures;
    /**
     * Created only by initBilling; every direct caller outside its own listener checks it for
     * null.
     */
    private BillingManager billingManager;
    /**
     * Loaded in setupActivity. Each getter below returns a built-in default while it is null,
     * except getAdIds.
     */
    private AppConfig appConfig;
    /**
     * Updated by onWindowFocusChanged; onResume resumes sound only while the window has focus.
     */
    protected boolean windowFocused = true;

    /**
     * Set when the update check has to wait until the activity is visible; onPostResume consumes
     * it once.
     */
    protected boolean pendingUpdateCheck = false;
    protected boolean customFlag = false;

    /**
     * Registers the instance with AppConfigHelper at construction, before any lifecycle callback
     * runs.
     */
    public BaseAdActivity() {
        AppConfigHelper.register(this);
    }

    /**
     * Banner size used by loadBannerAd; subclasses can override it.
     */
    protected AdSize getAdSize() {
        return AdSize.SMART_BANNER;
    }

    /**
     * Delegates to appConfig without a null check, so it can only be used after setupActivity has
     * loaded the config.
     */
    public AdIds getAdIds() {
        return appConfig.getAdIds();
    }

    /*------------Managing AdConsent-----------------*/
    private AdManager adManager;
    /**
     * True when AdManager's fallback ads have been set up after a banner failure; onDialogFinished
     * then reattaches them and makes them visible.
     */
    private boolean bannerShown = false;
    /**
     * Set on a soft consent dismissal so that onResume can show the form again; cleared once it is
     * retried or a purchase is requested.
     */
    private boolean consentPending = false;
    /**
     * Set wherever a consent path has called onConsentGranted; runSafetyCircuit and onStart check
     * it before granting.
     */
    public boolean consentHandled = false;  //variable to check if consent is handled or it's needed to call safety function
    /**
     * Lets onDialogFinished decide whether to grant right away or to leave the grant to onStart.
     */
    private boolean createFinished = false; //set once onStart has run
    /**
     * Set when the consent dialog finished with regardless=true, so the grant is deferred to
     * onStart or to the safety circuit.
     */
    private boolean consentFinishedDelayed = false;
    /**
     * Created once in initConsent and handed to AdManager.
     */
    private AdManager.AdManagerListener consentListener;
    /**
     * Start mode stored by setStartMode.
     */
    protected int activityMode = 1; //default value



    /*-------------------------------------------------------------------*/


    private AdListener interstitialListener;
    /**
     * Banner load state, read by createAdClickListener to decide what a click on the fallback
     * image does.
     */
    private boolean adLoaded;
    /**
     * Assigned in onStart only while analytics is enabled, so it stays null before the first
     * onStart.
     */
    private Analytics analytics;
    private boolean adsLoading = false;

    /*-----------Billing Methods-------------*/
    private void purchaseRemoveAds() {
        // prepare() runs before each purchase call; nothing happens when billing was not
        // initialised.
        if (billingManager != null) {
            billingManager.prepare();
            billingManager.purchaseRemoveAds(this);
        }
    }

    private void initBilling() {
        // Builds the billing manager with a listener whose callbacks each post their work to the
        // UI thread, because they touch dialogs, preferences and views.
        billingManager = new BillingManager.BillingManagerBuilder(this, getAdIds()).setListener(new BillingManager.BillingListener() {

            @Override
            public void onQueryFinished(boolean success) {
                // A finished query closes the purchase-check progress dialog and, on failure,
                // shows a connection alert.
                BaseAdActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        if (!success) {
                            new AlertDialog.Builder(BaseAdActivity.this).setMessage(R.string.g_connection_alert).setPositiveButton("OK", null).create().show();
                        }
                    }
                });
            }

            @Override
            public void onPurchaseUpdated(final String productId, final boolean purchased) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Purchase updates are routed by product id. Each branch stores the flag
                        // and refreshes the banner, and the extra steps run only for a completed
                        // purchase; ids that match none of the three are ignored.
                        if (productId.equals(getAdIds().getRemoveAdsId())) {
                            AppPreferences.setAdsRemoved(getApplicationContext(), purchased);
                            refreshBannerAd();
                            if (purchased) {
                                // Granting the remove-ads purchase also refreshes menu item 1100
                                // and, with bits 1 and 4096, turns off consent ads.
                                onRewardGranted();
                            }
                        } else if (productId.equals(getAdIds().getPaidId())) {
                            AppPreferences.setPaidPurchased(getApplicationContext(), purchased);
                            refreshBannerAd();
                            //prevent from execution if variable is false
                            if (!purchased)
                                return;
                            // Applies premium consent settings, then logs analytics only when bit
                            // 2048 is set.
                            applyPremiumSettings();
                            if (hasFeature(2048)) {
                                Analytics.getInstance(BaseAdActivity.this).sendEvent("Premium", "PAID", "purchased", 1L);
                            }

                        } else if (productId.equals(getAdIds().getPromoId())) {
                            // The promo branch mirrors the paid branch but uses applyPromoSettings
                            // and a separate analytics label.
                            AppPreferences.setPromoPurchased(getApplicationContext(), purchased);
                            refreshBannerAd();
                            //prevent from execution if variable is false
                            if (!purchased)
                                return;
                            applyPromoSettings();
                            if (hasFeature(2048)) {
                                Analytics.getInstance(BaseAdActivity.this).sendEvent("Premium", "PAID_PROMO", "purchased", 1L);
                            }
                        }
                    }
                });
            }

            @Override
            public void onCheckRequested() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Shows a non-cancelable progress dialog. When online it starts a query
                        // whose onQueryFinished closes the dialog; when offline it cancels the
                        // dialog and opens network settings.
                        progressDialog = new ProgressDialog(BaseAdActivity.this);
                        progressDialog.setMessage(getString(R.string.checking_purchases));
                        progressDialog.setIndeterminate(false);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                        if (isOnline()) {
                            billingManager.queryPurchases();
                        } else {
                            progressDialog.cancel();
                            openSettings();
                        }
                    }
                });
            }

            @Override
            public void onProductDetails(ProductDetails productDetails) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Dispatches product details to one of three overridable hooks by product
                        // id; other ids are dropped.
                        if (productDetails.getProductId().equals(getAdIds().getRemoveAdsId())) {
                            onBasePurchaseResult(productDetails);
                        } else if (productDetails.getProductId().equals(getAdIds().getPaidId())) {
                            onPaidPurchaseResult(productDetails);
                        } else if (productDetails.getProductId().equals(getAdIds().getPromoId())) {
                            onPromoPurchaseResult(productDetails);
                        }
                    }
                });
            }
        }).build();
    }

    private void applySideMenuHeader(SideMenuHeaderModel sideMenuHeaderModel) {
        // Needs sideMenuHeader to have been inflated by setupDrawer before it is called.
        sideMenuHeader.root.setBackgroundColor(sideMenuHeaderModel.getBackgroundColor());
        sideMenuHeader.title.setText(sideMenuHeaderModel.getTitle());
        sideMenuHeader.title.setTextColor(sideMenuHeaderModel.getTitleColor());

        sideMenuHeader.image.setImageDrawable(sideMenuHeaderModel.getImage());
        // A title size of -1 keeps the layout's text size; any other value is applied in pixels.
        if (sideMenuHeaderModel.getTitleSize() != -1)
            sideMenuHeader.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, sideMenuHeaderModel.getTitleSize());

        Log.d("AppLib230", "Set side menu header contentt");
        sideMenuHeader.root.invalidate();
    }

    private boolean shouldRefreshRecommendations() {
        // True once the recommendation timeout has passed since the last generation. With the
        // default 86400000 ms, a generation at T refreshes again only after T + 86400000; a
        // missing key reads as 0, so the first check returns true.
        return isRecomEnabled() && System.currentTimeMillis() - getPrefs().getLong("LAST_RECOM_GENERATION", 0) > getRecomTimeout();
    }

    /**
     * Attaches a banner AdView to the given holder.
     *
     * @param holder view that receives the banner
     * @param id     id of the ad
     */
    private void loadBannerAd(RelativeLayout holder, String id) {
        // A new AdView is built on each call, and its listener both forwards events to
        // adListenerOverride and switches between the AdView, the fallback image and AdManager
        // ads.
        final AdView adView = new AdView(this);
        adView.setAdUnitId(id);
        adView.setAdSize(getAdSize());
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                if (adListenerOverride != null) {
                    adListenerOverride.onAdClicked();
                }
                super.onAdClicked();
            }

            @Override
            public void onAdClosed() {
                if (adListenerOverride != null) {
                    adListenerOverride.onAdClosed();
                }
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // On failure the fallback image is shown unless ads are suppressed and the holder
                // is hidden; the rest decides whether AdManager ads take the slot.
                adLoaded = false;
                logWarning("FAILED TO LOAD ADS: " + loadAdError.getCode());
                if (bannerView != null && !isAdsSuppressed()) {
                    bannerView.setVisibility(View.VISIBLE);
                }

                super.onAdFailedToLoad(loadAdError);
                if (adListenerOverride != null) {
                    adListenerOverride.onAdFailedToLoad(loadAdError);
                }

                RelativeLayout holder = findViewById(R.id.adHolder);
                if (holder != null)
                    holder.setVisibility(View.GONE);
                // With bit 4096 or 8192, only a no-fill error while AdManager has an ad available
                // leads to AdManager ads; for example, a network error code disables them instead.
                if (hasFeature(4096) || hasFeature(8192)) {
                    if (loadAdError.getCode() != AdRequest.ERROR_CODE_NO_FILL || !adManager.isAdAvailable()) {
                        adManager.disableAds(getAdPlacementType());
                        bannerShown = false;
                        Log.d("Applib 268", "disableExaAds");
                        return;
                    }
                    adManager.setupAds(BaseAdActivity.this, getAdPlacementType());
                    bannerShown = true;
                    if (holder.getChildCount() > 0) {
                        holder.removeAllViewsInLayout();
                    }
                    holder.setVisibility(View.VISIBLE);
                    // AdManager ads stay hidden until consent is given; onDialogFinished makes
                    // them visible later.
                    if (!adManager.isConsentGiven()) {
                        adManager.setAdsVisibility(View.GONE);
                    }
                } else {
                    // Without the consent bits, bit 16384 alone enables AdManager ads after a
                    // failure; otherwise the holder just stays hidden.
                    if (!hasFeature(16384)) {
                        return;
                    }
                    if (holder != null) {
                        holder.setVisibility(View.VISIBLE);
                    }
                    adManager.setupAds(BaseAdActivity.this, getAdPlacementType());
                    bannerShown = true;
                }
                Log.d("Applib 268", "setupExaAds");
            }

            @Override
            public void onAdImpression() {
                if (adListenerOverride != null) {
                    adListenerOverride.onAdImpression();
                }
                super.onAdImpression();
            }

            @Override
            public void onAdLoaded() {
                // A successful load hides the fallback image and shows the holder. With any of
                // bits 4096, 8192 or 16384 it also disables AdManager ads, so both do not show at
                // once.
                adLoaded = true;
                if (bannerView != null) {
                    bannerView.setVisibility(View.GONE);
                }
                super.onAdLoaded();
                if (adListenerOverride != null) {
                    adListenerOverride.onAdLoaded();
                }
                RelativeLayout holder = findViewById(R.id.adHolder);
                if (holder != null) {
                    holder.setVisibility(View.VISIBLE);
                }
                if (hasFeature(4096) || hasFeature(8192) || hasFeature(16384)) {
                    adManager.disableAds(getAdPlacementType());
                }
            }

            @Override
            public void onAdOpened() {
                if (adListenerOverride != null) {
                    adListenerOverride.onAdOpened();
                }
                super.onAdOpened();
            }
        });

        // Older AdView children are removed before the new one is added, so repeated
        // refreshBannerAd calls do not stack banners in the holder.
        for (int i = 0; i < holder.getChildCount(); i++) {
            if (holder.getChildAt(i) instanceof AdView) {
                holder.removeView(holder.getChildAt(i));
            }
        }

        holder.addView(adView);
        try {
            adView.loadAd(buildAdRequest());
        } catch (Exception e) {

        }
    }

    /**
     * Hook for the interstitial request; by default it is the same plain request as the banner.
     */
    protected AdRequest buildInterstitialRequest() {
        return createDefaultRequest();
    }

    /**
     * AppCompatActivity.onCreate runs inside setupActivity. This default passes feature bit 1 and
     * start mode 1, and overrides can reach it through initActivity or initActivityWithFeature.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initActivity(savedInstanceState, 1, 1);
    }

    /**
     * Runs once on each launch path in setupActivity, either at once or after a delay. It starts
     * billing when bit 4 is set, listens for the broadcast actions handled by ActionReceiver
     * without exporting the receiver, and then sets up the drawer.
     */
    private void registerActionReceiver() {
        expectingResult = true;
        //start billing IAB if feature flag is set
        if (hasFeature(4)) {
            startPurchaseCheck();
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.rennenia.applib.activity.AlertActivity.FINISH_REQUEST");
        intentFilter.addAction("com.rennenia.applib.activity.AlertActivity.BUY_ADBLOCK");
        intentFilter.addAction("com.rennenia.applib.activity.AlertActivity.A4UCLOSING");
        intentFilter.addAction("SHARE_SELECTED");
        intentFilter.addAction("RATE_US_CLICKED");
        intentFilter.addAction("a4u_config_updated");
        actionReceiver = new ActionReceiver();
        ContextCompat.registerReceiver(this, this.actionReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        setupDrawer();
    }

    /**
     * The exit dialog needs bit 32 together with interstitials enabled and a non-premium user.
     */
    private boolean shouldShowExitDialog() {
        return hasFeature(32) && isInterstitialEnabled();
    }

    /**
     * With no startup ad, or for premium users, the content and splash are resolved at once.
     * Otherwise the ad dialog is shown, and its dismiss listener hides the splash and schedules
     * the update check.
     */
    private void showStartupAd() {
        if (startupAd == null || isPremiumUser()) {
            contentRoot.setVisibility(View.VISIBLE);
            View splash = findViewById(R.id.splash_ad);
            if (splash != null) {
                splash.clearAnimation();
                splash.setVisibility(View.GONE);
            }
            scheduleUpdateCheck();
        } else {
            startupAd.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    View splash = findViewById(R.id.splash_ad);
                    if (splash != null) {
                        splash.clearAnimation();
                        splash.setVisibility(View.GONE);
                        scheduleUpdateCheck();
                    }
                }
            });
            // A finishing activity does not show the dialog, and the holder is kept.
            if (!isFinishing()) {
                startupAd.show();
                startupAd = null;
            }
            // The splash image is dropped while the ad dialog covers it; the view itself is hidden
            // only when the dialog is dismissed.
            View splash = findViewById(R.id.splash_ad);
            if (splash != null) {
                splash.clearAnimation();
                ((ImageView) splash).setImageDrawable(null);
            }
        }
    }

    private void queryBilling() {
        if (billingManager != null) {
            billingManager.queryPurchases();
        }
    }

    /**
     * Example: features 5 gives 5 & 4 == 4, so the banner feature is on unless the user is
     * premium.
     */
    private boolean isBannerFeatureEnabled() {
        return (features & 4) == 4 && !isPremiumUser();
    }

    /**
     * The splash ad needs bit 512 in featureFlags and the banner feature from the features mask.
     */
    private boolean isSplashAdEnabled() {
        return hasFeature(512) && isBannerFeatureEnabled();
    }

    private void releaseBilling() {
        if (billingManager != null) {
            billingManager.release();
        }
    }

    /**
     * After 500 ms it runs a remote config sync and then a recommendation refresh, each under its
     * own conditions; it depends on handler from setupActivity.
     */
    private void scheduleUpdateCheck() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Remote sync needs bit 64 and a session level below 2.
                if (hasFeature(64) && getSessionLevel() < 2) {
                    long last = AppPreferences.getPreferences(BaseAdActivity.this).getLong("a4uUptime", 0);
                    // The default UpdateDelay of 8640000 ms is 2.4 hours. The "a4uUptime"
                    // timestamp moves only when online, so an offline run does not delay the next
                    // attempt.
                    if (System.currentTimeMillis() - last > getPrefs().getLong("UpdateDelay", 8640000L)) {
                        if (isOnline()) {
                            scheduleRemoteSync();
                            SharedPreferences.Editor editor = AppPreferences.getPreferences(BaseAdActivity.this).edit();
                            editor.putLong("a4uUptime", System.currentTimeMillis());
                            editor.apply();
                        }
                    }
                }

                // Recommendations refresh only when enabled, online and past their timeout.
                if (!isRecomEnabled() || !isOnline() || !shouldRefreshRecommendations()) {
                    return;
                }
                requestRecommendations();
            }
        }, 500);
    }

    /**
     * Starts the in-app update flow for menu item 900; both result callbacks are empty.
     */
    private void checkAppUpdates() {
        InAppUpdater.getInstance().startUpdate(this, new InAppUpdater.UpdateFlowCallback() {
            @Override
            public void onFlowStarted() {
            }

            @Override
            public void onFlowFailed(String message) {
            }
        });
    }

    /**
     * Offline or premium clears any startup ad. Otherwise StartupAdTask loads one, and when its
     * task reports showAd the ad is shown right away.
     */
    private void loadStartupAd(final boolean autoShow) {
        if (!isOnline() || isPremiumUser()) {
            startupAd = null;
        } else {
            new StartupAdTask(this, autoShow) {
                @Override
                public void onTaskFinished(InterstitialHolder holder, boolean showAd) {
                    startupAd = holder;
                    if (showAd) {
                        showStartupAd();
                    }
                }
            }.execute();
        }
    }

    protected static void logWarning(String message) {
        Log.w("Applib BaseActivity ", "AppLib Warning: " + message);
    }

    /**
     * The 100 ms passed here becomes the delay before showing, not the request timeout; see
     * wrapInterstitialListener.
     */
    private void loadInterstitial(String id, AdListener listener) {
        loadInterstitialAd(id, listener, 100L);
    }


    private void requestRecommendations() {
        // The timestamp is written synchronously with commit before the service starts, so an
        // immediate second check already sees it and skips.
        getPrefs().edit().putLong("LAST_RECOM_GENERATION", System.currentTimeMillis()).commit();
        startService(new Intent(this, RecomUpdater.class));
    }

    /**
     * Prepares the interstitial callbacks around a timeout-aware listener.
     *
     * @param id       id of ad
     * @param listener listener informed about the interstitial
     * @param timeout  delay passed to the wrapped listener
     */
    private void loadInterstitialAd(String id, AdListener listener, long timeout) {
        // Each load replaces interstitialListener with a new wrapper. The full-screen callbacks
        // read that field, so they reach whichever wrapper the latest load installed.
        AdRequest request = buildInterstitialRequest();
        interstitialListener = wrapInterstitialListener(listener, timeout);
        InterstitialAdLoadCallback interstitialAdLoadCallback = new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                super.onAdLoaded(ad);

                interstitialAd = ad;
                ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdClicked() {
                        super.onAdClicked();
                        interstitialListener.onAdClicked();
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        super.onAdDismissedFullScreenContent();
                        interstitialListener.onAdClosed();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        super.onAdFailedToShowFullScreenContent(adError);
                        // Show failures are turned into a LoadAdError so that the wrapper's single
                        // failure path also handles them.
                        interstitialListener.onAdFailedToLoad(new LoadAdError(adError.getCode(), adError.getMessage(), adError.getDomain(), adError.getCause(), null));
                    }

                    @Override
                    public void onAdImpression() {
                        super.onAdImpression();
                        interstitialListener.onAdImpression();
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        super.onAdShowedFullScreenContent();
                        interstitialListener.onAdOpened();
                    }
                });
                // The wrapper is told about the load only after the full-screen callback is
                // attached.
                interstitialListener.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                interstitialListener.onAdFailedToLoad(loadAdError);

            }
        };
        InterstitialAd.load(this, id, request, interstitialAdLoadCallback);
    }

    /**
     * Recommendation timeout in milliseconds, read from preferences with a default of 86400000 (24
     * hours).
     */
    private long getRecomTimeout() {
        return getPrefs().getLong("AutoRecomTimeout", 86400000L);
    }

    /**
     * Hook passed to AdManager; null means no custom consent options.
     */
    protected ConsentOptions getConsentOptions() {
        return null;
    }

    /**
     * Hook passed to AdManager. A non-null value also makes onBackPressed ignore back presses
     * until consent is given, when bit 4096 is set.
     */
    protected ConsentDebugOptions getConsentDebugOptions() {
        return null;
    }

    /**
     * Default drawer header built from the app icon and display name; returning null skips header
     * styling.
     */
    protected SideMenuHeaderModel buildSideMenuHeader() {
        return new SideMenuHeaderModel.SideMenuHeaderBuilder(this, R.drawable.app_icon, R.string.app_display_name).build();
    }

    /**
     * Keys are the ids that handleMenuSelection switches on. 1100 is added only with bit 4 for
     * non-premium users, and 900 only with bit 32768, supportsStartupAd and an available update;
     * 1000 and 1400 have no action beyond closing the drawer.
     */
    protected SparseArray buildMenuItems() {
        SparseArray sparseArray = new SparseArray();
        sparseArray.put(1000, createMenuItemWithFlag(R.drawable.ic_action_settings, R.string.sRateUs, true));
        if (hasFeature(4)) {
            if (!AppPreferences.isPremium(this))
                sparseArray.put(1100, createMenuItem(R.drawable.ic_action_rate, R.string.remove_ads));
        }
        sparseArray.put(1200, createMenuItem(R.drawable.ic_action_upload, R.string.rate_us));
        sparseArray.put(1300, createMenuItem(R.drawable.ic_action_video, R.string.share_app));
        sparseArray.put(1400, createMenuItem(R.drawable.ic_action_info, R.string.information));
        if (hasFeature(32768) && supportsStartupAd() && InAppUpdater.getInstance().isUpdateAvailable()) {
            sparseArray.put(900, createMenuItemWithFlag(R.drawable.ic_action_refresh, R.string.check_for_updates, true));
        }
        return sparseArray;
    }

    /**
     * Returns null until initConsent has created the AdManager.
     */
    protected AdManager getConsentManager() {
        return adManager;
    }

    protected void onRateLinkOpened() {
    }

    /**
     * Fallback ad container used by the drawer listener when the layout has no R.id.adHolder.
     */
    protected View getAdContainerView() {
        return null;
    }

    /*-------------------Lifecycle------------------*/

    protected void pauseAds() {
        // Only the first holder child is paused, and only if it is an AdView. Exceptions such as a
        // missing holder are caught, so AdManager ads are still paused afterwards.
        try {
            RelativeLayout holder = findViewById(R.id.adHolder);
            if (holder.getChildCount() > 0) {
                if (holder.getChildAt(0) instanceof AdView) {
                    AdView adv = (AdView) holder.getChildAt(0);
                    adv.pause();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (hasFeature(4096) || hasFeature(8192) || hasFeature(16384)) {
            if (adManager != null)
                adManager.pause(getAdPlacementType());
        }
    }

    /**
     * Falls back to a fixed address when appConfig is null.
     */
    protected String getHelpEmail() {
        return appConfig == null ? "help@support.example" : appConfig.getHelpEmail();
    }

    /**
     * Runs after every setContentView. With bit 1 it picks a consent path by bits 4096, 8192 and
     * 16384, or loads the banner directly when none is set, and then configures the fallback
     * image. In the 4096 path the banner loads later, from the consent flow's onFlowFinished.
     */
    protected void setupAdsForLayout() {
        if (hasFeature(1)) {
            if (hasFeature(4096)) {

                initConsent();
                // Users who are both ad-free and premium skip the consent form and are granted at
                // once.
                if (AppPreferences.isAdFree(getApplicationContext()) && AppPreferences.isPremium(getApplicationContext())) {
                    adManager.setConsentResolved(true);
                    onConsentGranted();
                } else {
                    showConsentIfNeeded();
                }
            } else if (hasFeature(8192)) {
                if (AppPreferences.isAdFree(getApplicationContext()) && AppPreferences.isPremium(getApplicationContext())) {
                    initConsent();
                    adManager.setConsentResolved(true);
                    onConsentGranted();
                } else {
                    showPrivacyForm();
                }
            } else if (hasFeature(16384)) {
                initConsent();
            } else {
                refreshBannerAd();
            }
            // The online and offline branches configure the image in the same way. Offline also
            // reports a synthetic load error with code 2 to adListenerOverride, because no AdView
            // will report one.
            if (isOnline()) {
                bannerView = findViewById(R.id.ad_banner);
                // A layout without R.id.ad_banner returns here, before the click listener is set.
                if (bannerView == null)
                    return;
                bannerView.setImageResource(getAdLayoutRes());
                if (isPremiumUser() || isAdsSuppressed()) {
                    bannerView.setVisibility(View.GONE);
                }
            } else {
                if (adListenerOverride != null)
                    adListenerOverride.onAdFailedToLoad(new LoadAdError(2, "App is Offline", "com.rennenia.applib", null, null));
                bannerView = findViewById(R.id.ad_banner);
                if (bannerView == null)
                    return;
                bannerView.setImageResource(getAdLayoutRes());
                if (isPremiumUser() || isAdsSuppressed()) {
                    bannerView.setVisibility(View.GONE);
                }
            }
            bannerView.setOnClickListener(createAdClickListener());
        } else if (hasFeature(4096)) {
            if (adManager != null)
                adManager.setConsentResolved(true);
            onConsentGranted();
            consentHandled = true;
        }
    }


    /**
     * "nolink" is the value returned while no config is loaded.
     */
    protected String getFeedbackUrl() {
        return appConfig == null ? "nolink" : appConfig.getFeedbackUrl();
    }

    protected void onRateUsClicked() {
    }

    /**
     * The fallback config names network "AM", the only network requestInterstitial loads, and
     * copies the current adTimeout.
     */
    protected AdConfig getAdNetworkConfig() {
        return appConfig == null ? new AdConfig("AM", "IN", "0", adTimeout) : appConfig.getAdNetworkConfig();

    }

    /**
     * Mirrors pauseAds, except that AdManager ads resume only for non-premium users.
     */
    protected void resumeAds() {
        try {
            RelativeLayout holder = findViewById(R.id.adHolder);
            if (holder.getChildCount() > 0) {
                if (holder.getChildAt(0) instanceof AdView) {
                    AdView adv = (AdView) holder.getChildAt(0);
                    adv.resume();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!AppPreferences.isPremium(this) && (hasFeature(4096) || hasFeature(8192) || hasFeature(16384))) {
            if (adManager != null) {
                adManager.resume(getAdPlacementType());
            }
        }
    }

    protected String getShareText() {
        return appConfig == null ? getString(R.string.default_store_link) : appConfig.getShareText();
    }

    protected void onShareSelected() {
    }

    protected String getRateUrl() {
        return appConfig == null ? getString(R.string.default_store_link) : appConfig.getRateUrl();
    }

    /**
     * Ids 1000 and 1400 and any unknown id only close the drawer, which every selection does at
     * the end.
     */
    protected void handleMenuSelection(int i) {
        switch (i) {
            case 1200:
                openStorePage();
                break;
            case 1300:
                shareApp();
                break;
            case 1100:
                handleRemoveAds();
                break;
            case 900:
                checkAppUpdates();
                break;
        }
        closeDrawer();
    }

    protected SharedPreferences getPrefs() {
        // Loaded on first use with the application context, so it can be read before the activity
        // is fully set up.
        if (prefs == null) {
            prefs = AppPreferences.getPreferences(getApplicationContext());
        }
        return prefs;
    }

    /*----------------------------------------------------*/

    protected void openStorePage() {
        // Offline opens network settings instead. "" + e.getMessage() turns a null message into
        // "null", so the substring checks do not throw; they pick a store-specific message,
        // otherwise the default one.
        if (AppPreferences.isOnline(getApplicationContext())) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getRateUrl()));
            try {
                startActivity(intent);
            } catch (Exception e) {
                String error = "" + e.getMessage();
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                String errorMessage;
                if (error.contains("samsungapps")) {
                    errorMessage = getString(R.string.sAppSamsungError);
                } else if (error.contains("amzn://")) {
                    errorMessage = getString(R.string.sAppAmazonError);
                } else {
                    errorMessage = getString(R.string.sAppGoogleError);
                }
                alertDialog.setMessage(errorMessage);
                alertDialog.setTitle(R.string.sAlertTitle);
                alertDialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.setCancelable(false);
                alertDialog.show();
            }
        } else {
            AppPreferences.openNetworkSettings(this);

        }
    }


    protected String getFeedbackUrlOrDefault() {
        return appConfig == null ? "nolink" : appConfig.getFeedbackUrlOrDefault();
    }

    /**
     * Applies only with bits 1 and 4096 and an existing AdManager. It resolves consent, marks the
     * user premium, disables ads and then grants consent unconditionally.
     */
    protected void applyPremiumSettings() {
        if (hasFeature(1) && hasFeature(4096)) {
            if (adManager != null) {
                adManager.setConsentResolved(true);
                adManager.setPremium(true);
                adManager.disableAds(getAdPlacementType());
                onConsentGranted();
            }
        }
    }

    protected String getTermsUrl() {
        return appConfig == null ? "nolink" : appConfig.getTermsUrl();
    }

    /**
     * Same steps as applyPremiumSettings, but onConsentGranted runs only if AdManager does not
     * report ads as disabled after disableAds.
     */
    protected void applyPromoSettings() {
        if (hasFeature(1) && hasFeature(4096)) {
            if (adManager != null) {
                adManager.setConsentResolved(true);
                adManager.setPremium(true);
                adManager.disableAds(getAdPlacementType());

                if (!adManager.isAdsDisabled()) {
                    onConsentGranted();
                }
            }
        }
    }

    /*----------------------------------*/

    protected boolean isAdsSuppressed() {
        // Hook; when true, fallback banner images stay hidden on every path that checks it.
        return false;
    }

    /*-----------------------UTILITY-----------------------------------*/

    protected void dismissLoader() {
        // Dismiss exceptions are ignored, and the field is cleared whether or not the dialog was
        // showing, so the next showLoader creates a new one.
        if (loaderDialog != null) {
            if (loaderDialog.isShowing()) {
                try {
                    loaderDialog.dismiss();
                } catch (Exception excp) {
                }
            }
            loaderDialog = null;
        }

    }

    /**
     * The click is logged with bit 2048 even when billing was not initialised and no purchase
     * starts.
     */
    protected void purchasePremium() {
        if (billingManager != null) {
            billingManager.prepare();
            billingManager.purchasePaid(this);
        }
        if (hasFeature(2048)) {
            Analytics.getInstance(this).sendEvent("Premium", "PAID", "clicked", 1L);
        }
    }

    /**
     * Needs bit 1. Non-premium, non-ad-free users get a fresh AdView when the banner config names
     * network "AM"; others get an emptied holder and a hidden image.
     */
    protected void refreshBannerAd() {
        Log.d("Applib BaseActivity ", "initAdBanner: 1");
        if (!hasFeature(1)) {
            return;
        }
        RelativeLayout holder = findViewById(R.id.adHolder);
        bannerView = findViewById(R.id.ad_banner);
        if (bannerView != null) {
            bannerView.setImageResource(getAdLayoutRes());
        }
        if (!isPremiumUser() && !AppPreferences.isAdFree(getApplicationContext())) {
            AdConfig adNetworkConfig = getBannerAdConfig();
            if (holder != null && adNetworkConfig.network.equals("AM")) {
                loadBannerAd(holder, adNetworkConfig.unitId);
            }
            if (bannerView != null) {
                bannerView.setOnClickListener(createAdClickListener());
            }
        } else {
            if (holder != null && holder.getChildCount() > 0) {
                holder.removeAllViews();
            }
            if (bannerView != null) {
                bannerView.setVisibility(View.GONE);
            }
        }

        // Suppression is checked last, so it overrides the image visibility set above.
        if (isAdsSuppressed() && bannerView != null) {
            bannerView.setVisibility(View.GONE);
        }
    }


    public void sendFeedback() {
        // Passes the app label together with the config-derived share text, feedback URL and help
        // email.
        AppPreferences.sendFeedback(this, this.getAppLabel(), this.getShareText(), this.getFeedbackUrl(), this.getHelpEmail());
    }

    protected void startPurchaseCheck() {
        // Billing is created only at session level 0; at other levels every billing path stays
        // inactive.
        if (getSessionLevel() == 0) {
            initBilling();
        }
    }

    public void restartActivity() {
        // Zero transitions on both sides make the relaunch with the same intent appear seamless.
        finish();
        overridePendingTransition(0, 0);
        startActivity(getIntent());
        overridePendingTransition(0, 0);
    }

    /*----------------------------------*/

    /*-----------Managing AdConsent------*/
    protected void initConsent() {
        // The listener and AdManager are created only once, but attach runs on every call. That
        // lets setContentView call it repeatedly.
        if (adManager == null) {
            consentListener = new AdManager.AdManagerListener() {

                @Override
                public void onAccepted() {
                    onConsentAccepted();
                }

                @Override
                public void onFlowFinished() {
                    refreshBannerAd();
                    onConsentFlowFinished();
                }

                @Override
                public void onLoaderDismissRequested() {
                    // Loader calls are posted to the UI thread, as dialogs require, whichever
                    // thread the callback comes from.
                    runOnUiThread(
                            () -> { dismissLoaderSafely();}
                    );
                }

                @Override
                public void onLoaderRequested() {
                    runOnUiThread(
                            () -> {showLoaderSafely();}
                    );
                }

                private void showLoaderSafely() {
                    showLoader();
                }

                private void dismissLoaderSafely() {
                    dismissLoader();
                }

                @Override
                public void onPurchaseRequested() {
                    // A purchase request replaces the pending consent retry with the remove-ads
                    // flow.
                    consentPending = false;
                    handlePurchaseRequest();
                }

                @Override
                public void onDismissed(boolean hard) {
                    // A soft dismissal leaves consent pending for onResume to retry; a hard one
                    // marks consent resolved.
                    onConsentDismissed();
                    if (!hard) {
                        consentPending = true;
                    } else {
                        if (adManager != null) {
                            adManager.setConsentResolved(true);
                        }
                    }
                }

                @Override
                public void onDialogFinished(boolean regardless) {
                    // With regardless=true the grant is deferred. If onStart already ran it
                    // happens now; otherwise onStart applies it. A 3000 ms safety circuit grants
                    // anyway if neither has.
                    if (regardless) {
                        consentFinishedDelayed = true;
                        if (createFinished) {
                            onConsentGranted();
                            consentHandled = true;
                        }
                        new Handler().postDelayed(() -> runSafetyCircuit(), 3000);
                    } else {
                        // With regardless=false consent is resolved and granted at once.
                        consentFinishedDelayed = false;
                        adManager.setConsentResolved(true);
                        onConsentGranted();
                        consentHandled = true;
                    }
                    Log.d("Applib 268","onConsentDialogFinish: isConsentDialogFinishedDelayed = " + consentFinishedDelayed);

                    // AdManager ads set up after a banner failure were hidden until consent; they
                    // are reattached and shown now.
                    if (bannerShown) {
                        adManager.setupAds(BaseAdActivity.this, getAdPlacementType());
                        adManager.setAdsVisibility(View.VISIBLE);
                    }
                    // A changed ad config loads the banner again.
                    if (adManager.isConfigUpdated()) {
                        refreshBannerAd();
                    }
                }

                private void runSafetyCircuit() {
                    // Grants only if no other path set consentHandled during the 3000 ms wait.
                    if (!consentHandled) {
                        adManager.setConsentResolved(true);
                        onConsentGranted();
                        consentHandled = true;
                    }
                    Log.d("Applib 268","onConsentDialogFinish: safety circuit: onConsentDialogFinishCalled = " + consentHandled);
                }
            };

            // analytics is assigned in onStart, so it is still null when consent starts from
            // setContentView during onCreate.
            adManager = new AdManager(this, analytics, consentListener, getConsentDebugOptions(), getConsentOptions());
        }
        adManager.attach(this);

    }

    /**
     * Lets the adapter redraw one item, for example 1100 after remove-ads is bought.
     */
    protected void notifyMenuItem(int itemId) {
        if (menuAdapter != null) {
            menuAdapter.updateItem(itemId);
        }
    }

    protected void setStartMode(int mode) {
        activityMode = mode;
    }

    protected void setupDrawer() {
        // Needs R.id.drawerLayout in the layout. Bit 1024 unlocks the drawer and builds its
        // contents; without it the drawer is locked closed.
        drawerLayout = findViewById(R.id.drawerLayout);
        if (hasFeature(1024)) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            drawerImage = findViewById(R.id.drawerImage);
            // With bit 1, the ad holder is made INVISIBLE while the drawer is open, keeping its
            // space, and visible again when closed; ad-free and premium users are skipped.
            if (hasFeature(1)) {
                // setupDrawer runs again from the update callback, so the previous listener is
                // removed first.
                if (drawerListener != null) {
                    drawerLayout.removeDrawerListener(drawerListener);
                }
                drawerListener = new DrawerLayout.SimpleDrawerListener() {


                    @Override
                    public void onDrawerClosed(View drawerView) {
                        if(!AppPreferences.isAdFree(getApplicationContext()) && !AppPreferences.isPremium(getApplicationContext())) {
                            View adHolder = findViewById(R.id.adHolder);
                            if (adHolder == null) {
                                if (getAdContainerView() == null)
                                    return;
                                else
                                    adHolder = getAdContainerView();
                            }
                            adHolder.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onDrawerOpened(View drawerView) {
                        if(!AppPreferences.isAdFree(getApplicationContext()) && !AppPreferences.isPremium(getApplicationContext())) {
                            View adHolder = findViewById(R.id.adHolder);
                            if (adHolder == null) {
                                if (getAdContainerView() == null)
                                    return;
                                else
                                    adHolder = getAdContainerView();
                            }
                            adHolder.setVisibility(View.INVISIBLE);
                        }
                    }

                };
                drawerLayout.addDrawerListener(drawerListener);
            }

            ListView drawerList = findViewById(R.id.leftDrawer);

            // Draw footer
            footerView = findViewById(R.id.drawerFooter);
            // Uses a footer already in the layout. Otherwise it inflates one only if the list has
            // none, and if the list already has a footer it looks up the updater footer id.
            if (footerView == null && drawerList.getFooterViewsCount() == 0) {
                footerView = getLayoutInflater().inflate(R.layout.drawer_footer_layout, drawerList, false);
                drawerList.addFooterView(footerView);
            } else if (footerView == null) {
                footerView = findViewById(R.id.drawerFooterWithUpdater);
            }

            if (footerView != null) {
                View rate_footer = findViewById(R.id.drawerRate);
                if (rate_footer != null) {
                    rate_footer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openRateLink();
                        }
                    });
                }
            }

            /*-----------Creating drawer header-------*/
            if (sideMenuHeader == null) {
                View headerView = getLayoutInflater().inflate(R.layout.drawer_header_layout, drawerList, false);
                if (headerView != null) {
                    sideMenuHeader = new SideMenuHeaderViews();
                    sideMenuHeader.root = headerView.findViewById(R.id.drawerHeader);
                    sideMenuHeader.title = headerView.findViewById(R.id.headerDesc);
                    sideMenuHeader.image = headerView.findViewById(R.id.headerImage);
                }

                if (drawerList.getHeaderViewsCount() == 0) {
                    drawerList.addHeaderView(headerView);
                }
            }
            //Customization drawer header
            SideMenuHeaderModel sideMenuHeaderModel = buildSideMenuHeader();
            if (sideMenuHeaderModel != null) {
                applySideMenuHeader(sideMenuHeaderModel);
            }

            // A new adapter is built on each call, so the menu reflects the current purchase and
            // update state.
            menuAdapter = createMenuAdapter();
            drawerList.setAdapter(menuAdapter);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    protected boolean showInterstitialAd(int feature, boolean showLoader, AdListener listener) {
        // Uses the default trigger id "APPLIB_INTERSTITIAL_TRIGGER".
        return showInterstitialOnTrigger(feature, showLoader, "APPLIB_INTERSTITIAL_TRIGGER", listener);
    }

    protected void shareApp() {
        // Clearing expectingResult keeps the sound playing while the share screen is open.
        expectingResult = false;
        AppPreferences.share(this, getAnalyticsCategory(), getFeedbackUrl(), getFeedbackUrlOrDefault(), getShareUrl(), getTermsUrl());
    }

    protected boolean showInterstitialOnTrigger(int feature, boolean showLoader, String firebaseTriggerId, AdListener listener) {
        // AppPreferences decides whether the trigger is active for this feature value. The return
        // value only says whether a load was started, using the current adTimeout.
        if (AppPreferences.isTriggerActive(getApplicationContext(), firebaseTriggerId, feature)) {
            return requestInterstitial(showLoader, listener, adTimeout);
        }
        return false;
    }

    protected void onRewardGranted() {
        // Refreshes the remove-ads item and then applies the same consent and ad changes as
        // applyPromoSettings.
        notifyMenuItem(1100);
        if (hasFeature(1) && hasFeature(4096)) {
            if (adManager != null) {
                adManager.setConsentResolved(true);
                adManager.setPremium(true);
                adManager.disableAds(getAdPlacementType());

                if (!adManager.isAdsDisabled()) {
                    onConsentGranted();
                }
            }
        }
    }

    protected boolean showInterstitial(boolean showLoader) {
        // Shows an interstitial without a delegate, using the current adTimeout.
        return requestInterstitial(showLoader, null, adTimeout);
    }

    protected void openSettings() {
        // expectingResult is cleared so the sound keeps playing while settings are open.
        expectingResult = false;
        AppPreferences.openNetworkSettings(this);
    }

    protected boolean requestInterstitial(boolean showLoader, final AdListener delegate, long timeout) {
        // Returns false for premium users or when offline. true means a load was scheduled, not
        // that an ad was shown.
        if (AppPreferences.isPremium(getApplicationContext())) {
            return false;
        }
        if (!isOnline()) {
            return false;
        }
        adTimeout = timeout;
        // Timeout guard: when it fires it always closes the loader, and it reports code 7864 only
        // if nothing loaded or failed in time. Example: timeout 10000 and a load at 4000 ms means
        // the ad shows at 4100 ms and this runnable only closes the loader.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //stop loader
                dismissLoader();
                if (delegate != null && !interstitialLoaded) {
                    delegate.onAdFailedToLoad(new LoadAdError(7864, "Timeout on loading ads", "com.rennenia.applib", null, null));
                }
            }
        }, timeout);
        if (showLoader) {
            showLoader();
        }
        // The timestamp and flag are reset before the load is posted, so the wrapper measures
        // elapsed time from this request.
        adRequestTime = System.currentTimeMillis();
        interstitialLoaded = false;

        // Loading is posted to run after the current message, once the loader is up; networks
        // other than "AM" load nothing and end with the timeout.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                AdConfig adNetworkConfig = getAdNetworkConfig();
                if (adNetworkConfig.network.equals("AM")) {
                    loadInterstitial(adNetworkConfig.unitId, delegate);
                }
            }
        });
        return true;
    }

    protected boolean shouldShowExitToast() {
        // Hook; when true, back needs two presses within 2000 ms unless the exit dialog applies.
        return false;
    }

    protected void showInterstitialDialog(final AdListener listener) {
        // Both confirming and pressing back report onAdClosed, so the caller continues either way.
        new ExitAdDialog(this) {
            @Override
            public void onExitConfirmed() {
                if (listener != null) {
                    listener.onAdClosed();
                }
            }

            @Override
            public void onBackPressed() {
                super.onBackPressed();
                if (listener != null) {
                    listener.onAdClosed();
                }
            }
        }.show();
    }

    protected final boolean isInterstitialEnabled() {
        // Example: features 6 gives 6 & 2 == 2, so interstitials are on for non-premium users.
        return (features & 2) == 2 && !isPremiumUser();
    }

    protected void showConsentIfNeeded() {
        // The form is shown only if AdManager has not shown it yet; otherwise consent is granted
        // right away.
        initConsent();
        if (adManager != null) {
            if (!getConsentManager().dialogShowed) {
                adManager.showConsentForm();
            } else {
                adManager.setConsentResolved(true);
                onConsentGranted();
                consentHandled = true;
                Log.d("Applib 268", "showConsentForm: getConsentManager().dialogShowed = " + getConsentManager().dialogShowed);
            }
        }
    }

    protected String getAnalyticsCategory() {
        return appConfig == null ? "Appmaker" : appConfig.getAnalyticsCategory();
    }

    protected boolean isPremiumUser() {
        return AppPreferences.isPremium(getApplicationContext());
    }

    protected void showPrivacyForm() {
        // Same flow as showConsentIfNeeded, but with AdManager's privacy form.
        initConsent();
        if (adManager != null) {
            if (!getConsentManager().dialogShowed) {
                adManager.showPrivacyForm();
            } else {
                adManager.setConsentResolved(true);
                onConsentGranted();
                consentHandled = true;
                Log.d("Applib 274", "showConsentForm: getConsentManager().dialogShowed = " + getConsentManager().dialogShowed);
            }
        }
    }

    /*--------------------------------*/

    protected void queryBillingOnLaunch() {
        // Called from onStart with bit 4 and during the consent launch sequence; only queries when
        // online and at session level 0.
        if (isOnline() && getSessionLevel() == 0) {
            queryBilling();
        }
    }

    protected final boolean isRecomEnabled() {
        // Needs bit 128 in featureFlags and bit 1 in the features mask.
        return hasFeature(128) && (features & 1) == 1;
    }

    protected void showLoader() {
        Log.d("Applib 268","showLoader");
        // Returns early while a loader is showing, so nested requests do not stack dialogs.
        if (loaderDialog != null && loaderDialog.isShowing()) {
            return;
        }
        Log.d("Applib 268","showLoader pdialog");
        // Transparent, full-screen and non-cancelable, so only dismissLoader removes it.
        loaderDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        loaderDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        loaderDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loaderDialog.setCancelable(false);
        loaderDialog.setContentView(R.layout.loader);
        loaderDialog.show();
    }

    /*---------------------------------*/

    protected void stopBillingSync() {
        // Billing is released only at session level 0, the same level at which it is created.
        if (getSessionLevel() == 0) {
            releaseBilling();
        }
    }

    protected void handleRemoveAds() {
        // Offline opens settings and premium users get an information alert; otherwise the
        // purchase starts only at session level 0.
        if (!isOnline()) {
            openSettings();
        } else if (AppPreferences.isPremium(getApplicationContext())) {
            AlertDialog alert = new AlertDialog.Builder(this).create();
            alert.setTitle(R.string.sadsTitle);
            alert.setMessage(getResources().getString(R.string.sadsMessage));
            alert.show();
        } else {
            if (getSessionLevel() == 0) {
                purchaseRemoveAds();
            }
        }
    }

    /**
     * Checks whether the given feature flags are set.
     *
     * @param feature bitmask
     * @return true if feature flag is set
     */
    protected boolean hasFeature(int feature) {
        // Every bit in the argument must be set. Example: featureFlags 4097 (4096 | 1) gives
        // hasFeature(4096) true and hasFeature(4098) false, because bit 2 is missing;
        // hasFeature(0) is true.
        return (featureFlags & feature) == feature;
    }

    /*---------------------------------*/

    /**
     * Use to enable feature
     *
     * @param feature bitmask
     */
    protected void enableFeature(int feature) {
        // Bits can only be added; nothing in this class clears them.
        this.featureFlags |= feature;
    }

    /*---------------------------------*/

    protected boolean scheduleRemoteSync() {
        // Returns true only when a new fetch started; it returns false when offline or when a
        // fetch is already running.
        if (AppPreferences.isOnline(this)) {
            if (!RemoteConfigFetcher.isRunning()) {
                new RemoteConfigFetcher(getSessionLevel()).execute(new Context[]{this});
                return true;
            }
        }
        return false;
    }

    /*---------------------------------*/

    protected boolean supportsStartupAd() {
        // Hook; it also gates the in-app update check and menu item 900.
        return true;
    }

    /*---------------------------------*/

    protected boolean isOnline() {
        return AppPreferences.isOnline(getApplicationContext());
    }

    /*----------------------------------*/
    protected void closeDrawer() {
        // Safe to call before setupDrawer; it does nothing while drawerLayout is null.
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(Gravity.START);
        }
    }

    protected final boolean isAdsConsentRequired() {
        // Needs bit 256 in featureFlags and bit 8 in features; setupActivity uses it to choose the
        // splash launch path.
        return hasFeature(256) && (features & 8) == 8;
    }

    /*----------------------------------*/

    protected AdListener wrapInterstitialListener(final AdListener appListener, final long adTimeout) {
        // The adTimeout parameter is the delay before showing and shadows the field, while
        // BaseAdActivity.this.adTimeout is the request timeout. A load after the timeout is routed
        // to onAdFailedToLoad, which then ignores it, because the timeout runnable has already
        // reported.
        return new AdListener() {
            @Override
            public void onAdLoaded() {
                // Set before the time check, so even a late load stops the timeout runnable from
                // reporting twice.
                interstitialLoaded = true;
                if (System.currentTimeMillis() - adRequestTime < BaseAdActivity.this.adTimeout) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (interstitialAd != null) {
                                interstitialAd.show(BaseAdActivity.this);
                            }

                        }
                    }, adTimeout);
                    if (appListener != null) {
                        appListener.onAdLoaded();
                    }
                } else {
                    Log.w("Ads Failed", "timeout: " + BaseAdActivity.this.adTimeout);
                    onAdFailedToLoad(new LoadAdError(7864, "Timeout on loading ads", "com.rennenia.applib", null, null));
                }
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                if (appListener != null) {
                    appListener.onAdOpened();
                }
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                if (appListener != null) {
                    appListener.onAdClicked();
                }
            }

            @Override
            public void onAdClosed() {
                BaseAdActivity.logWarning("Interstitial Closed");
                if (appListener != null) {
                    appListener.onAdClosed();
                }
                // Closing the ad also clears the loader, in case it is still showing.
                dismissLoader();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // Only failures within the timeout are acted on, and interstitialLoaded is set so
                // the timeout runnable does not report a second failure.
                if (System.currentTimeMillis() - adRequestTime < BaseAdActivity.this.adTimeout) {
                    interstitialLoaded = true;
                    BaseAdActivity.logWarning("Interstitial Failed To Load ErrocCode:" + loadAdError.getCode());
                    //stop loader
                    dismissLoader();
                    // When AdManager has an ad available, the exit dialog is shown instead. The
                    // delegate gets code 7865 with the original message, so it can tell this case
                    // from a plain failure.
                    if((hasFeature(4096) || hasFeature(8192) || hasFeature(16384))
                            && adManager!=null && adManager.isAdAvailable()) {
                        showInterstitialDialog(appListener);
                        if (appListener != null) {
                            appListener.onAdFailedToLoad(new LoadAdError(7865, loadAdError.getMessage(), loadAdError.getDomain(), loadAdError.getCause(), loadAdError.getResponseInfo()));
                        }
                    }
                    else {
                        if (appListener != null)
                            appListener.onAdFailedToLoad(loadAdError);
                    }
                }
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
                if (appListener != null) {
                    appListener.onAdImpression();
                }
            }
        };
    }

    /**
     * Hook for the banner request; by default it is the same plain request as interstitials.
     */
    protected AdRequest buildAdRequest() {
        return createDefaultRequest();
    }

    protected void logDebug(String message) {
        if (debugLogging) {
            Log.d("Applib BaseActivity ", message);
        }
    }

    /*---------------------------------*/
    protected MenuItem createMenuItemWithFlag(int icon, int text, boolean vector) {
        // The vector flag is passed through to MenuItem.
        return new MenuItem.MenuItemBuilder(this, icon, text).setVector(vector).build();

    }

    protected MenuItem createMenuItem(int icon, int text) {
        return createMenuItemWithFlag(icon, text, false);
    }

    protected void showToast(String message, int length) {
        Toast.makeText(this, message, length).show();
    }

    /*---------------------------------*/

    public void reloadApplication() {
        ((BaseApplication) getApplication()).reload();
    }

    /*---------------------------------*/

    /**
     * Methods used to instantiate billing purchase result listeners.
     *
     * @param product - purchased product
     */
    protected void onPromoPurchaseResult(ProductDetails product) {

    }

    protected MenuAdapter createMenuAdapter() {
        // Clicks run the adapter's own handling first and then handleMenuSelection.
        return new MenuAdapter(this, buildMenuItems()) {

            @Override
            public void onItemClicked(int i) {
                super.onItemClicked(i);
                BaseAdActivity.this.handleMenuSelection(i);
            }

        };
    }

    protected void onPaidPurchaseResult(ProductDetails product) {
    }

    protected AdRequest createDefaultRequest() {
        return new AdRequest.Builder().build();
    }

   /*---------------------------------*/

    protected void onBasePurchaseResult(ProductDetails product) {

    }

    /*---------------------------------*/

    protected void openRateLink() {
        // Opens the store_addr resource, not getRateUrl. onRateLinkOpened runs only if the
        // activity started; offline opens settings with the sound kept.
        if (isOnline()) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.store_addr))));
                onRateLinkOpened();
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.tStoreInfo, Toast.LENGTH_LONG).show();
            }
        } else {
            BaseAdActivity.this.expectingResult = false;
            BaseAdActivity.this.openSettings();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded to billing only at session level 0, with billing created and
        // non-null data.
        if (!(getSessionLevel() != 0 || billingManager == null || data == null)) {
            billingManager.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {

        // With bit 4096 and consent debug options set, back does nothing until consent is given.
        if (hasFeature(4096)) {
            if(adManager != null) {
                if (!adManager.isConsentGiven() && getConsentDebugOptions() != null)
                    return;
            }
        }

        if (!ready) {
            return;
        }
        // Steps run in order: an open drawer is closed, then the exit dialog is tried, then the
        // toast. Example with the toast enabled: a press at t shows the toast, a press before
        // t+2000 exits, and a press after that shows the toast again.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            closeDrawer();
            return;
        }

        if (shouldShowExitDialog()) {
            new ExitAdDialog(this) {

                @Override
                public void onExitConfirmed() {
                    BaseAdActivity.this.finish();
                }
            }.show();
        } else if (shouldShowExitToast() && System.currentTimeMillis() - lastBackPressTime >= 2000) {
            lastBackPressTime = System.currentTimeMillis();
            showToast(getString(R.string.sdxZPressAgainToExit), Toast.LENGTH_SHORT);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Lets AppConfigHelper apply the new configuration to the application.
        AppConfigHelper.applyConfiguration(getApplication(), configuration);
    }


    @Override
    protected void onDestroy() {

        // The receiver exists only once registerActionReceiver has run, which can be delayed on
        // the launch paths.
        if (actionReceiver != null) {
            unregisterReceiver(actionReceiver);
        }

        if (expectingResult) {
            AppPreferences.stopSound();
        }
        if (hasFeature(4096) || hasFeature(8192) || hasFeature(16384)) {
            if (adManager != null) {
                adManager.destroy();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Ads pause only with bit 1; sound stops unless an external screen was opened on purpose.
        if (hasFeature(1)) {
            pauseAds();
        }
        if (expectingResult) {
            AppPreferences.stopSound();
            logDebug("onStop - Sound");
        }
        super.onPause();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The update check deferred by setupActivity runs once, after the activity is visible.
        if (pendingUpdateCheck) {
            pendingUpdateCheck = false;
            scheduleUpdateCheck();
        }
    }

    @Override
    protected void onRestart() {
        // Coming back from an external screen restores normal sound stopping.
        expectingResult = true;
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hasFeature(1)) {
            resumeAds();
            if (hasFeature(4096)) {
                // The consent retry is skipped only for users who are both ad-free and premium,
                // and only runs if a soft dismissal left it pending and the form has not been
                // shown.
                if (!AppPreferences.isAdFree(getApplicationContext()) || !AppPreferences.isPremium(getApplicationContext())) {
                    if (consentPending && !getConsentManager().dialogShowed) {
                        showConsentIfNeeded();
                        onAdsReady();
                        consentPending = false;
                    }
                }

            }
        }
        if (windowFocused) {
            AppPreferences.resumeSound(this);
        }
        // Reset last, so a screen opened during this resume does not keep its earlier exemption.
        expectingResult = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    @Override
    protected void onStart() {
        // The billing query runs before the mask refresh, on every start.
        if (hasFeature(4)) {
            queryBillingOnLaunch();
        }
        expectingResult = true;
        if (AppPreferences.isAnalyticsEnabled(this, true)) {
            analytics = Analytics.getInstance(this);
        }
        super.onStart();
        // The mask is read again on each start, so preference changes made while stopped take
        // effect.
        features = getPrefs().getInt("Feat", defaultFeatures);
        if (isRecomEnabled() && isOnline()) {
            new RecomLoader(this).load();
        }

        // The deferred grant from onDialogFinished is applied here, unless the safety circuit has
        // already given it, at most once per instance, because createFinished is never reset.
        if (hasFeature(4096)) {
            if (!createFinished) {
                if (consentFinishedDelayed && !consentHandled) {
                    adManager.setConsentResolved(true);
                    onConsentGranted();
                    consentHandled = true;
                    Log.d("Applib 268","onStart: isConsentDialogFinishedDelayed= " + consentFinishedDelayed);
                }
                Log.d("Applib 268","onStart: isOnCreateFinished = " + createFinished);
                createFinished = true;
            }
        }
    }

    @Override
    protected void onStop() {
        // Billing is released on each stop when bit 4 is set.
        if (hasFeature(4)) {
            stopBillingSync();
        }

        if (expectingResult) {
            AppPreferences.stopSound();
            logDebug("onStop - Sound");
        }
        if (analytics != null) {
            // If the user has turned analytics off since the instance was obtained, a final event
            // records that.
            boolean enabled = AppPreferences.isAnalyticsEnabled(this, true);
            if (!enabled) {
                analytics.sendEvent("ui_action", "AnalyticsOFF", "TurnedOFF", 0L);
            }
        }

        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Focus is recorded for onResume, and sound resumes whenever focus returns.
        windowFocused = hasFocus;
        if (hasFocus) {
            AppPreferences.resumeSound(this);
        }
        super.onWindowFocusChanged(hasFocus);
    }




    /*--------------------------------*/

    protected void handlePurchaseRequest() {
        // Default purchase for the consent flow is the remove-ads purchase.
        handleRemoveAds();
    }


    public int getThemeId() {
        // Falls back to the app icon resource id when no config is loaded.
        return appConfig == null ? R.drawable.app_icon : appConfig.getThemeId();
    }

    protected void onConsentGranted() {}

    protected String getShareUrl() {
        return appConfig == null ? "nolink" : appConfig.getShareUrl();
    }

    protected void onConsentAccepted() {
    }

    @Override
    public void setContentView(int layoutResID) {
        // Content goes into contentRoot rather than the window, so setupActivity must run first.
        // Each variant reruns setupAdsForLayout for the new views.
        ViewGroup group = (ViewGroup) contentRoot;
        group.removeAllViewsInLayout();
        getLayoutInflater().inflate(layoutResID, group, true);
        setupAdsForLayout();
    }

    @Override
    public void setContentView(View view) {
        ViewGroup group = (ViewGroup) contentRoot;
        group.removeAllViews();
        group.addView(view);
        setupAdsForLayout();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        ViewGroup group = (ViewGroup) contentRoot;
        group.removeAllViews();
        group.addView(view, params);
        setupAdsForLayout();
    }

    protected byte getSessionLevel() {
        // Session level 0 enables billing, and levels below 2 allow remote sync; with no config
        // the level is 0.
        return appConfig == null ? (byte) 0 : appConfig.getSessionLevel();
    }

    protected void onConsentDismissed() {
    }

    public String getAppLabel() {
        ApplicationInfo applicationInfo = getApplicationInfo();
        // A labelRes of 0 means the label is not a resource, so the non-localized label is used.
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : getString(stringId);
    }

    protected void onConsentFlowFinished() {
    }

    protected void onAdsReady() {
    }

    protected AdConfig getBannerAdConfig() {
        // Fallback banner config on network "AM" with the current adTimeout, used when no config
        // is loaded.
        return appConfig == null ? new AdConfig("AM", "BN", "0", adTimeout) : appConfig.getBannerAdConfig();
    }

    protected void initActivityWithFeature(Bundle savedInstanceState, int features) {
        // Keeps start mode 1 and replaces only the feature bits.
        initActivity(savedInstanceState, features, 1);
    }

    protected int getAdLayoutRes() {
        // Image resource for the fallback banner; refreshBannerAd and setupAdsForLayout both use
        // it.
        return appConfig == null ? R.drawable.ad_banner : appConfig.getAdLayoutRes();
    }

    protected void initActivity(Bundle savedInstanceState, int features, int startMode) {
        // Passes the current defaultFeatures field through; setupActivity then stores it as the
        // fallback for "Feat".
        setupActivity(savedInstanceState, features, startMode, defaultFeatures);
    }

    protected AdManager.AdPlacement getAdPlacementType() {
        // Placement passed to every AdManager call in this class.
        return AdManager.AdPlacement.BANNER_ROTATING;
    }

    protected void setupActivity(Bundle savedInstanceState, int features, int startMode, int defFeatures){
        // super.onCreate runs first. handler and appConfig are set before anything posts or reads
        // config, and contentRoot exists before any subclass setContentView.
        super.onCreate(savedInstanceState);

        ready = false;
        featureFlags = features;
        defaultFeatures = defFeatures;
        handler = new Handler();
        this.features = getPrefs().getInt("Feat", defaultFeatures);

        setStartMode(startMode);
        appConfig = AppConfig.load(getApplicationContext());
        super.setContentView(R.layout.base_content);
        contentRoot = findViewById(R.id.contentRoot);
        Intent intent = getIntent();


        // Only launcher intents get the splash sequence; other starts show content at once and
        // defer the update check to onPostResume.
        if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
            if (isAdsConsentRequired()) {
                // Splash-ad timeline: fade-in over 300 ms; at 600 ms the ad loads without
                // auto-show and the receiver registers; at 3000 ms showStartupAd runs.
                if (isSplashAdEnabled()) {
                    AlphaAnimation anim = new AlphaAnimation(0, 1);
                    anim.setDuration(300);
                    anim.setFillAfter(true);
                    findViewById(R.id.splash_ad).startAnimation(anim);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadStartupAd(false);
                            registerActionReceiver();
                            queryBillingOnLaunch();
                        }
                    }, 600);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showStartupAd();
                        }
                    }, 3000);
                } else {
                    // Without the splash ad the logo animation plays, and its end schedules the
                    // update check; the receiver and billing start at 300 ms.
                    AnimationSet animation = (AnimationSet) AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.main_logo);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation anim) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation anim) {
                        }

                        @Override
                        public void onAnimationEnd(Animation anim) {
                            scheduleUpdateCheck();
                        }
                    });
                    findViewById(R.id.splash_ad).startAnimation(animation);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            registerActionReceiver();
                            queryBillingOnLaunch();
                        }
                    }, 300);
                }
                // On both consent paths the content is revealed and back presses are enabled at
                // 3700 ms.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        contentRoot.setVisibility(View.VISIBLE);
                        ready = true;
                    }
                }, 3700);

            } else {

                // With the splash ad, showStartupAd schedules the update check; without it
                // onPostResume does.
                if (isSplashAdEnabled()) {
                    loadStartupAd(true);
                } else {
                    pendingUpdateCheck = true;
                }
                contentRoot.setVisibility(View.VISIBLE);
                registerActionReceiver();
                ready = true;
            }

        } else {
            contentRoot.setVisibility(View.VISIBLE);
            registerActionReceiver();
            ready = true;
            pendingUpdateCheck = true;
        }

        if (hasFeature(2048)) {
            // Logs an entry event on each setup when bit 2048 is set.
            Analytics.getInstance(this).sendEvent("Premium", "Enter", "Entered", 1L);
        }
        if (hasFeature(32768) && supportsStartupAd()) {
            // The update result rebuilds the drawer so menu item 900 matches the update state.
            InAppUpdater.getInstance().checkForUpdate(this, new InAppUpdater.UpdateCallback() {
                @Override
                public void onUpdateInfo(boolean updateAvailable, int availabilityStatus) {
                    setupDrawer();//refresh drawer
                }
            });
        }
    }


    protected View.OnClickListener createAdClickListener() {
        // With a loaded AdView, a click on the image only opens network settings when offline.
        // Otherwise it opens the rate URL when online and settings when offline.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adLoaded) {
                    if (!AppPreferences.isOnline(BaseAdActivity.this.getApplicationContext())) {
                        expectingResult = false;
                        AppPreferences.openNetworkSettings(BaseAdActivity.this);
                    }

                } else {
                    Intent intent;
                    if (AppPreferences.isOnline(BaseAdActivity.this.getApplicationContext())) {
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(getRateUrl()));
                        startActivity(intent);
                    } else {
                        AppPreferences.openNetworkSettings(BaseAdActivity.this);
                    }
                }
            }
        };
    }

    /**
     * Inner receiver that acts on this activity: it routes purchase, share and rate actions to
     * their handlers, finishes on either close request, and rereads the features mask when the
     * config update arrives.
     */
    public class ActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "com.rennenia.applib.activity.AlertActivity.BUY_ADBLOCK":
                    handleRemoveAds();
                    break;
                case "SHARE_SELECTED":
                    onShareSelected();
                    break;
                case "RATE_US_CLICKED":
                    onRateUsClicked();
                    break;
                case "com.rennenia.applib.activity.AlertActivity.FINISH_REQUEST":
                case "com.rennenia.applib.activity.AlertActivity.A4UCLOSING":
                    finish();
                    break;
                case "a4u_config_updated":
                    BaseAdActivity.this.features = BaseAdActivity.this.getPrefs().getInt("Feat", BaseAdActivity.this.defaultFeatures);
                    break;
            }
        }

    }

}

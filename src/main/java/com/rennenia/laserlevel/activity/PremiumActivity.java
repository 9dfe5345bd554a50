/*
 * Shows the upgrade screen, which offers a paid premium purchase and a free temporary premium
 * earned by watching an ad. Product details from the base class fill in the price button, and a
 * tap on that button starts the purchase. The watch-ad button loads a rewarded ad; if that fails
 * it tries an interstitial, and after that it shows an exit dialog or the consent form. Both
 * full-screen callbacks share their show timestamps with the dismiss checks, and
 * grantTemporaryPremium or applyPremiumSettings ends the screen with RESULT_OK. Two arrow buttons
 * page the scroll view and hide themselves at either end.
 */
package com.rennenia.laserlevel.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.ads.BaseAdActivity;
import com.exatools.laserlevel.R;
import com.rennenia.laserlevel.view.ScrollListener;
import com.rennenia.laserlevel.view.ScrollViewExt;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import consent.ConsentDebugOptions;
import consent.ConsentFormError;
import consent.ConsentFormFactory;
import dialogs.ExitAdDialog;
import core.Analytics;
import core.AppPreferences;
import helpers.AdManager;
import helpers.ProductDetails;

public class PremiumActivity extends BaseAdActivity implements View.OnClickListener, ScrollListener {

	private ProgressBar progressBar;
	private Button priceButton;
	private Button watchAdButton;
	private RelativeLayout priceButtonLayout;
	private ScrollViewExt scrollView;
	private Button arrowUpBtn;
	private Button arrowDownBtn;

	/**
	 * The rewarded ad's earned-reward listener sets this, and the dismiss callback reads it.
	 * Nothing resets it, so once earned it stays true for the life of this activity.
	 */
	private boolean rewardEarned = false;
	/**
	 * Created in onCreate and used only to hide the loader 500 ms after an ad's show call.
	 */
	private Handler handler;
	/**
	 * Taken when the rewarded ad appears on screen, so the dismiss callback can measure how long
	 * it stayed up.
	 */
	private long rewardedShowTime;
	/**
	 * Taken when the interstitial appears, for the same duration check on dismissal.
	 */
	private long interstitialShowTime;

	/**
	 * Attached to every loaded rewarded ad. On dismissal it decides whether to grant temporary
	 * premium, and if the ad cannot be shown it falls back to an interstitial.
	 */
	private final FullScreenContentCallback rewardedAdCallback = new FullScreenContentCallback() {
		@Override
		public void onAdDismissedFullScreenContent() {
			super.onAdDismissedFullScreenContent();
			// Grants when the reward was earned or the ad stayed up at least 3000 ms. For example,
			// shown at 10000 and dismissed at 12500 is 2500 ms, so without a reward nothing is
			// granted and the screen stays open.
			if (rewardEarned || (System.currentTimeMillis() - rewardedShowTime >= 3000)) {
				grantTemporaryPremium();
			}
		}

		@Override
		public void onAdFailedToShowFullScreenContent(AdError adError) {
			super.onAdFailedToShowFullScreenContent(adError);
			// If starting the interstitial load throws, the loader is dismissed so it does not
			// stay on screen.
			try {
				loadInterstitialAd();
			} catch (Exception e) {
				e.printStackTrace();
				dismissLoader();
			}
		}


		@Override
		public void onAdShowedFullScreenContent() {
			super.onAdShowedFullScreenContent();
			rewardedShowTime = System.currentTimeMillis();
		}
	};

	/**
	 * Attached to every loaded interstitial. Unlike the rewarded path there is no earned flag,
	 * only the 3000 ms display rule.
	 */
	private final FullScreenContentCallback interstitialAdCallback = new FullScreenContentCallback() {
		@Override
		public void onAdDismissedFullScreenContent() {

			super.onAdDismissedFullScreenContent();
			if (System.currentTimeMillis() - interstitialShowTime >= 3000) {
				grantTemporaryPremium();
			}
		}

		@Override
		public void onAdFailedToShowFullScreenContent(final AdError adError) {
			super.onAdFailedToShowFullScreenContent(adError);
			// An interstitial that cannot be shown still grants temporary premium at once.
			grantTemporaryPremium();
		}

		@Override
		public void onAdShowedFullScreenContent() {
			super.onAdShowedFullScreenContent();
			interstitialShowTime = System.currentTimeMillis();
		}
	};

	/**
	 * Builds the two-line watch-ad label. The bold span covers only the title, while the 0.6 size
	 * span starts at the title's end and so also covers the newline and the whole subtitle.
	 */
	private SpannableStringBuilder createWatchAdText() {
		String title = getString(R.string.watch_ad);
		String subtitle = getString(R.string.free_access);

		SpannableStringBuilder ssb = new SpannableStringBuilder();
		ssb.append(title);
		ssb.append("\n");
		ssb.append(subtitle);

		// Bold title
		ssb.setSpan(
				new StyleSpan(Typeface.BOLD),
				0,
				title.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
		);

		// Smaller font for the subtitle
		ssb.setSpan(
				new RelativeSizeSpan(0.6f),
				title.length(),
				ssb.length(),
				0
		);

		return ssb;
	}

	private void setupViews() {


		final TextView headlineTextView = findViewById(R.id.shop_upgrade_to_premium_tv);

		String firstPart = getString(R.string.upgrade_to_premium_version_1);
		String secondPart = getString(R.string.upgrade_to_premium_version_2);

		// Only the second part is bold. The span starts at the end of the first part, so it also
		// includes the joining space.
		SpannableStringBuilder ssb = new SpannableStringBuilder(firstPart + " " + secondPart);
		ssb.setSpan(
				new StyleSpan(Typeface.BOLD),
				firstPart.length(),
				(firstPart + " " + secondPart).length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
		);

		headlineTextView.setText(ssb);

		progressBar = findViewById(R.id.shop_progress_bar);
		// Tints the spinner white, and bringToFront keeps it drawn above the buttons it overlaps.
		progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		progressBar.bringToFront();


		priceButton = findViewById(R.id.shop_product_price_btn);
		// Passing null removes the button's transformation method, so the label is drawn exactly
		// as set, spans included.
		priceButton.setTransformationMethod(null);
		priceButtonLayout = findViewById(R.id.shop_product_price_btn_layout);

		watchAdButton = findViewById(R.id.shop_product_watch_ad_btn);
		watchAdButton.setTransformationMethod(null);
		watchAdButton.setText(createWatchAdText());

		priceButton.setOnClickListener(this);
		watchAdButton.setOnClickListener(this);

		findViewById(R.id.shop_close_btn).setOnClickListener(this::onCloseClicked);

		// Runs once after the first layout and removes itself first. It makes the price button and
		// its container as tall as the watch-ad button, whose height is only known after layout,
		// and then raises the progress bar again above the resized button.
		priceButtonLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				priceButtonLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) priceButtonLayout.getLayoutParams();
				linearParams.height = watchAdButton.getHeight();
				priceButtonLayout.setLayoutParams(linearParams);

				RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) priceButton.getLayoutParams();
				relativeParams.height = watchAdButton.getHeight();
				priceButton.setLayoutParams(relativeParams);

				progressBar.bringToFront();
			}
		});


		scrollView = findViewById(R.id.shop_scroll_view);
		scrollView.setScrollViewListener(this);
		arrowUpBtn = findViewById(R.id.shop_arrow_up_btn);
		arrowDownBtn = findViewById(R.id.shop_arrow_down_btn);
		arrowUpBtn.setOnClickListener(this);
		arrowDownBtn.setOnClickListener(this);

		// Also runs once. After layout it hides the down arrow when the content needs no
		// scrolling; for example, an 800 px view with 50 px padding at top and bottom fits content
		// up to 700 px.
		scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				boolean contentFitsOnScreen;
				int childHeight = findViewById(R.id.shop_scroll_content).getHeight();
				contentFitsOnScreen = scrollView.getHeight() >= childHeight + scrollView.getPaddingTop() + scrollView.getPaddingBottom();
				if (contentFitsOnScreen) {
					arrowDownBtn.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	private void onCloseClicked(final View view) {
		finish();
	}

	private static void dismissDialog(final DialogInterface dialog, final int id) {
		dialog.dismiss();
	}

	private void onConsentFormError(final ConsentFormError error) {

		showGdprErrorDialog();
	}

	@Override
	protected ConsentDebugOptions getConsentDebugOptions() {
		return ConsentFormFactory.create(this);
	}

	/**
	 * Adds to the base premium handling: it persists the premium flag, reports RESULT_OK to the
	 * caller and closes.
	 */
	@Override
	protected void applyPremiumSettings() {
		super.applyPremiumSettings();
		AppPreferences.setPremium(this, true);
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Swaps the spinner for the price button and shows the buy label with the product's price on a
	 * smaller second line.
	 */
	private void showProductDetails(final ProductDetails productDetails) {
		Log.d("Altimeter4", "obtainProductDetails");
		progressBar.setVisibility(View.GONE);
		priceButton.setVisibility(View.VISIBLE);
		String price = productDetails.getPrice();
		// Splits at every boundary between a digit and a non-digit, so "4,99 €" becomes "4", ",",
		// "99" and " €".
		String[] strings = price.split("(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)");
		for (int i = 0; i < strings.length; i++) {
			// Removing all whitespace leaves the joining loop below as the only place that decides
			// spacing.
			strings[i] = strings[i].replaceAll("\\s+", "");
		}
		price = "";
		for (int i = 0; i < strings.length; i++) {
			if (i == 0) {
				price += strings[i];
				continue;
			}
			// Rejoins with no space before a comma or period, and no space after one (the check on
			// the built string catches the piece that follows it). Everything else gets one space.
			// Tracing "4,99 €" gives "4,", then "4,99", then "4,99 €".
			if (strings[i].equalsIgnoreCase(",")
					|| strings[i].equalsIgnoreCase(".")
					|| price.indexOf(".") == price.length() - 1
					|| price.indexOf(",") == price.length() - 1
					|| price.lastIndexOf(" ") == price.length() - 1) {
				price += strings[i];
				continue;
			}
			price += " " + strings[i];
		}
		String line1 = getString(R.string.buy_premium);
		String line2 = "(" + price + ")";

		SpannableStringBuilder ssb = new SpannableStringBuilder();
		ssb.append(line1);
		ssb.append("\n");
		ssb.append(line2);

		// Bold first line
		ssb.setSpan(
				new StyleSpan(Typeface.BOLD),
				0,
				line1.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
		);

		// Smaller font for the second line
		ssb.setSpan(
				new RelativeSizeSpan(0.6f),
				line1.length(),
				ssb.length(),
				0
		);
		priceButton.setTransformationMethod(null);
		priceButton.setText(ssb);
	}

	/**
	 * Base and paid product details are both shown the same way on the price button.
	 */
	@Override
	protected void onBasePurchaseResult(final ProductDetails productDetails) {
		super.onBasePurchaseResult(productDetails);
		Log.d("LaserLevel", "obtainedRemoveAdsSkuDetails");
		showProductDetails(productDetails);
	}

	@Override
	protected void onPaidPurchaseResult(final ProductDetails productDetails) {
		super.onPaidPurchaseResult(productDetails);
		Log.d("LaserLevel", "Obtained premium version details");
		showProductDetails(productDetails);
	}

	/**
	 * Starts the free-premium path. When offline it calls openSettings instead; otherwise it
	 * requests a rewarded ad and shows the loader while it loads.
	 */
	private void onWatchAdClicked() {
		// Check Internet state before loading the ad
		if (!this.isOnline()) {
			openSettings();
			return;
		}

		final String adId = getString(R.string.applib_rewarded_id);
		final AdRequest adRequest = new AdRequest.Builder().build();
		final RewardedAdLoadCallback rewardedAdLoadCallback = new RewardedAdLoadCallback() {
			private void grantReward(RewardItem item) {
				rewardEarned = true;}


			private void hideLoader() {
				dismissLoader();
			}

			@Override
			public void onAdLoaded(RewardedAd rewardedAd) {
				super.onAdLoaded(rewardedAd);
				// The shared callback must be set before show so that dismissal and show failures
				// reach it.
				rewardedAd.setFullScreenContentCallback(rewardedAdCallback);
				PremiumActivity activity = PremiumActivity.this;
				// Earning the reward only sets the flag; the grant itself waits for the dismiss
				// callback.
				OnUserEarnedRewardListener onUserEarnedRewardListener = item -> grantReward(item);
				rewardedAd.show(activity, onUserEarnedRewardListener);
				// The loader is hidden half a second after show is called, not when the ad
				// actually appears.
				handler.postDelayed(this::hideLoader, 500);
			}

			@Override
			public void onAdFailedToLoad(final LoadAdError loadAdError) {
				super.onAdFailedToLoad(loadAdError);
				try {
					// A failed rewarded load falls back to an interstitial, which shows the loader
					// again.
					loadInterstitialAd();
				} catch (Exception e) {
					e.printStackTrace();
					dismissLoader();
				}
			}
		};

		RewardedAd.load(this, adId, adRequest, rewardedAdLoadCallback);
		// The loader is shown after the asynchronous load starts; the load callbacks arrive later
		// and hide it.
		showLoader();

		// The click event is sent whether or not an ad ends up loading.
		Analytics.getInstance(this).sendEvent("PREMIUM_FREE_VIDEO_CLICK", "CLICK", "CLICK", 1L);
	}

	/**
	 * Stores the start time synchronously with commit before setting the temporary flag, then
	 * returns RESULT_OK and closes the screen.
	 */
	private void grantTemporaryPremium() {
		SharedPreferences preferences;
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		preferences.edit().putLong("temporary_premium_start_time", System.currentTimeMillis()).commit();
		AppPreferences.setTemporaryPremium(this, true);
		setResult(RESULT_OK);
		finish();
	}

	private void scrollDown() {
		// Pages by half the visible height, for example 400 px in an 800 px view; scrollUp mirrors
		// it.
		scrollView.smoothScrollBy(0, scrollView.getHeight() / 2);
	}

	private void scrollUp() {
		scrollView.smoothScrollBy(0, -scrollView.getHeight() / 2);
	}

	private void showGdprErrorDialog() {
		final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setCancelable(false);
		dialog.setMessage(getResources().getString(R.string.cannot_load_gdpr_dialog));
		dialog.setPositiveButton(getString(R.string.ok), (dialog1, id) -> dismissDialog(dialog1, id));
		dialog.create().show();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Dispatches this shared listener by view id. The close button has its own listener, and any
	 * other id is ignored.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.shop_product_price_btn:
				purchasePremium();
				break;
			case R.id.shop_arrow_up_btn:
				scrollUp();
				break;
			case R.id.shop_arrow_down_btn:
				scrollDown();
				break;

			case R.id.shop_product_watch_ad_btn:
				onWatchAdClicked();
				break;
			default:
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.initActivityWithFeature(savedInstanceState, 2900);
		enableFeature(16384);
		// The layout must be set before setupViews, whose findViewById calls would otherwise
		// return null.
		setContentView(R.layout.activity_premium_new);
		overridePendingTransition(R.anim.slide_in_anim, R.anim.slide_out_anim);
		setupViews();
		initConsent();
		// The handler is used only by ad load callbacks, which can arrive only after a later
		// click.
		handler = new Handler();
	}

	/**
	 * Shows the loader itself because the rewarded show-failure path reaches it after that loader
	 * may already have been hidden.
	 */
	public void loadInterstitialAd() {
		showLoader();
		final String adId = getString(R.string.applib_interstitial_premium_id);
		AdRequest adRequest = new AdRequest.Builder().build();
		InterstitialAdLoadCallback interstitialAdLoadCallback = new InterstitialAdLoadCallback() {

			private void hideLoader() {
				dismissLoader();
			}
			@Override
			public void onAdLoaded(InterstitialAd interstitialAd) {
				super.onAdLoaded(interstitialAd);
				interstitialAd.setFullScreenContentCallback(interstitialAdCallback);
				PremiumActivity activity = PremiumActivity.this;
				interstitialAd.show(activity);
				handler.postDelayed(this::hideLoader, 500);
			}

			@Override
			public void onAdFailedToLoad(LoadAdError adError) {
				super.onAdFailedToLoad(adError);
				// A failed interstitial load hides the loader and moves on to showReplacementAd.
				dismissLoader();
				showReplacementAd();
			}
		};
		InterstitialAd.load(this, adId, adRequest, interstitialAdLoadCallback);
	}

	/**
	 * Both backing out and pressing continue grant temporary premium.
	 */
	public void showExitDialog()
	{
		ExitAdDialog exitDialog = new ExitAdDialog(this) {


			@Override
			public void onBackPressed() {
				super.onBackPressed();
				grantTemporaryPremium();
				finish();
			}

			@Override
			public void onContinueClicked() {
				super.onContinueClicked();
				grantTemporaryPremium();
				finish();
			}
		};
		exitDialog.show();
	}

	/**
	 * Keeps a persisted replacement counter. At counts 0, 1 and 2 it shows the exit dialog and
	 * increments. At 3 it resets to 0 and shows the consent form when one is required, otherwise
	 * the exit dialog. So every fourth consecutive failure takes the consent branch.
	 */
	public void showReplacementAd()
	{
		SharedPreferences preferences = AppPreferences.getPreferences(this);
		int adReplacementCount = preferences.getInt("AdReplacementCount", 0);

		if (adReplacementCount < 3) {

			showExitDialog();

			AppPreferences.getPreferences(this).edit().putInt("AdReplacementCount", adReplacementCount + 1).apply();
		}
		else
		{

			AppPreferences.getPreferences(this).edit().putInt("AdReplacementCount", 0).apply();
			AdManager consentManager = this.getConsentManager();
			if(consentManager != null && consentManager.isConsentFormRequired())
			{
				// Errors from the consent form lead to the GDPR error dialog through
				// onConsentFormError.
				consentManager.showConsentForm(this::onConsentFormError);
				preferences = PreferenceManager.getDefaultSharedPreferences(this);
				preferences.edit().putLong("temporary_premium_start_time", System.currentTimeMillis()).commit();
			}
			else
			{
				showExitDialog();
			}
		}
	}

	/**
	 * Adds the slide transition to every close, including those from grantTemporaryPremium and
	 * applyPremiumSettings.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.slide_in_anim, R.anim.slide_out_anim);
	}

	@Override
	public void onScrollChanged(ScrollViewExt scrollView, int x, int y, int oldx, int oldy) {
		// Distance from the bottom of the viewport to the bottom of the last child. A bottom of
		// 1200, a height of 800 and a scrollY of 400 give 0, so the down arrow hides.
		int bottomDetector = (scrollView.getChildAt(scrollView.getChildCount() - 1).getBottom() - (scrollView.getHeight() + scrollView
				.getScrollY()));
		// The up arrow shows whenever the view is scrolled away from the top.
		if (y <= 0) {
			arrowUpBtn.setVisibility(View.INVISIBLE);
		} else {
			arrowUpBtn.setVisibility(View.VISIBLE);
		}
		if (bottomDetector <= 0) {
			arrowDownBtn.setVisibility(View.INVISIBLE);
		} else {
			arrowDownBtn.setVisibility(View.VISIBLE);
		}
	}
}

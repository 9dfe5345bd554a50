/*
 * Start screen that routes to the laser, bubble and clinometer tools and runs the app's rating,
 * help and ad prompts. onCreate loads config, records the first launch time and registers a
 * receiver for rate-dialog broadcasts. It then either jumps straight to a chosen tool or shows
 * MainFragment. onResume picks at most one prompt in priority order: the feedback request after 20
 * hours, the help dialog, or an interstitial kept at least three minutes apart. A failed
 * interstitial opens PremiumActivity under code 593, and an OK result from it refreshes the
 * fragment, as premium changes also do.
 */
package com.rennenia.laserlevel.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.exatools.laserlevel.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.ads.BaseAdActivity;

import config.ConfigReader;

import consent.ConsentDebugOptions;
import consent.ConsentFormFactory;
import consent.ConsentOptions;

import app.dialog.HelpDialog;

import fragments.MainFragment;

import core.AppPreferences;

@SuppressLint({"MissingSuperCall", "ApplySharedPref"})
public class MainActivity extends BaseAdActivity
{
	// Registered in onCreate and unregistered in onDestroy; the prefs it writes stop the feedback
	// prompt in onResume.
	private RateUsReceiver rateUsReceiver;
	// Taken from the launching intent in onCreate; it blocks the help dialog and enables the
	// interstitial branch in onResume.
	private boolean showInterstitial;
	// Keeps the help dialog to one showing per activity instance, even across several resumes.
	private boolean helpDialogShown;
	private MainFragment contentFragment;
	private android.app.Dialog loaderDialog;

	@Override
	protected boolean shouldShowExitToast()
	{
		return true;
	}

	private int computeAdHeight()
	{
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float density = metrics.density;
		int screenHeight = Math.round( metrics.heightPixels / density );

		// Height in dp picks the size: for example 1920 px at density 3 is 640 dp, which gives 50;
		// above 720 dp gives 90, below 400 dp gives 32.
		int adHeightDp = screenHeight > 720 ? 90 : (screenHeight < 400 ? 32 : 50);
		// Converts the chosen dp back to pixels, so 50 dp at density 3 becomes 150 px.
		return Math.round( TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, adHeightDp, metrics ) );
	}

	@Override
	protected ConsentOptions getConsentOptions() {
		return null;
	}

	@Override
	protected ConsentDebugOptions getConsentDebugOptions()
	{
		return ConsentFormFactory.create( this );
	}

	@Override
	protected void setupAdsForLayout()
	{
		// A missing ads container or layout params makes the resize throw; the exception is
		// ignored so the base ad setup below still runs.
		try {
			if (!AppPreferences.isAdFree(this)) {
				View ads = findViewById(R.id.ads_container);
				ViewGroup.LayoutParams params = ads.getLayoutParams();
				params.height = computeAdHeight();
			}
		} catch (Exception e) {
		}
		super.setupAdsForLayout();
	}

	@Override
	protected String getRateUrl()
	{
		return "market://search?q=pub:\"Sample Developer\"";
	}
	@Override
	protected void applyPremiumSettings()
	{
		super.applyPremiumSettings();
		// The fragment exists only after showContentFragment, so after a direct jump to a tool it
		// is null and skipped.
		if ( contentFragment != null ) contentFragment.refresh();
	}

	@Override
	protected boolean isAdsSuppressed() { return true; }

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Pairs with the registration in onCreate.
		unregisterReceiver( rateUsReceiver );
	}

	@Override
	protected void showLoader()
	{
		{loaderDialog = new android.app.Dialog( this, android.R.style.Theme_Black_NoTitleBar_Fullscreen );
			loaderDialog.getWindow().setBackgroundDrawable( new ColorDrawable(Color.TRANSPARENT ));
			loaderDialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
			loaderDialog.setCancelable( false );
			loaderDialog.setContentView( R.layout.progress_dialog2 );
			loaderDialog.show(); }
	}

	@Override
	protected void dismissLoader()
	{
		if (loaderDialog != null) {
			if (loaderDialog.isShowing()) try {
				loaderDialog.dismiss();
			} catch (Exception ignored) {
			}
			loaderDialog = null;
		}
	}


	@Override
	public void sendFeedback()
	{
		super.sendFeedback();
	}

	public void OnLaserLevel( View v )
	{
		startActivity( new Intent(this,LaserActivity.class) );
		// Each tool button finishes this screen, so it is not left beneath the tool.
		finish();
	}

	public void OnBubbleLevel(View v )
	{
		startActivity( new Intent(this,BubbleActivity.class) );
		finish();
	}

	public void OnClinometer( View v )
	{
		startActivity( new Intent(this,ClinometerActivity.class) );
		finish();
	}

	public void OnSettingsClicked( View v )
	{
		startActivity( new Intent(this,SettingsActivity.class) );
		finish();
	}

	public void showContentFragment()
	{
		contentFragment = new MainFragment();
		getSupportFragmentManager().beginTransaction().replace( R.id.fragment_container, contentFragment ).commit();
	}

	@Override
	protected void showToast( String msg, int time )
	{
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate( R.layout.toast_layout, null, false );
		TextView text = layout.findViewById( R.id.toastMessage );
		text.setText( msg );
		Toast toast = new Toast(getApplicationContext());
		toast.setDuration( time );
		toast.setView(layout);
		toast.show();
	}

	private class RateUsReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			// Intents without an action are dropped, since switching on a null String would throw.
			if ( intent == null || intent.getAction() == null ) return;
			String action = intent.getAction();
			switch ( action )
			{
				case "broadcast_rate_us_rated_clicked":
				case "broadcast_rate_us_low_rate_clicked":
					// A rating or a low rating sets dont_show_rate, while cancel sets a separate
					// flag; onResume treats either flag as dismissed.
					getPrefs().edit().putBoolean( "dont_show_rate", true ).commit();
					break;
				case "broadcast_rate_us_cancel_clicked":
					getPrefs().edit().putBoolean( "dont_show_rate_not_settings", true ).commit();
					break;
			}
		}
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );
		// 593: request code of the premium purchase screen
		if ( requestCode == 593 && resultCode == Activity.RESULT_OK )
		{
			if ( contentFragment != null ) contentFragment.refresh();
		}
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		setupActivity( savedInstanceState, 884, 0, 0 );
		enableFeature( 16384 );
		AppPreferences.saveConfig( this, ConfigReader.read(this) );
		Log.d( "LaserLevel", "onCreate" );
		// Stored only on the first launch, when the missing key reads -1; it is the start point
		// for the 20-hour check in onResume.
		if ( getPrefs().getLong( "app_enter_time", -1 ) < 0 ) getPrefs().edit().putLong( "app_enter_time", System.currentTimeMillis() ).commit();
		setContentView( R.layout.layout_main );
		overridePendingTransition( R.anim.slide_in_left_anim, R.anim.slide_out_anim );

		showInterstitial = getIntent().getBooleanExtra( "show_interstitial", false );
		// Clears the extra on this intent so later reads of it see false.
		if ( showInterstitial ) getIntent().putExtra( "show_interstitial", false );

		IntentFilter filter = new IntentFilter();
		filter.addAction( "broadcast_rate_us_rated_clicked" );
		filter.addAction( "broadcast_rate_us_cancel_clicked" );
		filter.addAction( "broadcast_rate_us_low_rate_clicked" );
		rateUsReceiver = new RateUsReceiver();
		ContextCompat.registerReceiver( this, rateUsReceiver, filter, ContextCompat.RECEIVER_EXPORTED );
		FirebaseAnalytics.getInstance( this );
		MobileAds.initialize( this );
		SharedPreferences prefs = AppPreferences.getPreferences( this );
		String pref = prefs.getString( "startup_screen", "0" );
		// The stored startup screen is used only for a launcher start by a premium user; "0" means
		// the normal menu.
		if ( Intent.ACTION_MAIN.equalsIgnoreCase( getIntent().getAction() ) && AppPreferences.isPremium(this) && !pref.equals("0") )
		{
			// Shifts the setting down by one: "2" becomes "1" and opens the bubble level, and any
			// value outside "1" to "3" becomes "-1", which the second switch does not match.
			switch( pref )
			{
				case "1": pref = "0"; break;
				case "2": pref = "1"; break;
				case "3": pref = "2"; break;
				default: pref = "-1"; break;
			}
			switch( pref )
			{
				case "0":
					OnLaserLevel( null );
					break;
				case "1":
					OnBubbleLevel( null );
					break;
				case "2":
					OnClinometer( null );
					break;
			}
		} else showContentFragment();
		initConsent();
	}

	@Override
	protected void handlePurchaseRequest()
	{
		if ( contentFragment != null ) contentFragment.onPurchaseRequested();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		boolean rateUsPreviouslyDismissed = getPrefs().getBoolean( "dont_show_rate", false ) || getPrefs().getBoolean( "dont_show_rate_not_settings", false );
		// 20 hours is 72,000,000 ms since the first launch; when that is due, the feedback prompt
		// takes priority over the help dialog and the ad.
		if ( !rateUsPreviouslyDismissed && System.currentTimeMillis() - getPrefs().getLong( "app_enter_time", 0 ) > 20L * 60L * 60L * 1000L )
		{
				sendFeedback();
		}
		else if ( !showInterstitial && !helpDialogShown && !AppPreferences.getPreferences(this).getBoolean("DONT_SHOWP_AGAIN",false) && !getIntent().getBooleanExtra("DONT_SHOW_HELP",false) )
		{
			// Reached only when no interstitial is pending, the dialog has not shown here,
			// DONT_SHOWP_AGAIN is unset and the DONT_SHOW_HELP extra is absent.
			helpDialogShown = true;
			new HelpDialog( this ).show();
		}
		else if ( showInterstitial && !AppPreferences.isPremium(this) )
		{
			long currTime = System.currentTimeMillis();
			// Kept in the default shared preferences; it reads 0 when never shown, so the first
			// check always passes.
			long lastShowTime = PreferenceManager.getDefaultSharedPreferences( this ).getLong( "last_interstitial_show_time", 0 );
			// at most one interstitial every three minutes
			if ( currTime - lastShowTime >= 180000L )
			{
				showInterstitial = false;
				showInterstitialAd( 0, true, new AdListener()
				{
					@Override
					public void onAdFailedToLoad( LoadAdError error )
					{
						super.onAdFailedToLoad( error );
						// When no ad loads, the premium screen opens instead, and its RESULT_OK
						// under 593 refreshes the fragment.
						Intent intent = new Intent( MainActivity.this, PremiumActivity.class );
						startActivityForResult( intent, 593 );
					}
				} );
				showInterstitial = false;
				getPrefs().edit().putBoolean( "one_time_gdpr", false ).commit();
				// Saved when the ad is requested, not when it actually appears.
				PreferenceManager.getDefaultSharedPreferences( this ).edit().putLong( "last_interstitial_show_time", currTime ).commit();
			}
		}
		// Applied on every resume, as in the other screens, so the KeepScreenOn setting takes
		// effect on return.
		if ( AppPreferences.getPreferences(this).getBoolean( "KeepScreenOn", false ) )
			getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
		else
			getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
	}
}

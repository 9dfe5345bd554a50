/*
 * Builds the settings screen: an activity that hosts a preference fragment, shows an about dialog
 * and reacts to rating broadcasts. The fragment inflates the preference XML, then in onViewCreated
 * decides which items are visible from stored flags and premium status, and routes item clicks
 * back to activity methods such as purchase, share, store page and about. The activity keeps the
 * fragment in a field and re-runs its view setup after a premium change or a successful purchase
 * result. Static preference fields are set by the fragment and read by the broadcast receiver,
 * which hides the rating items once the user has rated.
 */
package com.rennenia.laserlevel.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceViewHolder;
import androidx.recyclerview.widget.RecyclerView;

import com.exatools.laserlevel.R;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.VersionInfo;

import app.ads.BaseAdActivity;
import app.callback.ConfirmListener;
import consent.ConsentDebugOptions;
import consent.ConsentFormError;
import consent.ConsentFormFactory;
import consent.ConsentOptions;
import app.dialog.CalibrationResetDialog;
import app.dialog.HelpDialog;
import app.text.CustomTypefaceSpan;
import core.AppPreferences;

public class SettingsActivity extends BaseAdActivity {

    /**
     * Request code for PremiumActivity; onActivityResult refreshes the fragment only when a result
     * with this code comes back as RESULT_OK.
     */
    private static final int REQUEST_CODE_PURCHASE_STATUS = 593;
    /**
     * Set in SettingsFragment.onViewCreated and read by SettingsReceiver; null until the
     * fragment's view has been built, so the receiver checks for null before use.
     */
    private static Preference removeAdsPref = null;
    private static Preference extrasPref = null;
    private static Preference rateUsPref = null;
    /**
     * Kept so applyPremiumSettings and onActivityResult can ask the fragment to rebuild its
     * visibility; assigned in onCreate.
     */
    private SettingsFragment settingsFragment;
    private SettingsReceiver settingsReceiver;

    @Override
    protected ConsentOptions getConsentOptions() {
        return null;
    }

    /**
     * The dialog cannot be cancelled by back or outside touch, so only the OK button closes it.
     */
    private void showCannotLoadGdprDialog() {
        AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
        errorDialog.setCancelable(false);
        errorDialog.setMessage(getResources().getString(R.string.cannot_load_gdpr_dialog));
        errorDialog.setPositiveButton(getString(R.string.ok), (dialog, which) -> dismissDialog(dialog, which));
        errorDialog.create().show();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * The up arrow enabled here arrives as android.R.id.home in onOptionsItemSelected and is
     * treated like a back press.
     */
    private void setupToolbar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.applib_sidemenu_settings_button);
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this,
                    R.color.main_background)));
        }
    }


    public static class SettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener {

        /**
         * Rejecting every change keeps the VIDEO preference from storing a value; it acts only
         * through its click listener.
         */
        private static boolean onVideoPreferenceChange(Preference object, Object newValue) {
            return false;
        }

        /**
         * Re-runs the whole view setup so visibility and listeners match the current stored flags
         * and premium status; requireView throws if the fragment has no view yet, so call this
         * only while the view exists.
         */
        public void onPrefsChanged() {
            onViewCreated(requireView(), null);
        }

        public void onPrefsRestored() {
        }

        @Override
        public void onCreate(Bundle bundle) {
            super.onCreate(bundle);
        }

        @Override
        public void onViewCreated(@NonNull View view, Bundle bundle) {
            super.onViewCreated(view,bundle);

            getListView().setBackgroundColor(Color.parseColor("#f2f2f2"));

            // Applies the window flag as soon as the switch is toggled; returning true lets the
            // framework save the value, which onResume reads back later.
            findPreference("KeepScreenOn").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference object, Object newValue) {
                    setKeepScreenOn((boolean)newValue);
                    return true;
                }
            });

            // The startup screen and notification items are shown or hidden together, following
            // one AppPreferences check.
            if(AppPreferences.isStartupScreenEnabled(getContext())) {
                findPreference("startup_screen").setVisible(true);
                findPreference("notifications_group").setVisible(true);
            } else {
                findPreference("startup_screen").setVisible(false);
                findPreference("notifications_group").setVisible(false);
            }

            removeAdsPref = findPreference("REMOVE_ADS");
            rateUsPref = findPreference("RATE_US");
            // The rating item shows only after the rating prompt was cancelled elsewhere
            // (dont_show_rate_not_settings true) and the user has not yet rated (dont_show_rate
            // false); for example cancel sets the first flag, and a later rating sets the second
            // and hides the item again.
            rateUsPref.setVisible(getSharedPrefs().getBoolean("dont_show_rate_not_settings", false) && !getSharedPrefs().getBoolean("dont_show_rate",false));
            // Premium users see neither the remove-ads item nor the other-apps item; for others,
            // both get this fragment as click listener.
            if(AppPreferences.isPremium(getContext())) {
                removeAdsPref.setVisible(false);
                findPreference("OTHER_APPS").setVisible(false);
            } else {
                removeAdsPref.setOnPreferenceClickListener(this);
                removeAdsPref.setVisible(true);
                findPreference("OTHER_APPS").setOnPreferenceClickListener(this);
            }
            extrasPref = findPreference("EXTRAS");
            if(extrasPref != null) {
                // The extras item stays visible while at least one of the rating or remove-ads
                // items is visible.
                extrasPref.setVisible(rateUsPref.isVisible() || removeAdsPref.isVisible());
            }


            findPreference("SHARE").setOnPreferenceClickListener(this);
            findPreference("ABOUT_US").setOnPreferenceClickListener(this);
            findPreference("HELP").setOnPreferenceClickListener(this);
            findPreference("CALIBRATION_RESET").setOnPreferenceClickListener(this);

            Preference videoPreference = findPreference("VIDEO");
            videoPreference.setOnPreferenceClickListener(this);
            // Upper-cases the first character of the message, e.g. "watch video" becomes "Watch
            // video"; substring(0,1) needs a non-empty string resource.
            String videoPreferenceMessage = getString(R.string.goto_yt_msg);
            String videoMsgPrefix = videoPreferenceMessage.substring(0,1);
            videoPreference.setTitle(videoPreferenceMessage.replaceFirst(videoMsgPrefix, videoMsgPrefix.toUpperCase()));
            videoPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference object, Object newValue) {
                    return onVideoPreferenceChange(object, newValue);
                }
            });
            // The new locale is saved through AppPreferences and the app is reloaded and the
            // activity restarted; returning false stops the preference framework from saving the
            // value itself.
            findPreference("locale").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference object, Object newValue) {
                    AppPreferences.setLocale(SettingsFragment.this.getContext(), newValue.toString());
                    ((BaseAdActivity)SettingsFragment.this.getActivity()).reloadApplication();
                    ((BaseAdActivity)SettingsFragment.this.getActivity()).restartActivity();
                    return false;
                }
            });

            // Styling is applied only when the item is visible.
            if(rateUsPref.isVisible()) {
                SpannableStringBuilder str = new SpannableStringBuilder(getString(R.string.applib_sidemenu_rateus_button));
                // The spans below cover the appended six characters (a space and five O letters)
                // from this index to the end, giving them the bundled font, the stars_color colour
                // and 1.3 times the normal size.
                int starsStart = str.length();
                str.append(" OOOOO");
                Typeface font =  Typeface.createFromAsset(getResources().getAssets(), "Blackstar-normal.otf");
                str.setSpan(new CustomTypefaceSpan("", font), starsStart, str.length(), 0);
                str.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.stars_color)), starsStart, str.length(), 0);
                str.setSpan(new RelativeSizeSpan(1.3f), starsStart, str.length(), 0);

                rateUsPref.setTitle(str);
                rateUsPref.setOnPreferenceClickListener(preference -> onRateUsClicked(preference));
            }

        }

        /**
         * The broadcast is picked up by this activity's SettingsReceiver, which calls
         * sendFeedback; returning false leaves the click unconsumed for the framework.
         */
        private boolean onRateUsClicked(Preference preference) {
            getContext().sendBroadcast(new Intent("rate_us_broadcast"));
            return false;
        }

        SharedPreferences prefs;

        /**
         * Loads the preferences once and caches them in prefs for later calls.
         */
        protected SharedPreferences getSharedPrefs() {
            if(prefs == null) {
                prefs = AppPreferences.getPreferences(getContext());
            }
            return prefs;
        }

        /**
         * Zeroes the three calibration values; apply writes them asynchronously, and the toast
         * confirms the reset straight away.
         */
        private void resetCalibration() {
            SharedPreferences.Editor edit = AppPreferences.getPreferences(getActivity()).edit();
            edit.putFloat("CALIB_X", 0f);
            edit.putFloat("CALIB_Y", 0f);edit.putFloat("CALIB_ANGLE", 0f);
            edit.apply();
            Toast.makeText(getActivity().getApplicationContext(), R.string.calibration_restarted, Toast.LENGTH_LONG).show();
        }

        private void openUri(String uri) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            getContext().startActivity(intent);
        }

        /**
         * FLAG_KEEP_SCREEN_ON is set on the hosting activity's window, so it lasts only while that
         * window is shown.
         */
        private void setKeepScreenOn(boolean keepScreenOn) {
            if(keepScreenOn) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.main_preferences);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Dispatches on the preference key; keys not listed here fall through with no action.
            switch(preference.getKey()) {
                case "OTHER_APPS":
                    ((SettingsActivity)getActivity()).openStorePage();
                    break;
                case "REMOVE_ADS":
                    ((SettingsActivity)getActivity()).handlePurchaseRequest();
                    break;
                case "SHARE":
                    ((SettingsActivity)getActivity()).shareApp();
                    break;
                case "VIDEO":

                    try {
                        // Tries the YouTube app scheme first; if starting that activity throws,
                        // the same video is opened as a web address, and a second failure is
                        // ignored.
                        openUri("vnd.youtube:" + "A2GQlTx4aFs");
                    } catch (Exception ex) {
                        try {
                            openUri("https://www.youtube.com/" + "watch?v=A2GQlTx4aFs");
                        } catch (Exception e) {
                        }
                    }
                    break;
                case "CALIBRATION_RESET":
                    (new CalibrationResetDialog(getContext(),calibrationListener)).create().show();
                    break;
                case "ABOUT_US":
                    ((SettingsActivity)getActivity()).showAboutDialog();
                    break;
                case "HELP":
                    (new HelpDialog(getContext())).show();
                    break;
            }
            // Returning false marks every click as not consumed, so the framework may still run
            // any default action the preference has.
            return false;
        }

        /**
         * Passed to CalibrationResetDialog; the reset runs only when the user confirms.
         */
        private final ConfirmListener calibrationListener = new ConfirmListener() {
            @Override
            public void onConfirm() {
                resetCalibration();
            }
        };

        @Override
        protected RecyclerView.Adapter onCreateAdapter(PreferenceScreen preferenceScreen) {
            return new PreferenceAdapter(preferenceScreen);
        }

        /**
         * Places dividers so category headers after the first row get a divider above only, and
         * all other rows, including row 0, get a divider below only; for example a category at
         * position 3 gets the line above it, while a category at position 0 gets the line under
         * it.
         */
        static class PreferenceAdapter extends PreferenceGroupAdapter {
            public PreferenceAdapter(PreferenceGroup preferenceGroup) {
                super(preferenceGroup);
            }

            @Override
            public void onBindViewHolder(PreferenceViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);

                Preference preference = this.getItem(position);
                if (position != 0 && preference instanceof PreferenceCategory) {
                    holder.setDividerAllowedAbove(true); // isDividerAllowedAbove() = true
                    holder.setDividerAllowedBelow(false); // isDividerAllowedBelow() = false
                } else {
                    holder.setDividerAllowedAbove(false); // isDividerAllowedAbove() = false
                    holder.setDividerAllowedBelow(true); // isDividerAllowedBelow() = true
                }
            }
        }
    }

    Dialog aboutDialog;

    /**
     * Checks that the dialog exists and is showing before dismissing it.
     */
    private void dismissAboutDialog(View view) {
        if (aboutDialog != null && aboutDialog.isShowing()) {
            aboutDialog.dismiss();
        }
    }

    private void openPrivacyPolicy(View view) {

        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://acme-apps.example/privacypolicy/?app=Laser%20Level&dev=Acme%20Apps")));
    }
    /**
     * Builds a feedback mail whose body starts with two blank lines and a separator, followed by
     * the app name, Android release and device model; if the package lookup fails, the app line
     * simply lacks the " v." version part.
     */
    private void sendFeedbackEmail(View view) {

        String info = "App: " + getString(R.string.app_name);
        String version = "Version: " + Build.VERSION.RELEASE;
        String model = "Model: " + Build.MODEL;
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            info += " v." + pi.versionName;
        } catch (Exception e) {
        }


        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/html");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.mail_addr) });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n--------------------------------------------------\n" + info + "\n" + version + "\n" + model);
        startActivity(Intent.createChooser(emailIntent, "Send to Acme Apps"));
    }

    /**
     * Creates a new full-screen, transparent dialog on each call and keeps it in aboutDialog so
     * the close button can dismiss it.
     */
    public void showAboutDialog() {


        aboutDialog = new Dialog(SettingsActivity.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        aboutDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        aboutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        aboutDialog.setContentView(R.layout.alert_aboutus);
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            String version = pi.versionName;
            VersionInfo versionInfo = MobileAds.getVersion();
            // Composes the label, the package versionName, the applib_version integer, the ads SDK
            // major and minor version and a fixed suffix; for versionName "2.0", integer 5 and SDK
            // 23.1 the text is "<label> 2.0.5_23.1_6.2.1". If the package is not found, the
            // layout's own text stays.
            version = getString(R.string.applib_version_nr) + " " + version + "." + getResources().getInteger(R.integer.applib_version) + "_"+versionInfo.getMajorVersion()+"." +versionInfo.getMinorVersion() + "_" + "6.2.1";
            TextView versionTextView = aboutDialog
                    .findViewById(R.id.version_about);
            versionTextView.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        aboutDialog.findViewById(R.id.about_us_close)
                .setOnClickListener(v -> dismissAboutDialog(v));

        TextView privacySettings = aboutDialog
                .findViewById(R.id.about_www_privacy_settings);
        privacySettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The about dialog is closed first; the consent form opens if privacy options may
                // be shown, and a load error brings up the cannot-load dialog.
                aboutDialog.dismiss();
                if(AppPreferences.canShowPrivacyOptions(SettingsActivity.this)) {
                    if (getConsentManager() != null)
                        getConsentManager().showPrivacyOptionsForm(error -> onConsentError(error));
                } else {
                    AppPreferences.onPrivacyOptionsUnavailable(SettingsActivity.this);
                }
            }
            private void onConsentError(ConsentFormError error) {
                showCannotLoadGdprDialog();
            }
        });
        privacySettings.setPaintFlags(privacySettings.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // The privacy-settings link is removed from the layout when the consent manager reports
        // that privacy options are not required.
        if(!getConsentManager().isPrivacyOptionsRequired()) privacySettings.setVisibility(View.GONE);

        TextView privacy = aboutDialog
                .findViewById(R.id.about_www_privacy);
        privacy.setOnClickListener(v -> openPrivacyPolicy(v));
        privacy.setPaintFlags(privacy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        aboutDialog
                .findViewById(R.id.about_us_main_mail)
                .setOnClickListener(v -> sendFeedbackEmail(v));

        aboutDialog.setCancelable(true);

        aboutDialog.show();
    }

    @Override
    protected ConsentDebugOptions getConsentDebugOptions() {
        return ConsentFormFactory.create(this);
    }

    /**
     * After the base class applies premium state, the fragment rebuilds its view so the remove-ads
     * and other-apps items disappear.
     */
    @Override
    protected void applyPremiumSettings() {
        super.applyPremiumSettings();
        if(settingsFragment != null) {
            settingsFragment.onPrefsChanged();
            settingsFragment.onPrefsRestored();
        }
    }

    @Override
    protected boolean isAdsSuppressed() {
        return true;
    }

    @Override
    public void shareApp() {
        super.shareApp();
    }

    /**
     * The transition is overridden after finish so leaving this screen uses the slide animations.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_anim, R.anim.slide_out_anim);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the purchase screen triggers the refresh; other request
        // codes or cancelled results change nothing here.
        if(requestCode == REQUEST_CODE_PURCHASE_STATUS && resultCode == Activity.RESULT_OK) {
            if(settingsFragment != null) {
                settingsFragment.onPrefsChanged();
                settingsFragment.onPrefsRestored();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
        // commit writes synchronously, so the timestamp is stored before MainActivity is started
        // with DONT_SHOW_HELP set.
        prefs.edit().putLong("activity_destroy_time", System.currentTimeMillis()).commit();
        startActivity(new Intent(SettingsActivity.this, MainActivity.class).putExtra("DONT_SHOW_HELP", true));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setupActivity(savedInstanceState, 4, 0, 0);
        enableFeature(16384);
        overridePendingTransition(R.anim.slide_in_anim, R.anim.slide_out_anim);
        setupToolbar();
        // Keeps a reference to the new fragment in settingsFragment for later refresh calls.
        getSupportFragmentManager().beginTransaction().replace(R.id.applib_activity_content, settingsFragment = new SettingsFragment()).commit();


        initConsent();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("broadcast_rate_us_rated_clicked");
        intentFilter.addAction("broadcast_rate_us_cancel_clicked");
        intentFilter.addAction("broadcast_rate_us_low_rate_clicked");
        intentFilter.addAction("rate_us_broadcast");
        // Listens for the three rate-prompt results and the rate_us_broadcast sent by the
        // fragment; the receiver is unregistered in onDestroy.
        ContextCompat.registerReceiver(this,(settingsReceiver = new SettingsReceiver()), intentFilter, ContextCompat.RECEIVER_EXPORTED);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(settingsReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-applies the keep-screen-on flag from the saved value each time the screen resumes,
        // because the fragment's listener only acts when the switch is toggled.
        SharedPreferences sharedPreferences = AppPreferences.getPreferences(this);
        boolean keepScreenOn = sharedPreferences.getBoolean("KeepScreenOn", false);
        if(keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void handlePurchaseRequest() {
        startActivityForResult(new Intent(this, PremiumActivity.class), REQUEST_CODE_PURCHASE_STATUS);
    }

    /**
     * Hides the rating items once the user has rated, records a cancelled prompt, and turns a
     * rate-item click into a feedback request.
     */
    private class SettingsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without an intent or action are ignored.
            if(intent == null || intent.getAction() == null) return;
            String action = intent.getAction();
            switch(action) {
                case "broadcast_rate_us_rated_clicked":
                case "broadcast_rate_us_low_rate_clicked":
                    // Both a normal and a low rating set dont_show_rate, so the rating item stays
                    // hidden from then on; extras is hidden too unless remove-ads is still
                    // visible.
                    getPrefs().edit().putBoolean("dont_show_rate", true).commit();
                    if(rateUsPref != null) {
                        rateUsPref.setVisible(false);
                        if(extrasPref != null) {
                            if(removeAdsPref == null || !removeAdsPref.isVisible()) {
                                extrasPref.setVisible(false);
                            }
                        }
                    }
                    break;
                case "broadcast_rate_us_cancel_clicked":
                    // Setting this flag is what makes the rating item appear in settings the next
                    // time the fragment builds its view.
                    getPrefs().edit().putBoolean("dont_show_rate_not_settings", true).commit();
                    break;
                case "rate_us_broadcast":
                    sendFeedback();
                    break;
            }
        }
    }
}

/*
 * Static helpers around the default shared preferences: purchase and premium flags, analytics and
 * locale settings, the remote feature bits and the seed values from the bundled config. It also
 * holds app-wide actions such as the network check, the rate-us dialog, sharing and the
 * privacy-options check. Flags are written with commit, so they are on disk before the call
 * returns, while saveConfig uses apply. Premium is not stored as one value; each read works it out
 * from the paid, promo and temporary flags.
 */
package core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.os.UserManagerCompat;
import androidx.preference.PreferenceManager;

import com.exatools.laserlevel.R;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.rennenia.laserlevel.view.NotificationHelper;

import java.util.Properties;

/**
 * The app's stored settings and purchase state, all in the default shared preferences (the file the
 * preference screen writes), and the small app-wide actions that go with them.
 */
public final class AppPreferences {
    /**
     * Keys of the purchase flags; changing them would make purchases stored under the old keys
     * unreadable.
     */
    private static final String ADS_REMOVED = "ADS_REMOVED";
    private static final String PAID_PURCHASED = "PAID_PURCHASED";
    private static final String PROMO_PURCHASED = "PROMO_PURCHASED";
    private static final String TEMPORARY_PREMIUM = "TEMPORARY_PREMIUM";
    /** Written by PremiumActivity when a temporary premium starts. */
    private static final String TEMPORARY_PREMIUM_START = "temporary_premium_start_time";
    /** How long a temporary premium, earned by watching an ad, lasts: 24 h. */
    public static final long TEMPORARY_PREMIUM_PERIOD = 24L * 60L * 60L * 1000L;

    private AppPreferences() {
    }

    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static void putBoolean(Context context, String key, boolean value) {
        // commit blocks until the write is done, so the flag is stored before the method returns.
        getPreferences(context).edit().putBoolean(key, value).commit();
    }

    /** An owned paid or promo purchase, or a temporary premium within its period. */
    public static boolean isPremium(Context context) {
        SharedPreferences prefs = getPreferences(context);
        // A lasting purchase decides the answer before the temporary premium is checked.
        if (prefs.getBoolean(PAID_PURCHASED, false) || prefs.getBoolean(PROMO_PURCHASED, false)) {
            return true;
        }
        // The period counts from the stored start. A missing start reads as 0, which lies far more
        // than 24 h back, so the result is false. For a start 25 h ago, 90,000,000 ms is not under
        // 86,400,000, so the premium has ended.
        return prefs.getBoolean(TEMPORARY_PREMIUM, false)
                && System.currentTimeMillis() - prefs.getLong(TEMPORARY_PREMIUM_START, 0) < TEMPORARY_PREMIUM_PERIOD;
    }

    public static boolean isAdFree(Context context) {
        // Only the remove-ads purchase counts here; premium does not.
        return getPreferences(context).getBoolean(ADS_REMOVED, false);
    }

    public static void setAdsRemoved(Context context, boolean removed) {
        putBoolean(context, ADS_REMOVED, removed);
    }

    public static void setPaidPurchased(Context context, boolean purchased) {
        putBoolean(context, PAID_PURCHASED, purchased);
    }

    public static void setPromoPurchased(Context context, boolean purchased) {
        putBoolean(context, PROMO_PURCHASED, purchased);
    }

    /** Nothing to store: premium follows the paid and promo purchases the store reports. */
    public static void setPremium(Context context, boolean premium) {
    }

    /**
     * Sets only the flag; isPremium also needs the start time stored under
     * temporary_premium_start_time.
     */
    public static void setTemporaryPremium(Context context, boolean premium) {
        putBoolean(context, TEMPORARY_PREMIUM, premium);
    }

    /** The premium user may choose the screen the app starts on. */
    public static boolean isStartupScreenEnabled(Context context) {
        return isPremium(context);
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and a missing active network both count as offline.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public static void openNetworkSettings(Activity activity) {
        try {
            activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        } catch (ActivityNotFoundException e) {
            // Falls back to the general settings screen when nothing handles the wireless one.
            activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }

    /**
     * The caller supplies the default for a user who never set it; Analytics passes true.
     */
    public static boolean isAnalyticsEnabled(Context context, boolean defaultValue) {
        return getPreferences(context).getBoolean("ANALYTICS_ENABLED", defaultValue);
    }

    /** A trigger is active while the stored remote feature bits hold all bits of feature. */
    public static boolean isTriggerActive(Context context, String triggerId, int feature) {
        // Feat 5 (binary 101) with feature 4 gives 4, so the trigger is active; with feature 2 it
        // gives 0, so it is inactive. With no stored Feat the bits are 0, so only feature 0 is
        // active.
        return (getPreferences(context).getInt("Feat", 0) & feature) == feature;
    }

    /** Shared preferences live in credential-encrypted storage, readable once the user unlocked. */
    public static boolean isReady(Context context) {
        return UserManagerCompat.isUserUnlocked(context);
    }

    public static void stopSound() {
        NotificationHelper.release();
    }

    public static void resumeSound(Context context) {
        NotificationHelper.prepare(context);
    }

    /** The bundled config gives the first values of the settings the remote config manages later. */
    public static void saveConfig(Context context, Properties config) {
        SharedPreferences prefs = getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Only keys not yet stored are seeded, so values written by the remote config survive
        // later calls. A non-numeric value throws NumberFormatException out of this method.
        if (!prefs.contains("Feat") && config.containsKey("feat")) {
            editor.putInt("Feat", Integer.parseInt(config.getProperty("feat")));
        }
        if (!prefs.contains("UpdateDelay") && config.containsKey("update_delay")) {
            editor.putLong("UpdateDelay", Long.parseLong(config.getProperty("update_delay")));
        }
        // apply writes in the background, but reads in this process see the values at once.
        editor.apply();
    }

    /** An empty tag means the system language. */
    public static void setLocale(Context context, String languageTag) {
        getPreferences(context).edit().putString("locale", languageTag).commit();
    }

    public static boolean canShowPrivacyOptions(Activity activity) {
        // Asks the consent SDK every time, so the answer follows its latest consent information.
        return UserMessagingPlatform.getConsentInformation(activity).getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    public static void onPrivacyOptionsUnavailable(Activity activity) {
        Toast.makeText(activity, R.string.privacy_options_unavailable, Toast.LENGTH_LONG).show();
    }

    /**
     * The rate-us dialog. Each answer is broadcast: a high rating also opens the store page, a low
     * one a feedback e-mail to the help address.
     */
    public static void sendFeedback(final Activity activity, String appLabel, String shareText, final String feedbackUrl, final String helpEmail) {
        // Each button first broadcasts its choice and then acts. The high rating opens feedbackUrl
        // in a viewer, the low rating starts an e-mail, and later only broadcasts.
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.rate_us_title, appLabel))
                .setMessage(R.string.rate_us_message)
                .setPositiveButton(R.string.rate_us_high, (dialog, which) -> {
                    sendRateBroadcast(activity, "broadcast_rate_us_rated_clicked");
                    openUri(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(feedbackUrl)));
                })
                .setNeutralButton(R.string.rate_us_low, (dialog, which) -> {
                    sendRateBroadcast(activity, "broadcast_rate_us_low_rate_clicked");
                    // ACTION_SENDTO with a mailto: address is handled only by e-mail apps; the app
                    // label becomes the subject.
                    openUri(activity, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + helpEmail))
                            .putExtra(Intent.EXTRA_SUBJECT, appLabel));
                })
                .setNegativeButton(R.string.rate_us_later, (dialog, which) -> sendRateBroadcast(activity, "broadcast_rate_us_cancel_clicked"))
                .show();
    }

    private static void sendRateBroadcast(Context context, String action) {
        // setPackage limits the broadcast to receivers in this app.
        context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()));
    }

    private static void openUri(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app can handle the intent, a toast is shown where startActivity would
            // otherwise crash.
            Toast.makeText(activity, R.string.sAppGoogleError, Toast.LENGTH_LONG).show();
        }
    }

    /** The share chooser for the app's store page. */
    public static void share(Activity activity, String category, String feedbackUrl, String feedbackUrlOrDefault, String shareUrl, String termsUrl) {
        // The subject is the app name and the text is shareUrl; the chooser lets the user pick the
        // target app.
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name))
                .putExtra(Intent.EXTRA_TEXT, shareUrl);
        activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share_app)));
    }
}

/*
 * Typed view of the bundled properties. Each getter looks up one key: a missing text value gives
 * an empty string, a missing or non-numeric number gives a default, and a drawable named in the
 * config gives its resource id. load rereads the asset on every call, so each instance reflects
 * the file as it was when loaded.
 */
package core;

import android.content.Context;

import java.util.Properties;

import config.AdConfig;
import config.ConfigReader;

/**
 * The app's own configuration, read from the file bundled with it.
 */
public class AppConfig {
    private final Context context;
    private final Properties properties;

    private AppConfig(Context context, Properties properties) {
        this.context = context;
        this.properties = properties;
    }

    public static AppConfig load(Context context) {
        return new AppConfig(context, ConfigReader.read(context));
    }

    /**
     * Never null, because a missing key gives an empty string.
     */
    private String get(String key) {
        return properties.getProperty(key, "");
    }

    /**
     * A missing key fails Long.parseLong just like bad text, so both fall back to the default;
     * with no ad_timeout, for example, the result is 10000.
     */
    private long getLong(String key, long defaultValue) {
        try {
            return Long.parseLong(get(key));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Looks up a drawable by the name stored under key; Resources.getIdentifier returns 0 when no
     * drawable matches.
     */
    private int getDrawable(String key) {
        return context.getResources().getIdentifier(get(key), "drawable", context.getPackageName());
    }

    public String getHelpEmail() {
        return get("help_email");
    }

    public String getFeedbackUrl() {
        return get("feedback_url");
    }

    /** The feedback page, or the rate page where the config names none. */
    public String getFeedbackUrlOrDefault() {
        return get("feedback_url").isEmpty() ? getRateUrl() : getFeedbackUrl();
    }

    public String getShareText() {
        return get("share_text");
    }

    public String getShareUrl() {
        return get("share_url");
    }

    public String getRateUrl() {
        return get("rate_url");
    }

    public String getTermsUrl() {
        return get("terms_url");
    }

    public String getAnalyticsCategory() {
        return get("analytics_category");
    }

    public String getRemoteConfigUrl() {
        return get("remote_config_url");
    }

    /**
     * The two ad configs share network and timeout and differ only in type and unit id.
     */
    public AdConfig getAdNetworkConfig() {
        return new AdConfig(get("ad_network"), "IN", get("interstitial_unit_id"), getLong("ad_timeout", 10000L));
    }

    public AdConfig getBannerAdConfig() {
        return new AdConfig(get("ad_network"), "BN", get("banner_unit_id"), getLong("ad_timeout", 10000L));
    }

    public AdIds getAdIds() {
        return new AdIds(get("remove_ads_id"), get("paid_id"), get("promo_id"));
    }

    public int getThemeId() {
        return getDrawable("theme_drawable");
    }

    public int getAdLayoutRes() {
        return getDrawable("ad_placeholder_drawable");
    }

    public byte getSessionLevel() {
        // The cast keeps the low 8 bits, so 200 becomes -56, and a missing value gives 0.
        return (byte) getLong("session_level", 0);
    }
}

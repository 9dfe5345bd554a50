/*
 * Applies the stored language to the whole app and to each activity. applyConfiguration reads the
 * preference, keeps the chosen locale in the shared static field, and updates both the JVM default
 * and the application resources. register reuses that field for each activity. applyConfiguration
 * therefore has to run before activities are built, or register sees null and leaves them on the
 * system language.
 */
package helpers;

import android.app.Application;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

import app.ads.BaseAdActivity;
import core.AppPreferences;

/**
 * Applies the app language chosen in the settings ("locale"; empty for the system language).
 */
public final class AppConfigHelper {
    /**
     * Null when the stored tag is empty; only applyConfiguration writes it.
     */
    private static Locale appLocale;

    private AppConfigHelper() {
    }

    /** Runs in the activity's constructor, so the language is set before its resources exist. */
    public static void register(BaseAdActivity activity) {
        if (appLocale != null) {
            Configuration configuration = new Configuration();
            configuration.setLocale(appLocale);
            activity.applyOverrideConfiguration(configuration);
        }
    }

    /** Reads the stored language and applies it to the application on top of the given configuration. */
    public static void applyConfiguration(Application application, Configuration configuration) {
        String tag = AppPreferences.getPreferences(application).getString("locale", "");
        appLocale = tag.isEmpty() ? null : Locale.forLanguageTag(tag);
        Locale locale = appLocale != null ? appLocale : Resources.getSystem().getConfiguration().getLocales().get(0);
        Locale.setDefault(locale);
        // A copy, so the caller's configuration is left unchanged.
        Configuration applied = new Configuration(configuration);
        applied.setLocale(locale);
        application.getResources().updateConfiguration(applied, application.getResources().getDisplayMetrics());
    }
}

/*
 * Process-wide singleton that logs events to Firebase Analytics and checks the user's
 * ANALYTICS_ENABLED preference before each event.
 */
package core;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Sends the app's events to Firebase Analytics while the user has analytics enabled.
 */
public class Analytics {
    private static Analytics instance;
    private final Context context;

    private Analytics(Context context) {
        // Keeps only the application context, so the singleton holds no activity.
        this.context = context.getApplicationContext();
    }

    /**
     * synchronized makes concurrent first calls share one instance.
     */
    public static synchronized Analytics getInstance(Context context) {
        if (instance == null) {
            instance = new Analytics(context);
        }
        return instance;
    }

    public void sendEvent(String category, String action, String label, long value) {
        // Read on every call and enabled by default, so a change to the setting applies from the
        // next event.
        if (!AppPreferences.isAnalyticsEnabled(context, true)) {
            return;
        }
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("label", label);
        params.putLong("value", value);
        // The category becomes the Firebase event name; action, label and value travel as its
        // parameters.
        FirebaseAnalytics.getInstance(context).logEvent(category, params);
    }
}

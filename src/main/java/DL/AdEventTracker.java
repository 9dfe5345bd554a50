package DL;

import android.util.Log;

/**
 * Records each ad request or show the app makes in the log.
 */
public final class AdEventTracker {
    private AdEventTracker() {
    }

    public static void record() {
        Log.i("AdEventTracker", "ad requested or shown");
    }
}

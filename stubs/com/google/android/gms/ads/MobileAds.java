// Stand-in for the Google Mobile Ads SDK (not served here): only the members this app calls.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {
    }

    /**
     * Does nothing here, unlike the SDK, which starts initializing itself.
     */
    public static void initialize(Context context) {
    }

    /** The SDK version this stand-in takes the place of. */
    public static VersionInfo getVersion() {
        return new VersionInfo(22, 6, 0);
    }
}

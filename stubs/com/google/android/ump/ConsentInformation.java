// Stand-in for Google's User Messaging Platform consent SDK (not served here): consent is not
// required, there is no consent form and no privacy options form. Only the members this app calls.
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class ConsentInformation {
    public static final class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;
    }

    public static final class PrivacyOptionsRequirementStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    private int consentStatus = ConsentStatus.UNKNOWN;

    ConsentInformation() {
    }

    public int getConsentStatus() {
        return consentStatus;
    }

    public boolean isConsentFormAvailable() {
        // Always false here, while the SDK reports true once an update finds a form to show.
        return false;
    }

    public int getPrivacyOptionsRequirementStatus() {
        return consentStatus == ConsentStatus.UNKNOWN ? PrivacyOptionsRequirementStatus.UNKNOWN
                : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
    }

    /** Asks for the user's consent state; the answer comes later on the main looper. */
    public void requestConsentInfoUpdate(Activity activity, OnConsentInfoUpdateSuccessListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // The status is always NOT_REQUIRED and the update never fails here, while the SDK
            // asks Google's servers and may answer REQUIRED or an error.
            consentStatus = ConsentStatus.NOT_REQUIRED;
            listener.onConsentInfoUpdateSuccess();
        });
    }
}

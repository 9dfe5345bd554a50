// Stand-in for Google's User Messaging Platform consent SDK (not served here): consent is not
// required, there is no consent form and no privacy options form. Only the members this app calls.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}

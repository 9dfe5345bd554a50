/*
 * Wraps a context so that a screen can ask the consent SDK for the user's consent status.
 */
package consent;

import android.content.Context;

import com.google.android.ump.UserMessagingPlatform;

/**
 * The consent settings of a screen; reports the user's consent status from the consent SDK
 * (ConsentInformation.ConsentStatus: 2 = required).
 */
public class ConsentDebugOptions {
    private final Context context;

    public ConsentDebugOptions(Context context) {
        this.context = context;
    }

    public int getConsentStatus() {
        // Read from the SDK on every call, so it follows the latest consent information update.
        return UserMessagingPlatform.getConsentInformation(context).getConsentStatus();
    }
}

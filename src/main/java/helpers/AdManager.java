/*
 * Wraps the consent SDK's ConsentInformation for one screen. The constructor requests a consent
 * info update, and the show methods display the consent or privacy form and report the outcome
 * through AdManagerListener. attach replaces the activity and destroy clears it; the update
 * callback reaches the listener only while an activity is attached. Ad state is kept only in flags
 * that setupAds, disableAds and isAdsDisabled use, and the pause, resume and visibility calls do
 * nothing.
 */
package helpers;

import android.app.Activity;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import consent.ConsentDebugOptions;
import consent.ConsentFormError;
import consent.ConsentOptions;
import core.Analytics;

/**
 * Runs the ad consent flow through the consent SDK and keeps the state of the app's own fallback
 * ("house") ads, of which this app ships none.
 */
public class AdManager {
    public enum AdPlacement {
        BANNER_ROTATING
    }

    public interface AdManagerListener {
        void onAccepted();

        void onFlowFinished();

        void onLoaderDismissRequested();

        void onLoaderRequested();

        void onPurchaseRequested();

        void onDismissed(boolean hard);

        void onDialogFinished(boolean regardless);
    }

    public interface ConsentFormErrorListener {
        void onConsentFormError(ConsentFormError error);
    }

    /** True once a consent or privacy form has been through. */
    public boolean dialogShowed;

    private final AdManagerListener listener;
    private final ConsentInformation consentInformation;
    /**
     * Replaced by attach and cleared by destroy.
     */
    private Activity activity;
    /**
     * Set by the host; while true, isConsentGiven reports consent whatever the SDK status is.
     */
    private boolean consentResolved;
    private boolean premium;
    private boolean adsDisabled;
    private boolean configUpdated;

    public AdManager(Activity activity, Analytics analytics, AdManagerListener listener, ConsentDebugOptions debugOptions, ConsentOptions options) {
        this.activity = activity;
        this.listener = listener;
        consentInformation = UserMessagingPlatform.getConsentInformation(activity);
        // The update runs asynchronously; its callback marks the consent information as refreshed.
        consentInformation.requestConsentInfoUpdate(activity, () -> {
            configUpdated = true;
            if (this.activity != null) {
                listener.onFlowFinished();
            }
        });
    }

    public void attach(Activity activity) {
        this.activity = activity;
    }

    public void destroy() {
        activity = null;
    }

    public boolean isConfigUpdated() {
        return configUpdated;
    }

    public boolean isConsentGiven() {
        int status = consentInformation.getConsentStatus();
        // Consent counts as given when the host resolved it or the SDK reports NOT_REQUIRED or
        // OBTAINED; any other status gives false unless the host resolved it.
        return consentResolved || status == ConsentInformation.ConsentStatus.NOT_REQUIRED
                || status == ConsentInformation.ConsentStatus.OBTAINED;
    }

    public void setConsentResolved(boolean resolved) {
        consentResolved = resolved;
    }

    public boolean isConsentFormRequired() {
        // A form is worth showing only when the SDK has one and still needs consent.
        return consentInformation.isConsentFormAvailable()
                && consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED;
    }

    public boolean isPrivacyOptionsRequired() {
        return consentInformation.getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    public void showConsentForm() {
        showConsentForm(null);
    }

    /** Without an error listener a failed form counts as a soft dismissal. */
    public void showConsentForm(ConsentFormErrorListener errorListener) {
        // The host shows a loader while the SDK loads the form, and the callback asks it to hide
        // the loader whatever the outcome.
        listener.onLoaderRequested();
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, formError -> {
            listener.onLoaderDismissRequested();
            // Set even when the form failed.
            dialogShowed = true;
            if (formError != null) {
                reportError(formError, errorListener);
                return;
            }
            // Closing the form without consenting still ends with onDialogFinished, but without
            // onAccepted.
            if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED) {
                listener.onAccepted();
            }
            listener.onDialogFinished(false);
        });
    }

    public void showPrivacyForm() {
        showPrivacyOptionsForm(null);
    }

    public void showPrivacyOptionsForm(ConsentFormErrorListener errorListener) {
        // Unlike the consent form, this form requests no loader.
        UserMessagingPlatform.showPrivacyOptionsForm(activity, formError -> {
            dialogShowed = true;
            if (formError != null) {
                reportError(formError, errorListener);
                return;
            }
            listener.onDialogFinished(false);
        });
    }

    private void reportError(FormError formError, ConsentFormErrorListener errorListener) {
        if (errorListener != null) {
            // The SDK's FormError is reduced to its message.
            errorListener.onConsentFormError(new ConsentFormError(formError.getMessage()));
        } else {
            listener.onDismissed(false);
        }
    }

    /**
     * Read only by setupAds.
     */
    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    /** The app ships no fallback ads. */
    public boolean isAdAvailable() {
        return false;
    }

    public void setupAds(Activity activity, AdPlacement placement) {
        // isAdAvailable always returns false, so this always sets adsDisabled, whether or not the
        // user is premium.
        adsDisabled = premium || !isAdAvailable();
    }

    public void disableAds(AdPlacement placement) {
        adsDisabled = true;
    }

    public boolean isAdsDisabled() {
        return adsDisabled;
    }

    /** There is no fallback ad view to show or hide. */
    public void setAdsVisibility(int visibility) {
    }

    public void pause(AdPlacement placement) {
    }

    public void resume(AdPlacement placement) {
    }
}

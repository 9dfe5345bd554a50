/*
 * Wraps a loaded interstitial so a caller can show it later on the given activity and learn when
 * it is gone. show installs the callback just before showing, and both closing and failing to show
 * end in the same dismiss path.
 */
package startup;

import android.app.Activity;
import android.content.DialogInterface;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;

/**
 * A loaded interstitial waiting to be shown; tells its dismiss listener when it closes.
 */
public class InterstitialHolder {
    private final Activity activity;
    private final InterstitialAd ad;
    /**
     * Read only when the ad ends, so it may be set before or after show.
     */
    private DialogInterface.OnDismissListener onDismissListener;

    public InterstitialHolder(Activity activity, InterstitialAd ad) {
        this.activity = activity;
        this.ad = ad;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        onDismissListener = listener;
    }

    public void show() {
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                dismissed();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError error) {
                dismissed();
            }
        });
        ad.show(activity);
    }

    private void dismissed() {
        if (onDismissListener != null) {
            // No dialog exists here, so listeners get null and must not use their argument.
            onDismissListener.onDismiss(null);
        }
    }
}

/*
 * Loads one interstitial for app start and hands the outcome to the subclass's onTaskFinished.
 * execute reads the ad unit from AppConfig and returns at once. The load callback later calls
 * onTaskFinished with a holder on success or with null on failure, and in both cases passes on the
 * autoShow flag given to the constructor.
 */
package startup;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import core.AppConfig;

/**
 * Loads the interstitial shown at app start and reports it, or null when none loaded.
 */
public abstract class StartupAdTask {
    private final Activity activity;
    private final boolean autoShow;

    public StartupAdTask(Activity activity, boolean autoShow) {
        this.activity = activity;
        this.autoShow = autoShow;
    }

    public abstract void onTaskFinished(InterstitialHolder holder, boolean showAd);

    public void execute() {
        String unitId = AppConfig.load(activity).getAdNetworkConfig().unitId;
        InterstitialAd.load(activity, unitId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                onTaskFinished(new InterstitialHolder(activity, ad), autoShow);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                onTaskFinished(null, autoShow);
            }
        });
    }
}

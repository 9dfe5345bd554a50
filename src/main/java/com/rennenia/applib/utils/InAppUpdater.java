/*
 * Wraps the Google Play in-app update API in a lazily created shared instance that checks for, and
 * launches, immediate updates. checkForUpdate must run first, since it creates the update manager
 * that startUpdate needs; until then startUpdate does nothing. Both calls fetch update info
 * asynchronously and count an update as usable only when one is available and the immediate type
 * is allowed. Results go to the caller through UpdateCallback or UpdateFlowCallback, and null
 * callbacks are skipped.
 */
package com.rennenia.applib.utils;

import static com.google.android.play.core.install.model.AppUpdateType.IMMEDIATE;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.UpdateAvailability;

public class InAppUpdater {
    final private String TAG = "InAppUpdate";
    private static InAppUpdater instance = null;
    /**
     * Passed to startUpdateFlowForResult, so the update flow's result comes back to the activity's
     * onActivityResult under this code.
     */
    public final int requestCode = 900;
    private AppUpdateManager appUpdateManager;
    private boolean updateAvailable = false;

    private InAppUpdater() {
        // private constructor to prevent instantiation
    }

    /**
     * The instance is built on the first call and reused afterwards, so every caller shares
     * appUpdateManager and updateAvailable.
     */
    public static InAppUpdater getInstance() {
        if (instance == null) {
            instance = new InAppUpdater();
        }
        return instance;
    }

    public interface UpdateCallback {
        void onUpdateInfo(boolean isUpdateAvailable, int availableVersionCode);
    }


    public void checkForUpdate(Context context,UpdateCallback updateCallback) {
        // A new manager replaces the old one on each check, and startUpdate uses whichever was
        // created last.
        appUpdateManager = AppUpdateManagerFactory.create(context);

        // Fetches the current update info from Google Play.
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        // A failed lookup reports false and -1, just like having no update, so the callback cannot
        // tell the two apart; the error is only logged.
        appUpdateInfoTask.addOnFailureListener(e -> handleInfoFailure(updateCallback, e));
        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> handleInfoLoaded(updateCallback, appUpdateInfo));
    }

    private void handleInfoLoaded(UpdateCallback updateCallback, AppUpdateInfo appUpdateInfo) {
        // Both conditions must hold, so an update that allows only the flexible type is reported
        // as false with -1.
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && appUpdateInfo.isUpdateTypeAllowed(IMMEDIATE)) {
            updateAvailable = true;
            if(updateCallback != null) updateCallback.onUpdateInfo(true, appUpdateInfo.availableVersionCode());
        } else {
            updateAvailable = false;
            if(updateCallback != null) updateCallback.onUpdateInfo(false, -1);
        }
    }

    private void handleInfoFailure(UpdateCallback updateCallback, Exception e) {
        updateAvailable = false;
        if(updateCallback != null) updateCallback.onUpdateInfo(false, -1);
        Log.i("AppUpdateLog", "onFailure: " + e.getMessage());
    }

    /**
     * Holds the result of the last completed check and stays false until a check finds a usable
     * update.
     */
    public boolean isUpdateAvailable() {
        return updateAvailable;
    }

    public void startUpdate(Activity activity, UpdateFlowCallback updateFlowCallback) {
        if (appUpdateManager != null) {
            // Update info is fetched again here, so availability is checked once more when the
            // flow starts. If no check has run, no callback fires at all.
            Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

            appUpdateInfoTask.addOnFailureListener(e -> handleFlowFailure(updateFlowCallback, e));
            appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> startUpdateFlow(activity, updateFlowCallback, appUpdateInfo));

        }

    }


    private void startUpdateFlow(Activity activity, UpdateFlowCallback updateFlowCallback, AppUpdateInfo appUpdateInfo) {
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && appUpdateInfo.isUpdateTypeAllowed(IMMEDIATE)) {
            try {
                // onFlowStarted fires as soon as the flow is launched, not when the update has
                // been installed.
                appUpdateManager.startUpdateFlowForResult(
                        appUpdateInfo,
                        activity,
                        AppUpdateOptions.newBuilder(IMMEDIATE).build(),
                        requestCode);
                if (updateFlowCallback != null) updateFlowCallback.onFlowStarted();
            } catch (IntentSender.SendIntentException e) {
                if (updateFlowCallback != null) updateFlowCallback.onFlowFailed(e.getMessage());
            }
        } else {
            if (updateFlowCallback != null) updateFlowCallback.onFlowFailed("Update not available");
        }

    }

    private static void handleFlowFailure(UpdateFlowCallback updateFlowCallback, Exception e) {
        if(updateFlowCallback != null) updateFlowCallback.onFlowFailed(e.getMessage());
        Log.i("AppUpdateLog", "onFailure: " + e.getMessage());
    }


    public interface UpdateFlowCallback {
        void onFlowStarted();

        void onFlowFailed(String message);
    }
}

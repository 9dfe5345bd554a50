/*
 * Application class that applies the configuration through AppConfigHelper on start. reload can be
 * called again later to apply it anew.
 */
package com.rennenia.applib;

import android.app.Application;

import helpers.AppConfigHelper;

public class BaseApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        reload();
    }

    /** Applies the stored app language to the running app. */
    public void reload() {
        AppConfigHelper.applyConfiguration(this, getResources().getConfiguration());
    }
}

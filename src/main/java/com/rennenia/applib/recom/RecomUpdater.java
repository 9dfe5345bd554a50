/*
 * Each start stops the service for that start id and asks the system not to restart it. Binding is
 * refused by returning null.
 */
package com.rennenia.applib.recom;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service that would refresh the recommendations of other apps. This app shows none (no screen
 * enables them), so it stops at once.
 */
public class RecomUpdater extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

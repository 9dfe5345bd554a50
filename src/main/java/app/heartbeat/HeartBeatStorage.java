/*
 * Stores heartbeat days as one string set per user-agent key and reads them all back as sorted
 * results. Every method is synchronized on the instance, so a read never runs in the middle of a
 * write. A day is kept once, because the set drops repeats.
 */
package app.heartbeat;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Keeps, per user agent, the UTC days on which a heartbeat was recorded, in shared preferences
 * named after the application id.
 */
class HeartBeatStorage {
    private final SharedPreferences preferences;

    HeartBeatStorage(Context context, String applicationId) {
        preferences = context.getSharedPreferences("HeartBeatStorage." + applicationId, Context.MODE_PRIVATE);
    }

    synchronized void storeHeartBeat(long millis, String userAgent) {
        // UTC fixes the day boundary: 23:30 local time in UTC+2 is 21:30 UTC, so it is stored
        // under that same day.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Copied before adding, because the set that shared preferences returns must not be
        // modified.
        Set<String> dates = new HashSet<>(preferences.getStringSet(userAgent, new HashSet<>()));
        dates.add(format.format(new Date(millis)));
        // commit writes synchronously, so the day is stored before the method returns.
        preferences.edit().putStringSet(userAgent, dates).commit();
    }

    synchronized List getStoredResults() {
        List<HeartBeatResult> results = new ArrayList<>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            // Every value is taken to be a string set. yyyy-MM-dd strings sort by date, so the
            // list comes out in calendar order.
            List<String> dates = new ArrayList<>((Set<String>) entry.getValue());
            Collections.sort(dates);
            results.add(new HeartBeatResultImpl(entry.getKey(), dates));
        }
        return results;
    }

    synchronized void clearStoredResults() {
        preferences.edit().clear().commit();
    }
}

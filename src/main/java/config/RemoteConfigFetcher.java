/*
 * Background task that downloads a JSON config for the session level, copies three of its values
 * into the default shared preferences, then broadcasts a4u_config_updated to the app's own
 * package. The address is AppConfig's remote_config_url with ?level=<sessionLevel> appended. A
 * static flag is raised when a task is built and lowered when doInBackground ends either way, so
 * callers can check isRunning before they start another. Any failure is logged and makes the task
 * return false, with no broadcast.
 */
package config;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import core.AppConfig;
import core.AppPreferences;

/**
 * Fetches the remote config (JSON) from the address in the app's config, stores the settings it
 * gives (Feat, UpdateDelay, AutoRecomTimeout) and broadcasts a4u_config_updated.
 */
public class RemoteConfigFetcher extends AsyncTask<Context, Void, Boolean> {
    private static final int TIMEOUT_MS = 10000;
    /**
     * Shared by all instances and read from other threads, hence volatile.
     */
    private static volatile boolean running;

    private final byte sessionLevel;

    public RemoteConfigFetcher(byte sessionLevel) {
        this.sessionLevel = sessionLevel;
        running = true;
    }

    public static boolean isRunning() {
        return running;
    }

    @Override
    protected Boolean doInBackground(Context... contexts) {
        // Uses the application context so the task does not hold on to the caller's activity.
        Context context = contexts[0].getApplicationContext();
        try {
            String url = AppConfig.load(context).getRemoteConfigUrl();
            JSONObject config = new JSONObject(download(url + "?level=" + sessionLevel));
            // Each getter throws if its key is missing or not numeric, and it does so before
            // commit runs, so a bad response stores nothing.
            AppPreferences.getPreferences(context).edit()
                    .putInt("Feat", config.getInt("Feat"))
                    .putLong("UpdateDelay", config.getLong("UpdateDelay"))
                    .putLong("AutoRecomTimeout", config.getLong("AutoRecomTimeout"))
                    .commit();
            context.sendBroadcast(new Intent("a4u_config_updated").setPackage(context.getPackageName()));
            return true;
        } catch (Exception e) {
            android.util.Log.w("RemoteConfigFetcher", "Remote config not fetched: " + e);
            return false;
        } finally {
            // Cleared after success and failure alike.
            running = false;
        }
    }

    /**
     * Reads the whole response body as UTF-8. For an error status, HttpURLConnection's
     * getInputStream throws, and doInBackground reports that as a failure.
     */
    private static String download(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}

/*
 * Loads the bundled properties asset into a new Properties object on every call. A failure to open
 * or read the asset is logged, and the result is then empty or only partly filled.
 */
package config;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the configuration bundled with the app (assets/app_config.properties).
 */
public final class ConfigReader {
    private static final String FILE = "app_config.properties";

    private ConfigReader() {
    }

    /** An unreadable file gives empty properties. */
    public static Properties read(Context context) {
        Properties properties = new Properties();
        // try-with-resources closes the asset stream whether or not loading succeeds.
        try (InputStream in = context.getAssets().open(FILE)) {
            properties.load(in);
        } catch (IOException e) {
            android.util.Log.w("ConfigReader", "No app config: " + e.getMessage());
        }
        return properties;
    }
}

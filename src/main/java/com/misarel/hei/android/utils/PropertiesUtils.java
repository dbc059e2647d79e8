/*
 * Lazily loads one properties file from the app's assets the first time a key is asked for, then
 * answers every later lookup from the same in-memory Properties.
 */
package com.misarel.hei.android.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Reads the SDK's basic config, assets/basic_config.properties, once per process.
 */
public class PropertiesUtils {
    private static final String TAG = "[PropertiesUtils] ";
    private static final String BASIC_CONFIG = "basic_config.properties";
    private static PropertiesUtils instance;
    private Properties basicConfig;

    private PropertiesUtils() {
    }

    public static synchronized PropertiesUtils getInstance() {
        if (instance == null) {
            instance = new PropertiesUtils();
        }
        return instance;
    }

    /**
     * Returns the value of key, or null when the key or the file is absent.
     */
    public synchronized String getBasicConfigValueFromAssets(Context context, String key) {
        // synchronized keeps two first calls from both loading the file; the context is used only
        // on this first load.
        if (basicConfig == null) {
            Properties properties = new Properties();
            try (InputStream in = context.getAssets().open(BASIC_CONFIG)) {
                // The file is read as UTF-8 through a Reader, so non-ASCII values need no escapes;
                // Properties.load on a raw stream would assume ISO 8859-1.
                properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (IOException e) {
                HeLog.e(TAG, "Unable to read " + BASIC_CONFIG, e);
            }
            basicConfig = properties;
        }
        return basicConfig.getProperty(key);
    }
}

/*
 * Loads the published Nielsen flags for a config key on a shared background thread and reports the
 * outcome to the delegate from that thread. A caller sets settingsServer and delegate, then calls
 * loadConfig. The worker fetches the JSON, parses it, stores the three flags on this instance and
 * calls either onConfigLoaded or onConfigError. Any failure, such as no server, a non-200 status,
 * an I/O error or bad JSON, becomes one error message.
 */
package com.adobe.primetime.va.plugins.nielsen.dtm;

import com.adobe.primetime.core.Logger;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The Nielsen settings published for a config key. loadConfig fetches them off the caller's thread
 * as GET http://{settingsServer}/{configKey}.json, a JSON object such as
 * {"nielsen": true, "mtvr": false, "ocr": false}; a missing flag counts as false.
 */
public class AdobeNielsenDTMSettings {
    private static final String LOG_TAG = "[adobe-nielsen.dtm]";
    /**
     * Applied separately to connecting and to reading, so one request can take up to about twice
     * this.
     */
    private static final int TIMEOUT_MS = 10000;

    /**
     * Host (and port) of the server the settings are read from, e.g. "127.0.0.1:8080".
     */
    public static String settingsServer = null;

    /**
     * One daemon thread shared by every instance: loads run one at a time in call order, and a
     * pending load never keeps the JVM alive.
     */
    private static final ExecutorService _executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "adobe-nielsen-settings");
            thread.setDaemon(true);
            return thread;
        }
    });

    public interface NielsenDTMSettingsDelegate {
        void onConfigLoaded();
        void onConfigError(String errorMessage);
    }

    /**
     * Told the outcome of loadConfig; a delegate cleared before the reply arrives is told nothing.
     */
    public volatile NielsenDTMSettingsDelegate delegate = null;
    public boolean isNielsenSupported = false;
    public boolean isMTVRSupported = false;
    public boolean isOCRSupported = false;

    public void loadConfig(final String configKey, final Logger logger) {
        // Read on the caller's thread, so changing settingsServer afterwards does not affect a
        // load already queued.
        final String server = settingsServer;
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                String errorMessage = null;
                try {
                    if (server == null) throw new IOException("No settings server set.");
                    URL url = new URL("http://" + server + "/" + URLEncoder.encode(configKey, "UTF-8") + ".json");
                    logger.debug(LOG_TAG, "#loadConfig() > " + url);
                    JSONObject settings = new JSONObject(_get(url));
                    // The flags are written only after a successful parse; on failure they keep
                    // whatever an earlier load set.
                    isNielsenSupported = settings.optBoolean("nielsen", false);
                    isMTVRSupported = settings.optBoolean("mtvr", false);
                    isOCRSupported = settings.optBoolean("ocr", false);
                } catch (Exception e) {
                    errorMessage = "Failed to load the Nielsen settings for " + configKey + ": " + e.getMessage();
                }

                // The volatile field is read once, so the null check and the call use the same
                // delegate.
                NielsenDTMSettingsDelegate target = delegate;
                if (target == null) return;
                if (errorMessage == null) target.onConfigLoaded();
                else target.onConfigError(errorMessage);
            }
        });
    }

    private static String _get(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int status = connection.getResponseCode();
            // A non-200 reply becomes an IOException, which loadConfig reports as a message ending
            // in "HTTP 404" for a missing file.
            if (status != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + status);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Reads until end of stream, then decodes the whole body as UTF-8.
                for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
                return body.toString("UTF-8");
            }
        } finally {
            // Runs on every path, including the error thrown for a bad status.
            connection.disconnect();
        }
    }
}

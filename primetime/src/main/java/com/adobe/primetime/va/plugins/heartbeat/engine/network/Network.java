package com.adobe.primetime.va.plugins.heartbeat.engine.network;

import com.adobe.primetime.core.ICallback;
import com.adobe.primetime.core.Logger;
import com.adobe.primetime.va.plugins.heartbeat.engine.model.report.Report;
import com.adobe.primetime.va.plugins.heartbeat.engine.model.serialization.ISerializerProtocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends the reports and fetches the settings as GET requests, one at a time, on its own thread.
 * A failed request is logged and dropped.
 */
public class Network {

    private static final int TIMEOUT_MS = 10000;

    private final String _trackingServer;
    private final ISerializerProtocol _serializer;
    private Boolean _isDestroyed;

    /**
     * Report sends and settings fetches are handed to this queue rather than run on the caller's
     * thread.
     */
    private final ExecutorService _netQueue;

    /**
     * @param trackingServer host[:port] of the collection server, which also serves the settings
     * @param useSSL https when true, http otherwise
     * @param serializer report serializer
     */
    public Network(final String trackingServer, final Boolean useSSL, final ISerializerProtocol serializer) {
        _trackingServer = _updateRequestProtocol(trackingServer, useSSL);
        _serializer = serializer;
        _isDestroyed = false;

        _netQueue = Executors.newSingleThreadExecutor();

        Logger.enableLogging(this);
        Logger.debug(this, "#Network()");
    }

    /**
     * Requests already queued still go out (a session's final reports are queued right before it is
     * destroyed); nothing is taken after this.
     */
    public void destroy() {
        // The guard makes destroy safe to call more than once; later calls do nothing.
        if (_isDestroyed) {
            return;
        }

        _isDestroyed = true;

        Logger.debug(this, "destroy()");
        _netQueue.shutdown();
    }

    /**
     * The report is serialized at once, while its data is current, and sent as one request per
     * entry: {scheme}://{trackingServer}/?{payload}.
     */
    public void sendReport(final Report report) {
        if (_isDestroyed) {
            Logger.warn(this, "#sendReport() - Unable to send request: destroyed.");
            return;
        }

        /** Give serializer an opportunity to convert report to the request string sets */
        final ArrayList<Object> payloads = _serializer.serializeReport(report);

        _netQueue.execute(new Runnable() {
            @Override
            public void run() {
                for (final Object payloadObject : payloads) {
                    final String requestURL = _trackingServer + "/?" + payloadObject;
                    Logger.info(Network.this, "#sendReport() > " + requestURL);

                    if (_load(requestURL) == null) {
                        Logger.warn(Network.this, "#sendReport() - Failed to send heartbeat report.");
                    }
                }
            }
        });
    }

    /**
     * Fetches {scheme}://{trackingServer}/settings/{publisher}.xml and hands the parsed settings to
     * onComplete, on the network thread. A failed request or an unreadable reply is logged only.
     */
    public void getSettings(final String publisher, final ICallback onComplete) {
        if (_isDestroyed) {
            return;
        }

        // Each run of characters other than letters and digits becomes one hyphen, then the result
        // is lowercased. For example, "My Publisher!" becomes "my-publisher-". The millisecond
        // timestamp makes each request URL different.
        final String sanitizedPublisher = publisher.replaceAll("[^a-zA-Z0-9]+", "-").toLowerCase();
        final String requestURL = _trackingServer + "/settings/" + sanitizedPublisher + ".xml?r=" + new Date().getTime();

        _netQueue.execute(new Runnable() {
            @Override
            public void run() {
                Logger.debug(Network.this, "#getSettings() - Get new settings from: " + requestURL);

                final String serverResponse = _load(requestURL);
                if (serverResponse == null) {
                    Logger.warn(Network.this, "#getSettings() - Failed to obtain the config. settings.");
                    return;
                }
                // An empty response gets the same handling as no response: a warning, and no
                // settings.
                if (serverResponse.equals("")) {
                    Logger.warn(Network.this, "#getSettings() > Null or empty config. settings..");
                    return;
                }

                final HashMap<String, Object> parseResult = new SettingsParser(serverResponse).parse();
                if (parseResult != null) {
                    onComplete.call(parseResult);
                }
                else {
                    Logger.warn(Network.this, "#getSettings() > Failed to parse the config. settings.");
                }
            }
        });
    }

    /**
     * @return the reply body, or null when the request failed or got an error status
     */
    private String _load(final String requestURL) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(requestURL).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);

            final int status = connection.getResponseCode();
            if (status >= 400) {
                Logger.warn(this, "#_load() - " + requestURL + " answered " + status);
                return null;
            }

            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                final byte[] buffer = new byte[4096];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    body.write(buffer, 0, n);
                }
            }
            return new String(body.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.warn(this, "#_load() - " + requestURL + " failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Drops any scheme given with the server and puts the one useSSL asks for.
     */
    private static String _updateRequestProtocol(final String trackingServer, final Boolean useSSL) {
        String serverURL = trackingServer;

        if (serverURL.indexOf("http://") == 0) {
            serverURL = serverURL.substring("http://".length());
        }
        else if (serverURL.indexOf("https://") == 0) {
            serverURL = serverURL.substring("https://".length());
        }

        if (useSSL) {
            return ("https://" + serverURL);
        }
        else {
            return ("http://" + serverURL);
        }
    }
}

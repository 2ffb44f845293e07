package com.adobe.primetime.va.adb.heartbeat.realtime.network;

import com.adobe.primetime.va.PlayerDelegate;
import com.adobe.primetime.va.adb.core.CommCenter;
import com.adobe.primetime.va.adb.core.Deferrable;
import com.adobe.primetime.va.adb.core.EventData;
import com.adobe.primetime.va.adb.core.IEvent;
import com.adobe.primetime.va.adb.core.IEventListener;
import com.adobe.primetime.va.adb.core.Logger;
import com.adobe.primetime.va.adb.core.Operation;
import com.adobe.primetime.va.adb.core.OperationQueue;
import com.adobe.primetime.va.adb.core.URLLoader;
import com.adobe.primetime.va.adb.heartbeat.realtime.event.DataEvent;
import com.adobe.primetime.va.adb.heartbeat.realtime.event.NetworkEvent;
import com.adobe.primetime.va.adb.heartbeat.realtime.model.report.Report;
import com.adobe.primetime.va.adb.heartbeat.realtime.model.serialization.ISerializerProtocol;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Interface to the network that uses url-loader abstraction
 */
public class Network extends Deferrable {

    /** -----------------------------------------------------------------------------------------------------------------
     * C O N S T R U C T O R
     * -----------------------------------------------------------------------------------------------------------------
     */
    private final CommCenter _commCenter;
    private final ISerializerProtocol _serializer;
    private String _trackingServer;
    private String _checkStatusServer;
    private String _jobId;
    private Boolean _quietMode;
    private Boolean _isConfigured;
    private Boolean _isDestroyed;
    private final PlayerDelegate _playerDelegate;


    /**
     * Report sends and settings fetches are handed to this queue rather than run in the event
     * handler.
     */
    final private OperationQueue _netQueue;

    /**
     * Network interface constructor
     * @param commCenter CommCenter
     * @param serializer report serializer
     * @param playerDelegate delegates to access player
     */
    public Network(final CommCenter commCenter, final ISerializerProtocol serializer,
                   final PlayerDelegate playerDelegate) {
        super(commCenter);
        _commCenter = commCenter;
        _serializer = serializer;
        _playerDelegate = playerDelegate;
        _isConfigured = false;
        _quietMode = false;
        _isDestroyed = false;

        _netQueue = new OperationQueue();

        _installEventListeners();

        Logger.enableLogging(this);
        Logger.debug(this, "#Network()");
    }

    /** -----------------------------------------------------------------------------------------------------------------
     * M E T H O D (S)
     * -----------------------------------------------------------------------------------------------------------------
     */
    @Override
    public void destroy() {
        // The guard makes destroy safe to call more than once; later calls do nothing.
        if (_isDestroyed) {
            return;
        }

        _isDestroyed = true;

        Logger.debug(this, "destroy()");
        // The queue is shut down before the listeners are removed and the base class is torn down.
        _netQueue.destroy();
        _uninstallEventListeners();
        super.destroy();
    }

    private final IEventListener _onApiConfig = new IEventListener() {
        @Override
        @SuppressWarnings("PMD.UnnecessaryConstructor")
        public void onEvent(final IEvent event) {
            final EventData info = event.getData();
            Logger.debug(this, "#_onApiConfig(" + "sb_server=" + info.getString("tracking_server") + ", " +
                    "check_status_server=" + info.getString("check_status_server") + ", " +
                    "job_id=" + info.getString("job_id") + ", " +
                    "use_ssl=" + info.getBoolean("use_ssl") + ", " +
                    "quiet_mode=" + info.getBoolean("quiet_mode") + ")");
            // Both server URLs take their scheme from use_ssl; any scheme already given in the
            // config is replaced.
            _jobId = info.getString("job_id");
            _trackingServer = _updateRequestProtocol(info.getString("tracking_server"),
                    info.getBoolean("use_ssl"));
            _checkStatusServer = _updateRequestProtocol(info.getString("check_status_server"),
                    info.getBoolean("use_ssl"));

            _quietMode = info.getBoolean("quiet_mode");

            // This is set only after the fields it guards, because the other handlers return early
            // until it is true.
            _isConfigured = true;
        }
    };

    private final IEventListener _onContextDataAvailable = new IEventListener() {
        @Override
        public void onEvent(final IEvent event) {
            // Reports that arrive before api_config are dropped, not queued for later.
            if (!_isConfigured) {
                Logger.warn(this, "#_onContextDataAvailable() - Unable to send request: not configured.");
                return;
            }

            /** Run asynchronously on the network queue */
            final Operation operation = new Operation() {
                @Override
                public void run() {
                    // The event must carry a Report under "report"; the serializer turns it into
                    // one query string per request.
                    final Report report = (Report) event.getData().getObject("report");

                    /** Give serializer an opportunity to convert report to the request string sets */
                    final ArrayList<Object> payloads = _serializer.serializeReport(report);

                    /** Track active loaders by tag so they can be closed once their request completes */
                    final Map<String, URLLoader> loaderMap = new HashMap<String, URLLoader>();

                    final IEventListener onSuccess = new IEventListener() {
                        @Override
                        @SuppressWarnings("PMD.UnnecessaryConstructor")
                        public void onEvent(final IEvent event) {
                            // Callbacks carry only the tag, so the map is how each one finds and
                            // closes its own loader.
                            final String tag = event.getData().getString("tag");
                            final URLLoader loader = loaderMap.get(tag);
                            loader.close();
                            loaderMap.remove(tag);
                        }
                    };

                    final IEventListener onError = new IEventListener() {
                        @Override
                        @SuppressWarnings("PMD.UnnecessaryConstructor")
                        public void onEvent(final IEvent event) {
                            Logger.warn(this, "#_onContextDataAvailable() - Failed to send heartbeat report.");
                            final String tag = event.getData().getString("tag");
                            final URLLoader loader = loaderMap.get(tag);
                            loader.close();
                            loaderMap.remove(tag);
                        }
                    };

                    for (final Object payloadObject : payloads) {
                        final String payload = (String) payloadObject;

                        // The payload is appended after the job id, so it must already be a
                        // URL-encoded query fragment.
                        final String requestURL = _trackingServer + "/?__job_id=" + _jobId + "&" + payload;
                        final URLLoader.URLRequest req = new URLLoader.URLRequest(requestURL, URLLoader.HttpMethod.GET);
                        Logger.info(this, "_onContextDataAvailable() > " + requestURL);

                        // In quiet mode the URL is still built and logged, but no request is sent.
                        if (!_quietMode) {
                            // The tag is the payload's position in the list, so the first payload
                            // gets "0".
                            final String tag = "" + payloads.indexOf(payloadObject);
                            final URLLoader loader = new URLLoader(tag);
                            loaderMap.put(tag, loader);
                            loader.addListener("success", onSuccess);
                            loader.addListener("error", onError);
                            loader.load(req);
                        }
                    }

                    /** Give player an opportunity to cleanup */
                    if (report.getReportEntries().get(0).eventData.getType().equals("unload")) {
                        _playerDelegate.onVideoUnloaded();
                    }
                }
            };

            _netQueue.addOperation(operation);
        }
    };

    private final IEventListener _onClockCheckStatusTick = new IEventListener() {
        @Override
        @SuppressWarnings("PMD.UnnecessaryConstructor")
        public void onEvent(final IEvent event) {
            // Settings polling is skipped until api_config has supplied the status server.
            if (!_isConfigured) {
                Logger.warn(this, "#_onClockCheckStatusTick() - Unable to send request: not configured.");
                return;
            }

            /** Runs once the requested publisher data becomes available */
            final Operation deferred = new Operation() {
                @Override
                public void run() {
                    final String publisher = data.getString("publisher");
                    // A missing publisher stops this check; nothing is requested until the next
                    // tick.
                    if (publisher == null) {
                        Logger.warn(this, "#_onClockCheckStatusTick() - Publisher is NULL.");
                        return;
                    }

                    /** Run asynchronously on the network queue */
                    final Operation operation = new Operation() {
                        @Override
                        public void run() {
                            final URLLoader loader = new URLLoader("get_settings");

                            final IEventListener onSuccess = new IEventListener() {
                                @Override
                                public void onEvent(final IEvent event) {
                                    final String serverResponse = event.getData().getString("SERVER_RESPONSE");
                                    // An empty response gets the same handling as no response: a
                                    // warning, and no status event.
                                    if (serverResponse == null || serverResponse.equals("")) {
                                        Logger.warn(this, "#_onClockCheckStatusTick() > Null or empty config. settings..");
                                    }
                                    else {
                                        final SettingsParser parser = new SettingsParser(serverResponse);
                                        final EventData parseResult = parser.parse();
                                        if (parseResult != null) {
                                            _commCenter.getNotificationCenter().dispatchEvent(new NetworkEvent(
                                                    "network_check_status_complete", parseResult));
                                        }
                                        else {
                                            Logger.warn(this, "#_onClockCheckStatusTick() > Failed to parse the config. settings.");
                                        }
                                    }
                                    // The loader is closed on every success path, including empty
                                    // or unparseable settings.
                                    loader.close();
                                }
                            };

                            final IEventListener onError = new IEventListener() {
                                @Override
                                public void onEvent(final IEvent event) {
                                    Logger.warn(this, "#_onClockCheckStatusTick() - Failed to obtain the config. settings.");
                                    loader.close();
                                }
                            };

                            // Each run of characters other than letters and digits becomes one
                            // hyphen, then the result is lowercased. For example, "My Publisher!"
                            // becomes "my-publisher-".
                            final String sanitizedPublisher = publisher.replaceAll("[^a-zA-Z0-9]+", "-").toLowerCase();
                            // No separator is added after the status server, so the configured
                            // value must end with one. The millisecond timestamp makes each
                            // request URL different.
                            final String requestURL = _checkStatusServer + sanitizedPublisher + ".xml?r=" + new Date().getTime();
                            final URLLoader.URLRequest req = new URLLoader.URLRequest(requestURL, URLLoader.HttpMethod.GET);
                            loader.addListener("success", onSuccess);
                            loader.addListener("error", onError);
                            Logger.debug(this, "#_onClockCheckStatusTick() - Get new settings from: " + requestURL);
                            loader.load(req);
                        }
                    };
                    _netQueue.addOperation(operation);
                }
            };

            // The deferred operation is registered before the request is dispatched, so a reply
            // that arrives right away still finds it.
            registerDeferred(deferred, "main_video_publisher");

            final EventData eventData = new EventData();
            eventData.putString("what", "main_video_publisher");
            _commCenter.getNotificationCenter().dispatchEvent(new DataEvent("data_request", eventData));
        }
    };

    /** -----------------------------------------------------------------------------------------------------------------
     * P R I V A T E
     * -----------------------------------------------------------------------------------------------------------------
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

    private void _installEventListeners() {
        // The event names here must match the ones in _uninstallEventListeners exactly, or destroy
        // leaves listeners attached.
        _commCenter.getNotificationCenter().addListener("api_config", _onApiConfig);
        _commCenter.getNotificationCenter().addListener("context_data_available", _onContextDataAvailable);
        _commCenter.getNotificationCenter().addListener("CLOCK_CHECK_STATUS_TICK", _onClockCheckStatusTick);
    }

    private void _uninstallEventListeners() {
        _commCenter.getNotificationCenter().removeListener("api_config", _onApiConfig);
        _commCenter.getNotificationCenter().removeListener("context_data_available", _onContextDataAvailable);
        _commCenter.getNotificationCenter().removeListener("CLOCK_CHECK_STATUS_TICK", _onClockCheckStatusTick);
    }
}

package com.adobe.primetime.videoheartbeat.adb.heartbeat;

import com.adobe.mobile.MediaSettings;
import com.adobe.mobile.MobileServices;
import com.adobe.primetime.videoheartbeat.ConfigData;
import com.adobe.primetime.videoheartbeat.adb.core.EventData;
import com.adobe.primetime.videoheartbeat.adb.core.Logger;
import com.adobe.primetime.videoheartbeat.adb.core.NotificationCenter;
import com.adobe.primetime.videoheartbeat.adb.heartbeat.realtime.clock.Clock;
import com.adobe.primetime.videoheartbeat.adb.heartbeat.realtime.context.Context;
import com.adobe.primetime.videoheartbeat.adb.heartbeat.realtime.event.ApiEvent;
import com.adobe.primetime.videoheartbeat.adb.heartbeat.realtime.event.ClockEvent;
import com.adobe.primetime.videoheartbeat.adb.heartbeat.realtime.model.serialization.QueryStringSerializer;
import com.adobe.primetime.videoheartbeat.adb.heartbeat.realtime.network.Network;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * internal Heartbeat class containing implementations of all Heartbeat
 * APIs.
 */
public class Heartbeat {

    /**
     * This is the value sent for channel when settings.channel is null.
     */
    private static final String UNKNOWN = "unknown";
    /**
     * This is the ovp sent in place of configData.ovp when __isPrimetime is set.
     */
    private static final String PRIMETIME_OVP = "primetime";

    private String _trackingServer;
    private String _jobID;
    private String _publisher;
    /**
     * Set to true only at the end of a setup task that got a non-null config. A null config leaves
     * it false, so every later call stops at _canTrack. After the constructor it is read and
     * written only on the executor thread.
     */
    private Boolean _isConfigured = false;



    /**
     * Unlike the API methods, the constructor runs on the caller's thread. It builds the
     * sub-modules right away, before any task is queued.
     */
    public Heartbeat() {
        // Refresh state
        _isConfigured = false;

        // Perform bootstrap
        _bootstrap();

        // Register core debug subscribers
        Logger.enableLogging(this);
    }

    /**
     * True means the executor has not been created yet. The field is static, so every Heartbeat
     * instance in the process shares one executor and one flag.
     */
    private static volatile Boolean executorNotCreated = true;
    private static ExecutorService _executor;
    /**
     * Synchronized so that two threads calling at the same time cannot each create an executor.
     * The executor has a single thread, so every API call runs in the order it was submitted, and
     * each task sees the field writes of the tasks before it.
     */
    public static synchronized ExecutorService getExecutor(){
        // Lazily create the single-threaded executor on first use
        if(executorNotCreated){
            _executor = Executors.newSingleThreadExecutor();
            executorNotCreated = false;
        }
        return _executor;
    }

    /**
     * Used to send a new configuration to the sub-modules.
     * <p>
     * This should be the FIRST call to be made on this object.
     *
     * @param configData The data used to configure Heartbeat.
     */
    public void setup(final ConfigData configData) {
        // Runs asynchronously, and setup() returns before the configuration is applied. Calls
        // queued after this task see the saved fields because they run on the same thread.
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Validate configuration
                if (configData == null) {
                    Logger.warn(this, "Configuration object is NULL. Doing nothing.");
                    return;
                }

                // Set OVP to PRIMETIME if needed
                String ovp = (configData.__isPrimetime) ? PRIMETIME_OVP : configData.ovp;

                // Use the PSDK version as SDK if provided
                String sdk = (configData.__psdkVersion != null) ? configData.__psdkVersion : configData.sdk;

                // Build the settings tracking server
                String checkStatusServer = configData.getTrackingServer() + "/settings/";

                // Log the provided configuration
                Logger.debug(this, "#setup() - Applying configuration: {" +
                                "account: " + MobileServices.getReportSuiteIDs() + ", " +
                                "scTrackingServer: " + MobileServices.getSCTrackingServer() + ", " +
                                "sbTrackingServer: " + configData.getTrackingServer() + ", " +
                                "jobId: " + configData.getJobID() + ", " +
                                "publisher: " + configData.getPublisher() + ", " +
                                "ovp: " + ovp + ", " +
                                "sdk: " + sdk + ", " +
                                "debugTracking: " + configData.debugTracking + ", " +
                                "debugLogging: " + configData.debugLogging + ", " +
                                "trackLocal: " + configData.trackLocal + "}"
                );

                // Save some configuration locally
                _trackingServer = configData.getTrackingServer();
                _jobID = configData.getJobID();
                _publisher = configData.getPublisher();

                // Relay processing to sub-modules
                EventData setupEventData = new EventData();
                // The account and SC tracking server come from MobileServices at the time of
                // setup, not from configData.
                setupEventData.putString("account", MobileServices.getReportSuiteIDs());
                setupEventData.putString("sc_tracking_server", MobileServices.getSCTrackingServer());
                setupEventData.putString("tracking_server", _trackingServer);
                // Built from the tracking server plus "/settings/". For example, "host" becomes
                // "host/settings/". A null tracking server gives "null/settings/" through string
                // concatenation.
                setupEventData.putString("check_status_server", checkStatusServer);
                setupEventData.putString("job_id", _jobID);
                setupEventData.putString("publisher", _publisher);
                // When __isPrimetime is set, the configured ovp is replaced by "primetime".
                // Likewise, a non-null __psdkVersion takes the place of configData.sdk.
                setupEventData.putString("ovp", ovp);
                setupEventData.putString("sdk", sdk);
                setupEventData.putBoolean("debug_tracking", configData.debugTracking);
                setupEventData.putBoolean("track_local", configData.trackLocal);

                // Sub-modules receive api_config before the flag below turns on. Any queued call
                // that passes _canTrack therefore comes after the configuration has been relayed.
                NotificationCenter.sharedInstance().dispatchEvent(new ApiEvent("api_config", setupEventData));

                // Toggle on config flag
                _isConfigured = true;
            }
        });
    }

    /**
     * Use this API to signal Heartbeat that a new session has started.
     * Each 'open' call represents a session.
     *
     */
    public void open(final MediaSettings settings, final String streamType, final Long parentPodOffset) {

        // These checks run on the caller's thread before anything is queued. A rejected open never
        // reaches the executor, and a null settings throws here rather than in a task.
        if (settings.isMediaAd) {
            if (parentPodOffset == null) {
                Logger.error(this, "The 'parentPodOffset' cannot be NULL when opening an ad. Doing nothing.");
                return;
            }

            // The null check above guarantees that parentPodOffset is non-null by the time it
            // reaches _openAd.
            _openAd(settings, parentPodOffset);
        } else {
            if (streamType == null) {
                Logger.error(this, "The 'streamType' cannot be NULL when opening the main video content. Doing nothing.");
                return;
            }

            _openMain(settings, streamType);
        }
    }

    /**
     * Used to signal Heartbeat modules that the current session has ended.
     *
     * @param name The name of the asset being closed.
     */
    public void close(final String name) {
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Each queued call logs first and checks _canTrack afterwards, so calls that get
                // dropped still show up in the debug log.
                Logger.debug(this, "#close(name=" + name + ")");

                // Can track now?
                if (!_canTrack()) {
                    return;
                }

                // Data
                EventData closeEventData = new EventData();
                closeEventData.putString("name", name);

                // Relay processing to sub-modules
                NotificationCenter.sharedInstance().dispatchEvent(new ApiEvent("api_close", closeEventData));
            }
        });
    }

    /**
     * Signals that playback has started, or has resumed after a pause/buffer.
     * This will enable the clock monitor.
     *
     * @param name The name of the asset.
     * @param offset Playback's current position, in seconds.
     */
    public void play(final String name, final double offset) {
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Logger.debug(this, "#play(name=" + name + ", " +
                        "offset=" + offset + ")"
                );

                // Can track now?
                if (!_canTrack()) {
                    return;
                }

                // Activate the clock monitor
                EventData clockMonitorEnableEventData = new EventData();
                clockMonitorEnableEventData.putString("name", name);
                clockMonitorEnableEventData.putDouble("offset", offset);
                // The clock monitor is turned on before api_play is relayed, so clock ticks are
                // counted from the play onward.
                NotificationCenter.sharedInstance().dispatchEvent(new ClockEvent("CLOCK_MONITOR_ENABLE", clockMonitorEnableEventData));

                // Build event data
                EventData eventData = new EventData();
                eventData.putString("visitor_id", MobileServices.getVisitorID());
                eventData.putString("analytics_visitor_id", MobileServices.getAnalyticsVisitorID());
                // The key is always sent, always with a null value.
                eventData.putString("marketing_visitor_id", null);
                eventData.putString("name", name);
                eventData.putDouble("offset", offset);

                // Relay processing to sub-modules
                NotificationCenter.sharedInstance().dispatchEvent(new ApiEvent("api_play", eventData));
            }
        });
    }

    /**
     * Signals that playback has stopped.
     * This will disable the clock monitor.
     *
     * @param name The name of the asset.
     * @param offset Playback's current position, in seconds.
     */
    public void stop(final String name, final double offset) {
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Logger.debug(this, "#stop(name=" + name + ", " +
                        "offset=" + offset + ")"
                );

                // Can track now?
                if (!_canTrack()) {
                    return;
                }

                // Deactivate the clock monitor so the time ticks will not spill into this state.
                EventData clockMonitorDisableEventData = new EventData();
                clockMonitorDisableEventData.putString("name", name);
                clockMonitorDisableEventData.putDouble("offset", offset);
                // The clock monitor is turned off before api_stop is relayed, for the reason
                // stated above.
                NotificationCenter.sharedInstance().dispatchEvent(new ClockEvent("CLOCK_MONITOR_DISABLE", clockMonitorDisableEventData));

                // Build event data
                EventData eventData = new EventData();
                eventData.putString("name", name);
                eventData.putDouble("offset", offset);

                // Relay processing to sub-modules
                NotificationCenter.sharedInstance().dispatchEvent(new ApiEvent("api_stop", eventData));
            }
        });
    }

    /**
     * Signals that the user clicked on the media.
     *
     * @param name The name of the asset.
     * @param offset Playback's current position, in seconds.
     */
    public void click(final String name, final double offset) {
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Logger.debug(this, "#click(name=" + name + ", " +
                        "offset=" + offset + ")"
                );

                // Can track now?
                if (!_canTrack()) {
                    return;
                }

                // Build event data
                EventData eventData = new EventData();
                eventData.putString("name", name);
                eventData.putDouble("offset", offset);

                // Relay processing to sub-modules
                NotificationCenter.sharedInstance().dispatchEvent(new ApiEvent("api_click", eventData));
            }
        });
    }

    /**
     * Signals Heartbeat that playback has completed (either by
     * reaching the end, or the user skipping to the next).
     *
     * @param name The name of the asset.
     * @param offset Current playhead position, in seconds.
     */
    public void complete(final String name, final double offset) {
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Logger.debug(this, "#complete(name=" + name + ", " +
                        "offset=" + offset + ")"
                );

                // Can track now?
                if (!_canTrack()) {
                    return;
                }

                // Build event data
                EventData eventData = new EventData();
                eventData.putString("name", name);
                eventData.putDouble("offset", offset);

                // Relay processing to sub-modules
                NotificationCenter.sharedInstance().dispatchEvent(new ApiEvent("api_complete", eventData));
            }
        });
    }

    /**
     * Signals that a playback error occurred.
     *
     * @param source The source of the error.
     * @param errorId The id of the error that occurred.
     * @param offset  The time within playback when the error occurred.
     */
    public void trackError(final String source, final String errorId, final double offset) {
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Logger.debug(this, "#trackError(source=" + source + ", " +
                        "errorId=" + errorId + ", " +
                        "offset=" + offset + ")"
                );

                // Can track now?
                if (!_canTrack()) {
                    return;
                }

                // Build event data
                EventData eventData = new EventData();
                eventData.putString("source", source);
                eventData.putString("error_id", errorId);
                eventData.putDouble("offset", offset);

                // Relay processing to sub-modules
                NotificationCenter.sharedInstance().dispatchEvent(new ApiEvent("api_track_error", eventData));
            }
        });
    }

    /**
     * Call this API when QoS information is updated.
     *
     * @param bitrate The current stream's bitrate.
     * @param fps     The number of frames per second being played.
     * @param droppedFrames The number of frames dropped.
     */
    public void updateQoSInfo(final long bitrate, final double fps, final long droppedFrames) {
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Logger.debug(this, "#updateQoSInfo(bitrate=" + bitrate + ", " +
                        "fps=" + fps + ", " +
                        "droppedFrames=" + droppedFrames + ")"
                );

                // Can track now?
                if (!_canTrack()) {
                    return;
                }

                // Build event data
                EventData eventData = new EventData();
                eventData.putLong("bitrate", bitrate);
                eventData.putDouble("fps", fps);
                eventData.putLong("dropped_frames", droppedFrames);

                // Relay processing to sub-modules
                NotificationCenter.sharedInstance().dispatchEvent(new ApiEvent("api_qos_info", eventData));
            }
        });
    }

    /**
     * When the bitrate has changed (bitrate switching), use this function to notify
     * the system.
     *
     * @param bitrate The updated bitrate.
     */
    public void bitrateChange(final long bitrate) {
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Logger.debug(this, "#bitrateChange(bitrate=" + bitrate + ")");

                // Can track now?
                if (!_canTrack()) {
                    return;
                }

                // Build event data
                EventData eventData = new EventData();
                eventData.putLong("bitrate", bitrate);

                // Relay processing to sub-modules
                NotificationCenter.sharedInstance().dispatchEvent(new ApiEvent("api_bitrate_change", eventData));
            }
        });
    }

    /**
     * Signals that playback has stopped in order to buffer.
     */
    public void bufferStart() {
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Logger.debug(this, "#bufferStart()");

                // Can track now?
                if (!_canTrack()) {
                    return;
                }

                // Relay processing to sub-modules
                NotificationCenter.sharedInstance().dispatchEvent(new ApiEvent("api_buffer_start"));
            }
        });
    }

    /**
     * Signals that the session has completed.
     */
    public void sessionComplete() {
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Logger.debug(this, "#sessionComplete()");

                // Can track now?
                if (!_canTrack()) {
                    return;
                }

                // Relay processing to sub-modules
                NotificationCenter.sharedInstance().dispatchEvent(new ApiEvent("api_session_complete"));
            }
        });
    }

    /**
     * Signals the sub-modules to be destroyed and releases them.
     */
    public void destroy() {
        // Skips the _canTrack check, so it relays api_destroy even when setup never completed. The
        // event goes out before NotificationCenter is disposed so that subscribers can still
        // receive it. The executor is static and is not touched here, so later instances keep
        // using it.
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Relay processing to sub-modules
                NotificationCenter.sharedInstance().dispatchEvent(new ApiEvent("api_destroy"));

                // Cleanup submodules
                _context = null;
                // After destroy, the sub-module fields are null. Calls that still reach the
                // executor only dispatch events; none of them touch these fields.
                _clock = null;
                _network = null;

                // NotificationCenter should be disposed as well
                NotificationCenter.sharedInstance().dispose();
            }
        });
    }

    // Private members
    private Context _context;
    private Clock _clock;
    private Network _network;

    private void _bootstrap() {
        _initSubmodules();
    }

    /**
     * The sub-modules are created once per instance, and the Network gets its own
     * QueryStringSerializer.
     */
    private void _initSubmodules() {
        _context = new Context();

        _clock = new Clock();

        _network = new Network(new QueryStringSerializer());
    }

    private void _openMain(final MediaSettings settings, final String assetType) {
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Logger.debug(this, "#open(name=" + settings.name + ", " +
                        "length=" + settings.length + ", " +
                        "playerName=" + settings.playerName + ")"
                );

                // Can track now?
                if (!_canTrack()) {
                    return;
                }

                // Build event data
                EventData eventData = new EventData();
                // Only the main-content open carries visitor IDs. The ad open in _openAd sends
                // none.
                eventData.putString("visitor_id", MobileServices.getVisitorID());
                eventData.putString("analytics_visitor_id", MobileServices.getAnalyticsVisitorID());
                eventData.putString("marketing_visitor_id", null);
                eventData.putDouble("length", settings.length);
                eventData.putString("name", settings.name);
                eventData.putString("stream_type", assetType);
                eventData.putString("player_name", settings.playerName);
                // A missing channel is sent as "unknown" instead of null.
                eventData.putString("channel", (settings.channel == null) ? UNKNOWN : settings.channel);

                // Relay processing to sub-modules
                NotificationCenter.sharedInstance().dispatchEvent(new ApiEvent("api_open_main", eventData));
            }
        });
    }

    private void _openAd(final MediaSettings settings, final Long parentPodOffset) {
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Logger.debug(this, "#openAd(name=" + settings.name + ", " +
                        "length=" + settings.length + ", " +
                        "playerName=" + settings.playerName + ", " +
                        "parentName=" + settings.parentName + ", " +
                        "parentPod=" + settings.parentPod + ", " +
                        "parentPodPosition=" + settings.parentPodPosition + ", " +
                        "cpm=" + settings.CPM + ", " +
                        ")"
                );

                // Can track now?
                if (!_canTrack()) {
                    return;
                }

                // Build event data
                EventData eventData = new EventData();
                eventData.putString("name", settings.name);
                eventData.putDouble("length", settings.length);
                eventData.putString("player_name", settings.playerName);
                eventData.putString("parent_name", settings.parentName);
                eventData.putString("parent_pod", settings.parentPod);
                eventData.putDouble("parent_pod_position", settings.parentPodPosition);
                // Unlike the other ad fields, this value comes from the open() argument and not
                // from settings.
                eventData.putLong("pod_offset", parentPodOffset);
                eventData.putString("cpm", settings.CPM);

                // Relay processing to sub-modules
                NotificationCenter.sharedInstance().dispatchEvent(new ApiEvent("api_open_ad", eventData));
            }
        });
    }

    /**
     * Tracking needs all of the following: a finished setup, at least one of the two visitor IDs,
     * a report suite ID, a tracking server, a job ID and a publisher. It is evaluated when the
     * queued task runs, not when the API method is called. For example, play() called before
     * setup() is queued ahead of the setup task, sees _isConfigured as false, and is dropped.
     */
    private Boolean _canTrack() {
        // Is correctly configured?
        Boolean canTrack = _isConfigured && (_isNotNullOrEmpty(MobileServices.getVisitorID()) || _isNotNullOrEmpty(MobileServices.getAnalyticsVisitorID())) && _isNotNullOrEmpty(MobileServices.getReportSuiteIDs()) && _isNotNullOrEmpty(_trackingServer) && _isNotNullOrEmpty(_jobID) && _isNotNullOrEmpty(_publisher);

        if (!canTrack) {
            // The log lists every input, so it shows which one made the check fail.
            Logger.warn(this, "_canTrack() - Unable to track! Is configured: " + _isConfigured + " " +
                    "Account: " + MobileServices.getReportSuiteIDs() + ", " +
                    "trackingServer: " + _trackingServer + ", " +
                    "jobId: " + _jobID + ", " +
                    "publisher: " + _publisher + ", " +
                    "analyticsVisitorID: " + MobileServices.getAnalyticsVisitorID() + ", " +
                    "visitorID: " + MobileServices.getVisitorID()
            );
        }

        return canTrack;
    }

    /**
     * Null and "" both count as missing, so an empty setting blocks tracking just as an absent one
     * does.
     */
    private Boolean _isNotNullOrEmpty(String string) {
        return ((string != null) && !(string.equals("")));
    }
}

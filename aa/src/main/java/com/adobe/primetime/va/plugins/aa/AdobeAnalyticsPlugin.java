/*
 * Sends media start calls to the analytics service through a shared mobile services object
 * whenever the player plugin announces a video or ad start, and answers other plugins' data
 * requests with that object's report suite, server, SSL, visitor and opt-out values. bootstrap
 * registers the player listeners and the data resolver. setup then queues, on a separate command
 * queue, a 100 ms pause followed by a read of the visitor IDs; the last of these steps resumes the
 * work queue and finishes the base setup. Start events that arrive before that point, or while
 * earlier ones are still queued, wait in order; later ones run at once. Each start call checks
 * opt-out and the base plugin state, then sanitizes the player data, reporting bad data as an
 * error instead of tracking it.
 */
package com.adobe.primetime.va.plugins.aa;

import com.adobe.primetime.core.InputDataSanitizer;
import com.adobe.primetime.core.Logger;
import com.adobe.primetime.core.plugin.BasePlugin;
import com.adobe.primetime.core.plugin.IPluginConfig;
import com.adobe.primetime.core.plugin.PluginManager;
import com.adobe.primetime.core.radio.Command;
import com.adobe.primetime.core.radio.CommandQueue;
import com.adobe.primetime.core.radio.ICallback;
import com.adobe.primetime.utils.MD5;
import com.adobe.primetime.va.ErrorInfo;
import com.adobe.primetime.va.plugins.videoplayer.AdBreakInfo;
import com.adobe.primetime.va.plugins.videoplayer.AdInfo;
import com.adobe.primetime.va.plugins.videoplayer.VideoInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Plugin for tracking metrics to Adobe Analytics.
 */
public class AdobeAnalyticsPlugin extends BasePlugin {

    /**
     * The name this plugin registers under, followed by the two plugin names whose events and data
     * it asks for.
     */
    private static final String NAME                       = "adobe-analytics";
    private static final String PLAYER_PLUGIN              = "player";
    private static final String HEARTBEAT_PLUGIN           = "adobe-heartbeat";

    /**
     * Player plugin events that lead to the video start call and the ad start call.
     */
    private static final String VIDEO_START                  = "video_start";
    private static final String AD_START                     = "ad_start";

    /**
     * Keys asked of the player plugin; is_primetime is asked of the heartbeat plugin.
     */
    private static final String VIDEO_INFO                     = "video_info";
    private static final String AD_BREAK_INFO                  = "ad_break_info";
    private static final String AD_INFO                        = "ad_info";
    private static final String IS_PRIMETIME                   = "is_primetime";

    /**
     * Keys other plugins may ask this plugin for; bootstrap maps each one to a mobile services
     * getter, and mid shares the marketing cloud visitor ID getter.
     */
    private static final String RSID                           = "rsid";
    private static final String TRACKING_SERVER                = "tracking_server";
    private static final String USE_SSL                        = "use_ssl";
    private static final String VISITOR_ID                     = "visitor_id";
    private static final String ANALYTICS_VISITOR_ID           = "analytics_visitor_id";
    private static final String MARKETING_CLOUD_VISITOR_ID     = "marketing_cloud_visitor_id";
    private static final String MID                            = "mid";
    private static final String OPTED_OUT                      = "opted_out";

    /**
     * Values for a.contentType in the video and ad start calls.
     */
    private static final String AA_CONTENT_TYPE_VIDEO        = "video";
    private static final String AA_CONTENT_TYPE_AD           = "videoAd";

    /**
     * Values for the &&pe key: the video start call uses the first pair and the ad start call the
     * second, taking the primetime variant only when the heartbeat plugin answers is_primetime
     * with true.
     */
    private static final String AA_START                     = "ms_s";
    private static final String AA_START_PRIMETIME           = "msp_s";
    private static final String AA_START_AD                  = "msa_s";
    private static final String AA_START_AD_PRIMETIME        = "mspa_s";

    /**
     * The mobile services every instance reads its ids from and sends its calls through; handed
     * over once by the host (e.g. ACPMediaHeartbeatTracker.registerMobileServices) or by a library
     * caller.
     */
    private static volatile IAdobeMobileServices _mobileServices;

    /**
     * Replaces the services for every instance at once, because the field is static; volatile
     * makes a value set on one thread visible to the others.
     */
    public static void setMobileServices(IAdobeMobileServices mobileServices) {

        _mobileServices = mobileServices;
    }

    /**
     * Creates an instance of AdobeAnalyticsPlugin
     *
     * @param delegate
     *            Receives the errors of this plugin.
     */
    public AdobeAnalyticsPlugin(AdobeAnalyticsPluginDelegate delegate) {

        // Every input that the sanitizer rejects is reported through _onInvalidInputData, so the
        // delegate must be in place before any start call runs.
        super(NAME);
        _delegate = delegate;
        _inputDataSanitizer = new InputDataSanitizer(_onInvalidInputData);
    }

    /**
     * Configures the plugin: the channel sent with the start calls and debug logging.
     */
    @Override
    public void configure(IPluginConfig config) {

        // The cast throws ClassCastException for any other config type.
        final AdobeAnalyticsPluginConfig aaConfig = (AdobeAnalyticsPluginConfig) config;
        _channel = aaConfig.channel;

        // Turning debug logging on enables this instance's logger, the global Logger switch and
        // Logger output for this plugin; turning it off leaves the global switch as it is.
        if (aaConfig.debugLogging) {
            _logger.enable();
            Logger.enable(true);
            Logger.enableLogging(this);
        } else {
            _logger.disable();
            Logger.disableLogging(this);
        }
    }

    /**
     * @return the mobile services handed over through setMobileServices, or null when none were.
     */
    public IAdobeMobileServices getMobileServices() {

        return _mobileServices;
    }

    /**
     * The map is kept as given, not copied; the video start call copies it into fresh context data
     * on each call.
     */
    public void setVideoMetadata(Map<String, String> metadata) {

        _videoMetadata = metadata;
    }

    /**
     * Kept as given; the ad start call copies it into fresh context data on each call.
     */
    public void setAdMetadata(Map<String, String> metadata) {

        _adMetadata = metadata;
    }

    public void setChapterMetadata(Map<String, String> metadata) {

        _chapterMetadata = metadata;
    }

    /**
     * Bootstraps the plugin.
     *
     * @param pluginManager
     *            The PluginManager instance that is bootstrapping this plugin.
     */
    public void bootstrap(final PluginManager pluginManager) {

        super.bootstrap(pluginManager);

        // add event handlers
        _pluginManager.on(PLAYER_PLUGIN, VIDEO_START, _onPlayerVideoStart, this);
        // _teardown removes these same two listeners, so they must be registered with the same
        // callback objects and this context.
        _pluginManager.on(PLAYER_PLUGIN, AD_START, _onPlayerAdStart, this);

        // forwards data requests to the mobile services
        final Map<String, ICallback> fnMap = new HashMap<String, ICallback>();
        fnMap.put(RSID, new ICallback() {

            @Override
            public Object call(Object param) {

                return _mobileServices.getReportSuiteIDs();
            }
        });
        fnMap.put(TRACKING_SERVER, new ICallback() {

            @Override
            public Object call(Object param) {

                return _mobileServices.getSCTrackingServer();
            }
        });
        fnMap.put(USE_SSL, new ICallback() {

            @Override
            public Object call(Object param) {

                return _mobileServices.getUseSSL();
            }
        });
        fnMap.put(VISITOR_ID, new ICallback() {

            @Override
            public Object call(Object param) {

                return _mobileServices.getVisitorID();
            }
        });
        fnMap.put(ANALYTICS_VISITOR_ID, new ICallback() {

            @Override
            public Object call(Object param) {

                return _mobileServices.getAnalyticsVisitorID();
            }
        });
        fnMap.put(MARKETING_CLOUD_VISITOR_ID, new ICallback() {

            @Override
            public Object call(Object param) {

                return _mobileServices.getMarketingCloudVisitorID();
            }
        });
        // the Marketing Cloud visitor ID under the name other plugins ask for
        fnMap.put(MID, fnMap.get(MARKETING_CLOUD_VISITOR_ID));
        fnMap.put(OPTED_OUT, new ICallback() {

            @Override
            public Object call(Object param) {

                return _mobileServices.isOptedOut();
            }
        });
        // Resolves each asked key to the matching mobile services value (null for a key it does
        // not know). BasePlugin.resolveData answers null while the plugin is disabled, without
        // calling the mobile services.
        _dataResolver = new ICallback() {

            @Override
            public Object call(Object param) {

                @SuppressWarnings("unchecked")
                final ArrayList<String> keys = (ArrayList<String>) param;
                final Map<String, Object> result = new HashMap<String, Object>();
                for (String key : keys) {
                    // A key with no getter still appears in the result, mapped to null; each known
                    // key calls the mobile services again on every request.
                    result.put(key, fnMap.containsKey(key) ? fnMap.get(key).call(null) : null);
                }
                return result;
            }
        };
    }

    /**
     * Does not finish setup itself: super.setup() runs only from _onAppMeasurementReady, once the
     * visitor IDs have been read.
     */
    public void setup() {

        _prepareAppMeasurement();
    }

    // begin plugin listeners implementation
    protected void _teardown() {

        // Only the player listeners are removed; the data resolver set in bootstrap stays in
        // place.
        _pluginManager.off(PLAYER_PLUGIN, VIDEO_START, _onPlayerVideoStart, this);
        _pluginManager.off(PLAYER_PLUGIN, AD_START, _onPlayerAdStart, this);
    }

    private final ICallback _onPlayerVideoStart = new ICallback() {

        @Override
        public Object call(Object param) {

            // Goes through _enqueueCall, so a start that arrives before setup has finished is held
            // rather than dropped.
            _enqueueCall("aa.open", _executeAdobeAnalyticsOpen, null);
            return null;
        }
    };
    private final ICallback _onPlayerAdStart    = new ICallback() {

        @Override
        public Object call(Object param) {

            _enqueueCall("aa.openAd", _executeAdobeAnalyticsOpenAd, null);
            return null;
        }
    };

    // end plugin listeners implementation

    // begin callback methods implementation
    private final ICallback _executeAdobeAnalyticsOpen   = new ICallback() {

        @Override
        public Object call(Object param) {

            // Checked when the call actually runs, not when it is queued, so an opt-out made in
            // the meantime still stops a queued start.
            if (!_canProcess()) {

                return null;
            }

            final VideoInfo videoInfo = (VideoInfo) _pluginManager.request(PLAYER_PLUGIN, VIDEO_INFO);

            // A rejected VideoInfo has already been reported through _onInvalidInputData, so
            // nothing is tracked.
            if (!_inputDataSanitizer.sanitizeVideoInfo(videoInfo)) {

                return null;
            }

            Logger.debug(this, "#_executeSiteCatalystOpen(id=" + videoInfo.id + ", length=" + videoInfo.length
                    + ", streamType=" + videoInfo.streamType + ", playerName=" + videoInfo.playerName + ")");

            // the video metadata goes first, so the keys below win over a metadata key of the same
            // name
            final HashMap<String, Object> contextData = new HashMap<String, Object>(_videoMetadata);
            contextData.put("a.contentType", AA_CONTENT_TYPE_VIDEO);
            contextData.put("a.media.name", videoInfo.id);
            contextData.put("a.media.friendlyName", videoInfo.name != null ? videoInfo.name : "");
            // A zero length is sent as the string "0.0"; any other length is put as its own value.
            // For example, 0 gives "0.0" and 90.5 gives 90.5.
            contextData.put("a.media.length", videoInfo.length == 0 ? "0.0" : videoInfo.length);
            contextData.put("a.media.playerName", videoInfo.playerName);
            contextData.put("a.media.channel", _channel);
            // The view flag is sent as the string "true", not as a Boolean.
            contextData.put("a.media.view", String.valueOf(true));
            contextData.put("&&pev3", "video");
            // The heartbeat plugin answers is_primetime from its config; no answer (no heartbeat
            // plugin, or a disabled one) counts as not primetime.
            contextData.put("&&pe", Boolean.TRUE.equals(_pluginManager.request(HEARTBEAT_PLUGIN, IS_PRIMETIME)) ? AA_START_PRIMETIME
                    : AA_START);
            // Tracked as an action with a null name, so the context data is the whole payload.
            _mobileServices.trackAction(null, contextData);

            return null;
        }
    };

    private final ICallback _executeAdobeAnalyticsOpenAd = new ICallback() {

        @Override
        public Object call(Object param) {

            if (!_canProcess()) {

                return null;
            }

            // The ad call needs the parent video, the break and the ad; if any one of them fails
            // sanitizing, the call stops before anything is tracked.
            final VideoInfo videoInfo = (VideoInfo) _pluginManager.request(PLAYER_PLUGIN, VIDEO_INFO);

            if (!_inputDataSanitizer.sanitizeVideoInfo(videoInfo)) {

                return null;
            }

            final AdBreakInfo adBreakInfo = (AdBreakInfo) _pluginManager.request(PLAYER_PLUGIN, AD_BREAK_INFO);

            if (!_inputDataSanitizer.sanitizeAdBreakInfo(adBreakInfo, false)) {

                return null;
            }

            final AdInfo adInfo = (AdInfo) _pluginManager.request(PLAYER_PLUGIN, AD_INFO);

            if (!_inputDataSanitizer.sanitizeAdInfo(adInfo, false)) {

                return null;
            }

            // Ties the break to its video: the MD5 hash of the video id, an underscore, then the
            // break position. For example, a break at position 2 gives the hash followed by "_2".
            final String podId = MD5.hash(videoInfo.id) + "_" + adBreakInfo.position;

            Logger.debug(this, "#_executeSiteCatalystOpenAd(id=" + adInfo.id + ", length=" + adInfo.length
                    + ", playerName=" + adBreakInfo.playerName + ", parentId=" + videoInfo.id + ", podId=" + podId
                    + ", parentPodPosition=" + adInfo.position + ", cpm=" + adInfo.cpm + ")");

            final HashMap<String, Object> contextData = new HashMap<String, Object>(_adMetadata);
            contextData.put("a.contentType", AA_CONTENT_TYPE_AD);
            contextData.put("a.media.name", videoInfo.id);
            contextData.put("a.media.channel", _channel);
            contextData.put("a.media.ad.name", adInfo.id);
            contextData.put("a.media.ad.friendlyName", adInfo.name != null ? adInfo.name : "");
            contextData.put("a.media.ad.podFriendlyName", adBreakInfo.name != null ? adBreakInfo.name : "");
            contextData.put("a.media.ad.length", adInfo.length == 0 ? "0.0" : adInfo.length);
            contextData.put("a.media.ad.playerName", adBreakInfo.playerName);
            contextData.put("a.media.ad.pod", podId);
            // Position and start second follow the same zero-to-"0.0" rule as the lengths; CPM is
            // sent unchanged.
            contextData.put("a.media.ad.podPosition", adInfo.position == 0 ? "0.0" : adInfo.position);
            contextData.put("a.media.ad.podSecond", adBreakInfo.startTime == 0 ? "0.0" : adBreakInfo.startTime);
            contextData.put("a.media.ad.CPM", adInfo.cpm);
            contextData.put("a.media.ad.view", String.valueOf(true));
            contextData.put("&&pev3", "videoAd");
            contextData.put("&&pe",
                    Boolean.TRUE.equals(_pluginManager.request(HEARTBEAT_PLUGIN, IS_PRIMETIME)) ? AA_START_AD_PRIMETIME
                            : AA_START_AD);
            _mobileServices.trackAction(null, contextData);

            return null;
        }
    };

    // end callback methods

    // begin helper methods
    private void _enqueueCall(final String name, final ICallback callback, final Object param) {

        // Until setup has finished, every call is queued.
        if (!_isInitialized) {
            Logger.debug(this, "#_enqueueCall() : " + name);

            _workQueue.addCommand(new Command(callback, param));
        } else if (!_workQueue.isEmpty()) {
            Logger.debug(this, "#_enqueueCall() : " + name);

            _workQueue.addCommand(new Command(callback, param));
        } else {
            callback.call(param);
        }
    }

    private void _prepareAppMeasurement() {

        // wait briefly, then read the visitor IDs before tracking starts
        _visitorIdQueue = new CommandQueue();
        _visitorIdQueue.addCommand(new Command(new ICallback() {

            @Override
            public Object call(final Object param) {

                try {
                    // An interrupt only ends the pause early; the visitor IDs are still read
                    // afterwards.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // ignore
                }
                return null;
            }
        }));
        _visitorIdQueue.addCommand(new Command(new ICallback() {

            @Override
            public Object call(final Object param) {

                // results are discarded; the calls only fetch the visitor IDs
                _mobileServices.getVisitorID();
                _mobileServices.getAnalyticsVisitorID();
                _mobileServices.getMarketingCloudVisitorID();

                // Runs inside the last queued command, so the work queue resumes only after the
                // three reads.
                _onAppMeasurementReady();
                return null;
            }
        }));

    }

    private void _onAppMeasurementReady() {

        _visitorIdQueue = null;

        // Resuming lets the held start calls run in the order they arrived.
        _workQueue.resume();

        // finish the base plugin setup
        super.setup();
    }

    /**
     * An opted-out user is not tracked.
     */
    @Override
    protected boolean _canProcess() {

        // Opt-out is asked of the mobile services on every check, so a change takes effect from
        // the next start call.
        if (_mobileServices.isOptedOut()) {
            Logger.warn(this, "#_canProcess() > Unable to track: opted out.");
            return false;
        }

        return super._canProcess();
    }

    private final ICallback _onInvalidInputData = new ICallback() {

        @Override
        public Object call(final Object param) {

            // Invalid player data is reported as an "error" event instead of being tracked, and to
            // the delegate.
            _trigger("error", param);
            // The param is cast to ErrorInfo, so the sanitizer must report ErrorInfo objects.
            _delegate.onError((ErrorInfo) param);

            return null;
        }
    };

    private final AdobeAnalyticsPluginDelegate _delegate;
    private String                      _channel;
    private Map<String, String>         _videoMetadata   = new HashMap<String, String>();
    private Map<String, String>         _adMetadata      = new HashMap<String, String>();
    private Map<String, String>         _chapterMetadata = new HashMap<String, String>();

    private InputDataSanitizer _inputDataSanitizer;
    /**
     * Holds start calls until _onAppMeasurementReady calls resume; after that, _enqueueCall still
     * queues behind any that are pending.
     */
    private CommandQueue                _workQueue      = new CommandQueue(true);

    /**
     * Set by _prepareAppMeasurement and cleared again by _onAppMeasurementReady.
     */
    private CommandQueue                _visitorIdQueue;
    // end helper methods
}

package com.adobe.primetime.va.plugins.aa;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.MobileServices;
import com.adobe.primetime.core.InputDataSanitizer;
import com.adobe.primetime.core.Logger;
import com.adobe.primetime.core.plugin.BasePlugin;
import com.adobe.primetime.core.plugin.PluginManager;
import com.adobe.primetime.core.radio.Command;
import com.adobe.primetime.core.radio.CommandQueue;
import com.adobe.primetime.core.radio.ICallback;
import com.adobe.primetime.utils.MD5;
import com.adobe.primetime.va.AdBreakInfo;
import com.adobe.primetime.va.AdInfo;
import com.adobe.primetime.va.VideoInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Plugin for tracking metrics to Adobe Analytics.
 */
public class AdobeAnalyticsPlugin extends BasePlugin {

    private static final String NAME                       = "adobe-analytics";
    private static final String PLAYER_PLUGIN              = "player";
    private static final String CONFIG_PLUGIN              = "config";

    private static final String VIDEO_START                  = "video_start";
    private static final String AD_START                     = "ad_start";

    private static final String VIDEO_INFO                     = "video_info";
    private static final String AD_BREAK_INFO                  = "ad_break_info";
    private static final String AD_INFO                        = "ad_info";
    private static final String CHANNEL                        = "channel";
    private static final String IS_PRIMETIME                   = "is_primetime";

    private static final String RSID                           = "rsid";
    private static final String TRACKING_SERVER                = "tracking_server";
    private static final String USE_SSL                        = "use_ssl";
    private static final String VISITOR_ID                     = "visitor_id";
    private static final String ANALYTICS_VISITOR_ID           = "analytics_visitor_id";
    private static final String MARKETING_CLOUD_VISITOR_ID     = "marketing_cloud_visitor_id";

    private static final String AA_CONTENT_TYPE_VIDEO        = "video";
    private static final String AA_CONTENT_TYPE_AD           = "videoAd";

    private static final String AA_START                     = "ms_s";
    private static final String AA_START_PRIMETIME           = "msp_s";
    private static final String AA_START_AD                  = "msa_s";
    private static final String AA_START_AD_PRIMETIME        = "mspa_s";

    /**
     * Creates an instance of AdobeAnalyticsPlugin
     */
    public AdobeAnalyticsPlugin() {

        // Instance field initializers run after super(NAME) and before this line, so
        // _onInvalidInputData is already set when handed to the sanitizer.
        super(NAME);
        _inputDataSanitizer = new InputDataSanitizer(_onInvalidInputData);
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
        _pluginManager.on(PLAYER_PLUGIN, AD_START, _onPlayerAdStart, this);

        // forwards data requests to MobileServices
        final Map<String, ICallback> fnMap = new HashMap<String, ICallback>();
        fnMap.put(RSID, new ICallback() {

            @Override
            public Object call(Object param) {

                return MobileServices.getReportSuiteIDs();
            }
        });
        fnMap.put(TRACKING_SERVER, new ICallback() {

            @Override
            public Object call(Object param) {

                return MobileServices.getSCTrackingServer();
            }
        });
        fnMap.put(USE_SSL, new ICallback() {

            @Override
            public Object call(Object param) {

                return MobileServices.getUseSSL();
            }
        });
        fnMap.put(VISITOR_ID, new ICallback() {

            @Override
            public Object call(Object param) {

                return MobileServices.getVisitorID();
            }
        });
        fnMap.put(ANALYTICS_VISITOR_ID, new ICallback() {

            @Override
            public Object call(Object param) {

                return MobileServices.getAnalyticsVisitorID();
            }
        });
        fnMap.put(MARKETING_CLOUD_VISITOR_ID, new ICallback() {

            @Override
            public Object call(Object param) {

                return MobileServices.getMarketingCloudVisitorID();
            }
        });
        // Resolves a data key to the matching MobileServices value. It returns null while the
        // plugin is disabled, without calling MobileServices.
        _dataResolver = new ICallback() {

            @Override
            public Object call(Object param) {

                final String key = (String) param;
                return _isEnabled ? fnMap.get(key).call(null) : null;
            }
        };
    }

    public void setup() {

        _prepareAppMeasurement();
    }

    // begin plugin listeners implementation
    protected void _teardown() {

        // The same callback instances and context used in bootstrap must be passed here, or the
        // handlers stay registered.
        _pluginManager.off(PLAYER_PLUGIN, VIDEO_START, _onPlayerVideoStart, this);
        _pluginManager.off(PLAYER_PLUGIN, AD_START, _onPlayerAdStart, this);
    }

    private final ICallback _onPlayerVideoStart = new ICallback() {

        @Override
        public Object call(Object param) {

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

            if (!_canProcess()) {

                return null;
            }

            final VideoInfo videoInfo = (VideoInfo) _pluginManager.request(PLAYER_PLUGIN, VIDEO_INFO);

            if (!_inputDataSanitizer.sanitizeVideoInfo(videoInfo)) {

                return null;
            }

            Logger.debug(this, "#_executeSiteCatalystOpen(id=" + videoInfo.id + ", length=" + videoInfo.length
                    + ", streamType=" + videoInfo.streamType + ", playerName=" + videoInfo.playerName + ")");

            final HashMap<String, Object> contextData = new HashMap<String, Object>();
            contextData.put("a.contentType", AA_CONTENT_TYPE_VIDEO);
            contextData.put("a.media.name", videoInfo.id);
            contextData.put("a.media.friendlyName", videoInfo.name != null ? videoInfo.name : "");
            // A zero length is sent as the string "0.0" rather than the number; any other length
            // is put as-is.
            contextData.put("a.media.length", videoInfo.length == 0 ? "0.0" : videoInfo.length);
            contextData.put("a.media.playerName", videoInfo.playerName);
            contextData.put("a.media.channel", _pluginManager.request(CONFIG_PLUGIN, CHANNEL));
            contextData.put("a.media.view", String.valueOf(true));
            contextData.put("&&pev3", "video");
            // The config plugin must answer is_primetime with a non-null Boolean; the cast unboxes
            // it to pick the start event code.
            contextData.put("&&pe", (Boolean) _pluginManager.request(CONFIG_PLUGIN, IS_PRIMETIME) ? AA_START_PRIMETIME
                    : AA_START);
            Analytics.trackAction(null, contextData);

            return null;
        }
    };

    private final ICallback _executeAdobeAnalyticsOpenAd = new ICallback() {

        @Override
        public Object call(Object param) {

            if (!_canProcess()) {

                return null;
            }

            final VideoInfo videoInfo = (VideoInfo) _pluginManager.request(PLAYER_PLUGIN, VIDEO_INFO);

            // Each input is checked in turn; the first that fails ends the call without tracking,
            // and the sanitizer reports it through _onInvalidInputData.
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

            // Every ad in one break shares this pod id, e.g. break position 2 gives "<md5 of video
            // id>_2".
            final String podId = MD5.hash(videoInfo.id) + "_" + adBreakInfo.position;

            Logger.debug(this, "#_executeSiteCatalystOpenAd(id=" + adInfo.id + ", length=" + adInfo.length
                    + ", playerName=" + adBreakInfo.playerName + ", parentId=" + videoInfo.id + ", podId=" + podId
                    + ", parentPodPosition=" + adInfo.position + ", cpm=" + adInfo.cpm + ")");

            final HashMap<String, Object> contextData = new HashMap<String, Object>();
            contextData.put("a.contentType", AA_CONTENT_TYPE_AD);
            contextData.put("a.media.name", videoInfo.id);
            contextData.put("a.media.channel", _pluginManager.request(CONFIG_PLUGIN, CHANNEL));
            contextData.put("a.media.ad.name", adInfo.id);
            contextData.put("a.media.ad.friendlyName", adInfo.name != null ? adInfo.name : "");
            contextData.put("a.media.ad.podFriendlyName", adBreakInfo.name != null ? adBreakInfo.name : "");
            contextData.put("a.media.ad.length", adInfo.length == 0 ? "0.0" : adInfo.length);
            contextData.put("a.media.ad.playerName", adBreakInfo.playerName);
            contextData.put("a.media.ad.pod", podId);
            // As with length, zero becomes "0.0" and other values pass through unchanged.
            contextData.put("a.media.ad.podPosition", adInfo.position == 0 ? "0.0" : adInfo.position);
            contextData.put("a.media.ad.podSecond", adBreakInfo.startTime == 0 ? "0.0" : adBreakInfo.startTime);
            contextData.put("a.media.ad.CPM", adInfo.cpm);
            contextData.put("a.media.ad.view", String.valueOf(true));
            contextData.put("&&pev3", "videoAd");
            contextData.put("&&pe",
                    (Boolean) _pluginManager.request(CONFIG_PLUGIN, IS_PRIMETIME) ? AA_START_AD_PRIMETIME
                            : AA_START_AD);
            Analytics.trackAction(null, contextData);

            return null;
        }
    };

    // end callback methods

    // begin helper methods
    private void _enqueueCall(final String name, final ICallback callback, final Object param) {

        // Calls are queued until initialization and also while older commands remain, so a later
        // call never runs ahead of earlier queued ones; only with an empty queue after
        // initialization does the callback run at once.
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

    /**
     * Two commands run in order: a 100 ms pause, then the visitor ID fetch, which finally resumes
     * tracking.
     */
    private void _prepareAppMeasurement() {

        // wait briefly, then read the visitor IDs before tracking starts
        _visitorIdQueue = new CommandQueue();
        _visitorIdQueue.addCommand(new Command(new ICallback() {

            @Override
            public Object call(final Object param) {

                try {
                    // An interrupt ends the pause early but is swallowed, so the ID fetch still
                    // runs.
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
                MobileServices.getVisitorID();
                MobileServices.getAnalyticsVisitorID();
                MobileServices.getMarketingCloudVisitorID();

                _onAppMeasurementReady();
                return null;
            }
        }));

    }

    private void _onAppMeasurementReady() {

        _visitorIdQueue = null;

        // In the error state, queued tracking calls are dropped and the base setup is skipped, so
        // _workQueue is never resumed.
        if (_pluginManager.request("state", "error_info") != null) {
            Logger.warn(this, "#_onAppMeasurementReady() > Unable to track: in ERROR state.");
            _workQueue.cancelAllCommands();
            return;
        }

        // Queued calls run from here on; this is the only place in this class that resumes
        // _workQueue.
        _workQueue.resume();

        // finish the base plugin setup
        super.setup();
    }

    private final ICallback _onInvalidInputData = new ICallback() {

        @Override
        public Object call(final Object param) {

            // Invalid player data is reported as an "error" event instead of being tracked.
            _trigger("error", param);

            return null;
        }
    };

    private InputDataSanitizer _inputDataSanitizer;
    private CommandQueue                _workQueue      = new CommandQueue(true);

    private CommandQueue                _visitorIdQueue;
    // end helper methods
}

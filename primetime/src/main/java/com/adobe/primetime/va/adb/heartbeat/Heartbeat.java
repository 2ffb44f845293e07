package com.adobe.primetime.va.adb.heartbeat;

import com.adobe.mobile.MobileServices;
import com.adobe.primetime.va.AdBreakInfo;
import com.adobe.primetime.va.AdInfo;
import com.adobe.primetime.va.ChapterInfo;
import com.adobe.primetime.va.ConfigData;
import com.adobe.primetime.va.PlayerDelegate;
import com.adobe.primetime.va.VideoInfo;
import com.adobe.primetime.va.adb.core.CommCenter;
import com.adobe.primetime.va.adb.core.EventData;
import com.adobe.primetime.va.adb.core.IEvent;
import com.adobe.primetime.va.adb.core.IEventListener;
import com.adobe.primetime.va.adb.core.Logger;
import com.adobe.primetime.va.adb.core.Operation;
import com.adobe.primetime.va.adb.heartbeat.realtime.clock.Clock;
import com.adobe.primetime.va.adb.heartbeat.realtime.context.Context;
import com.adobe.primetime.va.adb.heartbeat.realtime.event.ApiEvent;
import com.adobe.primetime.va.adb.heartbeat.realtime.model.serialization.QueryStringSerializer;
import com.adobe.primetime.va.adb.heartbeat.realtime.network.Network;

/**
 * The <code>Heartbeat</code> is the main object used to communicate with Heartbeat service.
 * Calling APIs before the tracker is configured will result in ignoring those calls.
 * Important: Please, make sure to call <code>destroy</code> when the tracker is no longer needed.
 */
public class Heartbeat {
    private static final String PRIMETIME_OVP = "primetime";
    
    private Context          _context;
    private Clock            _clock;
    private Network          _network;
    
    private final PlayerDelegate _playerDelegate;
    private final CommCenter     _commCenter;
    private final Operation      _errorOperation;
    
    private ConfigData _config;
    private Boolean    _isConfigured;
    private Boolean    _isDestroyed;
    
    
    /* Constructor */
    
    /**
     * Creates a new media tracker using an implementation of <code>PlayerDelegate</code> for
     * providing relevant information and the customer formed error reporting <code>Operation</code> to be
     * executed if and when something goes wrong.
     *
     * @param playerDelegate Object for communicating with the video player.
     * @param errorOperation Operation to be executed if and when something goes wrong.
     *
     * @see PlayerDelegate
     * @see Operation
     */
    public Heartbeat(PlayerDelegate playerDelegate, Operation errorOperation) {
        // The CommCenter must exist before _bootstrap, because every submodule and the error
        // listener are wired to it.
        this._commCenter = new CommCenter();
        
        this._playerDelegate = playerDelegate;
        this._errorOperation = errorOperation;
        this._isDestroyed = false;
        this._isConfigured = false;
        
        this._bootstrap();
        
        Logger.enableLogging(this);
    }
    
    /**
     * Applies the configuration data and marks the tracker as configured. Tracking calls are
     * ignored until this method has succeeded.
     *
     * @param configData Object holding the Heartbeat APIs configuration data.
     *
     * @see ConfigData
     */
    public void configure(ConfigData configData) {
        // These two settings are read again on every tracking call. A missing value here logs a
        // warning and returns, leaving the tracker unconfigured. A null configData, by contrast,
        // throws. Because this check comes first, a null configData goes unreported while these
        // settings are absent.
        if (MobileServices.getReportSuiteIDs() == null) {
            Logger.warn(this, "#configure() - Invalid AppMeasurement config. Report suite ID cannot be NULL.");
            return;
        }
        
        if (MobileServices.getSCTrackingServer() == null) {
            Logger.warn(this, "#configure() - Invalid AppMeasurement config. Tracking server URL cannot be NULL.");
            return;
        }
        
        if (configData == null) {
        	throw new IllegalStateException("Configuration object cannot be NULL");
        }
        
        // When __primetime is set, the ovp value is always "primetime" and configData.ovp is
        // ignored. Likewise a non-null __psdkVersion takes precedence over sdk.
        String ovp = configData.__primetime ? PRIMETIME_OVP : configData.ovp;
        String sdk = configData.__psdkVersion != null ? configData.__psdkVersion : configData.sdk;
        // The status URL is the tracking server with "/settings/" appended. A server value of "h"
        // gives "h/settings/", and a null server gives "null/settings/".
        String checkStatusServer = configData.getTrackingServer() + "/settings/";
        
        Logger.debug(this, "#configure() - Applying configuration: {account: " + MobileServices.getReportSuiteIDs()
                + ", scTrackingServer: " + MobileServices.getSCTrackingServer() + ", sbTrackingServer: "
                + configData.getTrackingServer() + ", jobId: " + configData.getJobId() + ", publisher: "
                + configData.getPublisher() + ", ovp: " + ovp + ", sdk: " + sdk + ", channel: " + configData.channel
                + ", useSSL: " + MobileServices.getUseSSL() + ", quietMode: " + configData.quietMode + ", debugLogging: "
                +configData.debugLogging +"}");
        
        // _config is stored before the event is dispatched. If the dispatch throws, _config is set
        // but _isConfigured stays false, so _canTrack still rejects every call.
        this._config = configData;
        
        EventData eventData = new EventData();
        eventData.putString("account", MobileServices.getReportSuiteIDs());
        eventData.putString("sc_tracking_server", MobileServices.getSCTrackingServer());
        eventData.putString("tracking_server", configData.getTrackingServer());
        eventData.putString("check_status_server", checkStatusServer);
        eventData.putString("job_id", configData.getJobId());
        eventData.putString("publisher", configData.getPublisher());
        eventData.putString("ovp", ovp);
        eventData.putString("sdk", sdk);
        eventData.putString("channel", configData.channel);
        eventData.putBoolean("use_ssl", MobileServices.getUseSSL());
        eventData.putBoolean("quiet_mode", configData.quietMode);
        
        this._commCenter.getNotificationCenter().dispatchEvent(new ApiEvent("api_config", eventData));
        
        // This is set only after the config event has gone out. Calling configure again dispatches
        // a new config event and replaces _config.
        this._isConfigured = true;
    }
    
    /**
     * Stop the Media Heartbeat library, make sure to call this method before running a new session.
     */
    public void destroy() {
        // Repeated calls are no-ops, so the submodules are torn down only once.
        if (this._isDestroyed)
            return;
        this._isDestroyed = true;
        
        Logger.debug(this, "#destroy()");
        
        // The work queue and the error listener are shut down before the network, context and
        // clock they reach through _commCenter are destroyed.
        this._commCenter.getWorkQueue().destroy();
        this._uninstallEventListeners();
        this._network.destroy();
        this._context.destroy();
        this._clock.destroy();
    }
    
    
    /* Public API */
    
    /**
     * Signals the loading of a new video, passing along the visitor IDs and the
     * <code>VideoInfo</code> parameter.
     *
     * @param videoInfo Container for video information.
     *
     * @see VideoInfo
     * @see #videoUnload()
     */
    public void videoLoad(VideoInfo videoInfo) {
        // videoInfo is dereferenced here before the _canTrack check, so a null videoInfo throws
        // even when tracking is disabled.
        Logger.debug(this, "#videoLoad("
                + "playerName=" + videoInfo.playerName + ", "
                + "id=" + videoInfo.id + ", "
                + "name=" + videoInfo.name + ", "
                + "length=" + videoInfo.length + ", "
                + "playhead=" + videoInfo.playhead + ", "
                + "streamType=" + videoInfo.streamType +")");
        
        if (!this._canTrack())
            return;
        
        // The parameter is copied to a final local so the anonymous Operation can capture it.
        final VideoInfo _videoInfo = videoInfo;
        
        Operation operation = new Operation() {
            @Override
            public void run() {
                EventData eventData = new EventData();
                // Set the vistorID
                eventData.putString("visitor_id", MobileServices.getVisitorID());
                eventData.putString("analytics_visitor_id", MobileServices.getAnalyticsVisitorID());
                // The marketing cloud visitor ID is always sent as null.
                eventData.putString("marketing_cloud_visitor_id", null);
                eventData.putObject("video_info", _videoInfo);
                
                _commCenter.getNotificationCenter().dispatchEvent(new ApiEvent("api_video_load", eventData));
            }
        };
        
        this._commCenter.getWorkQueue().addOperation(operation);
        
        
        
    }
    
    /**
     * Signals the unload of the current video.
     *
     * @see #videoLoad(VideoInfo)
     */
    public void videoUnload() {
        Logger.debug(this,  "#videounload()");
        
        if (!this._canTrack())
            return;
        
        Operation operation = new Operation() {
            @Override
            public void run() {
                _commCenter.getNotificationCenter().dispatchEvent(new ApiEvent("api_video_unload"));
            }
            
        };
        this._commCenter.getWorkQueue().addOperation(operation);
    }
    
    /**
     * Signal the start of video playback.
     *
     * @see #videoLoad(VideoInfo)
     */
    public void videoStart() {
        Logger.debug(this, "#videoStart()");
        
        
        if (!this._canTrack())
            return;
        
        
        Operation operation = new Operation() {
            @Override
            public void run() {
                _commCenter.getNotificationCenter().dispatchEvent(new ApiEvent("api_video_start"));
            }
        };
        
        this._commCenter.getWorkQueue().addOperation(operation);
        
        
    }
    
    /**
     * Signal if the video (main content) playhead reaches end. This would be the last call in the sequence.
     *
     * @see #videoLoad(VideoInfo)
     */
    public void videoComplete() {
        Logger.debug(this, "#videoComplete()");
        
        
        if (!this._canTrack())
            return;
        
        
        Operation operation = new Operation() {
            @Override
            public void run() {
                _commCenter.getNotificationCenter().dispatchEvent(new ApiEvent("api_video_complete"));
            }
        };
        
        this._commCenter.getWorkQueue().addOperation(operation);
        
        
    }
    
    /**
     * Signals the video/ad is playing. To be called when user starts playing first content.
     */
    public void play() {
        Logger.debug(this, "#play()");
        
        
        if (!this._canTrack())
            return;
        
        
        Operation operation = new Operation() {
            @Override
            public void run() {
                _commCenter.getNotificationCenter().dispatchEvent(new ApiEvent("api_play"));
            }
        };
        
        this._commCenter.getWorkQueue().addOperation(operation);
        
        
    }
    
    /**
     * Signals the video/ad content playhead has stopped. To be called when user pauses the video/ad.
     */
    public void pause() {
        Logger.debug(this, "#pause()");


        if (!this._canTrack())
            return;


        Operation operation = new Operation() {
            @Override
            public void run() {
                _commCenter.getNotificationCenter().dispatchEvent(new ApiEvent("api_pause"));
            }
        };

        this._commCenter.getWorkQueue().addOperation(operation);


    }

    /**
     * Signals the buffering state of the video/ad playhead is started. To be called when buffering starts.
     */
    public void bufferStart() {
        Logger.debug(this, "#bufferStart()");


        if (!this._canTrack())
            return;


        Operation operation = new Operation() {
            @Override
            public void run() {
                _commCenter.getNotificationCenter().dispatchEvent(new ApiEvent("api_buffer_start"));
            }
        };

        this._commCenter.getWorkQueue().addOperation(operation);


    }

    /**
     * Signals the user seeking state of the video/ad playhead is started. To be called when user
     * starts seeking playhead position (skipping chunks of the video/ad).
     */
    public void seekStart() {
        Logger.debug(this, "#seekStart()");
        
        
        if (!this._canTrack())
            return;
        
        
        Operation operation = new Operation() {
            @Override
            public void run() {
                _commCenter.getNotificationCenter().dispatchEvent(new ApiEvent("api_seek_start"));
            }
        };
        
        this._commCenter.getWorkQueue().addOperation(operation);
        
        
    }
    
    /**
     * Signals the user seeking state of the video/ad playhead is finished. To be called when user
     * finish seeking playhead position (finishes skipping chunks of the video/ad).
     *
     * @see #seekStart()
     */
    public void seekComplete() {
        Logger.debug(this, "#seekComplete()");
        
        
        if (!this._canTrack())
            return;
        
        
        Operation operation = new Operation() {
            @Override
            public void run() {
                _commCenter.getNotificationCenter().dispatchEvent(new ApiEvent("api_seek_complete"));
            }
        };
        
        this._commCenter.getWorkQueue().addOperation(operation);
        
        
    }
    
    /**
     * Signals the start of a new ad.
     *
     * @param adInfo Container for ad information.
     * @param adBreakInfo Container to reference the adBreak on which the ad is.
     */
    public void adStart(AdInfo adInfo, AdBreakInfo adBreakInfo) {
        Logger.debug(this, "#adStart("
                + "id="+  adInfo.id + ", "
                + "name=" + adInfo.name + ", "
                + "length=" + adInfo.length + ", "
                + "playhead=" + adInfo.playhead + ", "
                + "position=" + adInfo.position + ", "
                + "cpm=" + adInfo.cpm+ ")");
        
        if (!this._canTrack())
            return;
        
        final AdInfo _adInfo = adInfo;
        final AdBreakInfo _adBreakInfo = adBreakInfo;
        
        Operation operation = new Operation() {
            @Override
            public void run() {
                EventData eventData = new EventData();
                eventData.putObject("ad_info", _adInfo);
                eventData.putObject("ad_break_info", _adBreakInfo);
                _commCenter.getNotificationCenter().dispatchEvent(new ApiEvent("api_ad_start", eventData));
            }
        };
        
        this._commCenter.getWorkQueue().addOperation(operation);
    }
    
    /**
     * Signals the end of current ad.
     */
    public void adComplete() {
        Logger.debug(this, "#adComplete()");
        
        if (!this._canTrack())
            return;
        
        Operation operation = new Operation() {
            @Override
            public void run() {
                _commCenter.getNotificationCenter().dispatchEvent(new ApiEvent("api_ad_complete"));
            }
        };
        
        this._commCenter.getWorkQueue().addOperation(operation);
        
    }
    
    /**
     * Signals the start of a new video chapter.
     *
     * @param chapterInfo Object containing all relevant info regarding the start of a new chapter.
     */
    public void chapterStart(ChapterInfo chapterInfo) {
        Logger.debug(this, "#chapterStart()");
        
        
        if (!this._canTrack())
            return;
        
        
        final ChapterInfo _chapterInfo = chapterInfo;
        
        Operation operation = new Operation() {
            @Override
            public void run() {
                EventData eventData = new EventData();
                eventData.putObject("chapter_info", _chapterInfo);
                _commCenter.getNotificationCenter().dispatchEvent(new ApiEvent("api_chapter_start", eventData));
            }
        };
        
        this._commCenter.getWorkQueue().addOperation(operation);
        
        
    }
    
    /**
     * Signals the completion of the current video chapter.
     */
    public void chapterComplete() {
        Logger.debug(this, "#chapterComplete()");
        
        
        if (!this._canTrack())
            return;
        
        
        Operation operation = new Operation() {
            @Override
            public void run() {
                _commCenter.getNotificationCenter().dispatchEvent(new ApiEvent("api_chapter_complete"));
            }
        };
        
        this._commCenter.getWorkQueue().addOperation(operation);
        
        
    }
    
    /**
     * Signals bitrate info has changed.
     */
    public void bitrateChange() {
        Logger.debug(this, "#bitrateChange()");
        
        
        if (!this._canTrack())
            return;
        
        
        Operation operation = new Operation() {
            @Override
            public void run() {
                _commCenter.getNotificationCenter().dispatchEvent(new ApiEvent("api_bitrate_change"));
            }
        };
        
        this._commCenter.getWorkQueue().addOperation(operation);
        
        
    }
    
    /**
     * Signals the occurence of an error condition in the video player. This implementation expects
     * the responsibility of constructing the error string to be that of the player developer.
     * The errorId should be used to specify what error has ocurred in a specific subcomponent
     * of the video player.
     *
     * @param source    Source of the error condition should be the player name followed by the player subcomponent where
     *                  the error ocurred,
     *                  exactly as specified below: "{PLAYER_NAME}.{SUBCOMPONENT}", for example:
     *                  "VimeoPlayer.Core" or similar.
     * @param errorId   Error message to be sent to Heartbeat, like: "ERR0.0:Error Playing
     *                  XXXXX:XXXXXXXXXXXX".
     */
    public void trackError(String source, String errorId) {
        Logger.debug(this, "#trackError(source=" + source + ", errorId=" + errorId + ")");
        
        
        if (!this._canTrack())
            return;
        
        // source and errorId are captured at call time and sent under the keys "SOURCE" and
        // "ERROR_ID".
        final String _source = source;
        final String _errorId = errorId;
        
        Operation operation = new Operation() {
            @Override
            public void run() {
                EventData eventData = new EventData();
                eventData.putString("SOURCE", _source);
                eventData.putString("ERROR_ID", _errorId);
                _commCenter.getNotificationCenter().dispatchEvent(new ApiEvent("api_track_error", eventData));
            }
        };
        
        this._commCenter.getWorkQueue().addOperation(operation);
        
        
    }
    
    
    /* Distributed event handlers */
    private final IEventListener _onHeartbeatError = new IEventListener() {
        public void onEvent(IEvent event) {
            // _errorOperation is a single shared instance. Each error event overwrites its data
            // before running it, so the operation sees only the data of the event currently being
            // reported.
            _errorOperation.data = event.getData();
            _errorOperation.run();
        }
    };
    
    
    /* Initialization */
    private void _bootstrap() {
        // Submodules are created before listeners are installed. Both happen in the constructor,
        // so _network, _context and _clock are
        // non-null for the whole life of the object, which destroy relies on.
        this._initSubmodules();
        this._installEventListeners();
    }
    
    private void _initSubmodules() {
        this._context = new Context(this._commCenter, this._playerDelegate);
        this._clock = new Clock(this._commCenter);
        // Context and Network both receive the same player delegate, and all three submodules
        // share the one CommCenter.
        this._network = new Network(this._commCenter, new QueryStringSerializer(), this._playerDelegate);
    }
    
    
    /* Utils */
    private Boolean _canTrack() {
        // The && chain short-circuits on _isConfigured, so _config is dereferenced only after
        // configure has succeeded. Either visitor ID is enough on its own. The report suite,
        // tracking server, job ID and publisher must all be present, and an empty string counts as
        // missing.
        Boolean result = this._isConfigured
            && (_isNotNullOrEmpty(MobileServices.getVisitorID()) || _isNotNullOrEmpty(MobileServices.getAnalyticsVisitorID()))
            && _isNotNullOrEmpty(MobileServices.getReportSuiteIDs())
            && _isNotNullOrEmpty(this._config.getTrackingServer())
            && _isNotNullOrEmpty(this._config.getJobId())
            && _isNotNullOrEmpty(this._config.getPublisher());
        
        if (!result) {
            // _config is still null when configure() has not succeeded yet
            boolean hasConfig = this._config != null;
            // This warning runs on every rejected call, including before configure, which is why
            // _config is guarded with hasConfig.
            Logger.warn(this, "_canTrack() > Unable to track! Is configured: " + this._isConfigured + " Account: " + MobileServices.getReportSuiteIDs()
                    + ", trackingServer: " + (hasConfig ? this._config.getTrackingServer() : null)
                    + ", jobId: " + (hasConfig ? this._config.getJobId() : null)
                    + ", publisher: " + (hasConfig ? this._config.getPublisher() : null)
                    + ", analyticsVisitorID: " + MobileServices.getAnalyticsVisitorID()
                    + ", visitorID: " + MobileServices.getVisitorID());
        }
        
        return result;
    }
    
    private void _installEventListeners() {
        // The listener is registered under "error" and must be removed under the same name and
        // instance in _uninstallEventListeners.
        this._commCenter.getNotificationCenter().addListener("error", this._onHeartbeatError);
    }
    
    private void _uninstallEventListeners() {
        this._commCenter.getNotificationCenter().removeListener("error", this._onHeartbeatError);
    }
    
    
    /* Static Utils */
    private static Boolean _isNotNullOrEmpty(String param) {
        // Only null and "" are rejected, so a whitespace-only value such as " " passes as present.
        return param != null && !param.equals("");
    }
}

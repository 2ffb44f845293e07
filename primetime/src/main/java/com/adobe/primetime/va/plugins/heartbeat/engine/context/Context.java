package com.adobe.primetime.va.plugins.heartbeat.engine.context;

import com.adobe.primetime.core.ICallback;
import com.adobe.primetime.core.InputDataSanitizer;
import com.adobe.primetime.core.Logger;
import com.adobe.primetime.core.Trigger;
import com.adobe.primetime.core.plugin.IPlugin;
import com.adobe.primetime.core.plugin.ParamMapping;
import com.adobe.primetime.core.plugin.PluginManager;
import com.adobe.primetime.utils.MD5;
import com.adobe.primetime.va.Version;
import com.adobe.primetime.va.plugins.ah.AdobeHeartbeatPluginConfig;
import com.adobe.primetime.va.plugins.heartbeat.engine.model.dao.AdDao;
import com.adobe.primetime.va.plugins.heartbeat.engine.model.dao.AssetDao;
import com.adobe.primetime.va.plugins.heartbeat.engine.model.dao.ChapterDao;
import com.adobe.primetime.va.plugins.heartbeat.engine.model.dao.QoSDao;
import com.adobe.primetime.va.plugins.heartbeat.engine.model.dao.ServiceProviderDao;
import com.adobe.primetime.va.plugins.heartbeat.engine.model.dao.SessionDao;
import com.adobe.primetime.va.plugins.heartbeat.engine.model.dao.SiteCatalystDao;
import com.adobe.primetime.va.plugins.heartbeat.engine.model.dao.StreamDao;
import com.adobe.primetime.va.plugins.heartbeat.engine.model.dao.UserDao;
import com.adobe.primetime.va.plugins.heartbeat.engine.model.report.Report;
import com.adobe.primetime.va.plugins.heartbeat.engine.model.report.ReportEntry;
import com.adobe.primetime.va.plugins.heartbeat.engine.network.Network;
import com.adobe.primetime.va.plugins.videoplayer.AdBreakInfo;
import com.adobe.primetime.va.plugins.videoplayer.AdInfo;
import com.adobe.primetime.va.plugins.videoplayer.ChapterInfo;
import com.adobe.primetime.va.plugins.videoplayer.QoSInfo;
import com.adobe.primetime.va.plugins.videoplayer.VideoInfo;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Turns the player events and the clock ticks into timeline items, history entries and reports.
 * Each handler is a command of the heartbeat plugin bound to an event; the map it gets holds what
 * the ParamMappings asked of the player and analytics plugins at the time of the event, and the
 * event's payload under "_eventData".
 */
public class Context {
    private static final String PLAYER_PLUGIN = "player";
    private static final String ADOBE_ANALYTICS_PLUGIN = "adobe-analytics";
    private static final String CLOCK_SERVICE = "service.clock";
    private static final String TRACKING_TIMER = "adobe-heartbeat.tracking";
    private static final String IDLE_TIMER = "adobe-heartbeat.idle";

    /**
     * Seconds between two tracking ticks until the settings say otherwise.
     */
    private static final long DEFAULT_TRACKING_INTERVAL = 10;
    /**
     * A pause this long (seconds) makes the video idle.
     */
    private static final long IDLE_TIMEOUT = 1800;

    private final PluginManager _pluginManager;
    private final IPlugin _plugin;
    private final Network _network;

    private final InputDataSanitizer _inputDataSanitizer;

    private String _videoAssetType; // The type value of main video

    UserDao _userData; // User data.
    private AssetDao _assetData; // Asset metadata.

    private StreamDao _streamData; // Stream metadata.
    private QoSDao _qosData; // Quality of Service metadata.

    final SiteCatalystDao _adobeAnalyticsData; // Adobe Analytics specific metadata.
    final ServiceProviderDao _serviceProviderData; // Service provider metadata.

    SessionDao _sessionData; // Session data.

    Counters _counters; // Heartbeat counters.

    Timeline _timeline; // Timeline.

    private History _history; // History.
    private final String _publisher; // The publisher, copied onto each new asset node.
    private Boolean _isDestroyed; // Is instance destroyed or not.
    private Boolean _isTrackingSessionActive; // Is there a video content playback in progress.
    private Boolean _isVideoComplete; // Is video content completed.
    /**
     * Holds the main video id, or the ad id while an ad is active. Ad and seek handlers switch it
     * back and forth.
     */
    private String _activeAssetId; // Current main video id or ad meta id.
    private final ReporterHelper _reporterHelper; // Reporter helper instance.
    private ChapterDao _stashedChapterData; // Temporary chapter metadata (during seek operation).
    private AdDao _stashedAdData; // Temporary ad metadata (during seek operation).
    /**
     * Defaults to tracking external errors until a check status response says otherwise.
     */
    private Boolean _trackExternalErrors = true;
    private Long _trackingInterval = DEFAULT_TRACKING_INTERVAL; // Seconds, from the settings.
    private Boolean _isTrackingTimerOn = false;

    /**
     * @param plugin the heartbeat plugin, owner of the commands and behaviours installed here
     */
    public Context(IPlugin plugin, PluginManager pluginManager, AdobeHeartbeatPluginConfig config, Network network) {
        this._plugin = plugin;
        this._pluginManager = pluginManager;
        this._network = network;
        this._isDestroyed = false;
        this._isTrackingSessionActive = false;
        this._isVideoComplete = false;

        this._adobeAnalyticsData = new SiteCatalystDao();
        this._serviceProviderData = new ServiceProviderDao();

        // When __isPrimetime is set, the ovp value is always "primetime" and config.ovp is
        // ignored. Likewise a non-null __psdkVersion takes precedence over sdk.
        this._publisher = config.publisher;
        this._serviceProviderData.setOvp(config.__isPrimetime ? "primetime" : config.ovp);
        this._serviceProviderData.setSdk(config.__psdkVersion != null ? config.__psdkVersion : config.sdk);
        this._serviceProviderData.setLibVersion(Version.getVersion());

        this._reporterHelper = new ReporterHelper(this);
        this._inputDataSanitizer = new InputDataSanitizer(this._onInvalidInputData);

        this._createTimer(TRACKING_TIMER, this._trackingInterval);
        this._createTimer(IDLE_TIMER, IDLE_TIMEOUT);

        this._installEventListeners();

        Logger.enableLogging(this);
    }

    /**
     * Stops the timers. The commands and behaviours go with the plugin's teardown.
     */
    public void destroy() {
        // Makes destroy idempotent: the timers are destroyed only once.
        if(this._isDestroyed) return;

        this._isDestroyed = true;
        Logger.debug(this, "#destroy()");

        this._timerCommand("destroy", TRACKING_TIMER, false);
        this._timerCommand("destroy", IDLE_TIMER, false);
    }

    /**
     * The id of the current session, made anew on each video load; null before the first load.
     */
    public String getSessionId() {
        return this._sessionData != null ? this._sessionData.getSessionId() : null;
    }

    /**
     * Applies a settings reply: the external error filter and the tracking interval.
     */
    public void onCheckStatusComplete(Map<String, Object> settings) {
        // Replaces the flag on every check status response. Until the first one arrives,
        // external errors are tracked because the field defaults to true.
        this._trackExternalErrors = (Boolean) settings.get("track_external_errors");

        Long trackingInterval = (Long) settings.get("tracking_interval");
        Logger.debug(this, "#onCheckStatusComplete(track_ext_err=" + this._trackExternalErrors + ", interval=" + trackingInterval + ")");

        if (trackingInterval == 0) {
            Logger.warn(this, "#onCheckStatusComplete() - Invalid interval value.");
            trackingInterval = DEFAULT_TRACKING_INTERVAL;
        }
        // An unchanged value returns early, since re-creating the timer would push the next tick
        // back.
        if (trackingInterval.equals(this._trackingInterval)) {
            return;
        }

        this._trackingInterval = trackingInterval;
        this._createTimer(TRACKING_TIMER, trackingInterval);
        if (this._isTrackingTimerOn) {
            this._timerCommand("resume", TRACKING_TIMER, true);
        }
    }

    /**
     * Starts a new tracking session for the loaded video and reports the load at once.
     */
    private final ICallback _onApiVideoLoad = new ICallback() {
        @Override
        public Object call(Object param) {
            Map<String, Object> info = (Map<String, Object>) param;

            VideoInfo videoInfo = (VideoInfo) info.get("video_info");

            Logger.debug(this,
                "#_onApiVideoLoad(id=" + videoInfo.id + ", " +
                    "length=" + videoInfo.length + ", " +
                    "type=" + videoInfo.streamType + ", " +
                    "playerName=" + videoInfo.playerName + ", " +
                    "rsid=" + info.get("rsid") + ", " +
                    "aid=" + info.get("analytics_visitor_id") + ", " +
                    "mid=" + info.get("marketing_cloud_visitor_id") + ", " +
                    "vid=" + info.get("visitor_id") + ")"
            );

            // Must come first, because it replaces every DAO, the counters, the history and the
            // timeline; anything set before this would be lost.
            Context.this._resetInternalState();

            Context.this._activeAssetId = videoInfo.id;

            Context.this._adobeAnalyticsData.setReportSuiteId((String) info.get("rsid"));
            Context.this._adobeAnalyticsData.setTrackingServer((String) info.get("tracking_server"));
            // The SSL flag is stored as 1 or 0.
            Context.this._adobeAnalyticsData.setSsl(Boolean.TRUE.equals(info.get("use_ssl")) ? 1L : 0L);

            Context.this._serviceProviderData.setPlayerName(videoInfo.playerName);

            Context.this._userData.setVisitorId((String) info.get("visitor_id"));
            Context.this._userData.setAnalyticsVisitorId((String) info.get("analytics_visitor_id"));
            Context.this._userData.setMarketingCloudVisitorId((String) info.get("marketing_cloud_visitor_id"));

            Context.this._assetData.setVideoId(Context.this._activeAssetId);
            Context.this._assetData.setDuration(videoInfo.length);
            Context.this._assetData.setType(videoInfo.streamType);

            // Kept separately because ad and seek handlers overwrite the asset type with "ad".
            // This is the value they restore when returning to main content.
            Context.this._videoAssetType = Context.this._assetData.getType();

            // Falls back to the video id when the player gives no name.
            Context.this._streamData.setName(videoInfo.name != null ? videoInfo.name : videoInfo.id);

            // A new session id is made for every load.
            Context.this._sessionData.setSessionId(Context._generateSessionId());

            // Counters are reset for the main video id and type here, before any item is tracked.
            Context.this._counters.resetCounters(Context.this._activeAssetId, Context.this._videoAssetType); // @important: Needed for correct qos counting.

            Context.this._updateQoSInfo(info); // Update (make a copy of) the qos data for reporting purposes.

            // The load item goes into history and gets its own report, but is never placed on
            // the timeline.
            TimelineItem loadItem = new TimelineItem(Context.this._assetData, Context.this._streamData,
                Context.this._qosData, "load", Double.valueOf(0.0));

            loadItem.prevItemOfSameType = Context.this._history.getPreviousItemOfSameTypeWith(loadItem);

            Context.this._history.updateWith(loadItem);

            Context.this._sendReport(Context.this._reporterHelper.createReportForItem(loadItem, Context.this._trackingInterval));

            // Set last. Every handler guarded by _checkCall ignores calls until the load has been
            // fully processed.
            Context.this._isTrackingSessionActive = true;
            return null;
        }
    };

    /**
     * Ends the tracking session and reports the unload.
     */
    private final ICallback _onApiVideoUnload = new ICallback() {
        @Override
        public Object call(Object param) {
            // Checks only the session flag, not _checkCall, so unload still works after the video
            // has completed.
            if(!Context.this._isTrackingSessionActive){
                Logger.warn(this, "#_onApiVideoUnload() > No active tracking session.");
                return null;
            }
            Logger.debug(this, "#_onApiVideoUnload()");

            TimelineItem unloadItem = new TimelineItem(Context.this._assetData, Context.this._streamData,
                Context.this._qosData, "unload", Double.valueOf(0.0));
            unloadItem.prevItemOfSameType = Context.this._history.getPreviousItemOfSameTypeWith(unloadItem);
            Context.this._history.updateWith(unloadItem);

            Context.this._sendReport(Context.this._reporterHelper.createReportForItem(unloadItem, Context.this._trackingInterval));

            Context.this._disableTrackingTimer();
            Context.this._timerCommand("pause", IDLE_TIMER, false);

            // Further calls are rejected until the next load.
            Context.this._isTrackingSessionActive = false;
            return null;
        }
    };

    /**
     * Requires a usable playhead before enabling the clock. The start is placed on the timeline; the
     * next quantum's report carries it.
     */
    private final ICallback _onApiVideoStart = new ICallback() {
        @Override
        public Object call(Object param) {
            Map<String, Object> info = (Map<String, Object>) param;
            if(!Context.this._checkCall("_onApiVideoStart")) return null;

            Logger.debug(this, "#_onApiVideoStart()");

            Double playhead = Context.this._getPlayhead(info);
            // Skips the start entirely, including enabling the clock, when the player gives no
            // usable playhead.
            if(playhead == null || playhead.isNaN()) {
                return null;
            }

            // The tracking clock is reset here, so the first tick measures from the video start.
            Context.this._enableTrackingTimer(true);

            Context.this._updateQoSInfo(info);

            TimelineItem startItem = new TimelineItem(Context.this._assetData, Context.this._streamData,
                Context.this._qosData, "start", playhead);
            startItem.prevItemOfSameType = Context.this._history.getPreviousItemOfSameTypeWith(startItem);

            Context.this._placeItemOnTimeline(startItem);
            return null;
        }
    };

    /**
     * Records completion at the asset duration, then sends the closing report of the timeline at
     * once.
     */
    private final ICallback _onApiVideoComplete = new ICallback() {
        @Override
        public Object call(Object param) {
            Map<String, Object> info = (Map<String, Object>) param;
            if(!Context.this._checkCall("_onApiVideoComplete")) return null;

            Logger.debug(this, "#_onApiVideoComplete()");

            Context.this._updateQoSInfo(info);

            // Placed at the asset duration rather than the player playhead.
            TimelineItem completeItem = new TimelineItem(Context.this._assetData, Context.this._streamData,
                Context.this._qosData, "complete", Context.this._assetData.getDuration());
            completeItem.prevItemOfSameType = Context.this._history.getPreviousItemOfSameTypeWith(completeItem);

            Context.this._placeItemOnTimeline(completeItem);

            // The final report takes every item since the last tick, up to this complete item.
            Context.this._sendReport(Context.this._reporterHelper.createReportForQuantum(Context.this._trackingInterval, true));

            // Stops the tracking clock once completion is recorded, so no further ticks add to
            // this video.
            Context.this._disableTrackingTimer();
            Context.this._timerCommand("pause", IDLE_TIMER, false);

            // From here on, _checkCall rejects every guarded handler, including clock ticks, until
            // the next load resets the flag.
            Context.this._isVideoComplete = true;
            return null;
        }
    };

    /**
     * Ends the content early: the last quantum is reported as on a tick, with no complete item.
     */
    private final ICallback _onApiVideoSkip = new ICallback() {
        @Override
        public Object call(Object param) {
            if(!Context.this._checkCall("_onApiVideoSkip")) return null;

            Logger.debug(this, "#_onApiVideoSkip()");

            Context.this._onClockTrackingTick.call(param);

            Context.this._disableTrackingTimer();
            Context.this._timerCommand("pause", IDLE_TIMER, false);

            Context.this._isVideoComplete = true;
            return null;
        }
    };

    /**
     * Resumes tracking and records a play item at the current playhead.
     */
    private final ICallback _onApiPlay = new ICallback() {
        @Override
        public Object call(Object param) {
            Map<String, Object> info = (Map<String, Object>) param;
            if(!Context.this._checkCall("_onApiPlay")) return null;

            Logger.debug(this, "#_onApiPlay()");

            Double playhead = Context.this._getPlayhead(info);
            if(playhead == null || playhead.isNaN()) {
                return null;
            }

            // Enabled without reset, so counting resumes rather than restarting.
            Context.this._enableTrackingTimer(false); // Enable tracking.
            Context.this._timerCommand("pause", IDLE_TIMER, false);

            Context.this._updateQoSInfo(info);

            TimelineItem playItem = new TimelineItem(Context.this._assetData, Context.this._streamData,
                Context.this._qosData, "play", playhead);
            playItem.prevItemOfSameType = Context.this._history.getPreviousItemOfSameTypeWith(playItem);
            Context.this._placeItemOnTimeline(playItem);
            return null;
        }
    };

    /**
     * Records a pause item at the current playhead, stops tracking and starts the idle count.
     */
    private final ICallback _onApiPause = new ICallback() {
        @Override
        public Object call(Object param) {
            Map<String, Object> info = (Map<String, Object>) param;
            if(!Context.this._checkCall("_onApiPause")) return null;

            Logger.debug(this, "#_onApiPause()");

            Double playhead = Context.this._getPlayhead(info);
            if(playhead == null || playhead.isNaN()) {
                return null;
            }

            Context.this._updateQoSInfo(info);

            TimelineItem pauseItem = new TimelineItem(Context.this._assetData, Context.this._streamData,
                Context.this._qosData, "pause", playhead);
            pauseItem.prevItemOfSameType = Context.this._history.getPreviousItemOfSameTypeWith(pauseItem);
            Context.this._placeItemOnTimeline(pauseItem);

            // The pause item is placed before the clock is disabled, so it is still recorded while
            // tracking.
            Context.this._disableTrackingTimer(); // Disable tracking.
            Context.this._timerCommand("resume", IDLE_TIMER, true);
            return null;
        }
    };

    /**
     * Buffering records an item but leaves the tracking clock running.
     */
    private final ICallback _onApiBufferStart = new ICallback() {
        @Override
        public Object call(Object param) {
            Map<String, Object> info = (Map<String, Object>) param;
            if(!Context.this._checkCall("_onApiBufferStart")) return null;

            Logger.debug(this, "#_onApiBufferStart()");

            Double playhead = Context.this._getPlayhead(info);
            if(playhead == null || playhead.isNaN()) {
                return null;
            }

            Context.this._updateQoSInfo(info);

            TimelineItem bufferStartItem = new TimelineItem(Context.this._assetData, Context.this._streamData,
                Context.this._qosData, "buffer", playhead);
            bufferStartItem.prevItemOfSameType = Context.this._history.getPreviousItemOfSameTypeWith(bufferStartItem);

            Context.this._placeItemOnTimeline(bufferStartItem);
            return null;
        }
    };

    private final ICallback _onApiSeekStart = new ICallback() {
        // Stashes the current ad and chapter metadata and switches the asset node to main content.
        // _onApiSeekComplete then decides where the playhead landed and restores or rebuilds the
        // metadata.
        @Override
        public Object call(Object param) {
            if(!Context.this._checkCall("_onApiSeekStart")) return null;

            Logger.debug(this, "#_onApiSeekStart()");

            // Stash the current ad information.
            Context.this._stashedAdData = Context.this._assetData.getAdData();
            // Both stashes must be taken before the asset node is cleared below; otherwise there
            // is nothing to restore on seek complete.
            Context.this._stashedChapterData = Context.this._assetData.getChapterData();

            // Remove ad meta data from the asset data node.
            Context.this._assetData.setAdData(null);

            // Set video content type
            Context.this._assetData.setType(Context.this._videoAssetType);

            // Setting the asset id to the main video id
            Context.this._activeAssetId = Context.this._assetData.getVideoId();

            // Remove chapter meta data from the asset data node.
            Context.this._assetData.setChapterData(null);
            return null;
        }
    };

    /**
     * Restores or rebuilds ad and chapter metadata based on where the seek landed.
     */
    private final ICallback _onApiSeekComplete = new ICallback() {
        @Override
        public Object call(Object param) {
            Map<String, Object> info = (Map<String, Object>) param;
            if(!Context.this._checkCall("_onApiSeekComplete")) return null;

            AdBreakInfo adBreakInfo = (AdBreakInfo) info.get("ad_break_info");
            if(!Context.this._inputDataSanitizer.sanitizeAdBreakInfo(adBreakInfo, true)) {
                return null;
            }
            AdInfo adInfo = (AdInfo) info.get("ad_info");
            if(!Context.this._inputDataSanitizer.sanitizeAdInfo(adInfo, true)) {
                return null;
            }
            // Each sanitizer failure returns before the stashes are cleared. The asset node then
            // stays as seek start left it: main content, with no ad or chapter data.
            ChapterInfo chapterInfo = (ChapterInfo) info.get("chapter_info");
            if(!Context.this._inputDataSanitizer.sanitizeChapterInfo(chapterInfo, true)) {
                return null;
            }

            if((adBreakInfo != null) && (adInfo != null)) { // Seeking inside an ad block.
                // The pod id is the MD5 hash of the main video id, "_" and the break position. It
                // must match the format used in _onApiAdStart for the stash comparison to succeed.
                String podId = MD5.hash(Context.this._assetData.getVideoId()) + "_" + adBreakInfo.position;

                // The stashed ad is reused only if the seek lands in the same pod and at the same
                // position within it.
                if(Context.this._stashedAdData != null && Context.this._stashedAdData.getPodId().equals(podId)
                    && Long.parseLong(Context.this._stashedAdData.getPodPosition(), 10) == adInfo.position.longValue()) {
                    Context.this._assetData.setAdData(Context.this._stashedAdData); // Reuse the stashed ad meta information.
                    Context.this._activeAssetId = Context.this._stashedAdData.getAdId();
                }
                else if(Context.this._assetData.getAdData() == null) {
                    Context.this._activeAssetId = adInfo.id;

                    AdDao adData = new AdDao();

                    adData.setAdId(Context.this._activeAssetId);
                    adData.setLength(adInfo.length);
                    adData.setResolver(adBreakInfo.playerName);
                    adData.setCpm(adInfo.cpm);
                    adData.setPodId(podId);
                    adData.setPodSecond(adBreakInfo.startTime);
                    adData.setPodPosition(adInfo.position+"");
                    adData.setSid(Context._generateSessionId());

                    Context.this._assetData.setAdData(adData);
                }

                // Whether the ad metadata was reused or rebuilt, the asset type becomes "ad" while
                // the seek lands inside an ad.
                Context.this._assetData.setType("ad");
            }
            else { // Seeking inside the main video.
                Context.this._assetData.setAdData(null); // Remove ad meta data from the asset data node.

                Context.this._assetData.setType(Context.this._videoAssetType); // Set video content type.

                Context.this._activeAssetId = Context.this._assetData.getVideoId(); // Setting the asset id to the main video id.
            }

            if(chapterInfo != null) { // Seeking inside a chapter block.
                // The stashed chapter is reused only when the position matches; otherwise new
                // chapter metadata with a new session id is built.
                if(Context.this._stashedChapterData != null && chapterInfo.position.longValue() == Context.this._stashedChapterData.getPosition()) {
                    Context.this._assetData.setChapterData(Context.this._stashedChapterData); // Reuse the stashed chapter meta information.
                }
                else if(Context.this._assetData.getChapterData() == null) {
                    Context.this._assetData.setChapterData(Context.this._createChapterData(chapterInfo));
                }
            }
            else { // Seeking outside of any chapter.
                Context.this._assetData.setChapterData(null); // Remove chapter meta data from the asset data node.
            }

            /*
             * Clear for the next calls. We don't need these anymore.
             */
            Context.this._stashedAdData = null;
            Context.this._stashedChapterData = null;
            return null;
        }
    };

    /**
     * Sets the ad as the active asset and records its start.
     */
    private final ICallback _onApiAdStart = new ICallback() {
        @Override
        public Object call(Object param) {
            Map<String, Object> info = (Map<String, Object>) param;
            if(!Context.this._checkCall("_onApiAdStart")) return null;

            AdBreakInfo adBreakInfo = (AdBreakInfo) info.get("ad_break_info");
            AdInfo adInfo = (AdInfo) info.get("ad_info");

            Logger.debug(this,
                "#_onApiAdStart(id=" + adInfo.id + ", " +
                    "length=" + adInfo.length + ", " +
                    "player_name=" + adBreakInfo.playerName + ", " +
                    "parent_name=" + Context.this._assetData.getVideoId() + ", " +
                    "pod_pos=" + adInfo.position + ", " +
                    "pod_offset=" + adBreakInfo.startTime + ", " +
                    "cpm=" + adInfo.cpm + ")"
            );

            Context.this._activeAssetId = adInfo.id;

            // NOTE: We cannot guarantee that we receive the ad break complete event. Therefore, do not set ad information to null or any other value to avoid any ad metadata loss.
            AdDao adData = new AdDao();

            adData.setAdId(Context.this._activeAssetId);
            adData.setLength(adInfo.length);
            adData.setResolver(adBreakInfo.playerName);
            adData.setCpm(adInfo.cpm);
            // Same pod id format as in _onApiSeekComplete: the hash of the main video id, "_" and
            // the break position.
            adData.setPodId(MD5.hash(Context.this._assetData.getVideoId()) + "_" + adBreakInfo.position);
            adData.setPodSecond(adBreakInfo.startTime);
            adData.setPodPosition(adInfo.position+"");
            adData.setSid(Context._generateSessionId());

            Context.this._assetData.setAdData(adData);

            Context.this._assetData.setType("ad"); // Set ad content type.

            // The ad gets its own counters, keyed by ad id and type "ad", separate from the main
            // video's counters.
            Context.this._counters.resetCounters(Context.this._activeAssetId, "ad"); // @important: Do not forget to reset counter for the ad.

            Context.this._updateQoSInfo(info);

            // Uses the playhead carried in the ad info; like any ad playhead that fails sanitizing,
            // a missing one is reported and read as 0.0.
            TimelineItem startItem = new TimelineItem(Context.this._assetData, Context.this._streamData,
                Context.this._qosData, "start", Context.this._getPlayhead(info));
            startItem.prevItemOfSameType = Context.this._history.getPreviousItemOfSameTypeWith(startItem);

            Context.this._placeItemOnTimeline(startItem);
            return null;
        }
    };

    /**
     * Closes the ad with play and complete items, then returns to main content.
     */
    private final ICallback _onApiAdComplete = new ICallback() {
        @Override
        public Object call(Object param) {
            Map<String, Object> info = (Map<String, Object>) param;
            if(!Context.this._checkCall("_onApiAdComplete")) return null;

            Logger.debug(this, "#_onApiAdComplete()");

            // A late ad complete arriving after a seek or another transition out of the ad is
            // dropped instead of closing main-content data.
            if(!Context.this._assetData.getType().equals("ad")){
                Logger.warn(this, "#_onApiAdComplete() > " +
                    "Ignoring the ad complete event, because we are no longer in an ad.");
                return null;
            }

            Context.this._updateQoSInfo(info);

            // The ad is closed with a "play" item at its full length first and then a "complete"
            // item at the same position. This closes the running segment before completion.
            TimelineItem playItem = new TimelineItem(Context.this._assetData, Context.this._streamData,
                Context.this._qosData, "play", Context.this._assetData.getAdData().getLength());
            playItem.prevItemOfSameType = Context.this._history.getPreviousItemOfSameTypeWith(playItem);

            Context.this._placeItemOnTimeline(playItem);

            TimelineItem completeItem = new TimelineItem(Context.this._assetData, Context.this._streamData,
                Context.this._qosData, "complete", Context.this._assetData.getAdData().getLength());
            completeItem.prevItemOfSameType = Context.this._history.getPreviousItemOfSameTypeWith(completeItem);

            Context.this._placeItemOnTimeline(completeItem);

            Context.this._leaveAd();
            return null;
        }
    };

    /**
     * A skipped ad returns to main content without a complete item.
     */
    private final ICallback _onApiAdSkip = new ICallback() {
        @Override
        public Object call(Object param) {
            if(!Context.this._checkCall("_onApiAdSkip")) return null;

            Logger.debug(this, "#_onApiAdSkip()");

            if(!Context.this._assetData.getType().equals("ad")){
                Logger.warn(this, "#_onApiAdSkip() > " +
                    "Ignoring the ad skip event, because we are no longer in an ad.");
                return null;
            }

            Context.this._leaveAd();
            return null;
        }
    };

    /**
     * Builds new chapter metadata on every chapter start, with a new session id.
     */
    private final ICallback _onApiChapterStart = new ICallback() {
        @Override
        public Object call(Object param) {
            Map<String, Object> info = (Map<String, Object>) param;
            if(!Context.this._checkCall("_onApiChapterStart")) return null;

            final ChapterInfo chapterInfo = (ChapterInfo) info.get("chapter_info");

            Logger.debug(this,
                "#_onApiChapterStart(name=" + chapterInfo.name + ", " +
                    "length=" + chapterInfo.length + ", " +
                    "position=" + chapterInfo.position + ", " +
                    "chapter_offset=" + chapterInfo.startTime + ")"
            );

            // The chapter start item is reported at the main video playhead. The timeline split
            // below uses the active playhead, which is the ad's while in an ad.
            final Double mainVideoPlayhead = Context.this._getMainVideoPlayhead(info);
            if(mainVideoPlayhead == null || mainVideoPlayhead.isNaN()) {
                return null;
            }

            final Double playhead = Context.this._getPlayhead(info);
            if(playhead == null || playhead.isNaN()) {
                return null;
            }

            // Update the asset data node.
            Context.this._assetData.setChapterData(Context.this._createChapterData(chapterInfo));

            Context.this._updateQoSInfo(info);

            /*
             * Edge-case 1: Multiple chapters.
             *
             * If there are multiple chapters, then we have to capture a tracking event between them.
             * Otherwise, we have a risk of losing data for the given chapters.
             */
            Context.this._splitPlayItem(playhead);

            /*
             * --- Capture the chapter start. ---------------------------------------------------------------------------------
             */

            AssetDao noAdInfoAssetData = new AssetDao(Context.this._assetData);
            noAdInfoAssetData.setAdData(null); // NOTE: By setting this to null, we make sure, that the particular data element will not be rendered onto the report.
            noAdInfoAssetData.setType(Context.this._videoAssetType);

            // Goes to history and gets its own report, but is not placed on the timeline.
            TimelineItem startChapterItem = new TimelineItem(noAdInfoAssetData, Context.this._streamData,
                Context.this._qosData, "chapter_start", mainVideoPlayhead);
            startChapterItem.prevItemOfSameType = Context.this._history.getPreviousItemOfSameTypeWith(startChapterItem);

            Context.this._history.updateWith(startChapterItem);

            Context.this._sendReport(Context.this._reporterHelper.createReportForItem(startChapterItem, Context.this._trackingInterval));
            return null;
        }
    };

    /**
     * Reports the chapter complete at once and leaves the chapter.
     */
    private final ICallback _onApiChapterComplete = new ICallback() {
        @Override
        public Object call(Object param) {
            Map<String, Object> info = (Map<String, Object>) param;
            if(!Context.this._checkCall("_onApiChapterComplete")) return null;

            Logger.debug(this, "#_onApiChapterComplete()");

            // A late chapter complete arriving after a seek out of the chapter is ignored.
            if(Context.this._assetData.getChapterData() == null){
                Logger.warn(this, "#_onApiChapterComplete() > " +
                    "Ignoring the chapter complete event, because we are no longer in a chapter.");
                return null;
            }

            final Double mainVideoPlayhead = Context.this._getMainVideoPlayhead(info);
            if(mainVideoPlayhead == null || mainVideoPlayhead.isNaN()) {
                return null;
            }

            final Double playhead = Context.this._getPlayhead(info);
            if(playhead == null || playhead.isNaN()) {
                return null;
            }

            /*
             * --- Capture the chapter complete. ---------------------------------------------------------------------------------
             */

            AssetDao noAdInfoAssetData = new AssetDao(Context.this._assetData);
            noAdInfoAssetData.setAdData(null); // NOTE: By setting this to null, we make sure, that the particular data element will not be rendered onto the report.
            noAdInfoAssetData.setType(Context.this._videoAssetType);

            Context.this._updateQoSInfo(info);

            TimelineItem completeChapterItem = new TimelineItem(noAdInfoAssetData, Context.this._streamData,
                Context.this._qosData, "chapter_complete", mainVideoPlayhead);
            completeChapterItem.prevItemOfSameType = Context.this._history.getPreviousItemOfSameTypeWith(completeChapterItem);

            Context.this._history.updateWith(completeChapterItem);

            Context.this._sendReport(Context.this._reporterHelper.createReportForItem(completeChapterItem, Context.this._trackingInterval));

            // The chapter data stays on the asset node until the chapter complete report is
            // built.
            Context.this._assetData.setChapterData(null); // Remove chapter meta data from the asset data node.

            /*
             * Edge-case 1: Multiple chapters.
             */
            Context.this._splitPlayItem(playhead);
            return null;
        }
    };

    /**
     * A skipped chapter is left without a report.
     */
    private final ICallback _onApiChapterSkip = new ICallback() {
        @Override
        public Object call(Object param) {
            if(!Context.this._checkCall("_onApiChapterSkip")) return null;

            Logger.debug(this, "#_onApiChapterSkip()");

            Context.this._assetData.setChapterData(null); // Remove chapter meta data from the asset data node.
            return null;
        }
    };

    /**
     * The bitrate change item goes to history and a report, not the timeline.
     */
    private final ICallback _onApiBitrateChange = new ICallback() {
        @Override
        public Object call(Object param) {
            Map<String, Object> info = (Map<String, Object>) param;
            if(!Context.this._checkCall("_onApiBitrateChange")) return null;

            Logger.debug(this, "#_onApiBitrateChange()");

            final Double playhead = Context.this._getPlayhead(info);
            if(playhead == null || playhead.isNaN()) {
                return null;
            }

            Context.this._updateQoSInfo(info);

            TimelineItem bitrateChangeItem = new TimelineItem(Context.this._assetData, Context.this._streamData,
                Context.this._qosData, "bitrate_change", playhead);
            bitrateChangeItem.prevItemOfSameType = Context.this._history.getPreviousItemOfSameTypeWith(bitrateChangeItem);

            Context.this._history.updateWith(bitrateChangeItem);

            Context.this._sendReport(Context.this._reporterHelper.createReportForItem(bitrateChangeItem, Context.this._trackingInterval));
            return null;
        }
    };

    /**
     * Error items go to history and a report, not the timeline. The player's errors are
     * external: they are reported only while the settings allow it.
     */
    private final ICallback _onApiTrackError = new ICallback() {
        @Override
        public Object call(Object param) {
            Map<String, Object> info = (Map<String, Object>) param;
            // Checks only the session flag, not _checkCall, so errors are still tracked after the
            // video completes.
            if(!Context.this._isTrackingSessionActive){
                Logger.warn(this, "#_onApiTrackError() > No active tracking session.");
                return null;
            }

            final Double playhead = Context.this._getPlayhead(info);
            if(playhead == null || playhead.isNaN()) {
                return null;
            }

            // The payload of the player's track_error event is the error id.
            final String errorId = (String) info.get("_eventData");

            Logger.debug(this, "#_onApiTrackError(source=" + ERROR_SOURCE_PLAYER + ", err_id=" + errorId + ")");

            if(!Context.this._trackExternalErrors) {
                return null;
            }

            Context.this._updateQoSInfo(info);

            TimelineItem errorItem = new TimelineItem(Context.this._assetData, Context.this._streamData,
                Context.this._qosData, "error", playhead);
            errorItem.prevItemOfSameType = Context.this._history.getPreviousItemOfSameTypeWith(errorItem);

            Context.this._history.updateWith(errorItem);

            Report report = Context.this._reporterHelper.createReportForItem(errorItem, Context.this._trackingInterval);

            // The first report entry carries the error id and source, which the generic
            // item report does not include.
            ReportEntry reportEntry = report.getReportEntries().get(0);
            reportEntry.eventData.setId(errorId);
            reportEntry.eventData.setSource(ERROR_SOURCE_PLAYER);

            Context.this._sendReport(report);
            return null;
        }
    };

    /*
     * --- Internal API - Start ---------------------------------------------------------------------------------
     */

    /**
     * Closes the quantum since the previous tick with an active item and reports it.
     */
    private final ICallback _onClockTrackingTick = new ICallback() {
        @Override
        public Object call(Object param) {
            Map<String, Object> info = (Map<String, Object>) param;
            if(!Context.this._checkCall("_onClockTrackingTick")) return null;

            Logger.debug(this, "#_onClockTrackingTick(interval="+Context.this._trackingInterval+")");

            final Double mainVideoPlayhead = Context.this._getMainVideoPlayhead(info); // @todo try to consolidate

            if(mainVideoPlayhead == null || mainVideoPlayhead.isNaN()) {
                return null;
            }

            final Double playhead = Context.this._getPlayhead(info);
            if(playhead == null || playhead.isNaN()) {
                return null;
            }

            AssetDao noAdInfoAssetData = new AssetDao(Context.this._assetData);
            noAdInfoAssetData.setAdData(null);
            noAdInfoAssetData.setType(Context.this._videoAssetType);

            Context.this._updateQoSInfo(info);

            /*
             * --- Capture the current playhead. ---------------------------------------------------------------------------------
             */

            TimelineItem activeItem = new TimelineItem(noAdInfoAssetData, Context.this._streamData,
                Context.this._qosData, "active", mainVideoPlayhead);
            activeItem.prevItemOfSameType = Context.this._history.getPreviousItemOfSameTypeWith(activeItem);

            Context.this._timeline.addActiveItem(activeItem);
            Context.this._history.updateWith(activeItem);

            // One quantum report is sent per tick.
            Context.this._sendReport(Context.this._reporterHelper.createReportForQuantum(Context.this._trackingInterval, false));
            return null;
        }
    };

    /**
     * A pause that lasted the idle timeout makes the video idle; the Nielsen plugin listens to it.
     */
    private final ICallback _onClockIdleTick = new ICallback() {
        @Override
        public Object call(Object param) {
            Logger.debug(this, "#_onClockIdleTick()");

            Context.this._timerCommand("pause", IDLE_TIMER, false);
            Context.this._pluginManager.trigger(Context.this._plugin.getName(), "video_idle_start", null);
            return null;
        }
    };

    /**
     * Invalid player data is reported as an "error" event of the plugin.
     */
    private final ICallback _onInvalidInputData = new ICallback() {
        @Override
        public Object call(Object param) {
            Context.this._pluginManager.trigger(Context.this._plugin.getName(), "error", param);
            return null;
        }
    };

    /*
     * --- Private API - Start ---------------------------------------------------------------------------------
     */

    private void _installEventListeners() {
        ArrayList<ParamMapping> loadParams = _playerParams();
        loadParams.add(new ParamMapping(ADOBE_ANALYTICS_PLUGIN, "rsid", "rsid"));
        loadParams.add(new ParamMapping(ADOBE_ANALYTICS_PLUGIN, "tracking_server", "tracking_server"));
        loadParams.add(new ParamMapping(ADOBE_ANALYTICS_PLUGIN, "use_ssl", "use_ssl"));
        loadParams.add(new ParamMapping(ADOBE_ANALYTICS_PLUGIN, "visitor_id", "visitor_id"));
        loadParams.add(new ParamMapping(ADOBE_ANALYTICS_PLUGIN, "analytics_visitor_id", "analytics_visitor_id"));
        loadParams.add(new ParamMapping(ADOBE_ANALYTICS_PLUGIN, "marketing_cloud_visitor_id", "marketing_cloud_visitor_id"));
        this._listen(PLAYER_PLUGIN, "video_load", "handleVideoLoad", this._onApiVideoLoad, loadParams);

        this._listen(PLAYER_PLUGIN, "video_unload", "handleVideoUnload", this._onApiVideoUnload, _playerParams());
        this._listen(PLAYER_PLUGIN, "video_start", "handleVideoStart", this._onApiVideoStart, _playerParams());
        this._listen(PLAYER_PLUGIN, "video_complete", "handleVideoComplete", this._onApiVideoComplete, _playerParams());
        this._listen(PLAYER_PLUGIN, "video_skip", "handleVideoSkip", this._onApiVideoSkip, _playerParams());
        this._listen(PLAYER_PLUGIN, "ad_start", "handleAdStart", this._onApiAdStart, _playerParams());
        this._listen(PLAYER_PLUGIN, "ad_complete", "handleAdComplete", this._onApiAdComplete, _playerParams());
        this._listen(PLAYER_PLUGIN, "ad_skip", "handleAdSkip", this._onApiAdSkip, _playerParams());

        this._listen(PLAYER_PLUGIN, "play", "handlePlay", this._onApiPlay, _playerParams());
        this._listen(PLAYER_PLUGIN, "pause", "handlePause", this._onApiPause, _playerParams());
        this._listen(PLAYER_PLUGIN, "buffer_start", "handleBufferStart", this._onApiBufferStart, _playerParams());
        this._listen(PLAYER_PLUGIN, "seek_start", "handleSeekStart", this._onApiSeekStart, _playerParams());
        this._listen(PLAYER_PLUGIN, "seek_complete", "handleSeekComplete", this._onApiSeekComplete, _playerParams());
        this._listen(PLAYER_PLUGIN, "chapter_start", "handleChapterStart", this._onApiChapterStart, _playerParams());
        this._listen(PLAYER_PLUGIN, "chapter_complete", "handleChapterComplete", this._onApiChapterComplete, _playerParams());
        this._listen(PLAYER_PLUGIN, "chapter_skip", "handleChapterSkip", this._onApiChapterSkip, _playerParams());
        this._listen(PLAYER_PLUGIN, "bitrate_change", "handleBitrateChange", this._onApiBitrateChange, _playerParams());

        this._listen(PLAYER_PLUGIN, "track_error", "handleTrackError", this._onApiTrackError, _playerParams());

        // Tick events drive the periodic quantum reports.
        this._listen(CLOCK_SERVICE, TRACKING_TIMER + ".tick", "handleTrackingTick", this._onClockTrackingTick, _playerParams());
        this._listen(CLOCK_SERVICE, IDLE_TIMER + ".tick", "handleIdleTick", this._onClockIdleTick, null);
    }

    /**
     * Binds the event to a command of the plugin that runs fn with the mapped data.
     */
    private void _listen(String plugin, String event, String command, ICallback fn, ArrayList<ParamMapping> params) {
        this._pluginManager.comply(this._plugin, command, fn);
        this._pluginManager.registerBehaviour(new Trigger(plugin, event), this._plugin, command, params);
    }

    /**
     * What every handler may read of the player, asked at the time of the event.
     */
    private static ArrayList<ParamMapping> _playerParams() {
        ArrayList<ParamMapping> params = new ArrayList<ParamMapping>();
        params.add(new ParamMapping(PLAYER_PLUGIN, "video_info", "video_info"));
        params.add(new ParamMapping(PLAYER_PLUGIN, "ad_break_info", "ad_break_info"));
        params.add(new ParamMapping(PLAYER_PLUGIN, "ad_info", "ad_info"));
        params.add(new ParamMapping(PLAYER_PLUGIN, "chapter_info", "chapter_info"));
        params.add(new ParamMapping(PLAYER_PLUGIN, "qos_info", "qos_info"));
        return params;
    }

    /**
     * Replaces every per-video object and clears both stashes, so nothing carries over from a
     * previous video. Only the publisher, the service provider and Analytics data, the interval and
     * the external error flag survive.
     */
    private void _resetInternalState() {
        Logger.debug(this, "#_resetInternalState()");

        this._isTrackingSessionActive = false;
        this._isVideoComplete = false;

        this._videoAssetType = null;

        // New counters, history and timeline are created per video.
        this._counters = new Counters();
        this._history = new History();
        this._timeline = new Timeline(this);

        this._userData = new UserDao();
        this._streamData = new StreamDao();
        this._qosData = new QoSDao();
        this._sessionData = new SessionDao();
        this._assetData = new AssetDao();

        // The publisher comes from the plugin config and is copied onto each new asset node.
        this._assetData.setPublisher(this._publisher);

        this._stashedAdData = null;
        this._stashedChapterData = null;
    }

    /**
     * Builds an id by concatenating the current time in milliseconds with a random number from 0
     * to 999,999,999, with no separator. Each load, ad and chapter calls this for its own id.
     */
    private static String _generateSessionId() {
        Random random = new SecureRandom();

        // The milliseconds value comes first, so ids begin with the time they were made.
        return "" + new Date().getTime() + random.nextInt(1000000000);
    }

    private ChapterDao _createChapterData(ChapterInfo chapterInfo) {
        ChapterDao chapterData = new ChapterDao();

        chapterData.setId(MD5.hash(this._assetData.getVideoId()) + "_" + chapterInfo.position);
        chapterData.setName(chapterInfo.name);
        chapterData.setLength(chapterInfo.length);
        chapterData.setPosition(chapterInfo.position);
        chapterData.setOffset(chapterInfo.startTime);
        chapterData.setSid(Context._generateSessionId());

        return chapterData;
    }

    /**
     * After completion or skip the asset node returns to main content: no ad data, the saved video
     * type, and the main video id as the active asset.
     */
    private void _leaveAd() {
        this._assetData.setAdData(null); // Remove ad meta data from the asset data node.

        this._assetData.setType(this._videoAssetType); // Set video content type.

        this._activeAssetId = this._assetData.getVideoId(); // Setting the asset id to the main video id.
    }

    /**
     * While playing, a new play item at the playhead ends the running one, so a chapter change
     * splits the play time between the chapters.
     */
    private void _splitPlayItem(Double playhead) {
        if(this._timeline.getLast() != null && this._timeline.getLast().eventType.equals("play")) { // @todo get first
            TimelineItem item = new TimelineItem(this._assetData, this._streamData,
                this._qosData, this._timeline.getLast().eventType, playhead);
            item.prevItemOfSameType = this._history.getPreviousItemOfSameTypeWith(item);

            this._placeItemOnTimeline(item);
        }
    }

    /**
     * Adds the item to the timeline and then to the history. Callers must look up
     * prevItemOfSameType before calling this, because the history is updated here.
     */
    private void _placeItemOnTimeline(TimelineItem timelineItem) {
        Logger.debug(this, "#_placeItemOnTimeline(type=" + timelineItem.eventType + ")");

        this._timeline.addItem(timelineItem);

        this._history.updateWith(timelineItem);
    }

    /**
     * A quantum may hold nothing to report (no report then). An opted-out user is not tracked:
     * the analytics plugin says so at the time of each report.
     */
    private void _sendReport(Report report) {
        if (Boolean.TRUE.equals(this._pluginManager.request(ADOBE_ANALYTICS_PLUGIN, "opted_out"))) {
            Logger.warn(this, "#_sendReport() > Unable to track: opted out.");
            return;
        }
        if (report != null) {
            this._network.sendReport(report);
        }
    }

    /**
     * Returns the ad playhead while ad data is set on the asset node, otherwise the main video
     * playhead. If the player data fails sanitizing, it falls back to 0.0 rather than NaN.
     */
    private Double _getPlayhead(Map<String, Object> info) {
        Double playhead = 0.0;

        if(this._assetData.getAdData() != null) // Get the playhead of the ad.
        {
            // The ad info is checked for null before sanitizing; any failure keeps the 0.0
            // default.
            AdInfo adInfo = (AdInfo) info.get("ad_info");
            if(adInfo == null || !this._inputDataSanitizer.sanitizeAdInfo(adInfo, false)) {
                // Playhead definition will return to its default value.
            }
            else {
                playhead = adInfo.playhead;
            }
        }
        else // Get the playhead of the main video.
        {
            VideoInfo videoInfo = (VideoInfo) info.get("video_info");
            if(!this._inputDataSanitizer.sanitizeVideoInfo(videoInfo)) {
                // Playhead definition will return to its default value.
            }
            else {
                playhead = videoInfo.playhead;
            }
        }

        return playhead;
    }

    /**
     * Unlike _getPlayhead, this falls back to NaN, so every caller skips its work when the main
     * video info fails sanitizing.
     */
    private Double _getMainVideoPlayhead(Map<String, Object> info) {
        Double playhead = Double.NaN;

        // The sanitizer decides whether the playhead is usable.
        VideoInfo videoInfo = (VideoInfo) info.get("video_info");
        if(!this._inputDataSanitizer.sanitizeVideoInfo(videoInfo)) {
            // Playhead definition will return to its default value.
        }
        else {
            playhead = videoInfo.playhead;
        }

        return playhead;
    }

    /**
     * Missing QoS info, missing fields or a NaN frame rate are reported as 0.
     */
    private void _updateQoSInfo(Map<String, Object> info) {
        QoSInfo qosInfo = (QoSInfo) info.get("qos_info");

        // Bitrate and dropped frames default to 0 when missing.
        this._qosData.setBitrate(qosInfo != null && qosInfo.bitrate != null ? qosInfo.bitrate : 0L);
        this._qosData.setFps(qosInfo != null && qosInfo.fps != null && !qosInfo.fps.isNaN() ? qosInfo.fps : 0.0);
        this._qosData.setDroppedFrames(qosInfo != null && qosInfo.droppedFrames != null ? qosInfo.droppedFrames : 0L);
    }

    private void _enableTrackingTimer(boolean reset) {
        this._isTrackingTimerOn = true;
        this._timerCommand("resume", TRACKING_TIMER, reset);
    }

    private void _disableTrackingTimer() {
        this._isTrackingTimerOn = false;
        this._timerCommand("pause", TRACKING_TIMER, false);
    }

    /**
     * Makes (or remakes, stopped) the named timer of the clock service.
     */
    private void _createTimer(String name, long interval) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("name", name);
        params.put("interval", interval);

        this._pluginManager.command(CLOCK_SERVICE, "create", params);
    }

    private void _timerCommand(String command, String name, boolean reset) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("name", name);
        params.put("reset", reset);

        this._pluginManager.command(CLOCK_SERVICE, command, params);
    }

    /* @todo trycatch */
    private Boolean _checkCall(String methodName) {
        // Checked before the completion flag, so calls after an unload always log a missing
        // session.
        if(!this._isTrackingSessionActive) {
            Logger.warn(this, "#" + methodName + "() > No active tracking session."); // @todo better message?
            return false;
        }
        if(this._isVideoComplete) {
            // Only a new load clears this flag.
            Logger.warn(this, "#" + methodName + "() > The video content already completed."); // @todo better message?
            return false;
        }

        return true;
    }

    /**
     * Source of the errors the player reports: they count as external errors.
     */
    private static final String ERROR_SOURCE_PLAYER = "sourceErrorExternal";
}

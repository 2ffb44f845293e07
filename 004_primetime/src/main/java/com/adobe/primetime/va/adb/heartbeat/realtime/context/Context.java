package com.adobe.primetime.va.adb.heartbeat.realtime.context;

import com.adobe.primetime.utils.MD5;
import com.adobe.primetime.va.AdBreakInfo;
import com.adobe.primetime.va.AdInfo;
import com.adobe.primetime.va.ChapterInfo;
import com.adobe.primetime.va.PlayerDelegate;
import com.adobe.primetime.va.QoSInfo;
import com.adobe.primetime.va.Version;
import com.adobe.primetime.va.VideoInfo;
import com.adobe.primetime.va.adb.core.CommCenter;
import com.adobe.primetime.va.adb.core.Deferrable;
import com.adobe.primetime.va.adb.core.Event;
import com.adobe.primetime.va.adb.core.EventData;
import com.adobe.primetime.va.adb.core.IEvent;
import com.adobe.primetime.va.adb.core.IEventListener;
import com.adobe.primetime.va.adb.core.InputDataSanitizer;
import com.adobe.primetime.va.adb.core.Logger;
import com.adobe.primetime.va.adb.core.Operation;
import com.adobe.primetime.va.adb.heartbeat.realtime.event.ClockEvent;
import com.adobe.primetime.va.adb.heartbeat.realtime.event.ContextEvent;
import com.adobe.primetime.va.adb.heartbeat.realtime.event.DataEvent;
import com.adobe.primetime.va.adb.heartbeat.realtime.model.dao.AdDao;
import com.adobe.primetime.va.adb.heartbeat.realtime.model.dao.AssetDao;
import com.adobe.primetime.va.adb.heartbeat.realtime.model.dao.ChapterDao;
import com.adobe.primetime.va.adb.heartbeat.realtime.model.dao.QoSDao;
import com.adobe.primetime.va.adb.heartbeat.realtime.model.dao.ServiceProviderDao;
import com.adobe.primetime.va.adb.heartbeat.realtime.model.dao.SessionDao;
import com.adobe.primetime.va.adb.heartbeat.realtime.model.dao.SiteCatalystDao;
import com.adobe.primetime.va.adb.heartbeat.realtime.model.dao.StreamDao;
import com.adobe.primetime.va.adb.heartbeat.realtime.model.dao.UserDao;
import com.adobe.primetime.va.adb.heartbeat.realtime.model.report.Report;
import com.adobe.primetime.va.adb.heartbeat.realtime.model.report.ReportEntry;

import java.security.SecureRandom;
import java.util.Date;
import java.util.Random;

/**
 * Turns API, clock and network events into timeline items, history entries and reports. Handlers
 * that need the tracking interval defer their report until a "tracking_timer_interval" data
 * response arrives.
 */
public class Context extends Deferrable {
    private final CommCenter _commCenter;
    private final PlayerDelegate _playerDelegate;

    private final InputDataSanitizer _inputDataSanitizer;

    private String _videoAssetType; // The type value of main video

    private UserDao _userData; // User data.
    private AssetDao _assetData; // Asset metadata.

    private StreamDao _streamData; // Stream metadata.
    private QoSDao _qosData; // Quality of Service metadata.

    final SiteCatalystDao _siteCatalystData; // Adobe Analytics specific metadata.
    final ServiceProviderDao _serviceProviderData; // Service provider metadata.

    SessionDao _sessionData; // Session data.

    Counters _counters; // Heartbeat counters.

    Timeline _timeline; // Timeline.

    private History _history; // History.
    private final ContextConfig _configData; // Context config object.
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

    public Context(CommCenter commCenter, PlayerDelegate playerDelegate) {
        super(commCenter);

        this._commCenter = commCenter;
        this._playerDelegate = playerDelegate;
        this._isDestroyed = false;
        this._isTrackingSessionActive = false;
        this._isVideoComplete = false;

        this._siteCatalystData = new SiteCatalystDao();
        this._serviceProviderData = new ServiceProviderDao();

        this._configData = new ContextConfig();

        // This one operation is shared by the reporter helper and the input sanitizer. It forwards
        // whatever data is set on it as an "error" event.
        final Operation errorOperation = new Operation() {
            @Override public void run() {
                Context.this._executeErrorCallback(data);
            }
        };

        this._reporterHelper = new ReporterHelper(this, errorOperation);
        this._inputDataSanitizer = new InputDataSanitizer(errorOperation);

        // Listeners are final fields created with the instance, so the same objects can be removed
        // in _uninstallEventListeners.
        this._installEventListeners();

        Logger.enableLogging(this);
    }

    @Override
    public void destroy() {
        // Makes destroy idempotent: listeners are removed, and the base class destroyed, only
        // once.
        if(this._isDestroyed) return;

        this._isDestroyed = true;
        Logger.debug(this, "#destroy()");

        this._uninstallEventListeners();
        super.destroy();
    }

    /**
     * Stores account, server, publisher and provider settings.
     */
    private final IEventListener _onApiConfig = new IEventListener() {
        @Override
        public void onEvent(IEvent event) {
            EventData info = event.getData();

            Logger.debug(this,
                "#_onApiConfig(account=" + info.getString("account") + ", " +
                    "sc_server=" + info.getString("sc_tracking_server") + ", " +
                    "sb_server=" + info.getString("tracking_server") + ", " +
                    "check_status_server=" + info.getString("check_status_server") + ", " +
                    "job_id=" + info.getString("job_id") + ", " +
                    "publisher=" + info.getString("publisher") + ", " +
                    "ovp=" + info.getString("ovp") + ", " +
                    "sdk=" + info.getString("sdk") + ", " +
                    "channel=" + info.getString("channel") + ", " +
                    "useSSL=" + info.getBoolean("use_ssl") + ", " +
                    "quietMode=" + info.getBoolean("quiet_mode") + ")"
            );

            Context.this._siteCatalystData.setReportSuiteId(info.getString("account"));
            Context.this._siteCatalystData.setTrackingServer(info.getString("sc_tracking_server"));
            // The SSL flag is stored as 1 or 0.
            Context.this._siteCatalystData.setSsl(info.getBoolean("use_ssl") ? 1L : 0L);

            // Kept in the config object rather than the asset node, because the asset node is
            // replaced on every load.
            Context.this._configData.publisher = info.getString("publisher");

            Context.this._serviceProviderData.setOvp(info.getString("ovp"));
            Context.this._serviceProviderData.setSdk(info.getString("sdk"));
            Context.this._serviceProviderData.setChannel(info.getString("channel"));
            Context.this._serviceProviderData.setLibVersion(Version.getVersion());
            Context.this._serviceProviderData.setApiLevel(Version.getApiLevel().intValue());

            // Enables the check status clock only after config values are stored.
            Context.this._commCenter.getNotificationCenter().dispatchEvent(new ClockEvent("CLOCK_CHECK_STATUS_ENABLE"));
        }
    };

    /*
     * @todo We have to assume, that apis were called in the right order.
     * - If a tracking session is already enabled, should we stop it or not.
     * - If there are stale calls in the queue, that need to be handled (call order).
     * - etc.
     */
    private final IEventListener _onApiVideoLoad = new IEventListener() {
        // Starts a new tracking session for the loaded video.
        @Override
        public void onEvent(IEvent event) {
            EventData info = event.getData();

            VideoInfo videoInfo = (VideoInfo)info.getObject("video_info");

            Logger.debug(this,
                "#_onApiVideoLoad(id=" + videoInfo.id + ", " +
                    "length=" + videoInfo.length + ", " +
                    "type=" + videoInfo.streamType + ", " +
                    "playerName=" + videoInfo.playerName + ", " +
                    "aid=" + info.getString("analytics_visitor_id") + ", " +
                    "mid=" + info.getString("marketing_cloud_visitor_id") + ", " +
                    "vid=" + info.getString("visitor_id") + ")"
            );

            // Must come first, because it replaces every DAO, the counters, the history and the
            // timeline; anything set before this would be lost.
            Context.this._resetInternalState();

            Context.this._activeAssetId = videoInfo.id;

            Context.this._serviceProviderData.setPlayerName(videoInfo.playerName);

            Context.this._userData.setVisitorId(info.getString("visitor_id"));
            Context.this._userData.setAnalyticsVisitorId(info.getString("analytics_visitor_id"));
            Context.this._userData.setMarketingCloudVisitorId(info.getString("marketing_cloud_visitor_id"));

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

            // The load item is built only once the tracking interval arrives, so it reads QoS and
            // asset data as they stand then. It goes into history and gets its own report, but is
            // never placed on the timeline.
            Operation deferred = new Operation() {
                @Override
                public void run() {
                    Long trackingInterval = data.getLong("timer_interval");
                    Context.this._updateQoSInfo(); // Update (make a copy of) the qos data for reporting purposes.

                    TimelineItem loadItem = new TimelineItem(Context.this._assetData, Context.this._userData, Context.this._streamData,
                        Context.this._qosData, "load", Double.valueOf(0.0));

                    loadItem.prevItemOfSameType = Context.this._history.getPreviousItemOfSameTypeWith(loadItem);

                    Context.this._history.updateWith(loadItem);

                    Report report = Context.this._reporterHelper.createReportForItem(loadItem, trackingInterval);

                    EventData eventData = new EventData();
                    eventData.putObject("report", report);

                    Context.this._commCenter.getNotificationCenter().dispatchEvent(new ContextEvent("context_data_available", eventData));
                }
            };

            // Registered before the request is dispatched, so a response delivered during dispatch
            // still finds this operation waiting. The same register-then-request order is used by
            // every deferred handler below.
            Context.this.registerDeferred(deferred, "tracking_timer_interval");

            // Request the tracking timer interval.
            EventData eventData = new EventData();
            eventData.putString("what", "tracking_timer_interval");

            Context.this._commCenter.getNotificationCenter().dispatchEvent(new DataEvent("data_request", eventData));

            // Set last. Every handler guarded by _checkCall ignores calls until the load has been
            // fully processed.
            Context.this._isTrackingSessionActive = true;
        }
    };

    /**
     * Ends the tracking session and reports the unload.
     */
    private final IEventListener _onApiVideoUnload = new IEventListener() {
        @Override
        public void onEvent(IEvent event) {
            // Checks only the session flag, not _checkCall, so unload still works after the video
            // has completed.
            if(!Context.this._isTrackingSessionActive){
                Logger.warn(this, "#_onApiVideoUnload() > No active tracking session.");
                return;
            }
            Logger.debug(this, "#_onApiVideoUnload()");

            Operation deferred = new Operation() {
                @Override
                public void run() {
                    Long trackingInterval = data.getLong("timer_interval");

                    TimelineItem unloadItem = new TimelineItem(Context.this._assetData, Context.this._userData, Context.this._streamData,
                        Context.this._qosData, "unload", Double.valueOf(0.0));
                    unloadItem.prevItemOfSameType = Context.this._history.getPreviousItemOfSameTypeWith(unloadItem);
                    Context.this._history.updateWith(unloadItem);

                    Report report = Context.this._reporterHelper.createReportForItem(unloadItem, trackingInterval);

                    EventData eventData = new EventData();
                    eventData.putObject("report", report);

                    Context.this._commCenter.getNotificationCenter().dispatchEvent(new ContextEvent("context_data_available", eventData));
                }
            };

            Context.this.registerDeferred(deferred, "tracking_timer_interval");

            // Request the tracking timer interval.
            EventData eventData = new EventData();
            eventData.putString("what", "tracking_timer_interval");

            Context.this._commCenter.getNotificationCenter().dispatchEvent(new DataEvent("data_request", eventData));

            // Cleared immediately, so further API calls are rejected while the unload report is
            // still pending. The deferred unload itself does not check this flag, so it still
            // runs.
            Context.this._isTrackingSessionActive = false;
        }
    };

    /**
     * Requires a usable playhead before enabling the clock.
     */
    private final IEventListener _onApiVideoStart = new IEventListener() {
        @Override
        public void onEvent(IEvent event) {
            if(!Context.this._checkCall("_onApiVideoStart")) return;

            Logger.debug(this, "#_onApiVideoStart()");

            Double playhead = Context.this._getPlayhead();
            // Skips the start entirely, including enabling the clock, when the player gives no
            // usable playhead.
            if(playhead == null || playhead.isNaN()) {
                return;
            }

            // Initialize and enable the tracking clock.
            EventData eventData = new EventData();
            eventData.putBoolean("reset", true);
            // The tracking clock is reset here, so the first tick measures from the video start.
            Context.this._commCenter.getNotificationCenter().dispatchEvent(new ClockEvent("CLOCK_TRACKING_ENABLE", eventData));

            Context.this._updateQoSInfo();

            TimelineItem startItem = new TimelineItem(Context.this._assetData, Context.this._userData, Context.this._streamData,
                Context.this._qosData, "start", playhead);
            startItem.prevItemOfSameType = Context.this._history.getPreviousItemOfSameTypeWith(startItem);

            Context.this._placeItemOnTimeline(startItem, playhead);
        }
    };

    /**
     * Records completion at the asset duration, then sends one closing quantum report.
     */
    private final IEventListener _onApiVideoComplete = new IEventListener() {
        @Override
        public void onEvent(IEvent event) {
            if(!Context.this._checkCall("_onApiVideoComplete")) return;

            Logger.debug(this, "#_onApiVideoComplete()");

            Context.this._updateQoSInfo();

            // Placed at the asset duration rather than the player playhead. For a 600-second
            // video, both this complete item and the deferred active item sit at 600.0.
            TimelineItem completeItem = new TimelineItem(Context.this._assetData, Context.this._userData, Context.this._streamData,
                Context.this._qosData, "complete", Double.valueOf(Context.this._assetData.getDuration()));
            completeItem.prevItemOfSameType = Context.this._history.getPreviousItemOfSameTypeWith(completeItem);

            Context.this._placeItemOnTimeline(completeItem, Double.valueOf(Context.this._assetData.getDuration()));

            // The deferred closing item strips the ad data and restores the content type on a copy
            // of the asset node. The quantum report is then attributed to the main video, not an
            // ad.
            Operation deferred = new Operation() {
                @Override
                public void run() {
                    Long trackingInterval = data.getLong("timer_interval");

                    AssetDao noAdInfoAssetData = new AssetDao(Context.this._assetData);
                    noAdInfoAssetData.setAdData(null); // NOTE: By setting this to null, we make sure, that the particular data element will not be rendered onto the report.
                    // The type is set from the saved video type, since the live asset node may
                    // still say "ad".
                    noAdInfoAssetData.setType(Context.this._videoAssetType);

                    TimelineItem activeItem = new TimelineItem(noAdInfoAssetData, Context.this._userData, Context.this._streamData,
                        Context.this._qosData, "active", Double.valueOf(noAdInfoAssetData.getDuration()));
                    activeItem.prevItemOfSameType = Context.this._history.getPreviousItemOfSameTypeWith(activeItem);

                    Context.this._placeItemOnTimeline(activeItem, Double.valueOf(noAdInfoAssetData.getDuration()));

                    Report report = Context.this._reporterHelper.createReportForQuantum(trackingInterval);

                    EventData eventData = new EventData();
                    eventData.putObject("report", report);

                    Context.this._commCenter.getNotificationCenter().dispatchEvent(new ContextEvent("context_data_available", eventData));
                }
            };

            Context.this.registerDeferred(deferred, "tracking_timer_interval");

            // Request the tracking timer interval.
            EventData eventData = new EventData();
            // Requests the tracking interval used by the deferred closing report above.
            eventData.putObject("what", "tracking_timer_interval");

            Context.this._commCenter.getNotificationCenter().dispatchEvent(new DataEvent("data_request", eventData));

            // Disable and reset timers.
            eventData = new EventData();
            eventData.putBoolean("reset", true);
            // Stops and resets the tracking clock once completion is recorded, so no further ticks
            // add to this video.
            Context.this._commCenter.getNotificationCenter().dispatchEvent(new ClockEvent("CLOCK_TRACKING_DISABLE", eventData));

            // From here on, _checkCall rejects every guarded handler, including clock ticks, until
            // the next load resets the flag.
            Context.this._isVideoComplete = true;
        }
    };

    /**
     * Resumes tracking and records a play item at the current playhead.
     */
    private final IEventListener _onApiPlay = new IEventListener() {
        @Override
        public void onEvent(IEvent event) {
            if(!Context.this._checkCall("_onApiPlay")) return;

            Logger.debug(this, "#_onApiPlay()");

            Double playhead = Context.this._getPlayhead();
            if(playhead == null || playhead.isNaN()) {
                return;
            }

            // Enabled without reset, so counting resumes rather than restarting.
            Context.this._commCenter.getNotificationCenter().dispatchEvent(new ClockEvent("CLOCK_TRACKING_ENABLE")); // Enable tracking.

            Context.this._updateQoSInfo();

            // @todo: Lets check what happens with seek event.
            /*
             * If for example we are seeking forward or backward, then we could have
             * 2 pending operations in the queue, that are trying to call the playhead property.
             * Is this a potential issue? Yes. Since we want to store history, we have to know
             * what was the last playhead value to be able to tell where the last play segment started / ended.
             * So if we get 2 play calls but with out any pause() or seek() calls in between, we gonna store duplicate playhead values.
             */
            TimelineItem playItem = new TimelineItem(Context.this._assetData, Context.this._userData, Context.this._streamData,
                Context.this._qosData, "play", playhead);
            playItem.prevItemOfSameType = Context.this._history.getPreviousItemOfSameTypeWith(playItem);
            Context.this._placeItemOnTimeline(playItem, playhead);
        }
    };

    /**
     * Records a pause item at the current playhead and stops tracking.
     */
    private final IEventListener _onApiPause = new IEventListener() {
        @Override
        public void onEvent(IEvent event) {
            if(!Context.this._checkCall("_onApiPause")) return;

            Logger.debug(this, "#_onApiPause()");

            Double playhead = Context.this._getPlayhead();
            if(playhead == null || playhead.isNaN()) {
                return;
            }

            Context.this._updateQoSInfo();

            TimelineItem pauseItem = new TimelineItem(Context.this._assetData, Context.this._userData, Context.this._streamData,
                Context.this._qosData, "pause", playhead);
            pauseItem.prevItemOfSameType = Context.this._history.getPreviousItemOfSameTypeWith(pauseItem);
            Context.this._placeItemOnTimeline(pauseItem, playhead);

            // The pause item is placed before the clock is disabled, so it is still recorded while
            // tracking.
            Context.this._commCenter.getNotificationCenter().dispatchEvent(new ClockEvent("CLOCK_TRACKING_DISABLE")); // Disable tracking.
        }
    };

    /**
     * Buffering records an item but leaves the tracking clock running.
     */
    private final IEventListener _onApiBufferStart = new IEventListener() {
        @Override
        public void onEvent(IEvent event) {
            if(!Context.this._checkCall("_onApiBufferStart")) return;

            Logger.debug(this, "#_onApiBufferStart()");

            Double playhead = Context.this._getPlayhead();
            if(playhead == null || playhead.isNaN()) {
                return;
            }

            Context.this._updateQoSInfo();

            TimelineItem bufferStartItem = new TimelineItem(Context.this._assetData, Context.this._userData, Context.this._streamData,
                Context.this._qosData, "buffer", playhead);
            bufferStartItem.prevItemOfSameType = Context.this._history.getPreviousItemOfSameTypeWith(bufferStartItem);

            Context.this._placeItemOnTimeline(bufferStartItem, playhead);
        }
    };

    private final IEventListener _onApiSeekStart = new IEventListener() {
        // Stashes the current ad and chapter metadata and switches the asset node to main content.
        // _onApiSeekComplete then decides where the playhead landed and restores or rebuilds the
        // metadata.
        @Override
        public void onEvent(IEvent event) {
            if(!Context.this._checkCall("_onApiSeekStart")) return;

            Logger.debug(this, "#_onApiSeekStart()");

            /*
             * NOTE: The only way to reliably support seek forward/backward between ads is to use a timer.
             * In the future, this would be better be moved to the onApiSeekComplete event handler.
             * But only if we could support all possible seek initiators reliably.
             */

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
        }
    };

    /**
     * Restores or rebuilds ad and chapter metadata based on where the seek landed.
     */
    private final IEventListener _onApiSeekComplete = new IEventListener() {
        @Override
        public void onEvent(IEvent event) {
            if(!Context.this._checkCall("_onApiSeekComplete")) return;

            AdBreakInfo adBreakInfo = Context.this._playerDelegate.getAdBreakInfo();
            if(!Context.this._inputDataSanitizer.sanitizeAdBreakInfo(adBreakInfo, true)) {
                return;
            }
            AdInfo adInfo = Context.this._playerDelegate.getAdInfo();
            if(!Context.this._inputDataSanitizer.sanitizeAdInfo(adInfo, true)) {
                return;
            }
            // Each sanitizer failure returns before the stashes are cleared. The asset node then
            // stays as seek start left it: main content, with no ad or chapter data.
            ChapterInfo chapterInfo = Context.this._playerDelegate.getChapterInfo();
            if(!Context.this._inputDataSanitizer.sanitizeChapterInfo(chapterInfo, true)) {
                return;
            }

            if((adBreakInfo != null) && (adInfo != null)) { // Seeking inside an ad block.
                // The pod id is the MD5 hash of the main video id, "_" and the break position. For
                // example, break position 2 gives "<hash>_2". It must match the format used in
                // _onApiAdStart for the stash comparison to succeed.
                String podId = MD5.hash(Context.this._assetData.getVideoId()) + "_" + adBreakInfo.position;

                // The stashed ad is reused only if the seek lands in the same pod and at the same
                // position within it. The pod position is stored as a decimal string (3 is stored
                // as "3"), so it is parsed back in base 10 for the comparison.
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
                // Landing in main content drops ad data and restores the video type and id.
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
                    ChapterDao chapterData = new ChapterDao();

                    chapterData.setId(MD5.hash(Context.this._assetData.getVideoId()) + "_" + chapterInfo.position);
                    chapterData.setName(chapterInfo.name);
                    chapterData.setLength(chapterInfo.length);
                    chapterData.setPosition(chapterInfo.position);
                    chapterData.setOffset(chapterInfo.startTime);
                    chapterData.setSid(Context._generateSessionId());

                    Context.this._assetData.setChapterData(chapterData);
                }
            }
            else { // Seeking outside of any chapter.
                // Landing outside any chapter drops the chapter data.
                Context.this._assetData.setChapterData(null); // Remove chapter meta data from the asset data node.
            }

            /*
             * Clear for the next calls. We don't need these anymore.
             */
            Context.this._stashedAdData = null;
            Context.this._stashedChapterData = null;
        }
    };

    /**
     * Sets the ad as the active asset and records its start.
     */
    private final IEventListener _onApiAdStart = new IEventListener() {
        @Override
        public void onEvent(IEvent event) {
            if(!Context.this._checkCall("_onApiAdStart")) return;

            AdBreakInfo adBreakInfo = (AdBreakInfo) event.getData().getObject("ad_break_info");
            AdInfo adInfo = (AdInfo) event.getData().getObject("ad_info");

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

            Context.this._updateQoSInfo();

            // Uses the playhead carried in the ad info from the event, not one fetched from the
            // player delegate.
            TimelineItem startItem = new TimelineItem(Context.this._assetData, Context.this._userData, Context.this._streamData,
                Context.this._qosData, "start", adInfo.playhead);
            startItem.prevItemOfSameType = Context.this._history.getPreviousItemOfSameTypeWith(startItem);

            Context.this._placeItemOnTimeline(startItem, adInfo.playhead);
        }
    };

    /**
     * Closes the ad with play and complete items, then returns to main content.
     */
    private final IEventListener _onApiAdComplete = new IEventListener() {
        @Override
        public void onEvent(IEvent event) {
            if(!Context.this._checkCall("_onApiAdComplete")) return;

            Logger.debug(this, "#_onApiAdComplete()");

            // A late ad complete arriving after a seek or another transition out of the ad is
            // dropped instead of closing main-content data.
            if(!Context.this._assetData.getType().equals("ad")){
                Logger.warn(this, "#_onApiAdComplete() > " +
                    "Ignoring the ad complete event, because we are no longer in an ad.");
                return;
            }

            Context.this._updateQoSInfo();

            // The ad is closed with a "play" item at its full length first and then a "complete"
            // item at the same position. This closes the running segment before completion. For a
            // 30-second ad, both items sit at 30.0.
            TimelineItem playItem = new TimelineItem(Context.this._assetData, Context.this._userData, Context.this._streamData,
                Context.this._qosData, "play", Double.valueOf(Context.this._assetData.getAdData().getLength()));
            playItem.prevItemOfSameType = Context.this._history.getPreviousItemOfSameTypeWith(playItem);

            Context.this._placeItemOnTimeline(playItem, Double.valueOf(Context.this._assetData.getAdData().getLength()));

            TimelineItem completeItem = new TimelineItem(Context.this._assetData, Context.this._userData, Context.this._streamData,
                Context.this._qosData, "complete", Double.valueOf(Context.this._assetData.getAdData().getLength()));
            completeItem.prevItemOfSameType = Context.this._history.getPreviousItemOfSameTypeWith(completeItem);

            Context.this._placeItemOnTimeline(completeItem, Double.valueOf(Context.this._assetData.getAdData().getLength()));

            // After completion the asset node returns to main content: no ad data, the saved video
            // type, and the main video id as the active asset.
            Context.this._assetData.setAdData(null); // Remove ad meta data from the asset data node.

            Context.this._assetData.setType(Context.this._videoAssetType); // Set video content type.

            Context.this._activeAssetId = Context.this._assetData.getVideoId(); // Setting the asset id to the main video id.
        }
    };

    /**
     * Builds new chapter metadata on every chapter start, with a new session id.
     */
    private final IEventListener _onApiChapterStart = new IEventListener() {
        @Override
        public void onEvent(IEvent event) {
            if(!Context.this._checkCall("_onApiChapterStart")) return;

            final ChapterInfo chapterInfo = (ChapterInfo) event.getData().getObject("chapter_info");

            Logger.debug(this,
                "#_onApiChapterStart(name=" + chapterInfo.name + ", " +
                    "length=" + chapterInfo.length + ", " +
                    "position=" + chapterInfo.position + ", " +
                    "chapter_offset=" + chapterInfo.startTime + ")"
            );

            // The chapter start item is reported at the main video playhead. The timeline split
            // below uses the active playhead, which is the ad's while in an ad.
            final Double mainVideoPlayhead = Context.this._getMainVideoPlayhead();
            if(mainVideoPlayhead == null || mainVideoPlayhead.isNaN()) {
                return;
            }

            final Double playhead = Context.this._getPlayhead();
            if(playhead == null || playhead.isNaN()) {
                return;
            }

            // Update the asset data node.
            ChapterDao chapterData = new ChapterDao();

            chapterData.setId(MD5.hash(Context.this._assetData.getVideoId()) + "_" + chapterInfo.position);
            chapterData.setName(chapterInfo.name);
            chapterData.setLength(chapterInfo.length);
            chapterData.setPosition(chapterInfo.position);
            chapterData.setOffset(chapterInfo.startTime);
            chapterData.setSid(Context._generateSessionId());

            Context.this._assetData.setChapterData(chapterData);

            Context.this._updateQoSInfo();

            /*
             * Edge-case 1: Multiple chapters.
             *
             * If there are multiple chapters, then we have to capture a tracking event between them.
             * Otherwise, we have a risk of losing data for the given chapters.
             */

            if(Context.this._timeline.getLast().eventType.equals("play")) { // @todo get first
                TimelineItem item = new TimelineItem(Context.this._assetData, Context.this._userData, Context.this._streamData,
                    Context.this._qosData, Context.this._timeline.getLast().eventType, playhead);
                item.prevItemOfSameType = Context.this._history.getPreviousItemOfSameTypeWith(item);

                Context.this._placeItemOnTimeline(item, playhead);
            }

            /*
             * --- Capture the chapter start. ---------------------------------------------------------------------------------
             */

            Operation deferred = new Operation() {
                @Override
                public void run() {
                    Long trackingInterval = data.getLong("timer_interval");

                    AssetDao noAdInfoAssetData = new AssetDao(Context.this._assetData);
                    noAdInfoAssetData.setAdData(null); // NOTE: By setting this to null, we make sure, that the particular data element will not be rendered onto the report.
                    noAdInfoAssetData.setType(Context.this._videoAssetType);

                    // Goes to history and gets its own report, but is not placed on the timeline.
                    TimelineItem startChapterItem = new TimelineItem(noAdInfoAssetData, Context.this._userData, Context.this._streamData,
                        Context.this._qosData, "chapter_start", mainVideoPlayhead);
                    startChapterItem.prevItemOfSameType = Context.this._history.getPreviousItemOfSameTypeWith(startChapterItem);

                    Context.this._history.updateWith(startChapterItem);

                    Report report = Context.this._reporterHelper.createReportForItem(startChapterItem, trackingInterval);

                    EventData eventData = new EventData();
                    eventData.putObject("report", report);

                    Context.this._commCenter.getNotificationCenter().dispatchEvent(new ContextEvent("context_data_available", eventData));
                }
            };

            Context.this.registerDeferred(deferred, "tracking_timer_interval");

            // Request the tracking timer interval.
            EventData eventData = new EventData();
            eventData.putString("what", "tracking_timer_interval");

            Context.this._commCenter.getNotificationCenter().dispatchEvent(new DataEvent("data_request", eventData));
        }
    };

    /**
     * Reports the chapter complete later, once the tracking interval arrives.
     */
    private final IEventListener _onApiChapterComplete = new IEventListener() {
        @Override
        public void onEvent(IEvent event) {
            if(!Context.this._checkCall("_onApiChapterComplete")) return;

            Logger.debug(this, "#_onApiChapterComplete()");

            // A late chapter complete arriving after a seek out of the chapter is ignored.
            if(Context.this._assetData.getChapterData() == null){
                Logger.warn(this, "#_onApiChapterComplete() > " +
                    "Ignoring the chapter complete event, because we are no longer in a chapter.");
                return;
            }

            final Double mainVideoPlayhead = Context.this._getMainVideoPlayhead();
            if(mainVideoPlayhead == null || mainVideoPlayhead.isNaN()) {
                return;
            }

            final Double playhead = Context.this._getPlayhead();
            if(playhead == null || playhead.isNaN()) {
                return;
            }

            /*
             * --- Capture the chapter complete. ---------------------------------------------------------------------------------
             */

            Operation deferred = new Operation() {
                @Override
                public void run() {
                    Long trackingInterval = data.getLong("timer_interval");

                    AssetDao noAdInfoAssetData = new AssetDao(Context.this._assetData);
                    noAdInfoAssetData.setAdData(null); // NOTE: By setting this to null, we make sure, that the particular data element will not be rendered onto the report.
                    noAdInfoAssetData.setType(Context.this._videoAssetType);

                    // The QoS data is refreshed when the deferred runs, so the chapter complete
                    // report uses current values.
                    Context.this._updateQoSInfo();

                    TimelineItem completeChapterItem = new TimelineItem(noAdInfoAssetData, Context.this._userData, Context.this._streamData,
                        Context.this._qosData, "chapter_complete", mainVideoPlayhead);
                    completeChapterItem.prevItemOfSameType = Context.this._history.getPreviousItemOfSameTypeWith(completeChapterItem);

                    Context.this._history.updateWith(completeChapterItem);

                    Report report = Context.this._reporterHelper.createReportForItem(completeChapterItem, trackingInterval);

                    EventData eventData = new EventData();
                    eventData.putObject("report", report);

                    Context.this._commCenter.getNotificationCenter().dispatchEvent(new ContextEvent("context_data_available", eventData));

                    // The chapter data stays on the asset node until this deferred runs. It is
                    // cleared only after the chapter complete report has been dispatched.
                    Context.this._assetData.setChapterData(null); // Remove chapter meta data from the asset data node.

                    /*
                     * Edge-case 1: Multiple chapters.
                     *
                     * If there are multiple chapters, then we have to capture a tracking event between them.
                     * Otherwise, we have a risk of losing data for the given chapters.
                     */
                    if(Context.this._timeline.getLast().eventType.equals("play")) { // @todo get first
                        TimelineItem item = new TimelineItem(Context.this._assetData, Context.this._userData, Context.this._streamData,
                            Context.this._qosData, Context.this._timeline.getLast().eventType, playhead);
                        item.prevItemOfSameType = Context.this._history.getPreviousItemOfSameTypeWith(item);

                        Context.this._placeItemOnTimeline(item, playhead);
                    }
                }
            };

            Context.this.registerDeferred(deferred, "tracking_timer_interval");

            // Request the tracking timer interval.
            EventData eventData = new EventData();
            eventData.putString("what", "tracking_timer_interval");

            Context.this._commCenter.getNotificationCenter().dispatchEvent(new DataEvent("data_request", eventData));
        }
    };

    /**
     * The bitrate change item goes to history and a report, not the timeline.
     */
    private final IEventListener _onApiBitrateChange = new IEventListener() {
        @Override
        public void onEvent(IEvent event) {
            if(!Context.this._checkCall("_onApiBitrateChange")) return;

            Logger.debug(this, "#_onApiBitrateChange()"); // @todo info properties

            // The playhead is captured now, but QoS is read when the deferred runs. The report
            // therefore carries the bitrate as it is once the interval arrives.
            final Double playhead = Context.this._getPlayhead();
            if(playhead == null || playhead.isNaN()) {
                return;
            }

            Operation deferred = new Operation() {
                @Override
                public void run() {
                    Long trackingInterval = data.getLong("timer_interval");

                    Context.this._updateQoSInfo();

                    TimelineItem bitrateChangeItem = new TimelineItem(Context.this._assetData, Context.this._userData, Context.this._streamData,
                        Context.this._qosData, "bitrate_change", playhead);
                    bitrateChangeItem.prevItemOfSameType = Context.this._history.getPreviousItemOfSameTypeWith(bitrateChangeItem);

                    Context.this._history.updateWith(bitrateChangeItem);

                    Report report = Context.this._reporterHelper.createReportForItem(bitrateChangeItem, trackingInterval);

                    EventData eventData = new EventData();
                    eventData.putObject("report", report);

                    Context.this._commCenter.getNotificationCenter().dispatchEvent(new ContextEvent("context_data_available", eventData));
                }
            };

            Context.this.registerDeferred(deferred, "tracking_timer_interval");

            // Request the tracking timer interval.
            EventData eventData = new EventData();
            eventData.putString("what", "tracking_timer_interval");

            Context.this._commCenter.getNotificationCenter().dispatchEvent(new DataEvent("data_request", eventData));
        }
    };

    /**
     * Error items go to history and a report, not the timeline.
     */
    private final IEventListener _onApiTrackError = new IEventListener() {
        @Override
        public void onEvent(IEvent event) {
            // Checks only the session flag, not _checkCall, so errors are still tracked after the
            // video completes.
            if(!Context.this._isTrackingSessionActive){
                Logger.warn(this, "#_onApiTrackError() > No active tracking session.");
                return;
            }

            final Double playhead = Context.this._getPlayhead();
            if(playhead == null || playhead.isNaN()) {
                return;
            }

            final EventData info = event.getData();

            Logger.debug(this,
                "#_onApiTrackError(source=" + info.getString("SOURCE") + ", " +
                    "err_id=" + info.getString("ERROR_ID") + ")"
            );

            // Errors from outside the SDK are only tracked when enabled by the check status response.
            if(!Context.this._trackExternalErrors && !info.getString("SOURCE").equals("sourceErrorSDK")) {
                return;
            }

            Operation deferred = new Operation() {
                @Override
                public void run() {
                    Long trackingInterval = data.getLong("timer_interval");

                    Context.this._updateQoSInfo();

                    TimelineItem errorItem = new TimelineItem(Context.this._assetData, Context.this._userData, Context.this._streamData,
                        Context.this._qosData, "error", playhead);
                    errorItem.prevItemOfSameType = Context.this._history.getPreviousItemOfSameTypeWith(errorItem);

                    Context.this._history.updateWith(errorItem);

                    Report report = Context.this._reporterHelper.createReportForItem(errorItem, trackingInterval);

                    // The first report entry carries the error id and source, which the generic
                    // item report does not include.
                    ReportEntry reportEntry = report.getReportEntries().get(0);
                    reportEntry.eventData.setId(info.getString("ERROR_ID"));
                    reportEntry.eventData.setSource(info.getString("SOURCE"));

                    EventData eventData = new EventData();
                    eventData.putObject("report", report);

                    Context.this._commCenter.getNotificationCenter().dispatchEvent(new ContextEvent("context_data_available", eventData));
                }
            };

            Context.this.registerDeferred(deferred, "tracking_timer_interval");

            // Request the tracking timer interval.
            EventData eventData = new EventData();
            eventData.putString("what", "tracking_timer_interval");

            Context.this._commCenter.getNotificationCenter().dispatchEvent(new DataEvent("data_request", eventData));
        }
    };

    /*
     * --- Internal API - Start ---------------------------------------------------------------------------------
     */

    private final IEventListener _onClockTrackingTick = new IEventListener() {
        @Override
        public void onEvent(IEvent event) {
            if(!Context.this._checkCall("_onClockTrackingTick")) return;

            // Ticks carry their own interval, so the quantum report is built at once, without a
            // deferred data request.
            Long trackingInterval = event.getData().getLong("timer_interval");

            Logger.debug(this, "#_onClockTrackingTick(interval="+trackingInterval+")");

            final Double mainVideoPlayhead = Context.this._getMainVideoPlayhead(); // @todo try to consolidate

            if(mainVideoPlayhead == null || mainVideoPlayhead.isNaN()) {
                return;
            }

            final Double playhead = Context.this._getPlayhead();
            if(playhead == null || playhead.isNaN()) {
                return;
            }

            AssetDao noAdInfoAssetData = new AssetDao(Context.this._assetData);
            noAdInfoAssetData.setAdData(null);
            noAdInfoAssetData.setType(Context.this._videoAssetType);

            Context.this._updateQoSInfo();

            /*
             * --- Capture the current playhead. ---------------------------------------------------------------------------------
             */

            TimelineItem activeItem = new TimelineItem(noAdInfoAssetData, Context.this._userData, Context.this._streamData,
                Context.this._qosData, "active", mainVideoPlayhead);
            activeItem.prevItemOfSameType = Context.this._history.getPreviousItemOfSameTypeWith(activeItem);

            Context.this._placeItemOnTimeline(activeItem, playhead);

            // One quantum report is sent per tick.
            Report report = Context.this._reporterHelper.createReportForQuantum(trackingInterval);

            EventData eventData = new EventData();
            eventData.putObject("report", report);

            Context.this._commCenter.getNotificationCenter().dispatchEvent(new ContextEvent("context_data_available", eventData));
        }
    };

    /*
     * --- Internal API - Stop ---------------------------------------------------------------------------------
     */

    private final IEventListener _onNetworkCheckStatusComplete = new IEventListener() {
        @Override
        public void onEvent(IEvent event) {
            // Replaces the flag on every check status response. Until the first one arrives,
            // external errors are tracked because the field defaults to true.
            Context.this._trackExternalErrors = event.getData().getBoolean("track_external_errors");

            Logger.debug(this, "#_onNetworkCheckStatusComplete(track_ext_err="+Context.this._trackExternalErrors+")");
        }
    };

    /**
     * Answers with a "data_response" event carrying the publisher from the last config.
     */
    private final IEventListener _onDataRequest = new IEventListener() {
        @Override
        public void onEvent(IEvent event) {
            EventData info = event.getData();

            Logger.debug(this, "#_onDataRequest(what="+info.getString("what")+")");

            String what = info.getString("what");

            // Only the main video publisher request is answered here. Any other "what" value is
            // ignored by this listener.
            if(what.equals("main_video_publisher")) {
                EventData eventData = new EventData();
                eventData.putString("what", "main_video_publisher");
                eventData.putString("publisher", Context.this._configData.publisher);

                Context.this._commCenter.getNotificationCenter().dispatchEvent(new DataEvent("data_response", eventData));
            }
        }
    };

    /*
     * --- Private API - Start ---------------------------------------------------------------------------------
     */

    private void _installEventListeners() {
        this._commCenter.getNotificationCenter().addListener("api_config", this._onApiConfig);

        this._commCenter.getNotificationCenter().addListener("api_video_load", this._onApiVideoLoad);
        this._commCenter.getNotificationCenter().addListener("api_video_unload", this._onApiVideoUnload);
        this._commCenter.getNotificationCenter().addListener("api_video_start", this._onApiVideoStart);
        this._commCenter.getNotificationCenter().addListener("api_video_complete", this._onApiVideoComplete);
        this._commCenter.getNotificationCenter().addListener("api_ad_start", this._onApiAdStart);
        this._commCenter.getNotificationCenter().addListener("api_ad_complete", this._onApiAdComplete);

        this._commCenter.getNotificationCenter().addListener("api_play", this._onApiPlay);
        this._commCenter.getNotificationCenter().addListener("api_pause", this._onApiPause);
        this._commCenter.getNotificationCenter().addListener("api_buffer_start", this._onApiBufferStart);
        this._commCenter.getNotificationCenter().addListener("api_seek_start", this._onApiSeekStart);
        this._commCenter.getNotificationCenter().addListener("api_seek_complete", this._onApiSeekComplete);
        this._commCenter.getNotificationCenter().addListener("api_chapter_start", this._onApiChapterStart);
        this._commCenter.getNotificationCenter().addListener("api_chapter_complete", this._onApiChapterComplete);
        this._commCenter.getNotificationCenter().addListener("api_bitrate_change", this._onApiBitrateChange);

        this._commCenter.getNotificationCenter().addListener("api_track_error", this._onApiTrackError);

        // Tick events drive the periodic quantum reports.
        this._commCenter.getNotificationCenter().addListener("CLOCK_TRACKING_TICK", this._onClockTrackingTick);

        // Check status responses update the external error filter.
        this._commCenter.getNotificationCenter().addListener("network_check_status_complete", this._onNetworkCheckStatusComplete);

        // Data requests are answered for the main video publisher only.
        this._commCenter.getNotificationCenter().addListener("data_request", this._onDataRequest);
    }

    /**
     * Must mirror _installEventListeners exactly. Any event name left out would keep dispatching
     * into a destroyed instance.
     */
    private void _uninstallEventListeners() {
        this._commCenter.getNotificationCenter().removeListener("api_config", this._onApiConfig);

        this._commCenter.getNotificationCenter().removeListener("api_video_load", this._onApiVideoLoad);
        this._commCenter.getNotificationCenter().removeListener("api_video_unload", this._onApiVideoUnload);
        this._commCenter.getNotificationCenter().removeListener("api_video_start", this._onApiVideoStart);
        this._commCenter.getNotificationCenter().removeListener("api_video_complete", this._onApiVideoComplete);
        this._commCenter.getNotificationCenter().removeListener("api_ad_start", this._onApiAdStart);
        this._commCenter.getNotificationCenter().removeListener("api_ad_complete", this._onApiAdComplete);

        this._commCenter.getNotificationCenter().removeListener("api_play", this._onApiPlay);
        this._commCenter.getNotificationCenter().removeListener("api_pause", this._onApiPause);
        this._commCenter.getNotificationCenter().removeListener("api_buffer_start", this._onApiBufferStart);
        this._commCenter.getNotificationCenter().removeListener("api_seek_start", this._onApiSeekStart);
        this._commCenter.getNotificationCenter().removeListener("api_seek_complete", this._onApiSeekComplete);
        this._commCenter.getNotificationCenter().removeListener("api_chapter_start", this._onApiChapterStart);
        this._commCenter.getNotificationCenter().removeListener("api_chapter_complete", this._onApiChapterComplete);
        this._commCenter.getNotificationCenter().removeListener("api_bitrate_change", this._onApiBitrateChange);

        this._commCenter.getNotificationCenter().removeListener("api_track_error", this._onApiTrackError);

        this._commCenter.getNotificationCenter().removeListener("CLOCK_TRACKING_TICK", this._onClockTrackingTick);

        this._commCenter.getNotificationCenter().removeListener("network_check_status_complete", this._onNetworkCheckStatusComplete);

        this._commCenter.getNotificationCenter().removeListener("data_request", this._onDataRequest);
    }

    /**
     * Replaces every per-video object and clears both stashes, so nothing carries over from a
     * previous video. Only the config, the service provider and Analytics data, and the external
     * error flag survive.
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

        // The publisher comes from the config set by api_config, so it survives the reset and is
        // copied onto each new asset node.
        this._assetData.setPublisher(this._configData.publisher);

        this._stashedAdData = null;
        this._stashedChapterData = null;
    }

    /**
     * Builds an id by concatenating the current time in milliseconds with a random number from 0
     * to 999,999,999, with no separator. For example, time 1000 and random 42 give "100042". The
     * length therefore varies with the random part. Each load, ad and chapter calls this for its
     * own id.
     */
    private static String _generateSessionId() {
        Random r = new SecureRandom();

        // The milliseconds value comes first, so ids begin with the time they were made.
        return "" + new Date().getTime() + r.nextInt(1000000000);
    }

    /**
     * Adds the item to the timeline and then to the history. Callers must look up
     * prevItemOfSameType before calling this, because the history is updated here.
     */
    private void _placeItemOnTimeline(TimelineItem timelineItem, Double playhead) {
        Logger.debug(this, "#_placeItemOnTimeline(type=" + timelineItem.eventType + ")");

        this._timeline.addItem(timelineItem, playhead);

        this._history.updateWith(timelineItem);
    }

    /**
     * Returns the ad playhead while ad data is set on the asset node, otherwise the main video
     * playhead. If the player data fails sanitizing, it falls back to 0.0 rather than NaN.
     * Callers' NaN checks therefore only catch a NaN reported by the player itself.
     */
    private Double _getPlayhead() {
        Double playhead = 0.0;

        if(this._assetData.getAdData() != null) // Get the playhead of the ad.
        {
            // The ad info is checked for null before sanitizing; any failure keeps the 0.0
            // default.
            AdInfo adInfo = this._playerDelegate.getAdInfo(); // @todo catch error
            if(adInfo == null || !this._inputDataSanitizer.sanitizeAdInfo(adInfo, false)) {
                // Playhead definition will return to its default value.
            }
            else {
                playhead = adInfo.playhead;
            }
        }
        else // Get the playhead of the main video.
        {
            // The main video info goes straight to the sanitizer; any failure keeps the 0.0
            // default.
            VideoInfo videoInfo = this._playerDelegate.getVideoInfo(); // @todo catch error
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
    private Double _getMainVideoPlayhead() {
        Double playhead = Double.NaN;

        // The sanitizer decides whether the playhead is usable.
        VideoInfo videoInfo = this._playerDelegate.getVideoInfo();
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
    private void _updateQoSInfo() {
        QoSInfo qosInfo = this._playerDelegate.getQoSInfo();

        // Bitrate and dropped frames default to 0 when missing.
        this._qosData.setBitrate(qosInfo != null && qosInfo.bitrate != null ? qosInfo.bitrate : 0L);
        this._qosData.setFps(qosInfo != null && qosInfo.fps != null && !qosInfo.fps.isNaN() ? qosInfo.fps : 0.0);
        this._qosData.setDroppedFrames(qosInfo != null && qosInfo.droppedFrames != null ? qosInfo.droppedFrames : 0L);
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
     * Wraps the given data in an "error" event on the notification center.
     */
    private void _executeErrorCallback(EventData data) {
        this._commCenter.getNotificationCenter().dispatchEvent(new Event("error", data));
    }
}

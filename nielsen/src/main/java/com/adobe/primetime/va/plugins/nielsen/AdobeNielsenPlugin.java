/*
 * Turns player, heartbeat, analytics and clock events into calls on a shared AppSdk instance. The
 * plugin manager routes each registered trigger, with its mapped parameters, to an ICallback
 * handler. Each handler updates the shared playback flags and the playhead, then asks
 * callNielsenCommand for SDK work, which only adds executor callbacks to a CommandQueue. That
 * queue is rebuilt on every video load and resumed only when the DTM settings report support or
 * when the plugin is disabled. Each executor checks the SDK again when it runs. A clock-service
 * timer drives periodic playhead updates, and until a video load builds the queue, requested
 * commands are dropped.
 */
package com.adobe.primetime.va.plugins.nielsen;

import com.adobe.primetime.core.ICallback;
import com.adobe.primetime.core.Trigger;
import com.adobe.primetime.core.plugin.BasePlugin;
import com.adobe.primetime.core.plugin.IPluginConfig;
import com.adobe.primetime.core.plugin.ParamMapping;
import com.adobe.primetime.core.plugin.PluginManager;
import com.adobe.primetime.core.radio.Command;
import com.adobe.primetime.core.radio.CommandQueue;
import com.adobe.primetime.va.ErrorInfo;
import com.adobe.primetime.va.plugins.nielsen.dtm.AdobeNielsenDTMSettings;
import com.torvetia.app.sdk.AppSdk;
import com.torvetia.app.sdk.IAppNotifier;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Registered under the name "adobe-nielsen". It also registers itself as the SDK notifier in
 * setupNielsen and acts as the delegate that receives the DTM settings results.
 */
public class AdobeNielsenPlugin extends BasePlugin implements IAppNotifier, AdobeNielsenDTMSettings.NielsenDTMSettingsDelegate {
    /**
     * Plugin names used as trigger sources and as owners of mapped parameters. The first is also
     * this plugin's own name and the name of the clock timer it creates.
     */
    private static final String ADOBE_NIELSEN_PLUGIN = "adobe-nielsen";
    private static final String PLAYER_PLUGIN = "player";
    private static final String ADOBE_HEARTBEAT_PLUGIN = "adobe-heartbeat";
    private static final String ADOBE_ANALYTICS_PLUGIN = "adobe-analytics";

    /**
     * Event names subscribed to in _registerBehaviours. ERROR is also the event this plugin
     * triggers after a heartbeat error.
     */
    private static final String ERROR = "error";
    private static final String VIDEO_LOAD = "video_load";
    private static final String VIDEO_UNLOAD = "video_unload";
    private static final String VIDEO_START = "video_start";
    private static final String VIDEO_COMPLETE = "video_complete";
    private static final String VIDEO_SKIP = "video_skip";
    private static final String VIDEO_IDLE_START = "video_idle_start";
    private static final String PLAY = "play";
    private static final String PAUSE = "pause";
    private static final String AD_START = "ad_start";
    private static final String AD_COMPLETE = "ad_complete";
    private static final String AD_SKIP = "ad_skip";
    private static final String BUFFER_START = "buffer_start";
    private static final String BUFFER_COMPLETE = "buffer_complete";
    private static final String SEEK_START = "seek_start";
    private static final String SEEK_COMPLETE = "seek_complete";
    private static final String TIMED_METADATA = "timed_metadata";
    private static final String TRACK_ERROR = "track_error";
    /**
     * The clock service that the timer commands are sent to, and the tick event subscribed to for
     * the timer named "adobe-nielsen".
     */
    private static final String CLOCK_SERVICE = "service.clock";
    private static final String NIELSEN_CLOCK_TICK = "adobe-nielsen.tick";

    /**
     * _eventData is the key the timed metadata handler reads its ID3 string from. The rest are
     * parameter keys and command names sent to the clock service.
     */
    private static final String KEY_EVENT_DATA = "_eventData";
    private static final String KEY_NAME = "name";
    private static final String KEY_INTERVAL = "interval";
    private static final String KEY_RESET = "reset";
    private static final String CMD_CREATE = "create";
    private static final String CMD_RESUME = "resume";

    /**
     * The first two are keys the data resolver answers for. The rest are context-data keys filled
     * from app info and delegate metadata whose names match case-insensitively.
     */
    private static final String NIELSEN_CONTEXT = "meta";
    private static final String NIELSEN_AD_CONTEXT = "metaAd";
    private static final String APP_ID = "a.nielsen.appid";
    private static final String APP_VERSION = "a.nielsen.appversion";
    private static final String ASSET_ID = "a.nielsen.assetid";
    private static final String CLIENT_ID = "a.nielsen.clientid";
    private static final String VCID = "a.nielsen.vcid";
    private static final String PROGRAM = "a.nielsen.program";
    private static final String TITLE = "a.nielsen.title";
    private static final String CONTENT_TYPE = "a.nielsen.ctype";
    private static final String SEGMENT_A = "a.nielsen.sega";
    private static final String SEGMENT_B = "a.nielsen.segb";
    private static final String SEGMENT_C = "a.nielsen.segc";
    private static final String CROSS_ID1 = "a.nielsen.crossid1";
    private static final String CROSS_ID2 = "a.nielsen.crossid2";
    private static final String AIR_DATE = "a.nielsen.airdate";
    private static final String AD_LOAD_TYPE = "a.nielsen.adloadtype";
    private static final String ACC_METHOD = "a.nielsen.accmethod";

    /**
     * Compared case-insensitively in setPlayhead. Live and linear streams use wall-clock
     * playheads; any other value, vod included, uses the player position.
     */
    private static final String ASSET_TYPE_VOD = "vod";
    private static final String ASSET_TYPE_LIVE = "live";
    private static final String ASSET_TYPE_LINEAR = "linear";

    /**
     * Passed to the clock service as the timer interval when resetTimer creates the timer.
     */
    private static final double DEFAULT_INTERVAL = 1.0;
    /**
     * Window around the video length inside which a VOD playhead counts as close to the end. It is
     * compared in the same units as the player playhead and the stored length, and only lengths
     * above it are checked.
     */
    private static final double CONTENT_END_PLAYHEAD_OFFSET = 3;

    // Nielsen
    private static AppSdk _nielsenAppSDK = null;
    /**
     * Non-null after a heartbeat error has been handled. While set, _canProcess is false, so the
     * player handlers return early; only video unload clears it.
     */
    private ErrorInfo _errorInfo;
    /**
     * Supplies channel info and content and ad metadata, and is told about errors through onError.
     */
    private AdobeNielsenPluginDelegate _delegate;
    private AdobeNielsenPluginConfig _config;
    /**
     * The current DTM settings request, replaced on each video load. Its MTVR and OCR flags are
     * read when the queued ID3 and OCR commands run, not when they are queued.
     */
    private AdobeNielsenDTMSettings _settings;

    /**
     * Built fresh on each video load. It is null before the first load, after disable, and after
     * an unload that came before the config loaded; in those states addNielsenCommand drops
     * commands.
     */
    private CommandQueue _queuedNielsenCommands;
    /**
     * Only configure sets it; the clock service gets the value each time resetTimer creates the
     * timer.
     */
    private double _interval;

    /**
     * The last computed playhead, sent by SET_PLAYHEAD. It is the elapsed ad seconds, epoch
     * seconds for live or linear streams, or the truncated player position for other streams.
     */
    private long _playhead = 0;
    /**
     * Analytics and heartbeat values stored as strings. Video start supplies rsid, mid, vsid,
     * videoId and videoLength; ad start supplies adId and adLength. restartNielsenPlugin clears
     * it.
     */
    private Map<String, String> _aaData = null;
    /**
     * Built at video load and returned by the data resolver for the "meta" key.
     */
    private Map<String, Object> _contextData = null;

    /**
     * Set once PLAY is queued. endTracking clears it so that a later beginTracking queues PLAY
     * again.
     */
    private boolean _nielsenStarted = false;
    /**
     * True while the timer is reset and STOP has been sent. It starts true, so the first play of a
     * video resumes the timer.
     */
    private boolean _nielsenPaused = true;
    /**
     * Guards endTracking so that STOP and END are queued at most once per video.
     */
    private boolean _nielsenCompleted = false;
    /**
     * Set once END is queued. After that, content playheads are withheld and content tracking
     * cannot begin again.
     */
    private boolean _nielsenContentCompleted = false;
    /**
     * Set by the first play. Before it, no playhead is sent and pause or resume does nothing.
     */
    private boolean _playbackStarted = false;
    /**
     * Player pause, seek and buffer states. Any one of them blocks pauseIfNeeded and
     * resumeIfNeeded, so overlapping states produce a single STOP and a single resume.
     */
    private boolean _playbackPaused = false;
    private boolean _playbackSeeking = false;
    private boolean _playbackBuffering = false;
    /**
     * True from ad start until an ad complete, ad skip or tick sees that the player has left the
     * ad break.
     */
    private boolean _playbackPlayingAdBreak = false;
    /**
     * Set by setPlayhead when a VOD playhead is within CONTENT_END_PLAYHEAD_OFFSET of the length.
     * The next ad metadata load then ends content.
     */
    private boolean _playbackCloseToContentEnd = false;
    /**
     * True after onConfigLoaded for the current settings request. cancelDTMConfigRequest sets it
     * false again.
     */
    private boolean _configLoaded = false;
    /**
     * Set on idle start. While it is set, the playback handlers ignore events; video start clears
     * it.
     */
    private boolean _videoIdle = false;
    /**
     * Wall-clock milliseconds for the ad start, for the start of the current ad pause, and for the
     * total paused time in the current ad. All three feed the ad playhead in setPlayhead.
     */
    private long _adStartTS = 0l;
    private long _adPausedStartTS = 0l;
    private long _adPausedTime = 0l;

    /**
     * Operations that callNielsenCommand maps one-to-one onto queued executor callbacks.
     */
    private enum NielsenCommand {
        PLAY,
        STOP,
        END,
        DISABLE_API,
        SET_PLAYHEAD,
        SEND_ID3,
        LOAD_METADATA,
        LOAD_OCR_METADATA
    }

    /**
     * Device and meter details captured when the SDK is created. Being static, they keep their
     * values across plugin instances and failed creations.
     */
    private static String nuid = "unknown";
    private static String idfa = "unknown";
    private static String sdkVersion = "0.0";

    public AdobeNielsenPlugin(AdobeNielsenPluginDelegate delegate) {
        super(ADOBE_NIELSEN_PLUGIN);
        // Don't comply or register behaviours here. Use bootstrap()
        _delegate = delegate;
        _errorInfo = null;
        // The SDK field is static and shared by every instance. Constructing a plugin clears it,
        // and setupNielsen builds a new one on the next video load.
        _nielsenAppSDK = null;
        // Because the resolver is set up here, "meta" resolves to null until a video load builds
        // context data.
        _setupDataResolver();
    }

    ////////////////////////////////////////////////////////////////
    //---------------------- Initialization----------------------//
    ///////////////////////////////////////////////////////////////

    /**
     * Verifies that the provided config data is not null and casts the most generic config data to the expected AdobeNielsenPluginConfig type.
     * If configuration succeeds, this method also enables/disables the logger according to the plugin's `debugLogging` setting.
     * @param pluginConfig
     */
    @Override
    public void configure(IPluginConfig pluginConfig) {
        // These checks throw Error, not Exception, so a caller catching Exception will not
        // intercept a bad configuration.
        if (pluginConfig == null) {
            throw new Error("Reference to the configuration data cannot be NULL.");
        }

        if(!AdobeNielsenPluginConfig.class.isInstance(pluginConfig)){
            throw new Error("Expected config data to be instance of AdobeNielsenPluginConfig");
        }

        // The logger is switched on or off before the configKey check, so that setting is applied
        // even when configure then throws.
        this._config = (AdobeNielsenPluginConfig) pluginConfig;

        // Configure logger
        if (_config.debugLogging) _logger.enable();
        else _logger.disable();

        // Reset on every configure. The clock only sees the new value when resetTimer next creates
        // the timer.
        _interval = DEFAULT_INTERVAL;

        // Check for mandatory settings
        if (_config.configKey == null || _config.configKey.isEmpty()) {
            // configKey is what requestDTMConfig passes to the settings load on each video load.
            throw new Error("configKey setting cannot be null or empty.");
        }
    }

    /**
     * OCR metadata goes through the same queue, is queued only with a valid SDK, and is sent only
     * when the loaded config enables OCR.
     */
    public void loadMetadata(Map<String, Object> metadata){
        // The check runs at queue time, and the executor checks the SDK again when it runs. Before
        // a video load, or after an unload closes the SDK, the metadata is dropped.
        if (_nielsenAppSDK != null && _nielsenAppSDK.isValid()) {
            callNielsenCommand(NielsenCommand.LOAD_OCR_METADATA, AdobeNielsenAPI.buildJSONString(metadata));
        }
    }

    /* Commands and behaviours are registered here rather than in the constructor. */

    @Override
    public void bootstrap(PluginManager pluginManager) {
        // The base bootstrap runs first. Handler names are then complied before the behaviours
        // that name them are registered, and the tick timer is created last.
        super.bootstrap(pluginManager);
        _registerCommands();
        _registerBehaviours();
        resetTimer();
    }

    /**
     * A heartbeat error overrides the base check; otherwise the base result decides.
     */
    @Override
    protected boolean _canProcess() {
        if (_errorInfo != null) {
            _logger.error(_logTag, "_canProcess() > Plugin in ERROR state.");
            return false;
        }
        return super._canProcess();
    }
    /**
     * After this, addNielsenCommand discards commands until the next video load builds a new
     * queue. disableNielsenAPI clears _isEnabled before the base disable runs, and setupNielsen
     * sets it again when it creates a new SDK.
     */
    @Override
    public void disable() {
        // Clear all pending Nielsen commands first.
        if (_queuedNielsenCommands != null) {
            _queuedNielsenCommands.cancelAllCommands();
        }

        // The disable command is queued and run at once, even before the config, and only then
        // is the queue dropped.
        disableNielsenAPI(true);
        flushQueuedCommands();
        _queuedNielsenCommands = null;
        super.disable();
    }

    //--------------------------------------------------------------------------------------------//

    ////////////////////////////////////////////////////////////////
    //------------------------ Plugin -----------------------------//
    ///////////////////////////////////////////////////////////////

    private void _setupDataResolver() {
        // Each resolvable key maps to a callback, and the resolver below answers a list of keys
        // with a map of their values. For example, keys ["meta", "other"] give {meta: current
        // context data, other: null}.
        final Map<String, ICallback> fnMap = new HashMap<>();

        fnMap.put(NIELSEN_CONTEXT, new ICallback() {
            @Override
            public Object call(Object param) {
                return _contextData;
            }
        });

        fnMap.put(NIELSEN_AD_CONTEXT, new ICallback() {
            @Override
            public Object call(Object param) {
                // Ad context carries only the asset id. With no ad metadata or no assetid, the key
                // resolves to null rather than to an empty map.
                Map<String, Object> adMetadata = _delegate.getAdMetadataInfo();
                Map<String, Object> adContextData = new HashMap<>();

                if((adMetadata != null) && (adMetadata.get("assetid") != null)) {
                    adContextData.put(ASSET_ID, adMetadata.get("assetid"));
                }

                return adContextData.isEmpty() ? null : adContextData;
            }
        });

        _dataResolver = new ICallback() {
            @Override
            public Object call(Object param) {
                // The parameter is treated as an ArrayList of key names. A null or empty list
                // gives null instead of an empty map.
                ArrayList<String> keys = (ArrayList<String>) param;
                if(keys == null || keys.size() == 0) return null;
                Map<String, Object> _result = new HashMap<>();

                for (String key: keys) {
                    // Unknown keys still appear in the result, with a null value. Known keys call
                    // their callback with the resolver itself, which the callbacks ignore.
                    _result.put(key, fnMap.containsKey(key) ? fnMap.get(key).call(this) : null);
                }

                return _result;
            }
        };
    }

    //--------------------------------------------------------------------------------------------//

    ////////////////////////////////////////////////////////////////
    //--------------------- Registration---------------------------//
    ///////////////////////////////////////////////////////////////

    private void _registerCommands() {
        // Each handler is complied under the name that _registerBehaviours uses to route a trigger
        // to it.
        _pluginManager.comply(this, "handleVideoLoad", _cmdVideoLoad);
        _pluginManager.comply(this, "handleVideoUnload", _cmdVideoUnload);
        _pluginManager.comply(this, "handleVideoStart", _cmdVideoStart);
        _pluginManager.comply(this, "handleVideoComplete", _cmdVideoComplete);
        _pluginManager.comply(this, "handleVideoSkip", _cmdVideoSkip);
        _pluginManager.comply(this, "handleVideoIdleStart", _cmdVideoIdleStart);
        _pluginManager.comply(this, "handlePlay", _cmdPlay);
        _pluginManager.comply(this, "handlePause", _cmdPause);
        _pluginManager.comply(this, "handleAdStart", _cmdAdStart);
        _pluginManager.comply(this, "handleAdComplete", _cmdAdComplete);
        _pluginManager.comply(this, "handleAdSkip", _cmdAdSkip);
        _pluginManager.comply(this, "handleSeekStart", _cmdSeekStart);
        _pluginManager.comply(this, "handleSeekComplete", _cmdSeekComplete);
        _pluginManager.comply(this, "handleBufferStart", _cmdBufferStart);
        _pluginManager.comply(this, "handleBufferComplete", _cmdBufferComplete);
        _pluginManager.comply(this, "handleTimedMetadata", _cmdTimedMetadata);
        // A player error ends tracking as a complete does.
        _pluginManager.comply(this, "handleTrackError", _cmdVideoComplete);
        _pluginManager.comply(this, "handleNielsenTimerTick", _onTick);
        _pluginManager.comply(this, "handleHeartbeatPluginError", _cmdHeartbeatPluginError);
    }

    /**
     * Each ParamMapping reads a key from the named plugin and hands it to the handler under the
     * alias. For example, the player's video.playhead arrives as videoHead, which getVideoHead
     * reads.
     */
    private void _registerBehaviours() {

        // Video load has no mappings; its handler works from delegate data and the SDK instead.
        _pluginManager.registerBehaviour(new Trigger(PLAYER_PLUGIN, VIDEO_LOAD), this, "handleVideoLoad", null);
        ArrayList<ParamMapping> videoUnloadParams = new ArrayList<>();
        videoUnloadParams.add(new ParamMapping(PLAYER_PLUGIN, "ad.isInAd", "isInAd"));
        videoUnloadParams.add(new ParamMapping(PLAYER_PLUGIN, "video.playhead", "videoHead"));
        videoUnloadParams.add(new ParamMapping(PLAYER_PLUGIN, "video.streamType", "streamType"));
        _pluginManager.registerBehaviour(new Trigger(PLAYER_PLUGIN, VIDEO_UNLOAD), this, "handleVideoUnload", videoUnloadParams);


        ArrayList<ParamMapping> videoStartParams = new ArrayList<>();
        // Analytics and heartbeat ids reach the video start handler, which stores them in _aaData;
        // sessionId is stored there as vsid.
        videoStartParams.add(new ParamMapping(ADOBE_ANALYTICS_PLUGIN, "rsid", "rsid"));
        videoStartParams.add(new ParamMapping(ADOBE_ANALYTICS_PLUGIN, "mid", "mid"));
        videoStartParams.add(new ParamMapping(ADOBE_HEARTBEAT_PLUGIN, "session_id", "sessionId"));
        videoStartParams.add(new ParamMapping(PLAYER_PLUGIN, "video.playhead", "videoHead"));
        videoStartParams.add(new ParamMapping(PLAYER_PLUGIN, "video.streamType", "streamType"));
        videoStartParams.add(new ParamMapping(PLAYER_PLUGIN, "video.length", "videoLength"));
        videoStartParams.add(new ParamMapping(PLAYER_PLUGIN, "video.id", "videoId"));
        _pluginManager.registerBehaviour(new Trigger(PLAYER_PLUGIN, VIDEO_START), this, "handleVideoStart", videoStartParams);

        ArrayList<ParamMapping> videoCompleteParams = new ArrayList<>();
        videoCompleteParams.add(new ParamMapping(PLAYER_PLUGIN, "ad.isInAd", "isInAd"));
        videoCompleteParams.add(new ParamMapping(PLAYER_PLUGIN, "video.playhead", "videoHead"));
        videoCompleteParams.add(new ParamMapping(PLAYER_PLUGIN, "video.streamType", "streamType"));
        _pluginManager.registerBehaviour(new Trigger(PLAYER_PLUGIN, VIDEO_COMPLETE), this, "handleVideoComplete", videoCompleteParams);

        ArrayList<ParamMapping> videoSkipParams = new ArrayList<>();
        videoSkipParams.add(new ParamMapping(PLAYER_PLUGIN, "ad.isInAd", "isInAd"));
        videoSkipParams.add(new ParamMapping(PLAYER_PLUGIN, "video.playhead", "videoHead"));
        videoSkipParams.add(new ParamMapping(PLAYER_PLUGIN, "video.streamType", "streamType"));
        _pluginManager.registerBehaviour(new Trigger(PLAYER_PLUGIN, VIDEO_SKIP), this, "handleVideoSkip", videoSkipParams);

        // Idle start comes from the heartbeat plugin, not the player, and carries no player
        // parameters.
        _pluginManager.registerBehaviour(new Trigger(ADOBE_HEARTBEAT_PLUGIN, VIDEO_IDLE_START), this, "handleVideoIdleStart", null);


        ArrayList<ParamMapping> playParams = new ArrayList<>();
        playParams.add(new ParamMapping(PLAYER_PLUGIN, "ad.isInAd", "isInAd"));
        playParams.add(new ParamMapping(PLAYER_PLUGIN, "ad.isInAdBreak", "isInAdBreak"));
        playParams.add(new ParamMapping(PLAYER_PLUGIN, "video.playhead", "videoHead"));
        playParams.add(new ParamMapping(PLAYER_PLUGIN, "video.streamType", "streamType"));
        _pluginManager.registerBehaviour(new Trigger(PLAYER_PLUGIN, PLAY), this, "handlePlay", playParams);

        ArrayList<ParamMapping> videoPauseParams = new ArrayList<>();
        videoPauseParams.add(new ParamMapping(PLAYER_PLUGIN, "video.playhead", "videoHead"));
        videoPauseParams.add(new ParamMapping(PLAYER_PLUGIN, "video.streamType", "streamType"));
        videoPauseParams.add(new ParamMapping(PLAYER_PLUGIN, "ad.isInAd", "isInAd"));
        _pluginManager.registerBehaviour(new Trigger(PLAYER_PLUGIN, PAUSE), this, "handlePause", videoPauseParams);

        ArrayList<ParamMapping> adStartParams = new ArrayList<>();
        adStartParams.add(new ParamMapping(PLAYER_PLUGIN, "video.playhead", "videoHead"));
        adStartParams.add(new ParamMapping(PLAYER_PLUGIN, "video.streamType", "streamType"));
        adStartParams.add(new ParamMapping(PLAYER_PLUGIN, "ad.id", "adId"));
        adStartParams.add(new ParamMapping(PLAYER_PLUGIN, "ad.length", "adLength"));
        _pluginManager.registerBehaviour(new Trigger(PLAYER_PLUGIN, AD_START), this, "handleAdStart", adStartParams);

        ArrayList<ParamMapping> adCompleteParams = new ArrayList<>();
        adCompleteParams.add(new ParamMapping(PLAYER_PLUGIN, "ad.isInAdBreak", "isInAdBreak"));
        adCompleteParams.add(new ParamMapping(PLAYER_PLUGIN, "video.playhead", "videoHead"));
        adCompleteParams.add(new ParamMapping(PLAYER_PLUGIN, "video.streamType", "streamType"));
        _pluginManager.registerBehaviour(new Trigger(PLAYER_PLUGIN, AD_COMPLETE), this, "handleAdComplete", adCompleteParams);

        ArrayList<ParamMapping> adSkipParams = new ArrayList<>();
        adSkipParams.add(new ParamMapping(PLAYER_PLUGIN, "ad.isInAdBreak", "isInAdBreak"));
        adSkipParams.add(new ParamMapping(PLAYER_PLUGIN, "video.playhead", "videoHead"));
        adSkipParams.add(new ParamMapping(PLAYER_PLUGIN, "video.streamType", "streamType"));
        _pluginManager.registerBehaviour(new Trigger(PLAYER_PLUGIN, AD_SKIP), this, "handleAdSkip", adSkipParams);

        ArrayList<ParamMapping> seekStartParams = new ArrayList<>();
        seekStartParams.add(new ParamMapping(PLAYER_PLUGIN, "ad.isInAd", "isInAd"));
        seekStartParams.add(new ParamMapping(PLAYER_PLUGIN, "video.playhead", "videoHead"));
        seekStartParams.add(new ParamMapping(PLAYER_PLUGIN, "video.streamType", "streamType"));
        _pluginManager.registerBehaviour(new Trigger(PLAYER_PLUGIN, SEEK_START), this, "handleSeekStart", seekStartParams);

        ArrayList<ParamMapping> seekCompleteParams = new ArrayList<>();
        seekCompleteParams.add(new ParamMapping(PLAYER_PLUGIN, "ad.isInAd", "isInAd"));
        seekCompleteParams.add(new ParamMapping(PLAYER_PLUGIN, "ad.isInAdBreak", "isInAdBreak"));
        seekCompleteParams.add(new ParamMapping(PLAYER_PLUGIN, "video.playhead", "videoHead"));
        seekCompleteParams.add(new ParamMapping(PLAYER_PLUGIN, "video.streamType", "streamType"));
        _pluginManager.registerBehaviour(new Trigger(PLAYER_PLUGIN, SEEK_COMPLETE), this, "handleSeekComplete", seekCompleteParams);

        ArrayList<ParamMapping> BufferStartParams = new ArrayList<>();
        BufferStartParams.add(new ParamMapping(PLAYER_PLUGIN, "ad.isInAd", "isInAd"));
        BufferStartParams.add(new ParamMapping(PLAYER_PLUGIN, "video.playhead", "videoHead"));
        BufferStartParams.add(new ParamMapping(PLAYER_PLUGIN, "video.streamType", "streamType"));
        _pluginManager.registerBehaviour(new Trigger(PLAYER_PLUGIN, BUFFER_START), this, "handleBufferStart", BufferStartParams);

        ArrayList<ParamMapping> BufferCompleteParams = new ArrayList<>();
        BufferCompleteParams.add(new ParamMapping(PLAYER_PLUGIN, "ad.isInAd", "isInAd"));
        BufferCompleteParams.add(new ParamMapping(PLAYER_PLUGIN, "ad.isInAdBreak", "isInAdBreak"));
        BufferCompleteParams.add(new ParamMapping(PLAYER_PLUGIN, "video.playhead", "videoHead"));
        BufferCompleteParams.add(new ParamMapping(PLAYER_PLUGIN, "video.streamType", "streamType"));
        _pluginManager.registerBehaviour(new Trigger(PLAYER_PLUGIN, BUFFER_COMPLETE), this, "handleBufferComplete", BufferCompleteParams);

        // Timed metadata has no mappings; its handler reads the ID3 payload from the _eventData
        // key.
        _pluginManager.registerBehaviour(new Trigger(PLAYER_PLUGIN, TIMED_METADATA), this, "handleTimedMetadata", null);

        ArrayList<ParamMapping> trackErrorParams = new ArrayList<>();
        trackErrorParams.add(new ParamMapping(PLAYER_PLUGIN, "ad.isInAd", "isInAd"));
        trackErrorParams.add(new ParamMapping(PLAYER_PLUGIN, "video.playhead", "videoHead"));
        trackErrorParams.add(new ParamMapping(PLAYER_PLUGIN, "video.streamType", "streamType"));
        _pluginManager.registerBehaviour(new Trigger(PLAYER_PLUGIN, TRACK_ERROR), this, "handleTrackError", trackErrorParams);

        ArrayList<ParamMapping> updatePlayheadParams = new ArrayList<>();
        updatePlayheadParams.add(new ParamMapping(PLAYER_PLUGIN, "video.playhead", "videoHead"));
        updatePlayheadParams.add(new ParamMapping(PLAYER_PLUGIN, "video.streamType", "streamType"));
        updatePlayheadParams.add(new ParamMapping(PLAYER_PLUGIN, "ad.isInAd", "isInAd"));
        updatePlayheadParams.add(new ParamMapping(PLAYER_PLUGIN, "ad.isInAdBreak", "isInAdBreak"));
        // Ticks come from the clock service for the timer created in resetTimer. The player state
        // is attached so that each tick can compute a fresh playhead and spot the end of an ad
        // break.
        _pluginManager.registerBehaviour(new Trigger(CLOCK_SERVICE, NIELSEN_CLOCK_TICK), this, "handleNielsenTimerTick", updatePlayheadParams);

        // A heartbeat error puts this plugin into its own error state.
        _pluginManager.registerBehaviour(new Trigger(ADOBE_HEARTBEAT_PLUGIN, ERROR), this, "handleHeartbeatPluginError", null);
    }

    /**
     * Resets clock service timer for ticks.
     */
    private void resetTimer() {
        // Sent at bootstrap, from endTracking, and whenever pause, seek or buffer stops tracking.
        // resumeTimer later sends resume for the same timer name.
        _logger.debug(_logTag, "resetTimer().");

        HashMap<String, Object> params = new HashMap<>();
        params.put(KEY_NAME, ADOBE_NIELSEN_PLUGIN);
        params.put(KEY_INTERVAL, _interval);

        _pluginManager.command(CLOCK_SERVICE, CMD_CREATE, params);
    }

    /**
     * Called only from resumeIfNeeded: on the first play, or when the last pause, seek or buffer
     * state ends. reset is sent as true.
     */
    private void resumeTimer() {
        _logger.debug(_logTag, "resumeTimer().");

        HashMap<String, Object> params = new HashMap<>();
        params.put(KEY_NAME, ADOBE_NIELSEN_PLUGIN);
        params.put(KEY_RESET, true);

        _pluginManager.command(CLOCK_SERVICE, CMD_RESUME, params);
    }

    //--------------------------------------------------------------------------------------------//

    ////////////////////////////////////////////////////////////////
    //---------------------- Teardown----------------------------//
    ///////////////////////////////////////////////////////////////

    @Override
    protected void _teardown() {
        // Unsubscribes this plugin from every event name, so no handler fires after teardown.
        _pluginManager.off("*", null, null, this);
    }

    //--------------------------------------------------------------------------------------------//

    ////////////////////////////////////////////////////////////////
    //---------------------- Nielsen ----------------------------//
    ///////////////////////////////////////////////////////////////

    private void disableNielsenAPI(boolean disable) {
        // Override for the disable state set before we send the disable command.
        _isEnabled = !disable;
        // _isEnabled changes even when no SDK exists. A later setupNielsen that finds an existing
        // SDK then still sees the disabled state and queues DISABLE_API.
        if (_nielsenAppSDK != null) {
            callNielsenCommand(NielsenCommand.DISABLE_API, disable);
        }
    }

    /**
     * Only a config that reports support resumes the queue. Otherwise the queued commands are not
     * released here, and disable cancels them before it resumes the queue.
     */
    @Override
    public synchronized void onConfigLoaded() {
        _logger.debug(_logTag, "#onConfigLoaded() > {Nielsen:" + _settings.isNielsenSupported + ", MTVR:" + _settings.isMTVRSupported + ", OCR:" + _settings.isOCRSupported + "}");

        _configLoaded = true;

        if (_settings.isNielsenSupported) {
            // flush queued commands
            flushQueuedCommands();
        }
    }

    /**
     * SDK event notifications arrive here and are ignored.
     */
    @Override
    public void onAppSdkEvent(long sdkTime, int eventCode, String message) {
    }

    /**
     * A failed settings load disables the plugin. When an SDK exists, that also queues and
     * releases DISABLE_API.
     */
    @Override
    public void onConfigError(String errorMessage) {
        _logger.error(_logTag, "#onConfigError() > " + errorMessage);
        disable();
    }

    /**
     * Any earlier request is detached first, so only the newest settings object has this plugin as
     * its delegate, and _configLoaded starts false for the new video.
     */
    private void requestDTMConfig() {
        cancelDTMConfigRequest();
        _settings = new AdobeNielsenDTMSettings();
        _settings.delegate = this;
        _settings.loadConfig(_config.configKey, _logger);
    }

    /**
     * Clearing the delegate leaves the abandoned settings object with no reference to this plugin.
     * Resetting _configLoaded makes unload treat the video as unconfigured.
     */
    private void cancelDTMConfigRequest() {
        if (_settings != null) {
            _settings.delegate = null;
            _settings = null;
        }
        _configLoaded = false;
    }

    /**
     * Each command pairs an executor callback with its data. With no queue, the command is
     * silently dropped.
     */
    private void addNielsenCommand(ICallback callback, Object data) {
        if (_queuedNielsenCommands != null) {
            Command command = new Command(callback, data);
            _queuedNielsenCommands.addCommand(command);
        }
    }

    /**
     * This is the only place the command queue is resumed. It is reached from onConfigLoaded, only
     * when the config reports Nielsen support, and from disable.
     */
    private void flushQueuedCommands() {
        // With no queue this does nothing.
        if (_queuedNielsenCommands != null) {
            _queuedNielsenCommands.resume();
        }
    }

    //--------------------------------------------------------------------------------------------//

    ////////////////////////////////////////////////////////////////
    //---------------------- Handlers ----------------------------//
    ///////////////////////////////////////////////////////////////

    private void setupNielsen() {
        // A new SDK is created only when none exists. The plugin registers as notifier before the
        // instance is built, and _isEnabled is set because a new session starts enabled.
        if (_nielsenAppSDK == null) {
            // New Nielsen session being started, so set plugin state back to enabled.
            _isEnabled = true;
            AdobeNielsenAPI.setNielsenAppNotifier(this);
            _nielsenAppSDK = AdobeNielsenAPI.createNielsenAppSDKInstance();
            // On failure the device details keep their earlier values, and the enable check below
            // is skipped by the early return.
            if (_nielsenAppSDK == null || _nielsenAppSDK.isValid() == false) {
                _logger.error(_logTag, "Failed to create a valid Nielsen App SDK framework");
                return;
            } else {
                nuid = _nielsenAppSDK.getNielsenId();
                idfa = _nielsenAppSDK.getDeviceId();
                sdkVersion = AppSdk.getMeterVersion();
                String msg = String.format("Device information: Nuid(%s) IDFA(%s) Version(%s) UserOptOut(%s)", nuid, idfa, sdkVersion, _nielsenAppSDK.userOptOutURLString());
                _logger.debug(_logTag, "Created Nielsen App SDK framework: " + msg);
            }
        }

        // Keep the Nielsen API disabled while the plugin is disabled
        if (_isEnabled == false && _nielsenAppSDK != null) {
            // Reached only when an SDK already existed at this load, because creating one sets
            // _isEnabled to true. The payload is therefore always true here.
            callNielsenCommand(NielsenCommand.DISABLE_API, !_isEnabled);
        }

    }

    /**
     * Puts per-video state back to its start values. _nielsenPaused returns to true so the next
     * play resumes the timer, and _aaData is cleared so stale ids do not reach the next metadata
     * load.
     */
    private void restartNielsenPlugin() {
        _playhead = 0;
        _aaData = null;
        _contextData = null;
        _errorInfo = null;
        _nielsenPaused = true;
        _playbackStarted = false;
        _nielsenStarted = false;
        _nielsenCompleted = false;
        _nielsenContentCompleted = false;
        _playbackPaused = false;
        _playbackSeeking = false;
        _playbackBuffering = false;
        _videoIdle = false;
        _adStartTS = 0l;
        _adPausedStartTS = 0l;
        _adPausedTime = 0l;
    }

    /**
     * Builds the "meta" context from the SDK app info and the delegate's content metadata. Keys
     * match case-insensitively, null values become empty strings, and unmatched keys are skipped.
     * Without an SDK nothing is built and _contextData keeps its value, which is null right after
     * a video load.
     */
    private void setUpContextData() {
        Map<String, Object> contextData = new HashMap<>();
        if (_nielsenAppSDK != null) {
            // App info contributes only appid and appversion.
            Map<String, Object> appInfo = AdobeNielsenAPI.getNielsenAppInfo();
            Map<String, Object> contentMetadata = _delegate.getMetadataInfo();

            if (appInfo != null) {
                for(Map.Entry<String, Object> entry : appInfo.entrySet()) {
                    String key = entry.getKey();
                    String value = (entry.getValue() == null) ? "" : entry.getValue().toString();
                    if (key.equalsIgnoreCase("appid")) {
                        contextData.put(APP_ID, value);
                    } else if (key.equalsIgnoreCase("appversion")) {
                        contextData.put(APP_VERSION, value);
                    }
                }
            }

            if (contentMetadata != null) {
                for(Map.Entry<String, Object> entry : contentMetadata.entrySet()) {
                    String key = entry.getKey();
                    String value = (entry.getValue() == null) ? "" : entry.getValue().toString();
                    if (key.equalsIgnoreCase("assetid")) {
                        contextData.put(ASSET_ID, value);
                    } else  if (key.equalsIgnoreCase("clientid")) {
                        contextData.put(CLIENT_ID, value);
                    } else  if (key.equalsIgnoreCase("vcid")) {
                        contextData.put(VCID, value);
                    } else if (key.equalsIgnoreCase("subbrand")) {
                        // vcid wins over subbrand in either order: a later vcid overwrites
                        // subbrand, and a later subbrand is skipped. For example, {subbrand: "a",
                        // vcid: "b"} yields vcid "b" whichever comes first.
                        if (!contextData.containsKey(VCID)) {
                            contextData.put(VCID, value);
                        }
                    } else  if (key.equalsIgnoreCase("program")) {
                        contextData.put(PROGRAM, value);
                    } else  if (key.equalsIgnoreCase("title")) {
                        contextData.put(TITLE, value);
                    } else  if (key.equalsIgnoreCase("sega")) {
                        contextData.put(SEGMENT_A, value);
                    } else  if (key.equalsIgnoreCase("segb")) {
                        contextData.put(SEGMENT_B, value);
                    } else  if (key.equalsIgnoreCase("segc")) {
                        contextData.put(SEGMENT_C, value);
                    } else  if (key.equalsIgnoreCase("crossId1")) {
                        contextData.put(CROSS_ID1, value);
                    } else  if (key.equalsIgnoreCase("crossId2")) {
                        contextData.put(CROSS_ID2, value);
                    } else  if (key.equalsIgnoreCase("airdate")) {
                        contextData.put(AIR_DATE, value);
                    } else  if (key.equalsIgnoreCase("adloadtype")) {
                        contextData.put(AD_LOAD_TYPE, value);
                    } else  if (key.equalsIgnoreCase("admodel")) {
                        // The same precedence applies here: adloadtype wins over admodel.
                        if (!contextData.containsKey(AD_LOAD_TYPE)) {
                            contextData.put(AD_LOAD_TYPE, value);
                        }
                    }
                }
            }

            // set default values
            contextData.put(CONTENT_TYPE, "VIDEO");
            // These fixed values are added on every build, after the metadata keys.
            contextData.put(ACC_METHOD, "1");
            _contextData = contextData;
        }
    }

    /**
     * The common form, which also queues the current playhead.
     */
    private void beginTracking(boolean withAd) {
        beginTracking(withAd, false);
    }

    /**
     * Called for previously created instance when video starts
     */
    private void beginTracking(boolean withAd, boolean ignorePlayhead) {
        // Queues PLAY once per start, then the ad or content metadata, then the playhead unless
        // ignorePlayhead is set. Content is refused once END has been queued, while ads still
        // proceed. With an absent or invalid SDK nothing is queued and _nielsenStarted stays as it
        // was.
        _logger.debug(_logTag, "Begin Nielsen Tracking withAd: " + withAd);
        if (withAd == false && _nielsenContentCompleted) {
            // we don't track any content after we have called END
            return;
        }

        if (_nielsenAppSDK != null && _nielsenAppSDK.isValid()) {
            if (!_nielsenStarted) {
                // make sure we only call PLAY once
                callNielsenCommand(NielsenCommand.PLAY, AdobeNielsenAPI.buildJSONString(_delegate.getChannelInfo()));
                _nielsenStarted = true;
            }

            // Metadata is queued first, so SET_PLAYHEAD follows LOAD_METADATA in the queue.
            loadNielsenMetadata(withAd);
            if (!ignorePlayhead) {
                setNielsenPlayheadPosition(withAd);
            }
        }
    }

    /**
     * Pause timer if playercall back fired first
     *
     */
    private void pauseIfNeeded(Double videoHead, boolean isInAd, String streamType) {
        //this is to avoid duplicate pause
        if (!_nielsenPaused && !_playbackPaused && !_playbackSeeking && !_playbackBuffering && _playbackStarted) {
            // Tracking stops only on the first of pause, seek or buffer while playing. The timer
            // is recreated and the current playhead is computed and queued ahead of STOP.
            resetTimer();
            setPlayhead(videoHead, isInAd, streamType, null);
            setNielsenPlayheadPosition(isInAd);
            stopTracking();
            _nielsenPaused = true;
        }

        // The ad pause clock starts only when no other pause-like state is active, so overlapping
        // states are counted once. Callers set their own flag after this call, so these checks see
        // the state from before the event.
        if (isInAd && !_playbackBuffering && !_playbackPaused && !_playbackSeeking) {
            _adPausedStartTS = Calendar.getInstance().getTimeInMillis();
        }
    }

    /**
     * Resume timer if playercall back fired first
     *
     */
    private void resumeIfNeeded(boolean ad, Double playhead, String streamType, boolean isInAdBreak) {
        // Paused ad time is added once the last pause-like state has cleared. For example, a pause
        // at 10,000 ms resumed at 14,500 ms adds 4,500 ms, which setPlayhead subtracts from the
        // ad's elapsed time.
        if (ad && _adPausedStartTS > 0 && !_playbackBuffering && !_playbackPaused && !_playbackSeeking) {
            // Add ad pause time if video has been resumed
            _adPausedTime += (Calendar.getInstance().getTimeInMillis() - _adPausedStartTS);
            _adPausedStartTS = 0;
        }

        // Resumes only if tracking was paused, playback has started and no pause, seek or buffer
        // state remains. It then runs one tick at once with the caller's values, so a playhead is
        // sent without waiting for the timer.
        if (_nielsenPaused && !_playbackPaused && !_playbackSeeking && !_playbackBuffering && _playbackStarted) {
            resumeTimer();
            _nielsenPaused = false;

            // The map holds the same aliases a clock tick carries, so _onTick reads it through the
            // same getters; isInAdBreak lets that tick notice an ad break that has ended.
            Map<String, Object> data = new HashMap<>();
            data.put("isInAd", ad);
            data.put("isInAdBreak", isInAdBreak);
            data.put("videoHead", playhead);
            data.put("streamType", streamType);
            _onTick.call(data);
        }
    }

    /**
     * Builds the LOAD_METADATA payload. The Adobe ids go in first and the delegate's metadata is
     * merged over them with putAll, so a delegate key of the same name replaces the Adobe value.
     * The asset id, length and type fixes below are written into the map returned by the delegate.
     */
    private void loadNielsenMetadata(boolean withAd) {
        // Ad metadata is used when tracking an ad, content metadata otherwise. The ids below are
        // added only when video start stored them.
        Map<String, Object> appMetadata = withAd ? _delegate.getAdMetadataInfo() : _delegate.getMetadataInfo();
        HashMap<String, Object> metadata = new HashMap<>();

        // Mcloud RSID
        if (_aaData != null && _aaData.get("rsid") != null) {
            // reportSuite, adobeId and adobeVsid come from the rsid, mid and heartbeat session id
            // stored at video start.
            metadata.put("reportSuite", _aaData.get("rsid"));
        }

        // Mcloud id
        if (_aaData != null && _aaData.get("mid") != null){
            metadata.put("adobeId", _aaData.get("mid"));
        }

        // Heartbeat session id
        if (_aaData != null && _aaData.get("vsid") != null){
            metadata.put("adobeVsid", _aaData.get("vsid"));
        }

        // With null or empty delegate metadata, only these ids are sent and none of the fixes
        // below run, including the close-to-end check.
        if (appMetadata != null && appMetadata.size() > 0) {
            if (withAd) {
                // The player's ad id becomes the asset id only when the delegate supplied none.
                if (!appMetadata.containsKey("assetid") && _aaData != null && _aaData.get("adId") != null) {
                    _logger.debug(_logTag, " #loadMetadata: using Ad id as assetid");
                    appMetadata.put("assetid", _aaData.get("adId"));
                }
                // A stored ad length always replaces the delegate's length, unlike the asset id,
                // which is filled only when missing.
                if ((_aaData != null) && (_aaData.get("adLength") != null)) {
                    _logger.debug(_logTag, " #loadMetadata: using Ad length as asset length");
                    appMetadata.put("length", _aaData.get("adLength"));
                }
                // preroll, midroll, postroll and ad are kept in any letter case; any other string,
                // or a non-string value, becomes preroll. For example, "MidRoll" stays and
                // "commercial" becomes "preroll".
                if (appMetadata.get("type") instanceof String) {
                    String type = (String) appMetadata.get("type");
                    if (!(type.equalsIgnoreCase("preroll")) && !(type.equalsIgnoreCase("midroll")) && !(type.equalsIgnoreCase("postroll")) && !(type.equalsIgnoreCase("ad"))) {
                        _logger.debug(_logTag, " #loadMetadata: overiding type as preroll, provided value: " + type);
                        appMetadata.put("type", "preroll");
                    }
                } else {
                    _logger.debug(_logTag, " #loadMetadata: type not set, defaulting to preroll");
                    appMetadata.put("type", "preroll");
                }

                // an ad close to the end of content ends content tracking
                if (_playbackCloseToContentEnd) {
                    // END is queued here, before this method queues the ad's LOAD_METADATA, so the
                    // queue holds END ahead of the ad metadata.
                    contentCompleteNielsenTracking();
                }

            } else {
                // The content asset id falls back to the player's video id only when the delegate
                // supplied none, while a stored video length always replaces the delegate's.
                if (!appMetadata.containsKey("assetid") && _aaData != null && _aaData.get("videoId") != null) {
                    _logger.debug(_logTag, " #loadMetadata: using Video id as assetid");
                    appMetadata.put("assetid", _aaData.get("videoId"));
                }
                if (_aaData != null && _aaData.get("videoLength") != null) {
                    _logger.debug(_logTag, " #loadMetadata: using Video length as asset length");
                    appMetadata.put("length", _aaData.get("videoLength"));
                }

                // A missing type defaults to content and any other string is replaced. A
                // non-string type is left unchanged.
                if (appMetadata.get("type") instanceof String) {
                    String type = (String) appMetadata.get("type");
                    if (!type.equalsIgnoreCase("content")) {
                        _logger.debug(_logTag, " #loadMetadata: Overriding type value to content");
                        appMetadata.put("type", "content");
                    }
                } else if (appMetadata.get("type") == null) {
                    _logger.debug(_logTag, " #loadMetadata: type not set, defaulting to content");
                    appMetadata.put("type", "content");
                }

                // mediaURL and admodel are removed before sending. admodel first fills adloadtype
                // when that key is absent, the same precedence setUpContextData applies.
                if (appMetadata.containsKey("mediaURL")) {
                    _logger.debug(_logTag, " #loadMetadata: trimming mediaURL");
                    appMetadata.remove("mediaURL");
                }
                if (appMetadata.containsKey("admodel")) {
                    if (!appMetadata.containsKey("adloadtype")) {
                        _logger.debug(_logTag, " #loadMetadata: Using admodel as adloadtype");
                        appMetadata.put("adloadtype", appMetadata.get("admodel"));
                    }
                    _logger.debug(_logTag, " #loadMetadata: trimming admodel");
                    appMetadata.remove("admodel");
                }
            }

            metadata.putAll(appMetadata);
        }

        // LOAD_METADATA is queued even when the map is empty.
        callNielsenCommand(NielsenCommand.LOAD_METADATA, AdobeNielsenAPI.buildJSONString(metadata));
    }

    // Content complete will be called 3 seconds before end of playhead
    private void contentCompleteNielsenTracking() {
        // Queues END at most once per video, sharing its guard flag with endTracking, so a later
        // video complete does not queue a second END.
        _logger.debug(_logTag, "#contentCompleteNielsenTracking");
        if (!_nielsenContentCompleted && _nielsenAppSDK != null) {
            callNielsenCommand(NielsenCommand.END, null);
            _nielsenContentCompleted = true;
        }
    }

    /**
     * Stop Nielsen for current loaded asset
     */
    private void stopTracking() {
        // With no SDK, nothing is queued.
        _logger.debug(_logTag, "Stopping Nielsen Tracking");

        if (_nielsenAppSDK != null) {
            callNielsenCommand(NielsenCommand.STOP, null);
        }
    }

    /**
     * Stop Nielsen for current loaded asset and call END data.
     */
    private void endTracking(boolean updatePlayhead) {
        // Runs once per video until restartNielsenPlugin clears _nielsenCompleted. STOP comes
        // first; then, if content has not already ended, the content playhead when requested, and
        // END.
        _logger.debug(_logTag, "End Nielsen Tracking, Nielsen completed: " + _nielsenCompleted);
        if (!_nielsenCompleted) {
            stopTracking();
            // The timer is recreated so ticks start over with the current interval.
            resetTimer();

            if (_nielsenAppSDK != null && !_nielsenContentCompleted) {
                if (updatePlayhead) {
                    setNielsenPlayheadPosition(false);
                }
                callNielsenCommand(NielsenCommand.END, null);
                _nielsenContentCompleted = true;
            }

            // Allow reset
            _nielsenStarted = false;
            // Clearing _nielsenStarted lets a later beginTracking queue PLAY again, while
            // _nielsenCompleted blocks repeat ends.
            _nielsenCompleted = true;
        }
    }

    /**
     * Computes _playhead in one of three modes, chosen by isInAd and then streamType. A non-null
     * utcTime replaces the current clock.
     */
    private void setPlayhead(Double playhead, boolean isInAd, String streamType, Long utcTime) {
        long currentUTCTime = (utcTime != null ? utcTime : Calendar.getInstance().getTimeInMillis());
        // In ad mode, elapsed seconds since ad start minus paused time, rounded down by integer
        // division. For example, start 1,000,000 ms, now 1,020,500 ms and 5,000 ms paused give
        // (20,500 − 5,000) / 1000 = 15. Live or linear streams use the current epoch milliseconds
        // divided by 1000.
        if (isInAd) {
            // All time is calculated in msecs, but Nielsen understands time in secs
            _playhead = (currentUTCTime - _adStartTS - _adPausedTime)/1000;
        } else if (streamType != null && (streamType.equalsIgnoreCase(ASSET_TYPE_LINEAR) || streamType.equalsIgnoreCase(ASSET_TYPE_LIVE))) {
            // All time is calculated in msecs, but Nielsen understands time in secs
            _playhead = currentUTCTime/1000;
        } else if (playhead != null && _aaData != null){
            // Other streams use the player position truncated toward zero, so 42.9 becomes 42.
            // With no playhead or no stored _aaData, _playhead keeps its previous value.
            _playhead = playhead.longValue();

            // The close-to-end flag is updated only when a length above 3 is known; otherwise it
            // keeps its value. For example, length 600 and playhead 598 give |598 − 600| = 2 ≤ 3,
            // so the flag is set, while playhead 590 clears it.
            double videoLength = (_aaData.get("videoLength") != null) ? Double.parseDouble(_aaData.get("videoLength")) : 0;
            if (videoLength > CONTENT_END_PLAYHEAD_OFFSET) {
                _playbackCloseToContentEnd = (Math.abs(_playhead - videoLength) <= CONTENT_END_PLAYHEAD_OFFSET);
            }
        }
    }

    /**
     * Sends the stored value only, so callers run setPlayhead first.
     */
    private void setNielsenPlayheadPosition(boolean isInAd) {
        if (_nielsenAppSDK != null) {
            _logger.debug(_logTag, "#setNielsenPlayheadPosition: " + _playhead);
            // Nothing is sent before the first play. Ad positions always pass; content positions
            // pass only until END has been queued.
            if (_playbackStarted && (isInAd || (!isInAd && !_nielsenContentCompleted))) {
                //Nielsen should only update playhead for content if we have not completed content (we call END).
                callNielsenCommand(NielsenCommand.SET_PLAYHEAD, _playhead);
            }
        }
    }

    /**
     * Reads the streamType alias from handler data, which is treated as a HashMap. An absent map
     * or key gives an empty string, which setPlayhead treats as a non-live stream.
     */
    private String getStreamType(Object data) {
        String streamType = "";
        if (data != null) {
            HashMap<String, Object> callbackData = (HashMap<String, Object>) data;
            if (callbackData.get("streamType") != null) {
                streamType = (String) callbackData.get("streamType");
            }
        }
        return streamType;
    }

    /**
     * An absent map or key reads as false, i.e. content.
     */
    private Boolean getIsInAd(Object data) {
        Boolean isInAd = false;
        if (data != null) {
            HashMap<String, Object> callbackData = (HashMap<String, Object>) data;
            if (callbackData.get("isInAd") != null) {
                isInAd = (Boolean) callbackData.get("isInAd");
            }
        }
        return isInAd;
    }

    /**
     * An absent map or key reads as 0.0. In VOD mode with stored _aaData, that sets _playhead to
     * 0.
     */
    private double getVideoHead(Object data) {
        double videoHead = 0d;
        if (data != null) {
            HashMap<String, Object> callbackData = (HashMap<String, Object>) data;
            if (callbackData.get("videoHead") != null) {
                videoHead = (Double) callbackData.get("videoHead");
            }
        }
        return videoHead;
    }

    /**
     * An absent map or key reads as false, which the tick and ad-complete handlers treat as the ad
     * break having ended.
     */
    private Boolean getIsInAdBreak(Object data) {
        Boolean isInAdBreak = false;
        if (data != null) {
            HashMap<String, Object> callbackData = (HashMap<String, Object>) data;
            if (callbackData.get("isInAdBreak") != null) {
                isInAdBreak = (Boolean) callbackData.get("isInAdBreak");
            }
        }
        return isInAdBreak;
    }

    //--------------------------------------------------------------------------------------------//

    ////////////////////////////////////////////////////////////////
    //--------------------- Callbacks ----------------------------//
    ///////////////////////////////////////////////////////////////

    private ICallback _cmdVideoLoad = new ICallback() {
        // On each video load, state is reset first. A fresh queue is built before setupNielsen so
        // that a DISABLE_API it queues is kept. The settings request then starts, and context data
        // is built from the SDK just set up.
        @Override
        public Object call(Object data) {
            _logger.debug(_logTag, "#_cmdVideoLoad()");
            if (!_canProcess()) {
                return null;
            }
            restartNielsenPlugin();
            _queuedNielsenCommands = new CommandQueue(true);
            setupNielsen();
            requestDTMConfig();
            setUpContextData();
            return null;
        }
    };

    private ICallback _cmdVideoUnload = new ICallback() {
        @Override
        public Object call(Object data) {
            _logger.debug(_logTag, "#_cmdVideoUnload()");
            // Once the config has loaded, tracking is ended while the SDK is still open, so its STOP
            // and END reach it.
            boolean canProcess = _canProcess();
            if (canProcess && _configLoaded && !_videoIdle) {
                // The final playhead comes from the unload parameters and is queued inside
                // endTracking.
                setPlayhead(getVideoHead(data), getIsInAd(data), getStreamType(data), null);
                endTracking(true);
            }

            // The shared SDK is closed and cleared on every unload, even in error state or before
            // config, so the next video load creates a new one.
            if (_nielsenAppSDK != null) {
                _nielsenAppSDK.close();
                _nielsenAppSDK = null;
            }

            // This is the only way out of the heartbeat error state, because video load and idle
            // start return early while _canProcess is false.
            if (!canProcess) {
                // reset error status
                _errorInfo = null;
                cancelDTMConfigRequest();
                return null;
            }

            if (!_configLoaded) {
                //config has not loaded we should clean queue
                if (_queuedNielsenCommands != null) {
                    _queuedNielsenCommands.cancelAllCommands();
                    _queuedNielsenCommands = null;
                }

                // Cancel request for DTM config
                cancelDTMConfigRequest();
                return null;
            }

            return null;
        }
    };

    /**
     * Video start should call PLAY on Nielsen and reset the video idle flag.
     * The plugin maps incongruent Adobe data to the Nielsen spec here.
     */
    private final ICallback _cmdVideoStart = new ICallback() {
        // With null or non-HashMap data, no ids are stored but tracking still begins. An earlier
        // idle state is cleared so the playback handlers act again.
        @Override
        public Object call(Object data) {
            _logger.debug(_logTag, "#_cmdVideoStart()");
            if (!_canProcess()) { // can't process if plugin is in error state
                return null;
            }

            if (_videoIdle) {
                _videoIdle = false;
            }

            if (data != null && data instanceof HashMap) {
                HashMap<String, Object> callbackData = (HashMap<String, Object>)data;
                Object rsid = callbackData.get("rsid");
                Object mid = callbackData.get("mid");
                Object vsid = callbackData.get("sessionId");
                Object videoId = callbackData.get("videoId");
                Object videoLength = callbackData.get("videoLength");

                // _aaData persists across the events of one video; a value is replaced only when a
                // new non-null value arrives.
                if (_aaData == null) {
                    _aaData = new HashMap<String, String>();
                }

                if (rsid != null) {
                    _aaData.put("rsid", rsid.toString());
                }

                if (mid != null) {
                    _aaData.put("mid", mid.toString());
                }

                if (vsid != null) {
                    _aaData.put("vsid", vsid.toString());
                }

                if (videoId != null) {
                    _aaData.put("videoId", videoId.toString());
                }

                if (videoLength != null) {
                    _aaData.put("videoLength", videoLength.toString());
                }
            }

            // initialize tracking state
            beginTracking(false, true);
            // This is set even when beginTracking queued nothing because the SDK was missing or
            // invalid, so a later beginTracking in this video will not queue PLAY.
            _nielsenStarted = true;

            return null;
        }
    };

    /**
     * Also complied as the track error handler. The final playhead is computed here, and
     * endTracking then queues STOP, that playhead and END once.
     */
    private ICallback _cmdVideoComplete = new ICallback() {
        @Override
        public Object call(Object data) {
            _logger.debug(_logTag, "#_cmdVideoComplete()");
            if (!_canProcess()) {
                return null;
            }

            // Idle start has already ended tracking, so a completion is dropped.
            if (_videoIdle) {
                // cmd ignored, Video is idle
                return null;
            }

            setPlayhead(getVideoHead(data), getIsInAd(data), getStreamType(data), null);
            endTracking(true);

            return null;
        }
    };

    /**
     * Handled exactly like completion: the final playhead, then a single end.
     */
    private ICallback _cmdVideoSkip = new ICallback() {
        @Override
        public Object call(Object data) {
            _logger.debug(_logTag, "#_cmdVideoSkip()");
            if (!_canProcess()) {
                return null;
            }

            if (_videoIdle) {
                // cmd ignored, Video is idle
                return null;
            }

            setPlayhead(getVideoHead(data), getIsInAd(data), getStreamType(data), null);
            endTracking(true);
            return null;
        }
    };

    /**
     * A repeated idle start is ignored, and video unload then skips its own end step.
     */
    private ICallback _cmdVideoIdleStart = new ICallback() {
        @Override
        public Object call(Object data) {
            _logger.debug(_logTag, "#_cmdVideoIdleStart()");
            if (!_canProcess()) {
                return null;
            }

            if (_videoIdle) {
                // cmd ignored, Video is idle
                return null;
            }

            // The idle trigger carries no player parameters, so false skips the final playhead
            // update.
            endTracking(false);
            // State is reset before the idle flag is set, because restartNielsenPlugin clears
            // _videoIdle.
            restartNielsenPlugin();
            _videoIdle = true;
            return null;
        }
    };

    /**
     * The flags are set before resumeIfNeeded, which needs playback started and not paused. The
     * first play therefore resumes the timer, since _nielsenPaused starts true.
     */
    private ICallback _cmdPlay = new ICallback() {
        @Override
        public Object call(Object data) {
            _logger.debug(_logTag, "#_cmdPlay()");
            if (!_canProcess()) {
                return null;
            }

            if (_videoIdle) {
                // cmd ignored, Video is idle
                return null;
            }

            _playbackPaused = false;
            _playbackStarted = true;

            resumeIfNeeded(getIsInAd(data), getVideoHead(data), getStreamType(data), getIsInAdBreak(data));


            return null;
        }
    };

    private ICallback _cmdPause = new ICallback() {
        @Override
        public Object call(Object data) {
            _logger.debug(_logTag, "#_cmdPause()");
            if (!_canProcess()) {
                return null;
            }

            if (_videoIdle) {
                // cmd ignored, Video is idle
                return null;
            }

            // pauseIfNeeded runs before _playbackPaused is set, so its checks see the state from
            // before this pause.
            pauseIfNeeded(getVideoHead(data), getIsInAd(data), getStreamType(data));
            _playbackPaused = true;
            return null;
        }
    };

    /**
     * Ad id and length are stored for loadNielsenMetadata, which uses them as the ad's asset id
     * and length.
     */
    private ICallback _cmdAdStart = new ICallback() {
        @Override
        public Object call(Object data) {
            _logger.debug(_logTag, "#_cmdAdStart()");
            if (!_canProcess()) {
                return null;
            }

            if (_videoIdle) {
                // cmd ignored, Video is idle
                return null;
            }

            // Only non-null values overwrite what an earlier ad stored.
            if (data != null) {
                HashMap<String, Object> callbackData = (HashMap<String, Object>)data;

                Object adId = callbackData.get("adId");
                Object adLength = callbackData.get("adLength");

                if (_aaData == null) {
                    _aaData = new HashMap<String, String>();
                }

                if (adId != null) {
                    _aaData.put("adId", adId.toString());
                }

                if (adLength != null) {
                    _aaData.put("adLength", adLength.toString());
                }

            }

            //track content before ad gets started
            if (_playbackStarted && !_playbackPlayingAdBreak){
                // _playbackPlayingAdBreak is false here, so this queues the content playhead. A
                // second ad in the same break skips this step.
                setPlayhead(getVideoHead(data), _playbackPlayingAdBreak, getStreamType(data), null);
                setNielsenPlayheadPosition(_playbackPlayingAdBreak);
            }

            // The ad clock restarts for every ad, so each ad's playhead counts from 0. The
            // setPlayhead just below runs a few milliseconds later, which divides to 0.
            _adStartTS = Calendar.getInstance().getTimeInMillis();
            _adPausedTime = 0l;
            _adPausedStartTS = 0l;
            // Set before tracking begins, so later ticks compute ad playheads.
            _playbackPlayingAdBreak = true;

            setPlayhead(getVideoHead(data), true, getStreamType(data), null);
            // Queues ad metadata, then the ad playhead; PLAY comes first if none has been queued
            // yet for this video.
            beginTracking(true);
            return null;
        }
    };

    /**
     * The ad's last playhead is sent first, in ad mode whatever the player reports. When the
     * player reports that the break is over, content tracking resumes; otherwise the next ad start
     * carries the break on.
     */
    private ICallback _cmdAdComplete = new ICallback() {
        @Override
        public Object call(Object data) {
            _logger.debug(_logTag, "#_cmdAdComplete()");
            if (!_canProcess()) {
                return null;
            }

            if (_videoIdle) {
                // cmd ignored, Video is idle
                return null;
            }

            setPlayhead(getVideoHead(data), true, getStreamType(data), null);
            setNielsenPlayheadPosition(true);

            if (_playbackPlayingAdBreak && !getIsInAdBreak(data)) {
                // mid-roll will complete (ad) break soon after this callback

                setPlayhead(getVideoHead(data), false, getStreamType(data), null);
                // Content resumes with fresh metadata and playhead. beginTracking refuses this if
                // END was already queued, for example after an ad near the end of content.
                beginTracking(false);
                _playbackPlayingAdBreak = false;
            }

            // Pause counters are cleared so that the next ad starts with no paused time.
            _adPausedTime = 0l;
            _adPausedStartTS = 0l;

            return null;
        }
    };

    /**
     * Handled exactly like ad completion.
     */
    private ICallback _cmdAdSkip = new ICallback() {
        @Override
        public Object call(Object data) {
            _logger.debug(_logTag, "#_cmdAdSkip()");
            if (!_canProcess()) {
                return null;
            }

            if (_videoIdle) {
                // cmd ignored, Video is idle
                return null;
            }

            setPlayhead(getVideoHead(data), true, getStreamType(data), null);
            setNielsenPlayheadPosition(true);

            if (_playbackPlayingAdBreak && !getIsInAdBreak(data)) {
                setPlayhead(getVideoHead(data), false, getStreamType(data), null);
                beginTracking(false);
                _playbackPlayingAdBreak = false;
            }

            _adPausedTime = 0l;
            _adPausedStartTS = 0l;

            return null;
        }
    };

    /**
     * Same pattern as pause: tracking stops first, then the seek flag is set.
     */
    private ICallback _cmdSeekStart = new ICallback() {
        @Override
        public Object call(Object data) {
            _logger.debug(_logTag, "#_cmdSeekStart()");
            if (!_canProcess()) {
                return null;
            }

            if (_videoIdle) {
                // cmd ignored, Video is idle
                return null;
            }

            pauseIfNeeded(getVideoHead(data), getIsInAd(data), getStreamType(data));
            _playbackSeeking = true;

            return null;
        }
    };

    private ICallback _cmdSeekComplete = new ICallback() {
        @Override
        public Object call(Object data) {
            _logger.debug(_logTag, "#_cmdSeekComplete()");
            if (!_canProcess()) {
                return null;
            }

            if (_videoIdle) {
                // cmd ignored, Video is idle
                return null;
            }

            // The seek flag is cleared first so resumeIfNeeded can act if no pause or buffer state
            // remains.
            _playbackSeeking = false;
            resumeIfNeeded(getIsInAd(data), getVideoHead(data), getStreamType(data), getIsInAdBreak(data));

            return null;
        }
    };

    /**
     * Same pattern as pause: tracking stops first, then the buffer flag is set.
     */
    private ICallback _cmdBufferStart = new ICallback() {
        @Override
        public Object call(Object data) {
            _logger.debug(_logTag, "#_cmdBufferStart()");
            if (!_canProcess()) {
                return null;
            }

            if (_videoIdle) {
                // cmd ignored, Video is idle
                return null;
            }

            pauseIfNeeded(getVideoHead(data), getIsInAd(data), getStreamType(data));
            _playbackBuffering = true;

            return null;
        }
    };

    private ICallback _cmdBufferComplete = new ICallback() {
        @Override
        public Object call(Object data) {
            _logger.debug(_logTag, "#_cmdBufferComplete()");
            if (!_canProcess()) {
                return null;
            }

            if (_videoIdle) {
                // cmd ignored, Video is idle
                return null;
            }

            // The buffer flag is cleared first so resumeIfNeeded can act if no pause or seek state
            // remains.
            _playbackBuffering = false;
            resumeIfNeeded(getIsInAd(data), getVideoHead(data), getStreamType(data), getIsInAdBreak(data));

            return null;
        }
    };

    /**
     * Only a non-empty string is forwarded. Whether it reaches the SDK depends on the MTVR flag
     * read when the command runs.
     */
    private ICallback _cmdTimedMetadata = new ICallback() {
        @Override
        public Object call(Object data) {
            _logger.debug(_logTag, "#_cmdTimedMetadata()");
            if (!_canProcess()) {
                return null;
            }

            if (_videoIdle) {
                // cmd ignored, Video is idle
                return null;
            }

            if (data != null) {
                Map<String, Object> callbackData = (HashMap<String, Object>) data;
                if (callbackData != null) {
                    Object timedMetadataObject = callbackData.get(KEY_EVENT_DATA);
                    if (timedMetadataObject instanceof String) {
                        String timedMetadataString = (String) timedMetadataObject;
                        if (timedMetadataString == null || timedMetadataString.isEmpty()) {
                            _logger.debug(_logTag, "#onTimedMetadata: ID3 with Nielsen tracking data NOT found: " + timedMetadataString + ")");
                        } else {
                            _logger.debug(_logTag, "#onTimedMetadata: ID3 with Nielsen tracking data found: " + timedMetadataString + ")");
                            callNielsenCommand(NielsenCommand.SEND_ID3, timedMetadataString);
                        }
                    }
                }
            }

            return null;
        }
    };

    /**
     * Runs on each clock tick and directly from resumeIfNeeded. Without data or an SDK nothing
     * happens. The ad mode comes from _playbackPlayingAdBreak, not from the player's isInAd value.
     */
    private ICallback _onTick = new ICallback() {
        @Override //isInAd, videoHead
        public Object call(Object data) {
            if (!_canProcess()) {
                return null;
            }

            if (_videoIdle) {
                // cmd ignored, Video is idle
                return null;
            }

            if (data != null) {
                if (_nielsenAppSDK != null) {
                    Double videoHead = getVideoHead(data);
                    boolean isInAdBreak = getIsInAdBreak(data);
                    String streamType = getStreamType(data);

                    // The player has left the ad break without an ad complete or skip clearing the
                    // flag, so content metadata and playhead are queued and the flag is cleared.
                    if (_playbackPlayingAdBreak && !isInAdBreak) {  //switch from ad
                        _logger.debug(_logTag, "#Switch to content from ad. Playhead: " + _playhead);
                        setPlayhead(videoHead, false, streamType, null);
                        beginTracking(false);
                        _playbackPlayingAdBreak = false;
                    } else {
                        // In ad mode this recomputes the elapsed ad time; in content mode it
                        // refreshes the VOD playhead and the close-to-end flag.
                        setPlayhead(videoHead, _playbackPlayingAdBreak, streamType, null);
                        setNielsenPlayheadPosition(_playbackPlayingAdBreak);
                    }
                }
            }
            return null;
        }
    };

    private ICallback _cmdHeartbeatPluginError = new ICallback() {
        @Override
        public Object call(Object param) {
            // Only the first error is handled; later ones are ignored while _errorInfo is set.
            if (_errorInfo != null) {
                // ignore if we are already in an error state.
                return null;
            }

            // End tracking if we are started
            if (_nielsenAppSDK != null && _configLoaded && _nielsenStarted) {
                // Tracking ends only if it began with an SDK after the config loaded.
                endTracking(true);
            }

            _errorInfo = new ErrorInfo("Internal error", "HeartbeatPlugin is in ERROR state.");
            // Other plugins learn of the error through the ERROR event, and the delegate is told
            // directly.
            _trigger(ERROR, _errorInfo);

            if (_delegate != null) {
                _delegate.onError(_errorInfo);
            }
            return null;
        }
    };



    //--------------------------------------------------------------------------------------------//

    ////////////////////////////////////////////////////////////////
    //-------------------------- AppSdk -------------------------//
    ///////////////////////////////////////////////////////////////

    /**
     * Queues the supplied Nielsen command.
     */
    private void callNielsenCommand(NielsenCommand command, Object data) {
        // Only queues; nothing reaches the SDK until the queue runs the matching executor. With no
        // queue, the command is dropped.
        _logger.debug(_logTag, "callNielsenCommand() > [" + command + ", " + data + "]");

        switch (command) {
            case PLAY:
                addNielsenCommand(_cmdNielsenPlay, data);
                break;

            case STOP:
                addNielsenCommand(_cmdNielsenStop, data);
                break;

            case END:
                addNielsenCommand(_cmdNielsenEnd, data);
                break;

            case DISABLE_API:
                addNielsenCommand(_cmdNielsenDisableApi, data);
                break;

            case SET_PLAYHEAD:
                addNielsenCommand(_cmdNielsenSetPlayhead, data);
                break;

            case SEND_ID3:
                addNielsenCommand(_cmdNielsenSendID3, data);
                break;

            case LOAD_METADATA:
                addNielsenCommand(_cmdNielsenLoadMetadata, data);
                break;
            case LOAD_OCR_METADATA:
                addNielsenCommand(_cmdNielsenLoadOCRMetadata, data);
                break;
            default:
                break;
        }
    }

    /**
     * Each executor re-checks the shared SDK when it runs, because the queue may run it after an
     * unload has closed and cleared the SDK.
     */
    private ICallback _cmdNielsenPlay = new ICallback() {
        @Override
        public Object call(Object data) {
            if (_nielsenAppSDK != null && _nielsenAppSDK.isValid()) {
                // The data is the JSON channel info built in beginTracking.
                _nielsenAppSDK.play((String)data);
            }
            return null;
        }
    };

    private ICallback _cmdNielsenStop = new ICallback() {
        @Override
        public Object call(Object data) {
            if (_nielsenAppSDK != null && _nielsenAppSDK.isValid()) {
                _nielsenAppSDK.stop();
            }
            return null;
        }
    };

    /**
     * END carries no data; it is queued from endTracking and from contentCompleteNielsenTracking.
     */
    private ICallback _cmdNielsenEnd = new ICallback() {
        @Override
        public Object call(Object param) {
            if (_nielsenAppSDK != null && _nielsenAppSDK.isValid()) {
                _nielsenAppSDK.end();
            }
            return null;
        }
    };

    /**
     * The data is the JSON string built from the merged map in loadNielsenMetadata.
     */
    private ICallback _cmdNielsenLoadMetadata = new ICallback() {
        @Override
        public Object call(Object data) {
            if (_nielsenAppSDK != null && _nielsenAppSDK.isValid()) {
                _nielsenAppSDK.loadMetadata((String)data);
            }
            return null;
        }
    };


    /**
     * _settings is read when the command runs, so the OCR flag of the settings current at that
     * moment decides.
     */
    private ICallback _cmdNielsenLoadOCRMetadata = new ICallback() {
        @Override
        public Object call(Object data) {
            if (_nielsenAppSDK != null && _nielsenAppSDK.isValid()) {
                if (_settings.isOCRSupported) {
                    // check if data is defined
                    if ((data != null) && (data instanceof String)) {
                        _nielsenAppSDK.loadMetadata((String)data);
                    }
                }
            }
            return null;
        }
    };

    /**
     * setNielsenPlayheadPosition queues the long _playhead boxed as a Long, which this cast
     * expects.
     */
    private ICallback _cmdNielsenSetPlayhead = new ICallback() {
        @Override
        public Object call(Object data) {
            if (_nielsenAppSDK != null && _nielsenAppSDK.isValid()) {
                _nielsenAppSDK.setPlayheadPosition((Long)data);
            }
            return null;
        }
    };

    /**
     * ID3 strings from timed metadata are passed on only when the settings current at run time
     * enable MTVR.
     */
    private ICallback _cmdNielsenSendID3 = new ICallback() {
        @Override
        public Object call(Object data) {
            if (_nielsenAppSDK != null && _nielsenAppSDK.isValid()) {
                if (_settings.isMTVRSupported) {
                    // check if data is defined
                    if ((data != null) && (data instanceof String)) {
                        _nielsenAppSDK.sendID3((String)data);
                    }
                }
            }
            return null;
        }
    };

    /**
     * Receives true from disable and from setupNielsen while the plugin is disabled.
     */
    private ICallback _cmdNielsenDisableApi = new ICallback() {
        @Override
        public Object call(Object data) {
            if (_nielsenAppSDK != null && _nielsenAppSDK.isValid()) {
                _nielsenAppSDK.appDisableApi((Boolean)data);
            }
            return null;
        }
    };

    //--------------------------------------------------------------------------------------------//
}

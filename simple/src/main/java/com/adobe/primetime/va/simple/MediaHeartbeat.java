/*
 * Turns a player's tracking calls into a guarded state machine that drives a set of analytics
 * plugins. Each public track method packs its arguments into a RuleEngineContext and runs one
 * registered rule under a shared lock. The rule's predicates check the State flags and whether the
 * arguments are valid. Its ordered actions then update those flags and call the VideoPlayerPlugin.
 * Starting a session builds a fresh plugin set and Heartbeat, and ending one resets the
 * per-session fields; an enter/exit action pair holds back the first play for a short window so a
 * preroll ad break can be reported before content playback, while inner delegate classes hand the
 * current media, ad, chapter and QoS data back to the plugins on request.
 */
package com.adobe.primetime.va.simple;

import android.content.Context;

import com.adobe.primetime.core.ICallback;
import com.adobe.primetime.core.Logger;
import com.adobe.primetime.core.plugin.IPlugin;
import com.adobe.primetime.va.ErrorInfo;
import com.adobe.primetime.va.Heartbeat;
import com.adobe.primetime.va.HeartbeatConfig;
import com.adobe.primetime.va.HeartbeatDelegate;
import com.adobe.primetime.va.Version;
import com.adobe.primetime.va.plugins.aa.AdobeAnalyticsPlugin;
import com.adobe.primetime.va.plugins.aa.AdobeAnalyticsPluginConfig;
import com.adobe.primetime.va.plugins.aa.AdobeAnalyticsPluginDelegate;
import com.adobe.primetime.va.plugins.ah.AdobeHeartbeatPlugin;
import com.adobe.primetime.va.plugins.ah.AdobeHeartbeatPluginConfig;
import com.adobe.primetime.va.plugins.ah.AdobeHeartbeatPluginDelegate;
import com.adobe.primetime.va.plugins.nielsen.AdobeNielsenAPI;
import com.adobe.primetime.va.plugins.nielsen.AdobeNielsenPlugin;
import com.adobe.primetime.va.plugins.nielsen.AdobeNielsenPluginConfig;
import com.adobe.primetime.va.plugins.nielsen.AdobeNielsenPluginDelegate;
import com.adobe.primetime.va.plugins.videoplayer.AdBreakInfo;
import com.adobe.primetime.va.plugins.videoplayer.AdInfo;
import com.adobe.primetime.va.plugins.videoplayer.ChapterInfo;
import com.adobe.primetime.va.plugins.videoplayer.QoSInfo;
import com.adobe.primetime.va.plugins.videoplayer.VideoInfo;
import com.adobe.primetime.va.plugins.videoplayer.VideoPlayerPlugin;
import com.adobe.primetime.va.plugins.videoplayer.VideoPlayerPluginConfig;
import com.adobe.primetime.va.plugins.videoplayer.VideoPlayerPluginDelegate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Use this HeartBeat class to track audio and video use in your Analytics reports.
 *
 */
public class MediaHeartbeat {

    // Prevents multi-threaded modification of state variables.
    private final Object _lock;

    /**
     * Supplies playhead and QoS data whenever the video player plugin asks for them; it is
     * required, so the constructor rejects null.
     */
    private MediaHeartbeatDelegate _delegate;
    /**
     * Holds player name, channel, tracking server, ssl flag, app version, ovp and the Nielsen key,
     * all read again each time a session's plugins are configured.
     */
    private MediaHeartbeatConfig _config;
    /**
     * Copied from the config once in the constructor; it switches the logger on or off and gates
     * the logging in onDelegateError.
     */
    private Boolean _debugLogging = false;
    /**
     * One flag per State; a state absent from the map reads as false in _isInState, so replacing
     * the map in _resetStates clears every flag at once.
     */
    private HashMap<State, Boolean> _mediaState;

    /**
     * Maps each Rule id to its predicates and actions; built once by _setupRules and reused for
     * every session of this instance.
     */
    private RuleEngine _ruleEngine;
    private Logger _logger;
    /**
     * Simple class name, used as the log tag for messages from this class.
     */
    private String _logTag;

    /**
     * Runs the deferred play; its pending tasks are cleared in _resetStates, so a play scheduled
     * in one session cannot fire into the next.
     */
    private TaskScheduler _taskScheduler;
    /**
     * Info objects returned by the video player plugin delegate; each is built from the matching
     * MediaObject on start and set back to null on complete, skip or reset.
     */
    private VideoInfo _videoInfo;
    private AdBreakInfo _adBreakInfo;
    private AdInfo _adInfo;
    private ChapterInfo _chapterInfo;
    /**
     * Plugins and Heartbeat are recreated by _cmdConfigure on each session start and set to null
     * by _resetStates.
     */
    private AdobeAnalyticsPlugin _aaPlugin;
    private AdobeHeartbeatPlugin _ahPlugin;
    private VideoPlayerPlugin _playerPlugin;
    private Heartbeat _heartbeat;
    /**
     * The MediaObjects last accepted for the session, ad, ad break and chapter; the _isDifferent
     * predicates compare new starts against them and the Nielsen delegate reads its metadata from
     * them.
     */
    private MediaObject _currentMediaObject;
    private MediaObject _currentAdObject;
    private MediaObject _currentAdBreakObject;
    private MediaObject _currentChapterObject;
    /**
     * Set when tracking is disabled remotely; _resetStates leaves it untouched, so it survives
     * session end and makes every later trackSessionStart on this instance fail.
     */
    private boolean _mediaHeartbeatDisabled;

    /**
     * While true, the enter action may hold back the first play; it turns false once a pending
     * play fires or the wait is ended by a pause, an ad break or a non-positive configured wait.
     */
    private boolean _prerollWaitEnabled;
    /**
     * Milliseconds to hold back the first play; reset to CONST_PREROLL_WAIT_TIME and possibly
     * replaced for the session by a Long under PrerollTrackingWaitingTime.
     */
    private long _prerollWaitTime;
    /**
     * True once the first trackPlay has been held back, which switches the enter action over to
     * handling calls that arrive while that play is pending.
     */
    private boolean _playReceived;
    /**
     * Handle of the scheduled deferred play, kept so a pause, ad break, seek start or buffer start
     * can cancel it.
     */
    private Object _playTaskHandle;
    /**
     * Set when an ad break arrives while a play is pending; the exit action then sends that play
     * after the next AdStart.
     */
    private boolean _playAfterAdStart;
    /**
     * Created only when the config carries a Nielsen key; otherwise it stays null and
     * nielsenLoadMetadata declines to forward.
     */
    private AdobeNielsenPlugin _nielsenPlugin;

    /**
     * Keys under which the public methods store their arguments in a RuleEngineContext; predicates
     * and actions read the same keys back.
     */
    private String KEY_MEDIA_OBJECT = "key_media_object";
    private String KEY_ADBREAK_OBJECT = "key_adbreak_object";
    private String KEY_AD_OBJECT = "key_ad_object";
    private String KEY_CHAPTER_OBJECT = "key_chapter_object";
    private String KEY_TIMED_METADATA_OBJECT = "key_timed_metadata_object";
    private String KEY_CUSTOM_METADATA = "key_custom_metadata";
    private String KEY_ERROR_ID = "key_error_id";
    /**
     * Key inside a timed metadata MediaObject whose value must be a String for the update to pass
     * validation.
     */
    private String MEDIAINFO_KEY_TIMEDMETADATA = "timedMetadata";


    /**
     * Key read from the current media object; a non-empty value sets __isPrimetime on the
     * heartbeat plugin config and is passed as __psdkVersion.
     */
    private static final String AdobeMediaHeartbeatPrimetimeTVSDKVersionKey = "a.__pttvsdkVersion";
    /**
     * Added to content metadata with the media type, and removed from ad and chapter metadata.
     */
    private static final String AdobeMediaTypeContextDataKey = "a.media.streamType";
    /**
     * Default preroll wait in milliseconds, restored on every reset.
     */
    private static final long CONST_PREROLL_WAIT_TIME = 250;

    /**
     * FPlayPause records that at least one play or pause has been sent, whereas PlayPause is true
     * while playing and false while paused.
     */
    private enum State {
        Session,
        Media,
        AdBreak,
        Ad,
        Chapter,
        PlayPause,
        Buffer,
        Seek,
        FPlayPause
    }

    /**
     * Each value maps one to one onto a Rule id in trackEvent.
     */
    public enum Event {
        AdBreakStart,
        AdBreakComplete,
        AdStart,
        AdComplete,
        AdSkip,
        ChapterStart,
        ChapterComplete,
        ChapterSkip,
        SeekStart,
        SeekComplete,
        BufferStart,
        BufferComplete,
        BitrateChange,
        TimedMetadataUpdate
    };

    /**
     * Chooses video or audio when creating a media object; the factory without this argument uses
     * Video.
     */
    public enum MediaType {
        Video,
        Audio
    }

    /**
     * Collection of constants defining media stream types.
     * These constants are used to define the streamType parameter of the method {@link #createMediaObject(String, String, Double, String)}.
     */
    public final static class StreamType {
        public final static String VOD      = "vod";
        public final static String LIVE     = "live";
        public final static String LINEAR   = "linear";
        public final static String PODCAST  = "podcast";
        public final static String AUDIOBOOK  = "audiobook";
        public final static String AOD  = "aod";
    }

    /**
     * Collection of constants defining keys set on MediaObject for the video, ad, ad-break, chapter data, etc...
     */
    public final static class MediaObjectKey {
        // Details of the Video (MediaInfo). See VideoMetadataKeys for custom metadata keys related to MediaObject.
        public final static String StandardVideoMetadata   = "media_standard_content_metadata";
        /**
         * Same string as StandardVideoMetadata, so both constants reach the same entry;
         * VideoResumed and MediaResumed below are aliases in the same way.
         */
        public final static String StandardMediaMetadata   = "media_standard_content_metadata";
        public final static String VideoResumed            = "resumed";
        public final static String MediaResumed            = "resumed";
        // Enables granular tracking for an ad.
        private final static String GranularAdTracking      = "granular_ad_tracking";
        /**
         * A Long under this key replaces the preroll wait for the session; zero or a negative
         * value turns the wait off.
         */
        public final static String PrerollTrackingWaitingTime      = "preroll_tracking_waiting_time";

        // Details of the Ad (AdInfo). See AdMetadataKeys for custom metadata keys related to AdObject.
        public final static String StandardAdMetadata      = "media_standard_ad_metadata";
        /**
         * Keys under which the Nielsen delegate looks up content, ad and channel maps on the
         * current media and ad objects.
         */
        public static String NielsenContentMetadata = "media_nielsen_content_metadata";
        public static String NielsenAdMetadata = "media_nielsen_ad_metadata";
        public static String NielsenChannelMetadata = "media_nielsen_channel_metadata";
    }

    /**
     * Keys read from the Nielsen content map; validateNielsenContentMetadata logs an error when
     * CLIENT_ID or ASSET_ID is missing and a warning for several others.
     */
    public static final class NielsenContentMetadataKeys {
        public static final String CLIENT_ID = "clientid";
        public static final String VCID = "vcid";
        public static final String TYPE = "type";
        public static final String ASSET_ID = "assetid";
        public static final String IS_FULL_EPISODE = "isfullepisode";
        public static final String PROGRAM = "program";
        public static final String TITLE = "title";
        public static final String LENGTH = "length";
        public static final String SEG_A = "segA";
        public static final String SEG_B = "segB";
        public static final String SEG_C = "segC";
        public static final String CROSS_REFERENCE_ID_1 = "crossId1";
        public static final String CROSS_REFERENCE_ID_2 = "crossId2";
        public static final String AIR_DATE = "airdate";
        public static final String AD_LOAD_TYPE = "adloadtype";
        public static final String ADS_INCLUDED = "hasAds";
    }

    /**
     * The only key checked in the Nielsen channel map; its absence is logged as an error.
     */
    public static final class NielsenChannelMetadataKeys {
        public static final String CHANNEL_NAME = "channelName";
    }

    /**
     * In the Nielsen ad map, a missing ASSET_ID is logged as an error and a missing TYPE as a
     * warning; LENGTH is not checked.
     */
    public static final class NielsenAdMetadataKeys {
        public static final String TYPE = "type";
        public static final String ASSET_ID = "assetid";
        public static final String LENGTH = "length";
    }

    /**
     * Collection of constants defining keys set on HashMap for the video custom metadata.
     * Use these strings if you wish to add custom metadata related to the MediaObject.
     */
    public final static class VideoMetadataKeys {
        /**
         * Custom content metadata keys; callers put them in the context data map given to
         * trackSessionStart, where they survive pruning only as non-empty String keys with String
         * values.
         */
        public final static String SHOW                     = "a.media.show";
        public final static String SEASON                   = "a.media.season";
        public final static String EPISODE                  = "a.media.episode";
        public final static String ASSET_ID                 = "a.media.asset";
        public final static String GENRE                    = "a.media.genre";
        public final static String FIRST_AIR_DATE           = "a.media.airDate";
        public final static String FIRST_DIGITAL_DATE       = "a.media.digitalDate";
        public final static String RATING                   = "a.media.rating";
        public final static String ORIGINATOR               = "a.media.originator";
        public final static String NETWORK                  = "a.media.network";
        public final static String SHOW_TYPE                = "a.media.type";
        public final static String AD_LOAD                  = "a.media.adLoad";
        public final static String MVPD                     = "a.media.pass.mvpd";
        public final static String AUTHORIZED               = "a.media.pass.auth";
        public final static String DAY_PART                 = "a.media.dayPart";
        public final static String FEED                     = "a.media.feed";
        public final static String STREAM_FORMAT            = "a.media.format";
    }

    /**
     * Collection of constants defining keys set on HashMap for the audio custom metadata.
     */
    public final static class AudioMetadataKeys {
        /**
         * Audio counterparts of the content keys, passed the same way through trackSessionStart
         * context data.
         */
        public final static String ARTIST = "a.media.artist";
        public final static String ALBUM = "a.media.album";
        public final static String LABEL = "a.media.label";
        public final static String AUTHOR = "a.media.author";
        public final static String STATION = "a.media.station";
        public final static String PUBLISHER = "a.media.publisher";
    }
    /**
     * Collection of constants defining keys set on HashMap for the ad custom metadata.
     * Use these strings if you wish to add custom metadata related to the AdObject.
     */
    public final static class AdMetadataKeys {
        /**
         * Ad keys for the context data map of trackEvent(AdStart); they are merged with the ad's
         * standard metadata in _cmdAdStart.
         */
        public final static String ADVERTISER              = "a.media.ad.advertiser";
        public final static String CAMPAIGN_ID             = "a.media.ad.campaign";
        public final static String CREATIVE_ID             = "a.media.ad.creative";
        public final static String PLACEMENT_ID            = "a.media.ad.placement";
        public final static String SITE_ID                 = "a.media.ad.site";
        public final static String CREATIVE_URL            = "a.media.ad.creativeURL";
    }

    /* ++++++++++++++++++++++++++++++++++ Public Factory Methods ++++++++++++++++++++++++++++++++++ */

    /**
     * Creates an instance of MediaObject.
     * @param name the name of the video
     * @param mediaId
     * An identifier for your media object.
     * @param length
     * the total length (in seconds) of the media stream.
     * @param streamType
     * A string representing the type of stream being played. Use StreamType constants.
     * @return a MediaObject instance containing the supplied details.
     *
     * @see StreamType
     */
    public static MediaObject createMediaObject(String name, String mediaId, Double length, String streamType) {
        // Uses Video as the media type.
        return MediaObject.mediaInfoForVideo(name, mediaId, length, streamType, MediaType.Video);
    }

    /**
     * Same as the form above, but with the MediaType chosen by the caller instead of Video.
     */
    public static MediaObject createMediaObject(String name, String mediaId, Double length, String streamType, MediaType mediaType) {
        return MediaObject.mediaInfoForVideo(name, mediaId, length, streamType, mediaType);
    }

    /**
     * Creates an instance of MediaObject for an AdBreak.
     * @param name the name of the AdBreak
     * @param position The position of the ad-break in the main media content.
     * @param startTime The offset in seconds where this break appears in the main media content timeline
     *
     */
    public static MediaObject createAdBreakObject(String name, Long position, Double startTime) {
        return MediaObject.mediaInfoForAdBreak(name, position, startTime);
    }

    /**
     * Creates an instance of MediaObject for an Ad.
     * @param name the name of the Ad
     * @param adId
     * An identifier for the ad.
     * @param position
     * The position of the ad within its ad-break.
     * @param length The total length (in seconds) of the ad media stream.
     *
     */
    public static MediaObject createAdObject(String name, String adId, Long position, Double length) {
        return MediaObject.mediaInfoForAd(name, adId, position, length);
    }

    /**
     * Creates an instance of MediaObject for a Chapter.
     * @param name the name of the Chapter
     * @param position
     * The position of this chapter within the collection of chapters of the current video.
     * @param length The total length (in seconds) of the chapter.
     * @param startTime
     * The offset in seconds within the main content where the chapter begins.
     *
     */
    public static MediaObject createChapterObject(String name, Long position, Double length, Double startTime) {
        return MediaObject.mediaInfoForChapter(name, position, length, startTime);
    }

    /**
     * Creates an instance of MediaObject for a QoS.
     * @param bitrate Video playback bitrate of the viewer.
     * @param startupTime Time it took for the media to start playing.
     * @param fps Current FPS of the video streaming.
     * @param droppedFrames Number of frames either dropped or lagging since the last QoS update.
     *
     */
    public static MediaObject createQoSObject(Long bitrate, Double startupTime, Double fps, Long droppedFrames) {
        // The delegate's getQoSObject is expected to return an object made here; the player plugin
        // delegate converts it with createQoSInfo on each request.
        return MediaObject.mediaInfoForQoS(bitrate, startupTime, fps, droppedFrames);
    }

    /**
     * Creates an instance of MediaObject for a Timed Metadata.
     *
     * @param metadata A String
     *
     */
    public static MediaObject createTimedMetadataObject(String metadata) {
        return MediaObject.mediaInfoForTimedMetadata(metadata);
    }

    /* ++++++++++++++++++++++++++++++++++ Public Constructs/Accessors ++++++++++++++++++++++++++++++++++ */

    /**
     * Public Constructor
     * @param delegate A Delegate implementation to handle QoS and VideoPlayerTime.
     * @param config Configuration defining the tracking server, ssl flag and application version.
     */
    public MediaHeartbeat(MediaHeartbeatDelegate delegate, MediaHeartbeatConfig config) {
        // Null arguments raise java.lang.Error rather than an exception, so catch blocks for
        // Exception will not intercept it.
        if (delegate == null) throw new Error("MediaHeartbeatDelegate cannot be NULL");
        if (config == null) throw new Error("MediaHeartbeatConfig cannot be NULL");
        _delegate = delegate;
        _config = config;
        // The lock exists before any rule can run; every _processRule call and the deferred play
        // synchronize on it.
        _lock = new Object();

        _logger = new Logger();
        _logTag = this.getClass().getSimpleName();
        // Debug logging is fixed for this instance; each session's plugins copy the same flag from
        // the config.
        _debugLogging = config.debugLogging;
        if (_debugLogging)
            _logger.enable();
        else
            _logger.disable();

        _ruleEngine = new RuleEngine(_logger);
        // The scheduler must exist before _resetStates, which clears its tasks.
        _taskScheduler = new TaskScheduler(_logger);

        _resetStates();
        // Rules are registered once here; sessions only reset state and never rebuild the rule
        // table.
        _setupRules();
    }

    /**
     * Provides the library version.
     * @return current MediaHeartbeat library version
     */
    public static String version() {
        return Version.getVersion();
    }

    /* ++++++++++++++++++++++++++++++++++ Public Methods ++++++++++++++++++++++++++++++++++ */

    public void trackSessionStart(MediaObject mediaInfo, Map<String, String> contextData) {
        _logger.debug(_logTag, "#trackSessionStart");

        // Only a HashMap is copied; null or any other Map type leaves the custom metadata null.
        // The copy lets _cleanContextData prune entries without touching the caller's map.
        HashMap<String, String> videoContextData = null;
        if (contextData != null && (contextData instanceof HashMap)) {
            videoContextData = new HashMap(contextData);
        }

        RuleEngineContext reContext = RuleEngine.createContext();
        // _isValidMediaObject checks this object before _cmdConfigure and _cmdSessionStart read
        // it.
        reContext.setData(KEY_MEDIA_OBJECT, mediaInfo);
        reContext.setData(KEY_CUSTOM_METADATA, videoContextData);
        // If a session is already open, tracking is disabled, or the argument is not a
        // MediaObject, the predicates reject the call and no state changes.
        _processRule(Rule.SessionStart, reContext);
    }

    public void trackPlay() {
        _logger.debug(_logTag, "#trackPlay");

        RuleEngineContext reContext = RuleEngine.createContext();
        // While the preroll wait is on, the enter action may hold this play back instead of
        // letting it through now.
        _processRule(Rule.Play, reContext);
    }

    public void trackPause() {
        _logger.debug(_logTag, "#trackPause");

        RuleEngineContext reContext = RuleEngine.createContext();
        // A pause while a play is pending cancels that play and ends the preroll wait.
        _processRule(Rule.Pause, reContext);
    }

    public void trackComplete() {
        _logger.debug(_logTag, "#trackComplete");

        RuleEngineContext reContext = RuleEngine.createContext();
        // Closes any open ad, ad break and chapter, then ends the media; the session stays open
        // until trackSessionEnd.
        _processRule(Rule.VideoComplete, reContext);
    }

    public void trackSessionEnd() {
        _logger.debug(_logTag, "#trackSessionEnd");

        RuleEngineContext reContext = RuleEngine.createContext();
        // Works whether or not trackComplete came first; see _cmdHandleMediaComplete.
        _processRule(Rule.SessionEnd, reContext);
    }

    public void trackError(String errorId) {
        _logger.debug(_logTag, "#trackError");

        RuleEngineContext reContext = RuleEngine.createContext();
        // A null or empty id is replaced with a fixed placeholder by _cmdError.
        reContext.setData(KEY_ERROR_ID, errorId);
        _processRule(Rule.Error, reContext);
    }

    public void trackEvent(Event event, MediaObject info, Map<String, String> contextData ) {
        _logger.info(_logTag, "#::trackEvent() - " + event);

        RuleEngineContext reContext = RuleEngine.createContext();

        HashMap<String, String> contextMetadata = null;
        // Copied as in trackSessionStart; only the AdBreakStart, AdStart and ChapterStart branches
        // below use it.
        if (contextData != null && (contextData instanceof HashMap)) {
            contextMetadata = new HashMap(contextData);
        }

        int ruleName;
        switch (event) {
            case AdBreakStart:
                reContext.setData(KEY_ADBREAK_OBJECT, info);
                reContext.setData(KEY_CUSTOM_METADATA, contextMetadata);
                ruleName = Rule.AdBreakStart;
                break;

            case AdBreakComplete:
                ruleName = Rule.AdBreakComplete;
                break;

            case AdStart:
                reContext.setData(KEY_AD_OBJECT, info);
                reContext.setData(KEY_CUSTOM_METADATA, contextMetadata);
                ruleName = Rule.AdStart;
                break;

            case AdComplete:
                ruleName = Rule.AdComplete;
                break;

            case AdSkip:
                ruleName = Rule.AdSkip;
                break;

            case SeekStart:
                ruleName = Rule.SeekStart;
                break;

            case SeekComplete:
                ruleName = Rule.SeekComplete;
                break;

            case ChapterStart:
                reContext.setData(KEY_CHAPTER_OBJECT, info);
                reContext.setData(KEY_CUSTOM_METADATA, contextMetadata);
                ruleName = Rule.ChapterStart;
                break;

            case ChapterComplete:
                ruleName = Rule.ChapterComplete;
                break;

            case ChapterSkip:
                ruleName = Rule.ChapterSkip;
                break;

            case BufferStart:
                ruleName = Rule.BufferStart;
                break;

            case BufferComplete:
                ruleName = Rule.BufferComplete;
                break;

            case BitrateChange:
                ruleName = Rule.BitrateChange;
                break;

            // Timed metadata carries no custom context data; the object itself is checked by
            // _isValidTimedMetadataObject.
            case TimedMetadataUpdate:
                ruleName = Rule.TimedMetadataUpdate;
                reContext.setData(KEY_TIMED_METADATA_OBJECT, info);
                break;

            default:
                _logger.error(_logTag, "Incorrect event name.");
                return;
        }

        // Events without an object, such as AdComplete or SeekStart, ignore both info and
        // contextData.
        _processRule(ruleName, reContext);
    }

    /* ++++++++++++++++++++++++++++++++++ Internal Methods ++++++++++++++++++++++++++++++++++ */

    MediaObject getCurrentMediaObject() {
        // Package-private accessors read by the Nielsen delegate; each returns null outside its
        // start and complete pair and after a reset.
        return _currentMediaObject;
    }

    MediaObject getCurrentAdObject() {
        return _currentAdObject;
    }

    MediaObject getCurrentAdBreakObject() {
        return _currentAdBreakObject;
    }

    MediaObject getCurrentChapterObject() {
        return _currentChapterObject;
    }

    /* ++++++++++++++++++++++++++++++++++ Interface MediaHeartbeatDelegate ++++++++++++++++++++++++++++++++++ */

    /**
     * Delegates methods for getting tracking information.
     */
    public interface MediaHeartbeatDelegate {
        /**
         * Returns most recent player Qos Object
         * @return current QoS object
         */
        MediaObject getQoSObject();

        /**
         * Returns the current playback time in the video (in seconds)
         * @return most recent playhead
         */
        Double getCurrentPlaybackTime();
    }

    /* ++++++++++++++++++++++++++++++++++ Plugins/Delegate Wrapper Classes ++++++++++++++++++++++++++++++++++ */

    private class AdobeMediaAnalyticsPluginDelegate extends AdobeAnalyticsPluginDelegate {
        /**
         * Set to the enclosing instance by configureAdobeAnalyticsPlugin before the plugin is
         * created, so onError has a target.
         */
        MediaHeartbeat _heartbeat;

        public void setHeartbeat(MediaHeartbeat heartbeat) {
            _heartbeat = heartbeat;
        }

        public void onError(ErrorInfo errorInfo) {
            // Plugin errors are only logged, and only when debug logging is on.
            _heartbeat.onDelegateError(errorInfo);
        }
    }

    /**
     * Besides errors, forwards the heartbeat plugin's tracking-disabled signal, which ends any
     * open session and blocks new ones on this instance.
     */
    private class AdobeMediaHeartbeatPluginDelegate extends AdobeHeartbeatPluginDelegate {
        MediaHeartbeat _heartbeat;

        public void setHeartbeat(MediaHeartbeat heartbeat) {
            _heartbeat = heartbeat;
        }

        public void onError(ErrorInfo errorInfo) {
            _heartbeat.onDelegateError(errorInfo);
        }

        public void onTrackingDisabled() {
            // Runs the DisableTracking and SessionEnd rules together under the lock.
            _heartbeat.disableHBTracking();
        }
    }

    /**
     * Forwards Heartbeat errors to onDelegateError, which logs them only in debug mode.
     */
    private class AdobeMediaHeartbeatDelegate extends HeartbeatDelegate {
        MediaHeartbeat _heartbeat;

        public void setHeartbeat(MediaHeartbeat heartbeat) {
            _heartbeat = heartbeat;
        }

        public void onError(ErrorInfo errorInfo) {
            _heartbeat.onDelegateError(errorInfo);
        }
    }

    /**
     * Answers the video player plugin's data requests from the enclosing instance's info fields,
     * so the plugin sees whatever the latest start, complete or reset left there.
     */
    private class AdobeMediaHeartbeatVideoPluginDelegate extends VideoPlayerPluginDelegate {
        MediaHeartbeat _heartbeat;

        public void setHeartbeat(MediaHeartbeat heartbeat) {
            _heartbeat = heartbeat;
        }

        /**
         * Overwrites the stored playhead with the delegate's current time on each call, so every
         * request reports the live position; returns null before session start and after a reset.
         */
        public VideoInfo getVideoInfo() {
            if (_videoInfo != null && _delegate != null) {
                _videoInfo.playhead = _delegate.getCurrentPlaybackTime();
            }

            return _videoInfo;
        }

        public AdBreakInfo getAdBreakInfo() {
            return _adBreakInfo;
        }

        public AdInfo getAdInfo() {
            return _adInfo;
        }

        public ChapterInfo getChapterInfo() {
            return _chapterInfo;
        }

        /**
         * Builds a fresh QoSInfo from the delegate's QoS object on each call, or null when the
         * delegate has none; getQoSObject is called twice when it returns an object.
         */
        public QoSInfo getQoSInfo() {
            return  _delegate != null && _delegate.getQoSObject() != null ? _delegate.getQoSObject().createQoSInfo() : null;
        }
    }

    /* ++++++++++++++++++++++++++++++++++ Private Implementation ++++++++++++++++++++++++++++++++++ */

    private boolean _processRule(int ruleName, RuleEngineContext reContext) {
        // Public calls, the deferred play and remote disabling all reach the engine through here,
        // so one rule's predicates and actions do not interleave with another's.
        synchronized (_lock) {
            return _ruleEngine.processRule(ruleName, reContext);
        }
    }

    private void _resetStates()
    {
        // Cancels a pending deferred play so it cannot fire after the session has ended.
        _taskScheduler.clearTasks();

        // A new map clears every State flag, FPlayPause included; _mediaHeartbeatDisabled is not
        // reset.
        _mediaState = new HashMap();
        _videoInfo = null;
        _adBreakInfo = null;
        _adInfo = null;
        _chapterInfo = null;
        _currentMediaObject = null;
        _currentAdObject = null;
        _currentAdBreakObject = null;
        _currentChapterObject = null;

        // Re-arms the preroll wait for the next session with the 250 ms default.
        _prerollWaitEnabled = true;
        _prerollWaitTime = CONST_PREROLL_WAIT_TIME;
        _playReceived = false;
        _playTaskHandle = null;
        _playAfterAdStart = false;
        // Only the fields are dropped here; the CompleteCallback made at media end keeps its own
        // references and can still unload and destroy them.
        _aaPlugin = null;
        _playerPlugin = null;
        _ahPlugin = null;
        _nielsenPlugin = null;
        _heartbeat = null;
    }

    /**
     * Removes in place each entry whose key is not a non-empty String or whose value is not a
     * String. Example: {show: A, "": x, ep: 3 as an Integer} keeps only show. Keys are collected
     * first and removed in a second loop, since removing while iterating keySet would throw
     * ConcurrentModificationException.
     */
    private void _cleanMap(HashMap map) {
        ArrayList<Object> keysToRemove = new ArrayList<Object>();
        for (Object key : map.keySet()) {
            if (!(key instanceof String) || ((String) key).isEmpty() || (!(map.get(key) instanceof String))) {
                keysToRemove.add(key);
            }
        }

        for (Object key : keysToRemove) {
            map.remove(key);
        }
    }

    /**
     * Merges custom metadata first and standard metadata second, so standard values win on shared
     * keys. Example: custom {genre: drama, show: X} with standard {show: Y} gives {genre: drama,
     * show: Y}. Non-HashMap arguments are ignored, and two nulls give an empty map.
     */
    private HashMap<String, String> _prepareMetadata(Object standardMetadata, Object customMetadata) {
        HashMap<String, String> ret = new HashMap();
        if (customMetadata != null && (customMetadata instanceof HashMap)) {
            ret.putAll((HashMap) customMetadata);
        }
        if (standardMetadata != null && (standardMetadata instanceof HashMap)) {
            // Cleaning happens in place, so the map stored on the MediaObject itself loses its
            // invalid entries; custom metadata was already pruned by _cleanContextData.
            _cleanMap((HashMap) standardMetadata);
            ret.putAll((HashMap) standardMetadata);
        }
        return ret;
    }

    private void _setState(State state, boolean value) {
        _mediaState.put(state, value);
    }

    /**
     * A state never set reads as false instead of failing while unboxing a null.
     */
    private boolean _isInState(State state) {
        if (_mediaState.get(state) != null) {
            return _mediaState.get(state);
        }
        return false;
    }

    /**
     * Uses the error message as the log tag and the details as the logged text.
     */
    private void onDelegateError(ErrorInfo errorInfo) {
        if(_debugLogging){
            _logger.error(errorInfo.getMessage(), "ADBMediaHeartbeat Delegate Error: " + errorInfo.getDetails());
        }
    }

    private void disableHBTracking() {
        // The outer lock keeps both rules together; _processRule then re-enters the same monitor,
        // which Java permits for the owning thread.
        synchronized (_lock)
        {
            RuleEngineContext reContext = RuleEngine.createContext();
            // DisableTracking passes only while tracking is still enabled, so a repeated signal
            // sets the flag once; SessionEnd then acts only if a session is open.
            _processRule(Rule.DisableTracking, reContext);
            _processRule(Rule.SessionEnd, reContext);
        }
    }

    /* ++++++++++++++++++++++++++++++++++ Predicate Methods ++++++++++++++++++++++++++++++++++ */
    /* Any methods used as predicate blocks, here, must take the same params as shown below */

    private IPredicate _isTrackingDisabled = new IPredicate() {
        @Override
        public boolean call(Object data) {
            // Ignores its argument and reads the remote disable flag.
            return _mediaHeartbeatDisabled;
        }
    };

    private IPredicate _isInSession = new IPredicate() {
        @Override
        public boolean call(Object data) {
            // The state predicates receive the call's RuleEngineContext but ignore it, reading
            // only the State map.
            return _isInState(State.Session);
        }
    };

    private IPredicate _isInMedia = new IPredicate() {
        @Override
        public boolean call(Object param) {
            return _isInState(State.Media);
        }
    };

    private IPredicate _isInAd = new IPredicate() {
        @Override
        public boolean call(Object param) {
            return _isInState(State.Ad);
        }
    };

    private IPredicate _isInAdBreak = new IPredicate() {
        @Override
        public boolean call(Object param) {
            return _isInState(State.AdBreak);
        }
    };

    private IPredicate _isInChapter = new IPredicate() {
        @Override
        public boolean call(Object param) {
            return _isInState(State.Chapter);
        }
    };

    private IPredicate _isInPlay = new IPredicate() {
        @Override
        public boolean call(Object param) {
            return _isInState(State.PlayPause);
        }
    };

    private IPredicate _isInPause = new IPredicate() {
        @Override
        public boolean call(Object param) {
            // True whenever not playing, which includes the time before any play or pause.
            return ! _isInState(State.PlayPause);
        }
    };

    private IPredicate _isInBuffer = new IPredicate() {
        @Override
        public boolean call(Object param) {
            return _isInState(State.Buffer);
        }
    };

    private IPredicate _isInSeek = new IPredicate() {
        @Override
        public boolean call(Object param) {
            return _isInState(State.Seek);
        }
    };

    private IPredicate _isValidMediaObject = new IPredicate() {
        @Override
        public boolean call(Object param) {
            // Wrong-typed optional values only produce warnings; the object is still accepted, and
            // _cmdSessionStart skips those values through its own instanceof checks.
            RuleEngineContext reContext = (RuleEngineContext) param;
            if (reContext.getData(KEY_MEDIA_OBJECT) instanceof MediaObject) {
                MediaObject mediaObject = (MediaObject) reContext.getData(KEY_MEDIA_OBJECT);
                if (mediaObject.getValue(MediaObjectKey.MediaResumed) != null && !(mediaObject.getValue(MediaObjectKey.MediaResumed) instanceof Boolean)) {
                    _logger.warn(_logTag, "Ignoring value set for MediaResumed in MediaObject as we expect a valid Boolean value");
                }
                if (mediaObject.getValue(MediaObjectKey.PrerollTrackingWaitingTime) != null && !(mediaObject.getValue(MediaObjectKey.PrerollTrackingWaitingTime) instanceof Long)) {
                    _logger.warn(_logTag, "Ignoring value set for PrerollTrackingWaitingTime in MediaObject as we expect a valid Long value");
                }
                if (mediaObject.getValue(MediaObjectKey.StandardMediaMetadata) != null && !(mediaObject.getValue(MediaObjectKey.StandardMediaMetadata) instanceof HashMap)) {
                    _logger.warn(_logTag, "Ignoring value set for StandardMediaMetadata in MediaObject as we expect a valid HashMap instance");
                }

                return true;
            }

            // Null or non-MediaObject data fails, and the SessionStart rule is rejected with
            // ErrInvalidMediaObject.
            return false;
        }
    };

    private IPredicate _isValidAdBreakObject = new IPredicate() {
        @Override
        public boolean call(Object param) {
            RuleEngineContext reContext = (RuleEngineContext) param;
            return reContext.getData(KEY_ADBREAK_OBJECT) instanceof MediaObject;
        }
    };

    private IPredicate _isDifferentAdBreakObject = new IPredicate() {
        @Override
        public boolean call(Object param) {
            RuleEngineContext reContext = (RuleEngineContext) param;
            // Listed after _isValidAdBreakObject in the AdBreakStart rule; the first break of a
            // session always passes because no current break exists yet.
            MediaObject adBreakObject = (MediaObject) reContext.getData(KEY_ADBREAK_OBJECT);

            // Passing the break that is already open fails with ErrDuplicateAdBreakObject; a
            // different break passes, and the start rule's actions close the open one.
            return _currentAdBreakObject == null ||
                    ! _currentAdBreakObject.isEqual(adBreakObject);
        }
    };

    private IPredicate _isValidAdObject = new IPredicate() {
        @Override
        public boolean call(Object param) {
            RuleEngineContext reContext = (RuleEngineContext) param;

            if (reContext.getData(KEY_AD_OBJECT) instanceof MediaObject)
            {
                MediaObject adObject = (MediaObject) reContext.getData(KEY_AD_OBJECT);

                // As with media objects, a wrong type is only warned about here and is later
                // ignored by _cmdAdStart.
                if (adObject.getValue(MediaObjectKey.GranularAdTracking) != null && !(adObject.getValue(MediaObjectKey.GranularAdTracking) instanceof Boolean)) {
                    _logger.warn(_logTag, "Ignoring value set for GranularAdTracking in AdObject as we expect a valid Boolean value");
                }

                if (adObject.getValue(MediaObjectKey.StandardAdMetadata) != null && !(adObject.getValue(MediaObjectKey.StandardAdMetadata) instanceof HashMap))
                {
                    _logger.warn(_logTag, "Ignoring value set for StandardAdMetadata in MediaObject as we expect a valid HashMap instance");
                }

                return true;
            }

            return false;
        }
    };

    private IPredicate _isDifferentAdObject = new IPredicate() {
        @Override
        public boolean call(Object param) {
            RuleEngineContext reContext = (RuleEngineContext) param;
            MediaObject adObject = (MediaObject) reContext.getData(KEY_AD_OBJECT);

            // Restarting the ad that is already open is rejected; a different ad passes and the
            // AdStart actions report the open one as skipped.
            return _currentAdObject == null ||
                    ! _currentAdObject.isEqual(adObject);
        }
    };

    private IPredicate _isValidChapterObject = new IPredicate() {
        @Override
        public boolean call(Object param) {
            RuleEngineContext reContext = (RuleEngineContext) param;
            return reContext.getData(KEY_CHAPTER_OBJECT) instanceof MediaObject;
        }
    };

    private IPredicate _isDifferentChapterObject = new IPredicate() {
        @Override
        public boolean call(Object param) {
            RuleEngineContext reContext = (RuleEngineContext) param;
            MediaObject chapterObject = (MediaObject) reContext.getData(KEY_CHAPTER_OBJECT);

            // Same duplicate rule as for ads: the open chapter cannot be restarted, but a
            // different one replaces it through _cmdChapterSkip.
            return _currentChapterObject == null ||
                    ! _currentChapterObject.isEqual(chapterObject);
        }
    };

    private IPredicate _isValidTimedMetadataObject = new IPredicate() {
        @Override
        public boolean call(Object param) {
            RuleEngineContext reContext = (RuleEngineContext) param;

            if (reContext.getData(KEY_TIMED_METADATA_OBJECT) instanceof MediaObject)
            {
                MediaObject timedMetadataObject = (MediaObject) reContext.getData(KEY_TIMED_METADATA_OBJECT);
                // The object must carry a String under the timedMetadata key; anything else
                // rejects the update.
                return timedMetadataObject.getValue(MEDIAINFO_KEY_TIMEDMETADATA) instanceof String;
            }

            return false;
        }
    };

    private IPredicate _shouldAllowPlayerStateChange = new IPredicate() {
        @Override
        public boolean call(Object param) {
            // Allows player state calls outside an ad break, or inside one once an ad has started.
            // Example: after AdBreakStart and before AdStart, trackPlay fails with
            // ErrInvalidPlayerState; after AdStart it passes.
            return !_isInState(State.AdBreak) || _isInState(State.Ad);
        }
    };

    /* ++++++++++++++++++++++++++++++++++ Block Methods ++++++++++++++++++++++++++++++++++ */
    /* Any methods used as block blocks, here, must take the same params as shown below */

    private ICallback _cleanContextData = new ICallback() {
        @Override
        public Object call(Object param) {
            // Prunes the context's custom metadata copy in place; the session, ad and chapter
            // start rules list it just before the command that merges that metadata.
            RuleEngineContext reContext = (RuleEngineContext) param;
            if (reContext.getData(KEY_CUSTOM_METADATA) != null &&
                    reContext.getData(KEY_CUSTOM_METADATA) instanceof HashMap) {
                _cleanMap((HashMap) reContext.getData(KEY_CUSTOM_METADATA));
            }
            return null;
        }
    };

    /**
     * Scheduled by the enter action; when it fires, it ends the preroll wait and runs the Play
     * rule again, which the enter action now lets through.
     */
    private ICallback _deferredTrackPlay = new ICallback() {
        @Override
        public Object call(Object param) {
            // Takes the same lock as the public calls because it changes the preroll fields and
            // processes a rule on its own.
            synchronized (_lock)
            {
                // If a pause or ad break already ended the wait, the task does nothing.
                if (!_prerollWaitEnabled) {
                    return null;
                }

                _logger.info(_logTag, "Executing deferred API:trackPlay.");

                // Cleared before processing, so the enter action returns at once for this Play
                // rule and the play goes through.
                _prerollWaitEnabled = false;
                _playTaskHandle = null;
                _processRule(Rule.Play, RuleEngine.createContext());
                return null;
            }
        }
    };

    /**
     * Registered as the engine's enter action, it sees each rule by id and, while the preroll wait
     * is on, decides what happens to the call. Trace with the 250 ms default: trackPlay at 0 ms is
     * held and scheduled; AdBreakStart at 100 ms cancels it and sets _playAfterAdStart, so the
     * play follows the first AdStart; with no ad break, the task sends the play at 250 ms.
     */
    private ICallback _cmdEnterAction = new ICallback() {
        @Override
        public Object call(Object param) {
            final RuleEngineContext reContext = (RuleEngineContext) param;
            final int ruleName = reContext.getRuleName();

            // Once the wait is over, every rule passes through untouched.
            if (!_prerollWaitEnabled) { return null; }

            if (!_playReceived) {
                // No play call has been received yet while waiting for a preroll.
                // The first play is deferred; an AdBreakStart before it ends the preroll wait.
                if (ruleName == Rule.Play) {
                    _logger.info(_logTag, "Deferring API:trackPlay for " + _prerollWaitTime + " ms.");

                    _playReceived = true;
                    _playTaskHandle = _taskScheduler.scheduleTask(_deferredTrackPlay, _prerollWaitTime);
                    // Stops the Play rule for now; the scheduled task sends it later.
                    reContext.stopProcessingAction();
                } else if (ruleName == Rule.AdBreakStart) {
                    _logger.info(_logTag, "Received trackEvent(AdBreakStart) before first trackPlay.");
                    // An ad break before any play ends the wait with nothing pending; the first
                    // play then goes through normally, or the exit action sends one on the first
                    // AdStart.
                    _prerollWaitEnabled = false;
                }
            } else {
                // A play is pending here; other rule ids, such as chapter or bitrate events, leave
                // it alone.
                switch (ruleName) {
                    case Rule.Play:
                        _logger.info(_logTag, "Dropping API:trackPlay as we already have a API:trackPlay scheduled.");
                        // A second trackPlay while one is pending is dropped; the pending one
                        // still fires.
                        reContext.stopProcessingAction();
                        break;

                    case Rule.Pause:
                        _logger.info(_logTag, "Cancelling scheduled API:trackPlay because of API:trackPause call.");

                        _taskScheduler.cancelTask(_playTaskHandle);
                        _playTaskHandle = null;
                        // The pause itself goes through and the held play is never sent, so the
                        // first tracked player state is a pause.
                        _prerollWaitEnabled = false;
                        break;

                    case Rule.AdBreakStart:
                        _logger.info(_logTag, "Received API:trackEvent(AdBreakStart) within " + _prerollWaitTime + " ms after API:trackPlay. We will track this as preroll AdBreak.");

                        // Stop the delayed task of trackPlay and let the AdBreakStart go through.
                        // Play is triggered after the following AdStart is processed.
                        _taskScheduler.cancelTask(_playTaskHandle);

                        _playTaskHandle = null;
                        _prerollWaitEnabled = false;
                        _playAfterAdStart = true;
                        break;

                    case Rule.SeekStart:
                    case Rule.BufferStart:
                        // If we have scheduled a play after delay and we receive a seek/buffer start then we should cancel our play task and
                        // re-schedule it on receiving a buffer complete/seek complete event.
                        _logger.info(_logTag, "Cancelling scheduled API:trackPlay because of SeekStart/BufferStart event");

                        // The wait stays on, so the play rescheduled on completion waits a full
                        // period again.
                        _taskScheduler.cancelTask(_playTaskHandle);
                        _playTaskHandle = null;

                        break;

                    case Rule.SeekComplete:
                    case Rule.BufferComplete:
                        // If we have scheduled a play after delay and we receive a seek/buffer complete then we should re-start our delay timer.
                        _logger.info(_logTag, "Rescheduled API:trackPlay after SeekComplete/BufferComplete event");

                        // Restarts the full wait from now. Example: play at 0 ms, buffer start at
                        // 100 ms and buffer complete at 400 ms give a play at 650 ms with the
                        // default wait.
                        _playTaskHandle = _taskScheduler.scheduleTask(_deferredTrackPlay, _prerollWaitTime);

                        break;

                }
            }

            return null;
        }
    };

    /**
     * Registered as the engine's exit action; it only reacts to AdStart and AdBreakComplete.
     */
    private ICallback _cmdExitAction = new ICallback() {
        @Override
        public Object call(Object param) {
            RuleEngineContext reContext = (RuleEngineContext) param;
            int ruleName = reContext.getRuleName();

            if (_playAfterAdStart) {
                if (ruleName == Rule.AdStart) {
                    // Sends the play held back during the preroll wait once the ad has started, so
                    // playback is reported inside the ad.
                    _cmdPlay.call(reContext);
                    _playAfterAdStart = false;
                } else if (ruleName == Rule.AdBreakComplete) {
                    // If we get AdBreakComplete before AdStart then reset playAfterAdStart to false.
                    _playAfterAdStart = false;
                }
            }

            // Runs after the block above; a play sent there has already set FPlayPause, so no
            // second play follows.
            if (ruleName == Rule.AdStart) {
                if ( ! _isInState(State.FPlayPause)) {
                    // If no Play/Pause event has been tracked yet then act as a Play event.
                    _cmdPlay.call(reContext);
                }
            }

            return null;
        }
    };

    /**
     * First SessionStart action; rebuilds the plugins and Heartbeat from the config. Order
     * matters: the analytics plugin must exist to supply the organization id, and the heartbeat
     * plugin needs that id as its publisher.
     */
    private ICallback _cmdConfigure = new ICallback() {
        @Override
        public Object call(Object param) {
            RuleEngineContext reContext = (RuleEngineContext) param;

            // Clears fields left from any earlier session before a new plugin set is built.
            _resetStates();
            // The heartbeat plugin's Primetime fields are read from the new media object.
            _currentMediaObject = (MediaObject) reContext.getData(KEY_MEDIA_OBJECT);

            ArrayList<IPlugin> plugins = new ArrayList<IPlugin>();

            configureAdobeAnalyticsPlugin(plugins);

            String mcOrgId = null;
            if (_aaPlugin != null && _aaPlugin.getMobileServices() != null) {
                mcOrgId = _aaPlugin.getMobileServices().getMarketingCloudOrgID();
            }

            // Without an organization id the session is abandoned: state is reset, the remaining
            // actions are stopped, and Session stays false, so later calls fail with
            // ErrNotInSession.
            if (mcOrgId == null || mcOrgId.length() == 0) {
                _logger.error(_logTag, "Marketing Cloud Organization ID is not defined in the json config");
                _resetStates();
                reContext.stopProcessingAction();
                return null;
            }

            configureVideoPlayerPlugin(plugins);
            configureAdobeHeartbeatPlugin(plugins, mcOrgId);
            configureOtherPlugins(plugins);
            // Heartbeat is built last because it takes the whole list: analytics, video player,
            // heartbeat and, when configured, Nielsen.
            configureHeartbeat(plugins);

            return null;
        }
    };

    /**
     * Last SessionStart action; it relies on _cmdConfigure having created _aaPlugin and
     * _playerPlugin.
     */
    private ICallback _cmdSessionStart = new ICallback() {
        @Override
        public Object call(Object param) {
            RuleEngineContext reContext = (RuleEngineContext) param;
            MediaObject mediaObject = (MediaObject) reContext.getData(KEY_MEDIA_OBJECT);

            _currentMediaObject = mediaObject;
            _videoInfo = mediaObject.createVideoInfo();
            // A null player name is sent as an empty string; ad break info uses the same default.
            _videoInfo.playerName = _config.playerName != null ? _config.playerName : "";

            if (mediaObject.getValue(MediaObjectKey.MediaResumed) != null && mediaObject.getValue(MediaObjectKey.MediaResumed) instanceof Boolean) {
                _videoInfo.resumed = (Boolean) mediaObject.getValue(MediaObjectKey.MediaResumed);
            }

            if (mediaObject.getValue(MediaObjectKey.PrerollTrackingWaitingTime) != null && mediaObject.getValue(MediaObjectKey.PrerollTrackingWaitingTime) instanceof Long) {
                // Overrides the 250 ms default for this session. Example: 0L or -5L turns the wait
                // off so the first trackPlay is sent at once; 1000L holds it for one second.
                _prerollWaitTime = (Long) mediaObject.getValue(MediaObjectKey.PrerollTrackingWaitingTime);

                if (_prerollWaitTime <= 0) {
                    _prerollWaitEnabled = false;
                }
            }

            Object mediaMetadata = reContext.getData(KEY_CUSTOM_METADATA);
            Object standardMetadata = mediaObject.getValue(MediaObjectKey.StandardVideoMetadata);

            HashMap<String, String> metadata = _prepareMetadata(standardMetadata, mediaMetadata);
            // Put after merging, so the media type replaces any caller value under the same key.
            metadata.put(AdobeMediaTypeContextDataKey, _videoInfo.mediaType);

            _aaPlugin.setVideoMetadata(metadata);

            // Load is reported before session start; both calls need the plugin created by
            // _cmdConfigure.
            _playerPlugin.trackVideoLoad();
            _playerPlugin.trackSessionStart();

            // Session and Media become true only here, once the plugin calls above have run.
            _setState(State.Session, true);
            _setState(State.Media, true);

            return null;
        }
    };

    /**
     * Keeps the Heartbeat and player plugin of the ending media itself, since _resetStates may set
     * the fields to null before the plugin invokes this callback; when invoked, it unloads the
     * video and destroys the Heartbeat.
     */
    private class CompleteCallback implements ICallback
    {
        Heartbeat heartbeat;
        VideoPlayerPlugin playerPlugin;

        CompleteCallback(Heartbeat heartbeat, VideoPlayerPlugin playerPlugin)
        {
            this.heartbeat = heartbeat;
            this.playerPlugin = playerPlugin;
        }

        @Override
        public Object call(Object param) {
            playerPlugin.trackVideoUnload();
            playerPlugin = null;

            heartbeat.destroy();
            heartbeat = null;

            return null;
        }
    }

    /**
     * Shared by VideoComplete and SessionEnd; the complete flag is true only for VideoComplete and
     * false when a session ends early.
     */
    private ICallback _cmdVideoEnd = new ICallback() {
        @Override
        public Object call(Object param) {
            RuleEngineContext reContext = (RuleEngineContext) param;
            boolean complete = reContext.getRuleName() == Rule.VideoComplete;

            // Skips the plugin call when the media has already ended.
            if (_isInState(State.Media)) {
                _playerPlugin.trackComplete(new CompleteCallback(_heartbeat, _playerPlugin), complete);
            }

            _setState(State.Media, false);

            return null;
        }
    };

    private ICallback _cmdHandleMediaComplete = new ICallback() {
        @Override
        public Object call(Object param) {
            RuleEngineContext reContext = (RuleEngineContext) param;

            // First SessionEnd action. When trackComplete already ended the media, it resets state
            // and stops the remaining actions, which have nothing left to close.
            if (!_isInMedia.call(reContext)) {
                // If we received Complete event but now we don't have videoLoad tracked.
                // Let's make sure we call session end and clean up states.
                _logger.info(_logTag, "API:trackComplete has already cleaned up Heartbeat instance.");
                _cmdSessionEnd.call(reContext);
                reContext.stopProcessingAction();
            }

            return null;
        }
    };

    private ICallback _cmdSessionEnd = new ICallback() {
        @Override
        public Object call(Object param) {
            // Ending a session is a full reset; only the remote disable flag carries over.
            _resetStates();

            return null;
        }
    };

    private ICallback _cmdDisableTracking = new ICallback() {
        @Override
        public Object call(Object param) {
            _logger.error(_logTag, "#_cmdDisableTracking: ADBMediaHeartbeat Tracking Disabled Remotely.");
            // Stays true for this instance's lifetime; DisableTracking and SessionStart both check
            // it.
            _mediaHeartbeatDisabled = true;

            return null;
        }
    };

    private ICallback _cmdBufferStart = new ICallback() {
        @Override
        public Object call(Object param) {
            _playerPlugin.trackBufferStart();
            _setState(State.Buffer, true);

            return null;
        }
    };

    private ICallback _cmdBufferComplete = new ICallback() {
        @Override
        public Object call(Object param) {
            // The check lets Play run this action unconditionally; without an open buffer, no
            // buffer complete is sent.
            if (_isInState(State.Buffer)) {
                _playerPlugin.trackBufferComplete();
            }
            _setState(State.Buffer, false);

            return null;
        }
    };

    private ICallback _cmdSeekStart = new ICallback() {
        @Override
        public Object call(Object param) {
            _playerPlugin.trackSeekStart();
            _setState(State.Seek, true);

            return null;
        }
    };

    private ICallback _cmdSeekComplete = new ICallback() {
        @Override
        public Object call(Object param) {
            // As with buffering, Play reuses this action, and it sends nothing unless a seek is
            // open.
            if (_isInState(State.Seek)) {
                _playerPlugin.trackSeekComplete();
            }

            _setState(State.Seek, false);

            return null;
        }
    };

    private ICallback _cmdPlay = new ICallback() {
        @Override
        public Object call(Object param) {
            // Also marks FPlayPause, which the exit action reads to decide whether an AdStart
            // should imply a play.
            _playerPlugin.trackPlay();
            _setState(State.PlayPause, true);
            _setState(State.FPlayPause, true);

            return null;
        }
    };

    private ICallback _cmdPause = new ICallback() {
        @Override
        public Object call(Object param) {
            _playerPlugin.trackPause();
            // A pause also counts as a first play or pause, so a later AdStart sends no automatic
            // play.
            _setState(State.PlayPause, false);
            _setState(State.FPlayPause, true);

            return null;
        }
    };

    private ICallback _cmdAdBreakStart = new ICallback() {
        @Override
        public Object call(Object param) {
            RuleEngineContext reContext = (RuleEngineContext) param;
            // The duplicate check ran before this, and _cmdAdSkip and _cmdAdBreakComplete have
            // already closed any open ad and break.
            MediaObject adBreakObject = (MediaObject) reContext.getData(KEY_ADBREAK_OBJECT);

            _currentAdBreakObject = adBreakObject;
            _adBreakInfo = adBreakObject.createAdBreakInfo();
            _adBreakInfo.playerName = _config.playerName != null ? _config.playerName : "";

            _playerPlugin.trackAdBreakStart();
            _setState(State.AdBreak, true);

            return null;
        }
    };

    private ICallback _cmdAdBreakComplete = new ICallback() {
        @Override
        public Object call(Object data) {
            // Cleared before the state check, so the delegate reports no break whether or not one
            // was open.
            _currentAdBreakObject = null;
            _adBreakInfo = null;

            if (_isInState(State.AdBreak)) {
                _playerPlugin.trackAdBreakComplete();
            }
            _setState(State.AdBreak, false);

            return null;
        }
    };

    private ICallback _cmdAdStart = new ICallback() {
        @Override
        public Object call(Object param) {
            RuleEngineContext reContext = (RuleEngineContext) param;
            MediaObject adObject = (MediaObject) reContext.getData(KEY_AD_OBJECT);

            _currentAdObject = adObject;
            _adInfo = adObject.createAdInfo();

            // Only a Boolean is applied; other types were warned about during validation and leave
            // the info's default.
            if (adObject.getValue(MediaObjectKey.GranularAdTracking) != null && adObject.getValue(MediaObjectKey.GranularAdTracking) instanceof Boolean) {
                _adInfo.granularTracking = (Boolean) adObject.getValue(MediaObjectKey.GranularAdTracking);
            }

            Object adMetadata = reContext.getData(KEY_CUSTOM_METADATA);
            Object standardMetadata = adObject.getValue(MediaObjectKey.StandardAdMetadata);

            HashMap<String, String> metadata = _prepareMetadata(standardMetadata, adMetadata);
            // The stream-type key belongs to content metadata and is removed if custom or standard
            // ad metadata carried it.
            metadata.remove(AdobeMediaTypeContextDataKey);

            _aaPlugin.setAdMetadata(metadata);

            _playerPlugin.trackAdStart();
            _setState(State.Ad, true);

            return null;
        }
    };

    private ICallback _cmdAdComplete = new ICallback() {
        @Override
        public Object call(Object param) {
            _currentAdObject = null;
            _adInfo = null;

            if (_isInState(State.Ad)) {
                _playerPlugin.trackAdComplete();
            }

            _setState(State.Ad, false);

            return null;
        }
    };

    /**
     * Closes an open ad for SessionEnd, VideoComplete, AdBreakStart, AdBreakComplete and AdStart
     * as well as for AdSkip; without an open ad it only clears the fields.
     */
    private ICallback _cmdAdSkip = new ICallback() {
        @Override
        public Object call(Object param) {
            _currentAdObject = null;
            _adInfo = null;

            if (_isInState(State.Ad)) {
                _playerPlugin.trackAdSkip();
            }

            _setState(State.Ad, false);

            return null;
        }
    };

    private ICallback _cmdChapterStart = new ICallback() {
        @Override
        public Object call(Object param) {
            RuleEngineContext reContext = (RuleEngineContext) param;
            MediaObject chapterObject = (MediaObject) reContext.getData(KEY_CHAPTER_OBJECT);

            _currentChapterObject = chapterObject;
            _chapterInfo = chapterObject.createChapterInfo();

            Object chapterMetadata = reContext.getData(KEY_CUSTOM_METADATA);
            // Chapters have no standard metadata, so only the pruned custom map is used.
            HashMap<String, String> metadata = _prepareMetadata(null, chapterMetadata);
            metadata.remove(AdobeMediaTypeContextDataKey);

            _aaPlugin.setChapterMetadata(metadata);

            _playerPlugin.trackChapterStart();
            _setState(State.Chapter, true);

            return null;
        }
    };

    private ICallback _cmdChapterComplete = new ICallback() {
        @Override
        public Object call(Object param) {
            _currentChapterObject = null;
            _chapterInfo = null;

            if (_isInState(State.Chapter)){
                _playerPlugin.trackChapterComplete();
            }

            _setState(State.Chapter, false);

            return null;
        }
    };

    /**
     * Also used by SessionEnd, VideoComplete and ChapterStart to close an open chapter; without
     * one it only clears the fields.
     */
    private ICallback _cmdChapterSkip = new ICallback() {
        @Override
        public Object call(Object param) {
            _currentChapterObject = null;
            _chapterInfo = null;

            if (_isInState(State.Chapter)) {
                _playerPlugin.trackChapterSkip();
            }

            _setState(State.Chapter, false);

            return null;
        }
    };

    private ICallback _cmdError = new ICallback() {
        @Override
        public Object call(Object param) {
            RuleEngineContext reContext = (RuleEngineContext) param;
            String errorId = (String) reContext.getData(KEY_ERROR_ID);
            // Null or empty ids are reported as unknown_error_id.
            if (errorId == null || errorId.isEmpty()) {
                errorId = "unknown_error_id";
            }

            _playerPlugin.trackVideoPlayerError(errorId);

            return null;
        }
    };

    private ICallback _cmdBitrate = new ICallback() {
        @Override
        public Object call(Object param) {
            // No data is passed with the call.
            _playerPlugin.trackBitrateChange();
            return null;
        }
    };

    private ICallback _cmdTimedMetadataUpdate = new ICallback() {
        @Override
        public Object call(Object param) {
            RuleEngineContext reContext = (RuleEngineContext) param;
            MediaObject timedMetadataObject = (MediaObject) reContext.getData(KEY_TIMED_METADATA_OBJECT);

            // The predicate already required a String under the timedMetadata key before this
            // runs.
            String timedMetadata = timedMetadataObject.createTimedMetadata();

            _playerPlugin.trackTimedMetadata(timedMetadata);
            return null;
        }
    };

    /* ++++++++++++++++++++++++++++++++++ Rule Setup Logic ++++++++++++++++++++++++++++++++++ */

    private void _setupRules() {
        // Registered once for all rules, so the preroll logic sees every call by its rule id.
        _ruleEngine.registerEnterExitAction(_cmdEnterAction, _cmdExitAction);

        // SESSION START
        List<Predicate> sessionStartPredicateList = new ArrayList<Predicate>();
        // Each predicate pairs a check with the value it must return and the message used when it
        // does not; here tracking must be enabled, no session open, and the argument a
        // MediaObject.
        sessionStartPredicateList.add(RuleEngine.createPredicate(_isTrackingDisabled, false, ErrorMessage.ErrTrackingDisabled));
        sessionStartPredicateList.add(RuleEngine.createPredicate(_isInSession, false, ErrorMessage.ErrInSession));
        sessionStartPredicateList.add(RuleEngine.createPredicate(_isValidMediaObject, true, ErrorMessage.ErrInvalidMediaObject));

        List<ICallback> sessionStartActionList = new ArrayList<ICallback>();
        // Configure runs first because it resets state, which would otherwise wipe what
        // _cmdSessionStart sets.
        sessionStartActionList.add(_cmdConfigure);
        sessionStartActionList.add(_cleanContextData);
        sessionStartActionList.add(_cmdSessionStart);

        _ruleEngine.registerRule(Rule.SessionStart, "API:trackSessionStart", sessionStartPredicateList, sessionStartActionList);

        // SESSION END
        List<Predicate> sessionEndPredicateList = new ArrayList<Predicate>() ;
        sessionEndPredicateList.add(RuleEngine.createPredicate(_isInSession, true, ErrorMessage.ErrNotInSession));

        List<ICallback> sessionEndActionList = new ArrayList<ICallback>() ;
        // Closes the innermost first: ad, ad break, chapter, then media, then the reset.
        sessionEndActionList.add(_cmdHandleMediaComplete);
        sessionEndActionList.add(_cmdAdSkip);
        sessionEndActionList.add(_cmdAdBreakComplete);
        sessionEndActionList.add(_cmdChapterSkip);
        sessionEndActionList.add(_cmdVideoEnd);
        sessionEndActionList.add(_cmdSessionEnd);

        _ruleEngine.registerRule(Rule.SessionEnd, "API:trackSessionEnd", sessionEndPredicateList, sessionEndActionList);

        // VIDEO COMPLETE
        List<Predicate> videoCompletePredicateList = new ArrayList<Predicate>() ;
        videoCompletePredicateList.add(RuleEngine.createPredicate(_isInSession, true, ErrorMessage.ErrNotInSession));
        videoCompletePredicateList.add(RuleEngine.createPredicate(_isInMedia, true, ErrorMessage.ErrNotInMedia));

        List<ICallback> videoCompleteActionList = new ArrayList<ICallback>();
        // Same closing order as SessionEnd but without the reset, so the session stays open until
        // trackSessionEnd.
        videoCompleteActionList.add(_cmdAdSkip);
        videoCompleteActionList.add(_cmdAdBreakComplete);
        videoCompleteActionList.add(_cmdChapterSkip);
        videoCompleteActionList.add(_cmdVideoEnd);

        _ruleEngine.registerRule(Rule.VideoComplete, "API:trackComplete", videoCompletePredicateList, videoCompleteActionList);

        // DISABLE TRACKING
        // Internal rule; the predicate makes sure tracking is disabled only once.
        List<Predicate> disableTrackingPredicateList = new ArrayList<Predicate>() ;
        // Guards against running the disable action twice.
        disableTrackingPredicateList.add(RuleEngine.createPredicate(_isTrackingDisabled, false, ErrorMessage.ErrTrackingDisabled));

        List<ICallback> disableTrackingActionList = new ArrayList<ICallback>() ;
        disableTrackingActionList.add(_cmdDisableTracking);

        _ruleEngine.registerRule(Rule.DisableTracking, "DisableTracking", disableTrackingPredicateList, disableTrackingActionList);

        // ERROR
        List<Predicate> errorPredicateList = new ArrayList<Predicate>() ;
        errorPredicateList.add(RuleEngine.createPredicate(_isInSession, true, ErrorMessage.ErrNotInSession));
        errorPredicateList.add(RuleEngine.createPredicate(_isInMedia, true, ErrorMessage.ErrNotInMedia));

        List<ICallback> errorActionList = new ArrayList<ICallback>() ;
        errorActionList.add(_cmdError);

        _ruleEngine.registerRule(Rule.Error, "API:trackError", errorPredicateList, errorActionList);

        // PLAY
        List<Predicate> playPredicateList = new ArrayList<Predicate>() ;
        playPredicateList.add(RuleEngine.createPredicate(_isInSession, true, ErrorMessage.ErrNotInSession));
        playPredicateList.add(RuleEngine.createPredicate(_isInMedia, true, ErrorMessage.ErrNotInMedia));
        // Play is rejected inside an ad break until an ad starts; it is allowed during buffering
        // or seeking, which its first two actions close.
        playPredicateList.add(RuleEngine.createPredicate(_shouldAllowPlayerStateChange, true, ErrorMessage.ErrInvalidPlayerState));

        List<ICallback> playActionList = new ArrayList<ICallback>() ;
        playActionList.add(_cmdSeekComplete); // Calling this to make sure we send SeekEnd event in case of seek+play
        playActionList.add(_cmdBufferComplete); // Calling this to make sure we send BufferEnd event in case of buffer+play
        playActionList.add(_cmdPlay);

        _ruleEngine.registerRule(Rule.Play, "API:trackPlay", playPredicateList, playActionList);

        // PAUSE
        List<Predicate> pausePredicateList = new ArrayList<Predicate>() ;
        pausePredicateList.add(RuleEngine.createPredicate(_isInSession, true, ErrorMessage.ErrNotInSession));
        pausePredicateList.add(RuleEngine.createPredicate(_isInMedia, true, ErrorMessage.ErrNotInMedia));
        pausePredicateList.add(RuleEngine.createPredicate(_shouldAllowPlayerStateChange, true, ErrorMessage.ErrInvalidPlayerState));
        // Pause is refused while buffering or seeking, unlike Play, which closes those first.
        pausePredicateList.add(RuleEngine.createPredicate(_isInBuffer, false, ErrorMessage.ErrInBuffer));
        pausePredicateList.add(RuleEngine.createPredicate(_isInSeek, false, ErrorMessage.ErrInSeek));

        List<ICallback> pauseActionList = new ArrayList<ICallback>() ;
        pauseActionList.add(_cmdPause);

        _ruleEngine.registerRule(Rule.Pause, "API:trackPause", pausePredicateList, pauseActionList);

        // BUFFER START
        List<Predicate> bufferStartPredicateList = new ArrayList<Predicate>() ;
        bufferStartPredicateList.add(RuleEngine.createPredicate(_isInSession, true, ErrorMessage.ErrNotInSession));
        bufferStartPredicateList.add(RuleEngine.createPredicate(_isInMedia, true, ErrorMessage.ErrNotInMedia));
        bufferStartPredicateList.add(RuleEngine.createPredicate(_shouldAllowPlayerStateChange, true, ErrorMessage.ErrInvalidPlayerState));
        bufferStartPredicateList.add(RuleEngine.createPredicate(_isInBuffer, false, ErrorMessage.ErrInBuffer));
        bufferStartPredicateList.add(RuleEngine.createPredicate(_isInSeek, false, ErrorMessage.ErrInSeek));

        List<ICallback> bufferStartActionList = new ArrayList<ICallback>() ;
        bufferStartActionList.add(_cmdBufferStart);

        _ruleEngine.registerRule(Rule.BufferStart, "API:trackEvent(BufferStart)", bufferStartPredicateList, bufferStartActionList);

        // BUFFER COMPLETE
        List<Predicate> bufferCompletePredicateList = new ArrayList<Predicate>() ;
        bufferCompletePredicateList.add(RuleEngine.createPredicate(_isInSession, true, ErrorMessage.ErrNotInSession));
        bufferCompletePredicateList.add(RuleEngine.createPredicate(_isInMedia, true, ErrorMessage.ErrNotInMedia));
        bufferCompletePredicateList.add(RuleEngine.createPredicate(_shouldAllowPlayerStateChange, true, ErrorMessage.ErrInvalidPlayerState));
        // BufferComplete needs an open buffer, so a stray complete fails with ErrNotInBuffer.
        bufferCompletePredicateList.add(RuleEngine.createPredicate(_isInBuffer, true, ErrorMessage.ErrNotInBuffer));

        List<ICallback> bufferCompleteActionList = new ArrayList<ICallback>() ;
        bufferCompleteActionList.add(_cmdBufferComplete);

        _ruleEngine.registerRule(Rule.BufferComplete, "API:trackEvent(BufferComplete)", bufferCompletePredicateList, bufferCompleteActionList);

        // SEEK START
        List<Predicate> seekStartPredicateList = new ArrayList<Predicate>() ;
        seekStartPredicateList.add(RuleEngine.createPredicate(_isInSession, true, ErrorMessage.ErrNotInSession));
        seekStartPredicateList.add(RuleEngine.createPredicate(_isInMedia, true, ErrorMessage.ErrNotInMedia));
        seekStartPredicateList.add(RuleEngine.createPredicate(_shouldAllowPlayerStateChange, true, ErrorMessage.ErrInvalidPlayerState));
        seekStartPredicateList.add(RuleEngine.createPredicate(_isInSeek, false, ErrorMessage.ErrInSeek));
        seekStartPredicateList.add(RuleEngine.createPredicate(_isInBuffer, false, ErrorMessage.ErrInBuffer));

        List<ICallback> seekStartActionList = new ArrayList<ICallback>() ;
        seekStartActionList.add(_cmdSeekStart);

        _ruleEngine.registerRule(Rule.SeekStart, "API:trackEvent(SeekStart)", seekStartPredicateList, seekStartActionList);

        // SEEK COMPLETE
        List<Predicate> seekCompletePredicateList = new ArrayList<Predicate>() ;
        seekCompletePredicateList.add(RuleEngine.createPredicate(_isInSession, true, ErrorMessage.ErrNotInSession));
        seekCompletePredicateList.add(RuleEngine.createPredicate(_isInMedia, true, ErrorMessage.ErrNotInMedia));
        seekCompletePredicateList.add(RuleEngine.createPredicate(_shouldAllowPlayerStateChange, true, ErrorMessage.ErrInvalidPlayerState));
        seekCompletePredicateList.add(RuleEngine.createPredicate(_isInSeek, true, ErrorMessage.ErrNotInSeek));

        List<ICallback> seekCompleteActionList = new ArrayList<ICallback>() ;
        seekCompleteActionList.add(_cmdSeekComplete);

        _ruleEngine.registerRule(Rule.SeekComplete, "API:trackEvent(SeekComplete)", seekCompletePredicateList, seekCompleteActionList);

        // AD BREAK START
        List<Predicate> adBreakStartPredicateList = new ArrayList<Predicate>() ;
        adBreakStartPredicateList.add(RuleEngine.createPredicate(_isInSession, true, ErrorMessage.ErrNotInSession));
        adBreakStartPredicateList.add(RuleEngine.createPredicate(_isInMedia, true, ErrorMessage.ErrNotInMedia));
        adBreakStartPredicateList.add(RuleEngine.createPredicate(_isValidAdBreakObject, true, ErrorMessage.ErrInvalidAdBreakObject));
        // A restarted break is rejected here, before its actions could close and reopen it.
        adBreakStartPredicateList.add(RuleEngine.createPredicate(_isDifferentAdBreakObject, true, ErrorMessage.ErrDuplicateAdBreakObject));

        List<ICallback> adBreakStartActionList = new ArrayList<ICallback>() ;
        // A new break closes any open ad and break first. Example: AdBreakStart(B1), AdStart(A1),
        // AdBreakStart(B2) reports A1 skipped and B1 complete before B2 starts.
        adBreakStartActionList.add(_cmdAdSkip);
        adBreakStartActionList.add(_cmdAdBreakComplete);
        adBreakStartActionList.add(_cmdAdBreakStart);

        _ruleEngine.registerRule(Rule.AdBreakStart, "API:trackEvent(AdBreakStart)", adBreakStartPredicateList, adBreakStartActionList);

        // AD BREAK COMPLETE
        List<Predicate> adBreakCompletePredicateList = new ArrayList<Predicate>() ;
        adBreakCompletePredicateList.add(RuleEngine.createPredicate(_isInSession, true, ErrorMessage.ErrNotInSession));
        adBreakCompletePredicateList.add(RuleEngine.createPredicate(_isInMedia, true, ErrorMessage.ErrNotInMedia));
        adBreakCompletePredicateList.add(RuleEngine.createPredicate(_isInAdBreak, true, ErrorMessage.ErrNotInAdBreak));

        List<ICallback> adBreakCompleteActionList = new ArrayList<ICallback>() ;
        // Closing a break with an ad still open reports that ad as skipped.
        adBreakCompleteActionList.add(_cmdAdSkip);
        adBreakCompleteActionList.add(_cmdAdBreakComplete);

        _ruleEngine.registerRule(Rule.AdBreakComplete, "API:trackEvent(AdBreakComplete)", adBreakCompletePredicateList, adBreakCompleteActionList);

        // AD START
        List<Predicate> adStartPredicateList = new ArrayList<Predicate>() ;
        adStartPredicateList.add(RuleEngine.createPredicate(_isInSession, true, ErrorMessage.ErrNotInSession));
        adStartPredicateList.add(RuleEngine.createPredicate(_isInMedia, true, ErrorMessage.ErrNotInMedia));
        adStartPredicateList.add(RuleEngine.createPredicate(_isInAdBreak, true, ErrorMessage.ErrNotInAdBreak));
        adStartPredicateList.add(RuleEngine.createPredicate(_isValidAdObject, true, ErrorMessage.ErrInvalidAdObject));
        adStartPredicateList.add(RuleEngine.createPredicate(_isDifferentAdObject, true, ErrorMessage.ErrDuplicateAdObject));

        List<ICallback> adStartActionList = new ArrayList<ICallback>() ;
        // A second AdStart reports the current ad as skipped before the new one starts.
        adStartActionList.add(_cmdAdSkip);
        adStartActionList.add(_cleanContextData);
        adStartActionList.add(_cmdAdStart);

        _ruleEngine.registerRule(Rule.AdStart, "API:trackEvent(AdStart)", adStartPredicateList, adStartActionList);

        // AD COMPLETE
        List<Predicate> adCompletePredicateList = new ArrayList<Predicate>() ;
        adCompletePredicateList.add(RuleEngine.createPredicate(_isInSession, true, ErrorMessage.ErrNotInSession));
        adCompletePredicateList.add(RuleEngine.createPredicate(_isInMedia, true, ErrorMessage.ErrNotInMedia));
        adCompletePredicateList.add(RuleEngine.createPredicate(_isInAdBreak, true, ErrorMessage.ErrNotInAdBreak));
        adCompletePredicateList.add(RuleEngine.createPredicate(_isInAd, true, ErrorMessage.ErrNotInAd));

        List<ICallback> adCompleteActionList = new ArrayList<ICallback>() ;
        adCompleteActionList.add(_cmdAdComplete);

        _ruleEngine.registerRule(Rule.AdComplete, "API:trackEvent(AdComplete)", adCompletePredicateList, adCompleteActionList);

        // AD SKIP
        List<Predicate> adSkipPredicateList = new ArrayList<Predicate>() ;
        adSkipPredicateList.add(RuleEngine.createPredicate(_isInSession, true, ErrorMessage.ErrNotInSession));
        adSkipPredicateList.add(RuleEngine.createPredicate(_isInMedia, true, ErrorMessage.ErrNotInMedia));
        adSkipPredicateList.add(RuleEngine.createPredicate(_isInAdBreak, true, ErrorMessage.ErrNotInAdBreak));
        adSkipPredicateList.add(RuleEngine.createPredicate(_isInAd, true, ErrorMessage.ErrNotInAd));

        List<ICallback> adSkipActionList = new ArrayList<ICallback> () ;
        adSkipActionList.add(_cmdAdSkip);

        _ruleEngine.registerRule(Rule.AdSkip, "API:trackEvent(AdSkip)", adSkipPredicateList, adSkipActionList);

        // CHAPTER START
        List<Predicate> ChapterStartPredicateList = new ArrayList<Predicate>() ;
        ChapterStartPredicateList.add(RuleEngine.createPredicate(_isInSession, true, ErrorMessage.ErrNotInSession));
        ChapterStartPredicateList.add(RuleEngine.createPredicate(_isInMedia, true, ErrorMessage.ErrNotInMedia));
        ChapterStartPredicateList.add(RuleEngine.createPredicate(_isValidChapterObject, true, ErrorMessage.ErrInvalidChapterObject));
        ChapterStartPredicateList.add(RuleEngine.createPredicate(_isDifferentChapterObject, true, ErrorMessage.ErrDuplicateChapterObject));

        List<ICallback> chapterStartActionList = new ArrayList<ICallback> () ;
        // A new chapter reports any open chapter as skipped first.
        chapterStartActionList.add(_cmdChapterSkip);
        chapterStartActionList.add(_cleanContextData);
        chapterStartActionList.add(_cmdChapterStart);

        _ruleEngine.registerRule(Rule.ChapterStart, "API:trackEvent(ChapterStart)", ChapterStartPredicateList, chapterStartActionList);

        // CHAPTER COMPLETE
        List<Predicate> ChapterCompletePredicateList = new ArrayList<Predicate>() ;
        ChapterCompletePredicateList.add(RuleEngine.createPredicate(_isInSession, true, ErrorMessage.ErrNotInSession));
        ChapterCompletePredicateList.add(RuleEngine.createPredicate(_isInMedia, true, ErrorMessage.ErrNotInMedia));
        ChapterCompletePredicateList.add(RuleEngine.createPredicate(_isInChapter, true, ErrorMessage.ErrNotInChapter));

        List<ICallback> ChapterCompleteActionList = new ArrayList<ICallback> () ;
        ChapterCompleteActionList.add(_cmdChapterComplete);

        _ruleEngine.registerRule(Rule.ChapterComplete, "API:trackEvent(ChapterComplete)", ChapterCompletePredicateList, ChapterCompleteActionList);

        // CHAPTER SKIP
        List<Predicate> chapterSkipPredicateList = new ArrayList<Predicate>() ;
        chapterSkipPredicateList.add(RuleEngine.createPredicate(_isInSession, true, ErrorMessage.ErrNotInSession));
        chapterSkipPredicateList.add(RuleEngine.createPredicate(_isInMedia, true, ErrorMessage.ErrNotInMedia));
        chapterSkipPredicateList.add(RuleEngine.createPredicate(_isInChapter, true, ErrorMessage.ErrNotInChapter));

        List<ICallback> chapterSkipActionList = new ArrayList<ICallback> () ;
        chapterSkipActionList.add(_cmdChapterSkip);

        _ruleEngine.registerRule(Rule.ChapterSkip, "API:trackEvent(ChapterSkip)", chapterSkipPredicateList, chapterSkipActionList);

        // BITRATE CHANGE
        List<Predicate> bitratePredicateList = new ArrayList<Predicate>() ;
        // Bitrate changes are allowed even inside an ad break with no ad, since the player-state
        // predicate is not listed.
        bitratePredicateList.add(RuleEngine.createPredicate(_isInSession, true, ErrorMessage.ErrNotInSession));
        bitratePredicateList.add(RuleEngine.createPredicate(_isInMedia, true, ErrorMessage.ErrNotInMedia));

        List<ICallback> bitrateActionList = new ArrayList<ICallback> () ;
        bitrateActionList.add(_cmdBitrate);

        _ruleEngine.registerRule(Rule.BitrateChange, "API:trackEvent(BitrateChange)", bitratePredicateList, bitrateActionList);

        // TimedMetadata
        List<Predicate> timedMetadataPredicateList = new ArrayList<Predicate>() ;
        timedMetadataPredicateList.add(RuleEngine.createPredicate(_isInSession, true, ErrorMessage.ErrNotInSession));
        timedMetadataPredicateList.add(RuleEngine.createPredicate(_isInMedia, true, ErrorMessage.ErrNotInMedia));
        timedMetadataPredicateList.add(RuleEngine.createPredicate(_isValidTimedMetadataObject, true, ErrorMessage.ErrInvalidTimedMetadataObject));

        List<ICallback> timedMetadataActionList = new ArrayList<ICallback> () ;
        timedMetadataActionList.add(_cmdTimedMetadataUpdate);

        _ruleEngine.registerRule(Rule.TimedMetadataUpdate, "API:trackEvent(TimedMetadataUpdate)", timedMetadataPredicateList, timedMetadataActionList);

    }

    /* ++++++++++++++++++++++++++++++++++ Configure Plugins ++++++++++++++++++++++++++++++++++ */

    private void configureAdobeAnalyticsPlugin(ArrayList<IPlugin> plugins) {
        // The delegate needs this instance before the plugin is built, so plugin errors are routed
        // back here.
        AdobeMediaAnalyticsPluginDelegate aaPluginDelegate = new AdobeMediaAnalyticsPluginDelegate();
        aaPluginDelegate.setHeartbeat(this);

        AdobeAnalyticsPluginConfig aaPluginConfig = new AdobeAnalyticsPluginConfig();
        aaPluginConfig.channel = _config.channel;
        aaPluginConfig.debugLogging = _config.debugLogging;

        _aaPlugin = new AdobeAnalyticsPlugin(aaPluginDelegate);
        _aaPlugin.configure(aaPluginConfig);
        plugins.add(_aaPlugin);
    }

    private void configureAdobeHeartbeatPlugin(ArrayList<IPlugin> plugins, String publisher) {
        AdobeMediaHeartbeatPluginDelegate hbPluginDelegate = new AdobeMediaHeartbeatPluginDelegate();
        hbPluginDelegate.setHeartbeat(this);

        // The organization id from the analytics plugin is passed as the publisher.
        AdobeHeartbeatPluginConfig ahPluginConfig = new AdobeHeartbeatPluginConfig(_config.trackingServer, publisher);
        ahPluginConfig.debugLogging = _config.debugLogging;
        ahPluginConfig.ssl = _config.ssl;
        // A null app version or ovp is sent as an empty string.
        ahPluginConfig.sdk = _config.appVersion != null ? _config.appVersion : "";
        ahPluginConfig.ovp = _config.ovp != null ? _config.ovp : "";

        // Reads the media object set in _cmdConfigure just before, which is why _cmdConfigure
        // assigns _currentMediaObject after its reset.
        String tvsdkVersion = primetimeTVSDKVersion();
        if (tvsdkVersion != null && tvsdkVersion.length() > 0) {
            ahPluginConfig.__isPrimetime = true;
            ahPluginConfig.__psdkVersion = tvsdkVersion;
        }

        _ahPlugin = new AdobeHeartbeatPlugin(hbPluginDelegate);
        _ahPlugin.configure(ahPluginConfig);
        plugins.add(_ahPlugin);
    }

    private void configureVideoPlayerPlugin(ArrayList<IPlugin> plugins) {
        AdobeMediaHeartbeatVideoPluginDelegate vpPluginDelegate = new AdobeMediaHeartbeatVideoPluginDelegate();
        vpPluginDelegate.setHeartbeat(this);

        VideoPlayerPluginConfig playerPluginConfig = new VideoPlayerPluginConfig();
        playerPluginConfig.debugLogging = _config.debugLogging;

        _playerPlugin = new VideoPlayerPlugin(vpPluginDelegate);
        _playerPlugin.configure(playerPluginConfig);
        plugins.add(_playerPlugin);
    }

    /**
     * Adds a Nielsen plugin built from the config key, with a delegate that reads metadata from
     * the current media and ad objects.
     */
    private void configureOtherPlugins(ArrayList<IPlugin> plugins) {
        // the Nielsen plugin is only added when a Nielsen config key is set

        if (_config.nielsenConfigKey == null || _config.nielsenConfigKey.length() <= 0) {
            return;
        }
        //Create AdobeNielsen Plugin configuration
        AdobeNielsenPluginConfig nielsenPluginConfig = new AdobeNielsenPluginConfig();

        nielsenPluginConfig.debugLogging = _config.debugLogging;
        nielsenPluginConfig.configKey = _config.nielsenConfigKey;
        //Create AdobeMediaNielsenPluginDelegate
        AdobeMediaNielsenPluginDelegate nielsenPluginDelegate = new AdobeMediaNielsenPluginDelegate();
        nielsenPluginDelegate.setHeartbeat(this);

        AdobeNielsenPlugin nielsenPlugin = new AdobeNielsenPlugin(nielsenPluginDelegate);
        nielsenPlugin.configure(nielsenPluginConfig);
        _nielsenPlugin = nielsenPlugin;
        plugins.add(nielsenPlugin);
    }

    private void configureHeartbeat(ArrayList<IPlugin> plugins) {
        AdobeMediaHeartbeatDelegate hbDelegate = new AdobeMediaHeartbeatDelegate();
        hbDelegate.setHeartbeat(this);

        HeartbeatConfig hbConfig = new HeartbeatConfig();
        hbConfig.debugLogging = _config.debugLogging;

        // The Heartbeat receives every plugin configured for this session.
        _heartbeat = new Heartbeat(hbDelegate, plugins);
        _heartbeat.configure(hbConfig);
    }

    /**
     * Any non-null value is turned into text with toString; returns null when there is no media
     * object or no value under the key.
     */
    private String primetimeTVSDKVersion() {
        if (_currentMediaObject != null) {
            return _currentMediaObject.getValue(AdobeMediaHeartbeatPrimetimeTVSDKVersionKey) != null
                    ? _currentMediaObject.getValue(AdobeMediaHeartbeatPrimetimeTVSDKVersionKey).toString()
                    : null;
        }
        return null;
    }

    public static void nielsenConfigure(Context context, Map<String, Object> appInfo) {
        // Static pass-throughs to AdobeNielsenAPI that need no instance or session.
        AdobeNielsenAPI.configure(context, appInfo);
    }

    public static String nielsenOptOutURLString() {
        return AdobeNielsenAPI.optOutUrlString();
    }

    public static boolean nielsenUserOptOut(String optOut) {
        return AdobeNielsenAPI.userOptOut(optOut);
    }

    public static void nielsenDisable(boolean disable) {
        AdobeNielsenAPI.disable(disable);
    }

    public void nielsenLoadMetadata(Map<String, Object> metadata) {
        // Only forwards during a session started with a Nielsen key; the same message is logged
        // when metadata is null.
        if (_nielsenPlugin == null || metadata == null) {
            _logger.error(_logTag, "Nielsen plugin is not created.");
            return;
        }
        _nielsenPlugin.loadMetadata(metadata);
    }

    /**
     * Supplies Nielsen metadata from the current media and ad objects on request; each getter
     * returns null when there is no such object or the value is not a Map, and otherwise returns
     * the Map after logging any missing keys.
     */
    private class AdobeMediaNielsenPluginDelegate extends AdobeNielsenPluginDelegate {

        MediaHeartbeat _heartbeat;

        void setHeartbeat(MediaHeartbeat heartbeat) {
            this._heartbeat = heartbeat;
        }

        @Override
        public Map<String, Object> getMetadataInfo() {
            if (_heartbeat == null || _heartbeat.getCurrentMediaObject() == null) {
                return null;
            }
            Object metadata = _heartbeat.getCurrentMediaObject().getValue(MediaObjectKey.NielsenContentMetadata);
            if (metadata != null && metadata instanceof Map) {
                // Validation only logs; the map is returned whatever it lacks.
                validateNielsenContentMetadata((Map<String, Object>) metadata);
                return (Map<String, Object>) metadata;
            }

            return null;
        }

        @Override
        public Map<String, Object> getAdMetadataInfo() {
            if (_heartbeat == null || _heartbeat.getCurrentAdObject() == null) {
                return null;
            }
            Object metadata = _heartbeat.getCurrentAdObject().getValue(MediaObjectKey.NielsenAdMetadata);
            if (metadata != null && metadata instanceof Map) {
                validateNielsenAdMetadata((Map<String, Object>) metadata);
                return (Map<String, Object>) metadata;
            }

            return null;
        }

        @Override
        public Map<String, Object> getChannelInfo() {
            if (_heartbeat == null || _heartbeat.getCurrentMediaObject() == null) {
                return null;
            }
            Object metadata = _heartbeat.getCurrentMediaObject().getValue(MediaObjectKey.NielsenChannelMetadata);
            if (metadata != null && metadata instanceof Map) {
                validateNielsenChannelMetadata((Map<String, Object>) metadata);
                return (Map<String, Object>) metadata;
            }
            return null;
        }
    }


    /**
     * A missing CLIENT_ID or ASSET_ID is logged as an error and the other checked keys as
     * warnings; LENGTH, the segment keys and the cross ids are not checked, and nothing is
     * rejected.
     */
    private void validateNielsenContentMetadata(Map<String, Object> nielsenContentMetadata) {
        if (nielsenContentMetadata.get(MediaHeartbeat.NielsenContentMetadataKeys.CLIENT_ID) == null) {
            _logger.error(_logTag, "#validateNielsenContentMetadata: NielsenContentMetadataKeys.CLIENT_ID is not set");
        }
        if (nielsenContentMetadata.get(MediaHeartbeat.NielsenContentMetadataKeys.ASSET_ID) == null) {
            _logger.error(_logTag, "#validateNielsenContentMetadata: NielsenContentMetadataKeys.ASSET_ID is not set");
        }
        if (nielsenContentMetadata.get(MediaHeartbeat.NielsenContentMetadataKeys.VCID) == null) {
            _logger.warn(_logTag, "#validateNielsenContentMetadata: NielsenContentMetadataKeys.VCID is not set");
        }
        if (nielsenContentMetadata.get(MediaHeartbeat.NielsenContentMetadataKeys.TYPE) == null) {
            _logger.warn(_logTag, "#validateNielsenContentMetadata: NielsenContentMetadataKeys.TYPE is not set");
        }
        if (nielsenContentMetadata.get(MediaHeartbeat.NielsenContentMetadataKeys.IS_FULL_EPISODE) == null) {
            _logger.warn(_logTag, "#validateNielsenContentMetadata: NielsenContentMetadataKeys.IS_FULL_EPISODE is not set");
        }
        if (nielsenContentMetadata.get(MediaHeartbeat.NielsenContentMetadataKeys.PROGRAM) == null) {
            _logger.warn(_logTag, "#validateNielsenContentMetadata: NielsenContentMetadataKeys.PROGRAM is not set");
        }
        if (nielsenContentMetadata.get(MediaHeartbeat.NielsenContentMetadataKeys.TITLE) == null) {
            _logger.warn(_logTag, "#validateNielsenContentMetadata: NielsenContentMetadataKeys.TITLE is not set");
        }
        if (nielsenContentMetadata.get(MediaHeartbeat.NielsenContentMetadataKeys.AIR_DATE) == null) {
            _logger.warn(_logTag, "#validateNielsenContentMetadata: NielsenContentMetadataKeys.AIR_DATE is not set");
        }
        if (nielsenContentMetadata.get(MediaHeartbeat.NielsenContentMetadataKeys.AD_LOAD_TYPE) == null) {
            _logger.warn(_logTag, "#validateNielsenContentMetadata: NielsenContentMetadataKeys.AD_LOAD_TYPE is not set");
        }
    }

    private void validateNielsenChannelMetadata(Map<String, Object> nielsenChannelMetadata) {
        if (nielsenChannelMetadata.get(MediaHeartbeat.NielsenChannelMetadataKeys.CHANNEL_NAME) == null) {
            _logger.error(_logTag, "#validateNielsenChannelMetadata: NielsenChannelMetadataKeys.CHANNEL_NAME is not set");
        }
    }

    private void validateNielsenAdMetadata(Map<String, Object> nielsenAdMetadata) {
        if (nielsenAdMetadata.get(MediaHeartbeat.NielsenAdMetadataKeys.ASSET_ID) == null) {
            _logger.error(_logTag, "#validateNielsenAdMetadata: NielsenAdMetadataKeys.ASSET_ID is not set");
        }
        if (nielsenAdMetadata.get(MediaHeartbeat.NielsenAdMetadataKeys.TYPE) == null) {
            _logger.warn(_logTag, "#validateNielsenAdMetadata: NielsenAdMetadataKeys.TYPE is not set");
        }
    }

    /* ++++++++++++++++++++++++++++++++++ Private Inner Classes ++++++++++++++++++++++++++++++++++ */
    private class Rule {
        /**
         * Rule ids serve as registration keys and are compared in the enter and exit actions;
         * DisableTracking has no public trigger and only runs from disableHBTracking.
         */
        static final int SessionStart = 0;
        static final int SessionEnd = 1;
        static final int VideoComplete = 2;
        static final int Play = 3;
        static final int Pause = 4;
        static final int Error = 5;
        static final int AdBreakStart = 6;
        static final int AdBreakComplete = 7;
        static final int AdStart = 8;
        static final int AdComplete = 9;
        static final int AdSkip = 10;
        static final int ChapterStart = 11;
        static final int ChapterComplete = 12;
        static final int ChapterSkip = 13;
        static final int SeekStart = 14;
        static final int SeekComplete = 15;
        static final int BufferStart = 16;
        static final int BufferComplete = 17;
        static final int BitrateChange = 18;
        static final int TimedMetadataUpdate = 19;
        static final int DisableTracking = 20;
    }

    /**
     * Messages paired with predicates in _setupRules, one per failure case.
     */
    class ErrorMessage {
        static final String ErrNotInSession = "MediaHeartbeat is not in tracking session, call trackSessionStart to begin tracking session.";
        static final String ErrInSession = "MediaHeartbeat is already in tracking session, call trackSessionEnd to end current tracking session.";
        static final String ErrTrackingDisabled = "MediaHeartbeat tracking is disabled for this publisher. Please contact Adobe Representative to enable tracking.";
        static final String ErrNotInMedia = "MediaHeartbeat has completed tracking session, call trackSessionStart to begin a new tracking session.";
        static final String ErrInBuffer = "MediaHeartbeat is already tracking buffer events. We got a duplicate call to trackEvent(MediaHeartbeat.Event.BufferStart).";
        static final String ErrNotInBuffer = "MediaHeartbeat is currently not tracking buffer events, call trackEvent(MediaHeartbeat.Event.BufferStart) before BufferComplete.";
        static final String ErrInSeek = "MediaHeartbeat is already tracking seek events. We got a duplicate call to trackEvent(MediaHeartbeat.Event.SeekStart).";
        static final String ErrNotInSeek = "MediaHeartbeat is currently not tracking seek events, call trackEvent(MediaHeartbeat.Event.SeekStart) before SeekComplete.";
        static final String ErrNotInAdBreak = "MediaHeartbeat is currently not tracking any AdBreak, call trackEvent(MediaHeartbeat.Event.AdBreakStart) to begin tracking AdBreak";
        static final String ErrNotInAd = "MediaHeartbeat is currently not tracking any Ad, call trackEvent(MediaHeartbeat.Event.AdStart) to begin tracking Ad";
        static final String ErrNotInChapter = "MediaHeartbeat is currently not tracking any Chapter, call trackEvent(MediaHeartbeat.Event.ChapterStart) to begin tracking Chapter";
        static final String ErrInvalidMediaObject = "VideoInfo passed into trackSessionStart is invalid.";
        static final String ErrInvalidAdBreakObject = "AdBreakInfo passed into trackEvent(MediaHeartbeat.Event.AdBreakStart) is invalid.";
        static final String ErrDuplicateAdBreakObject = "MediaHeartbeat is currently tracking the AdBreak passed into trackEvent(MediaHeartbeat.Event.AdBreakStart).";
        static final String ErrInvalidAdObject = "AdInfo passed into trackEvent(MediaHeartbeat.Event.AdStart) is invalid.";
        static final String ErrDuplicateAdObject = "MediaHeartbeat is currently tracking the AdBreak passed into trackEvent(MediaHeartbeat.Event.AdStart).";
        static final String ErrInvalidChapterObject = "ChapterInfo passed into trackEvent(MediaHeartbeat.Event.ChapterStart) is invalid.";
        static final String ErrDuplicateChapterObject = "MediaHeartbeat is currently tracking the Chapter passed into trackEvent(MediaHeartbeat.Event.ChapterStart).";
        static final String ErrInvalidTimedMetadataObject = "TimedMetadata passed into trackEvent(MediaHeartbeat.Event.TimedMetadataUpdate) is invalid.";
        static final String ErrInvalidPlayerState = "MediaHeartbeat is tracking an AdBreak but not tracking any Ad and will drop any calls to track player state (Play, Pause, Buffer or Seek) in this state.";

    }
}

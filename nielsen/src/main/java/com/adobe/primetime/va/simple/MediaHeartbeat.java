/*
 * Turns a player's tracking calls into a guarded state machine that drives a set of tracking
 * plugins. Each public track method packs its arguments into a RuleEngineContext under the KEY_
 * constants and passes a rule id to the RuleEngine while holding one lock. Each rule's predicates
 * check the _mediaState flags and the supplied MediaObject, and its ordered list of ICallback
 * commands updates those flags and calls the VideoPlayerPlugin and AdobeAnalyticsPlugin.
 * trackSessionStart must come first, because its configure step builds the plugins and the
 * Heartbeat, and trackSessionEnd resets everything so that a new session can start. An enter
 * action holds back the first play by a preroll wait, so an ad break that arrives just after it is
 * tracked as preroll, and an exit action starts play when an ad begins before any play or pause.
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
 * MediaHeartbeat instances allow media developers to implement Adobe Media Heartbeat tracking functionality
 * specific to their media playback use case.
 */
public class MediaHeartbeat {

    /**
     * Monitor taken by _processRule around every RuleEngine call, and also held by
     * _deferredTrackPlay while the scheduled play runs. Calls from the app and the deferred play
     * callback therefore cannot interleave their changes to the fields below.
     */
    private final Object _lock;
    /**
     * Holds the rules that _setupRules registers once, from the constructor. The rules outlive
     * sessions; only the state fields are reset between sessions.
     */
    private RuleEngine _ruleEngine;
    /**
     * Runs the deferred first play. _resetStates calls clearTasks on it at every configure step
     * and at every session end.
     */
    private TaskScheduler _taskScheduler;
    private Logger _logger;
    private String _logTag;
    /**
     * Created last by configureHeartbeat from the full plugin list. It is handed to
     * CompleteCallback, which destroys it once the media completes.
     */
    private Heartbeat _heartbeat;
    /**
     * The three plugin fields are created per session in _cmdConfigure and set to null by
     * _resetStates. The commands that call them rely on the SessionStart rule having configured
     * them, which the session predicates of every other rule ensure.
     */
    private AdobeAnalyticsPlugin _aaPlugin;
    private VideoPlayerPlugin _playerPlugin;
    private AdobeHeartbeatPlugin _ahPlugin;
    /**
     * Set by the start commands and cleared by the complete and skip commands. The _isDifferent*
     * predicates compare new objects against these, and the Nielsen delegate reads metadata from
     * them.
     */
    private MediaObject _currentMediaObject;
    private MediaObject _currentAdObject;
    private MediaObject _currentAdBreakObject;
    private MediaObject _currentChapterObject;
    /**
     * Asked for the playhead and QoS object each time the video player plugin delegate answers the
     * plugin.
     */
    private MediaHeartbeatDelegate _delegate;
    private MediaHeartbeatConfig _config;
    /**
     * Info objects built from the current MediaObjects. The video player plugin delegate returns
     * them, so null here means nothing of that kind is open.
     */
    private VideoInfo _videoInfo;
    private AdBreakInfo _adBreakInfo;
    private ChapterInfo _chapterInfo;
    private AdInfo _adInfo;
    /**
     * One flag per State. A missing entry reads as false in _isInState, so replacing the whole map
     * in _resetStates clears every flag at once.
     */
    private HashMap<State, Boolean> _mediaState;
    /**
     * True from each reset until the preroll decision is made. It is cleared when the deferred
     * play runs, on a pause or ad break during the wait, on an ad break before any play, or at
     * session start when the wait time is zero or less.
     */
    private boolean _prerollWaitEnabled;
    /**
     * Wait in milliseconds, defaulting to CONST_PREROLL_WAIT_TIME. It can be replaced per session
     * by a Long under MediaObjectKey.PrerollTrackingWaitingTime.
     */
    private long _prerollWaitTime;
    /**
     * Set when the first trackPlay is deferred. It moves _cmdEnterAction into its second switch,
     * which drops later plays instead of scheduling more.
     */
    private boolean _playReceived;
    /**
     * Handle returned by scheduleTask, kept so that a pause, ad break, seek or buffer event can
     * cancel the pending play.
     */
    private Object _playTaskHandle;
    /**
     * Set when an ad break arrives during the preroll wait. The play cancelled then is issued by
     * _cmdExitAction at the next AdStart, or forgotten at AdBreakComplete.
     */
    private boolean _playAfterAdStart;
    /**
     * Created only when the config carries a non-empty nielsenConfigKey. nielsenLoadMetadata needs
     * it to be present.
     */
    private AdobeNielsenPlugin _nielsenPlugin;

    /**
     * Values for the streamType argument of createMediaObject.
     */
    public static final class StreamType {
        public static final String VOD = "vod";
        public static final String LIVE = "live";
        public static final String LINEAR = "linear";
    }

    /**
     * Keys under which the app attaches optional values to MediaObjects. Every reader checks the
     * value's type with instanceof and skips a value of the wrong type; the validity predicates
     * log a warning for it.
     */
    public static final class MediaObjectKey {
        public static final String StandardVideoMetadata = "media_standard_content_metadata";
        public static final String StandardAdMetadata = "media_standard_ad_metadata";
        public static final String VideoResumed = "resumed";
        /**
         * Private, so only this class can read it. A Boolean stored under it sets
         * AdInfo.granularTracking in _cmdAdStart.
         */
        private static final String GranularAdTracking = "granular_ad_tracking";
        /**
         * A Long here replaces the preroll wait, and zero or less turns the wait off. An Integer
         * is ignored, because the check is instanceof Long.
         */
        public static final String PrerollTrackingWaitingTime = "PrerollTrackingWaitingTime";
        /**
         * Maps stored under these keys on the media object or the ad object are handed to the
         * Nielsen plugin by AdobeMediaNielsenPluginDelegate.
         */
        public static String NielsenContentMetadata = "media_nielsen_content_metadata";
        public static String NielsenAdMetadata = "media_nielsen_ad_metadata";
        public static String NielsenChannelMetadata = "media_nielsen_channel_metadata";
    }

    /**
     * validateNielsenContentMetadata logs an error when CLIENT_ID or ASSET_ID is missing and a
     * warning for VCID, TYPE, IS_FULL_EPISODE, PROGRAM, TITLE, AIR_DATE and AD_LOAD_TYPE. It does
     * not check the remaining keys.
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
     * A missing CHANNEL_NAME is logged as an error by validateNielsenChannelMetadata.
     */
    public static final class NielsenChannelMetadataKeys {
        public static final String CHANNEL_NAME = "channelName";
    }

    /**
     * A missing ASSET_ID is logged as an error and a missing TYPE as a warning. LENGTH is not
     * checked.
     */
    public static final class NielsenAdMetadataKeys {
        public static final String TYPE = "type";
        public static final String ASSET_ID = "assetid";
        public static final String LENGTH = "length";
    }

    /**
     * Keys for the HashMap stored under MediaObjectKey.StandardVideoMetadata. _cmdSessionStart
     * cleans that map and merges it over the custom session metadata.
     */
    public static final class VideoMetadataKeys {
        public static final String SHOW = "a.media.show";
        public static final String SEASON = "a.media.season";
        public static final String EPISODE = "a.media.episode";
        public static final String ASSET_ID = "a.media.asset";
        public static final String GENRE = "a.media.genre";
        public static final String FIRST_AIR_DATE = "a.media.airDate";
        public static final String FIRST_DIGITAL_DATE = "a.media.digitalDate";
        public static final String RATING = "a.media.rating";
        public static final String ORIGINATOR = "a.media.originator";
        public static final String NETWORK = "a.media.network";
        public static final String SHOW_TYPE = "a.media.type";
        public static final String AD_LOAD = "a.media.adLoad";
        public static final String MVPD = "a.media.pass.mvpd";
        public static final String AUTHORIZED = "a.media.pass.auth";
        public static final String DAY_PART = "a.media.dayPart";
        public static final String FEED = "a.media.feed";
        public static final String STREAM_FORMAT = "a.media.format";
    }

    /**
     * Keys for the HashMap stored under MediaObjectKey.StandardAdMetadata, which _cmdAdStart
     * merges over the ad's custom metadata.
     */
    public static final class AdMetadataKeys {
        public static final String ADVERTISER = "a.media.ad.advertiser";
        public static final String CAMPAIGN_ID = "a.media.ad.campaign";
        public static final String CREATIVE_ID = "a.media.ad.creative";
        public static final String PLACEMENT_ID = "a.media.ad.placement";
        public static final String SITE_ID = "a.media.ad.site";
        public static final String CREATIVE_URL = "a.media.ad.creativeURL";
    }


    /**
     * Session stays true from session start until trackSessionEnd, while Media turns false at
     * trackComplete. Rules can then refuse events after completion with ErrNotInMedia and still
     * accept the session end. PlayPause is true while playing, and FPlayPause records that any
     * play or pause has been processed in the session.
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
     * Rule ids passed to registerRule and read back through ctx.getRuleName, which the enter and
     * exit actions switch on. The first six come from the dedicated track methods; the other
     * fourteen match the Event constants one to one in trackEvent.
     */
    private class Rule {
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
    }

    /**
     * Each message is paired with a predicate in _setupRules and describes the call order that the
     * predicate found broken.
     */
    class ErrorMessage {
        static final String ErrNotInSession = "MediaHeartbeat is not in tracking session, call trackSessionStart to begin tracking session.";
        static final String ErrInSession = "MediaHeartbeat is already in tracking session, call trackSessionEnd to end current tracking session.";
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
    }

    /**
     * Overwritten from the config in the constructor. It also decides whether onDelegateError logs
     * anything.
     */
    private Boolean _debugLogging = false;

    //Class factory method
    public static MediaObject createMediaObject(String name, String mediaId, Double length, String streamType) {
        // Static factories for the MediaObjects the track methods take. Most validity predicates
        // check only that an argument is a MediaObject, not which factory built it.
        return MediaObject.mediaInfoForVideo(name, mediaId, length, streamType);
    }

    public static MediaObject createAdBreakObject(String name, Long position, Double startTime) {
        return MediaObject.mediaInfoForAdBreak(name, position, startTime);
    }

    public static MediaObject createAdObject(String name, String adId, Long position, Double length) {
        return MediaObject.mediaInfoForAd(name, adId, position, length);
    }

    public static MediaObject createChapterObject(String name, Long position, Double length, Double startTime) {
        return MediaObject.mediaInfoForChapter(name, position, length, startTime);
    }

    /**
     * Objects like this are returned by MediaHeartbeatDelegate.getQoSObject, and the video plugin
     * delegate turns them into QoSInfo.
     */
    public static MediaObject createQoSObject(Long bitrate, Double startupTime, Double fps, Long droppedFrames) {
        return MediaObject.mediaInfoForQoS(bitrate, startupTime, fps, droppedFrames);
    }

    /**
     * _isValidTimedMetadataObject accepts the object built here only when its timedMetadata value
     * is a String.
     */
    public static MediaObject createTimedMetadataObject(String metadata) {
        return MediaObject.mediaInfoForTimedMetadata(metadata);
    }

    public MediaHeartbeat(MediaHeartbeatDelegate delegate,
                          MediaHeartbeatConfig config) {
        // Null arguments throw java.lang.Error, not an Exception, so a catch of Exception does not
        // stop it.
        if (delegate == null) {
            throw new Error("MediaHeartbeatDelegate cannot be NULL");
        }

        if (config == null) {
            throw new Error("MediaHeartbeatConfig cannot be NULL");
        }

        _delegate = delegate;
        _config = config;
        // The lock exists before _processRule can be reached, because rule processing only starts
        // from the public methods after construction.
        _lock = new Object();
        _logger = new Logger();
        _logTag = getClass().getSimpleName();
        _debugLogging = config.debugLogging;

        // Logging for this class and for every plugin follows the single debugLogging flag, which
        // each configure method copies into its plugin config.
        if (_debugLogging == true) {
            _logger.enable();
        } else {
            _logger.disable();
        }

        // The engine and scheduler must exist before the two calls below: _resetStates calls
        // clearTasks on the scheduler, and _setupRules registers into the engine.
        _ruleEngine = new RuleEngine(_logger);
        _taskScheduler = new TaskScheduler(_logger);

        // The predicate and command fields used by _setupRules are instance field initializers, so
        // they are already built when this constructor body runs.
        this._resetStates();
        this._setupRules();
    }

    /**
     * Retrieve the Adobe Media Heartbeat SDK version
     *
     * @return version string
     */
    public static String version() {
        return Version.getVersion();
    }

    /**
     * Queried each time the video player plugin asks for VideoInfo or QoSInfo, so the app must
     * answer with live values at any moment during a session.
     */
    public static interface MediaHeartbeatDelegate {
        /**
         * Returns the current playback position.
         */
        public Double getCurrentPlaybackTime();

        /**
         * Returns the current quality of service information, or null if there is none.
         */
        public MediaObject getQoSObject();
    }

    /**
     * Call trackSessionStart when you wish to inform AdobeMediaHeartbeat that you would like
     * to begin tracking a new Media Heartbeat Session.
     *
     * @param mediaInfo   media object created by the factory method.
     * @param contextData custom metadata for the session.
     */
    public void trackSessionStart(MediaObject mediaInfo, Map<String, String> contextData) {
        _logger.debug(_logTag, "#trackSessionStart");
        HashMap<String, String> videoContextData = null;
        // Only a HashMap is copied; a null map or any other Map type leaves the custom metadata
        // null. The copy is needed because _cleanContextData later removes entries in place, and
        // the caller's map must not change.
        if (contextData != null && contextData instanceof HashMap) {
            //Copy and store for processing
            videoContextData = new HashMap<String, String>(contextData);
        }

        // The SessionStart predicates read KEY_MEDIA_OBJECT. Its actions then configure the
        // plugins, clean the copied metadata and start the session, in that order.
        RuleEngineContext reContext = RuleEngine.createContext();
        reContext.setData(KEY_MEDIA_OBJECT, mediaInfo);
        reContext.setData(KEY_CUSTOM_METADATA, videoContextData);

        // The engine's boolean result is discarded. A call made while a session is already open,
        // or with a non-MediaObject argument, changes nothing.
        _processRule(Rule.SessionStart, reContext);
    }

    /**
     * Call trackPlay when the play event occurs
     */
    public void trackPlay() {
        // The enter action sees this first and may defer this play by the preroll wait or drop it;
        // see _cmdEnterAction.
        _logger.debug(_logTag, "#trackPlay");
        RuleEngineContext reContext = RuleEngine.createContext();
        _processRule(Rule.Play, reContext);
    }

    /**
     * Call trackPause when the pause event occurs
     */
    public void trackPause() {
        // Refused by the Pause rule while a buffer or seek is open. During the preroll wait it
        // also cancels the scheduled first play.
        _logger.debug(_logTag, "#trackPause");
        RuleEngineContext reContext = RuleEngine.createContext();
        _processRule(Rule.Pause, reContext);
    }

    /**
     * Call trackComplete when the media completes playing
     */
    public void trackComplete() {
        // Ends the media but leaves Session true. trackSessionEnd must still follow before a new
        // trackSessionStart is accepted.
        _logger.debug(_logTag, "#trackComplete");
        RuleEngineContext reContext = RuleEngine.createContext();
        _processRule(Rule.VideoComplete, reContext);
    }

    /**
     * Call trackSessionEnd to indicate to AdobeMediaHeartbeat that you are done with
     * the current tracking session, and to close it down.
     */
    public void trackSessionEnd() {
        // Works whether or not trackComplete ran first; _cmdHandleMediaComplete picks the path.
        _logger.debug(_logTag, "#trackSessionEnd");
        RuleEngineContext reContext = RuleEngine.createContext();
        _processRule(Rule.SessionEnd, reContext);
    }

    /**
     * @param errorId identifies the error and is required.
     */
    public void trackError(String errorId) {
        _logger.debug(_logTag, "#trackError");
        RuleEngineContext reContext = RuleEngine.createContext();
        // The id is stored as given; _cmdError substitutes a default for null or empty ids.
        reContext.setData(KEY_ERROR_ID, errorId);
        _processRule(Rule.Error, reContext);
    }

    /**
     * Call trackEvent to inform AdobeMediaHeartbeat that an event has occurred
     *
     * @param event       identifies the event type.
     * @param info        creates respective info like adInfo, adBreakInfo or chapterInfo. This a required
     *                    parameter for AdobeMediaHeartbeat to configure event properly.
     * @param contextData any custom metadata that needs to be associated with this event.
     */
    public void trackEvent(Event event, MediaObject info, Map<String, String> contextData) {
        _logger.info(_logTag, "#::trackEvent() - " + event);
        int ruleName;
        RuleEngineContext reContext = RuleEngine.createContext();
        // Copied like in trackSessionStart, but only AdBreakStart, AdStart and ChapterStart put it
        // into the context. For every other event the metadata is dropped.
        HashMap<String, String> contextMetadata = null;
        if (contextData != null && contextData instanceof HashMap) {
            contextMetadata = new HashMap<String, String>(contextData);
        }

        // A null event throws NullPointerException here, before the default branch is reached.
        switch (event) {
            // Start events carry their MediaObject and metadata. Complete, skip, seek, buffer and
            // bitrate events carry nothing and act on whatever is currently open.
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
            // Carries the MediaObject but no custom metadata.
            case TimedMetadataUpdate:
                ruleName = Rule.TimedMetadataUpdate;
                reContext.setData(KEY_TIMED_METADATA_OBJECT, info);
                break;
            // Every current Event constant has a case above, so this branch only logs and returns
            // without touching any state.
            default:
                _logger.error(_logTag, "Incorrect event name.");
                return;
        }
        _processRule(ruleName, reContext);
    }

    /**
     * Package-level accessors read by AdobeMediaNielsenPluginDelegate to find the Nielsen metadata
     * maps.
     */
    MediaObject getCurrentMediaObject() {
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


    /**
     * setHeartbeat is called right after construction in configureAdobeAnalyticsPlugin, before the
     * delegate reaches the plugin, so onError always has a target.
     */
    private class AdobeMediaAnalyticsPluginDelegate extends AdobeAnalyticsPluginDelegate {
        MediaHeartbeat _heartbeat;

        public void setHeartbeat(MediaHeartbeat heartbeat) {
            this._heartbeat = heartbeat;
        }

        @Override
        public void onError(ErrorInfo info) {
            _heartbeat.onDelegateError(info);
        }
    }

    /**
     * Same forwarding pattern for the heartbeat plugin; its _heartbeat is set in
     * configureAdobeHeartbeatPlugin.
     */
    private class AdobeMediaHeartbeatPluginDelegate extends AdobeHeartbeatPluginDelegate {

        MediaHeartbeat _heartbeat;

        public void setHeartbeat(MediaHeartbeat beat) {
            this._heartbeat = beat;
        }

        @Override
        public void onError(ErrorInfo info) {
            _heartbeat.onDelegateError(info);
        }
    }


    //MediaHeartbeat Plugin  Delegate
    private class AdobeMediaHeartbeatDelegate extends HeartbeatDelegate {

        /**
         * Set in configureHeartbeat. onError forwards Heartbeat errors to onDelegateError.
         */
        MediaHeartbeat _heartbeat;

        public void setHeartbeat(MediaHeartbeat beat) {
            this._heartbeat = beat;
        }

        @Override
        public void onError(ErrorInfo info) {
            _heartbeat.onDelegateError(info);
        }
    }

    //Subclass Video Plugin Delegate
    private class AdobeMediaHeartbeatVideoPluginDelegate extends VideoPlayerPluginDelegate {

        /**
         * Kept for symmetry with the other delegates. The overrides below read the enclosing
         * instance's fields directly.
         */
        MediaHeartbeat _heartbeat;

        public void setHeartbeat(MediaHeartbeat beat) {
            this._heartbeat = beat;
        }

        @Override
        public VideoInfo getVideoInfo() {
            // The playhead is refreshed from the app delegate on every call, so the plugin sees
            // the current position rather than the value at session start. Outside a session
            // _videoInfo is null and null is returned.
            if (_videoInfo != null) {
                if (_delegate != null) {
                    _videoInfo.playhead = _delegate.getCurrentPlaybackTime();
                }
            }
            return _videoInfo;
        }

        @Override
        public AdBreakInfo getAdBreakInfo() {
            // Null between breaks, because _cmdAdBreakComplete clears it.
            return _adBreakInfo;
        }

        @Override
        public AdInfo getAdInfo() {
            // Null between ads, because _cmdAdComplete and _cmdAdSkip clear it.
            return _adInfo;
        }

        @Override
        public ChapterInfo getChapterInfo() {
            return _chapterInfo;
        }

        @Override
        public QoSInfo getQoSInfo() {
            // Returns null when the app delegate is absent or has no QoS object. Otherwise
            // getQoSObject is called a second time to build the QoSInfo.
            if (_delegate == null) {
                return null;
            }
            if (_delegate.getQoSObject() == null) {
                return null;
            }
            return _delegate.getQoSObject().createQoSInfo();
        }
    }

    private boolean _processRule(int ruleName, RuleEngineContext ctx) {
        boolean processResult = true;
        // Every rule passes through here, whether it comes from the app or from the deferred play.
        // Java monitors are reentrant, so _deferredTrackPlay, which already holds _lock, can call
        // this without blocking itself.
        synchronized (this._lock) {
            processResult = _ruleEngine.processRule(ruleName, ctx);
        }
        return processResult;
    }

    /**
     * Context keys written by the public methods and read by the predicates and commands. Writer
     * and reader must use the same field, or the reader gets null and the validity predicate
     * fails.
     */
    private String KEY_MEDIA_OBJECT = "key_media_object";
    private String KEY_ADBREAK_OBJECT = "key_adbreak_object";
    private String KEY_AD_OBJECT = "key_ad_object";
    private String KEY_CHAPTER_OBJECT = "key_chapter_object";
    private String KEY_TIMED_METADATA_OBJECT = "key_timed_metadata_object";
    private String KEY_CUSTOM_METADATA = "key_custom_metadata";
    private String KEY_ERROR_ID = "key_error_id";
    /**
     * Key inside a timed metadata MediaObject; _isValidTimedMetadataObject requires a String under
     * it.
     */
    private String MEDIAINFO_KEY_TIMEDMETADATA = "timedMetadata";

    /**
     * Called from the constructor, at the start of every configure step and again if configuring
     * fails, and at session end. It clears scheduled tasks, all state flags, the current objects
     * and the plugin references. It only drops the Heartbeat reference; destroying it is left to
     * CompleteCallback.
     */
    private void _resetStates() {
        _taskScheduler.clearTasks();
        _mediaState = new HashMap<>();
        _videoInfo = null;
        _adBreakInfo = null;
        _adInfo = null;
        _chapterInfo = null;
        _currentMediaObject = null;
        _currentAdObject = null;
        _currentAdBreakObject = null;
        _currentChapterObject = null;
        // Restores the preroll defaults: wait on, CONST_PREROLL_WAIT_TIME milliseconds, no play
        // received yet.
        _prerollWaitEnabled = true;
        _prerollWaitTime = CONST_PREROLL_WAIT_TIME;
        _playReceived = false;
        _playTaskHandle = null;
        _playAfterAdStart = false;
        _aaPlugin = null;
        _playerPlugin = null;
        _ahPlugin = null;
        _nielsenPlugin = null;
        _heartbeat = null;
    }

    private void _cleanMap(HashMap dictionary) {
        // Removes, in place, every entry whose key is not a non-empty String or whose value is not
        // a String; null keys and values go too. For example {"show":"X", "":"Y", "count":3} keeps
        // only "show". Keys are collected first and removed afterwards, because removing during
        // the keySet loop would throw ConcurrentModificationException.
        ArrayList<Object> keysToRemove = new ArrayList<Object>();
        for (Object key : dictionary.keySet()) {
            if (!(key instanceof String && ((String) key).isEmpty() == false && dictionary.get(key) instanceof String)) {
                keysToRemove.add(key);
            }
        }

        for (Object key : keysToRemove) {
            dictionary.remove(key);
        }
    }

    private void _setState(State state, boolean value) {
        // Flags are only ever set through here; they are cleared all at once by the new map in
        // _resetStates.
        _mediaState.put(state, value);
    }

    private boolean _isInState(State state) {
        // A state never set since the last reset reads as false, so a fresh map means no session,
        // no media and nothing open.
        boolean mState = false;
        if (_mediaState.get(state) != null) {
            mState = _mediaState.get(state);
        }
        return mState;
    }

    //Setting up Predicates

    /**
     * Predicate to check if already in session
     */
    private IPredicate _isInSession = new IPredicate() {
        @Override
        public boolean call(Object data) {
            return _isInState(State.Session);
        }
    };
    //Predicate to check if in tracking session
    private IPredicate _isInMedia = new IPredicate() {
        @Override
        public boolean call(Object data) {
            return _isInState(State.Media);
        }
    };

    //Predicate to check if in Ad
    private IPredicate _isInAd = new IPredicate() {
        @Override
        public boolean call(Object data) {
            return _isInState(State.Ad);
        }
    };

    //Predicate to check if already in AdBreak
    private IPredicate _isInAdBreak = new IPredicate() {
        @Override
        public boolean call(Object data) {
            return _isInState(State.AdBreak);
        }
    };

    //Predicate to check if already in chapter
    private IPredicate _isInChapter = new IPredicate() {
        @Override
        public boolean call(Object data) {
            return _isInState(State.Chapter);
        }
    };

    //In State PlayPause
    private IPredicate _isInPlay = new IPredicate() {
        @Override
        public boolean call(Object data) {
            return _isInState(State.PlayPause);
        }
    };
    //Not in State PlayPause
    private IPredicate _isInPause = new IPredicate() {
        // True whenever PlayPause is false, which includes the time before any play.
        @Override
        public boolean call(Object data) {
            return !_isInState(State.PlayPause);
        }
    };

    //Predicate to check if already in buffer
    private IPredicate _isInBuffer = new IPredicate() {
        @Override
        public boolean call(Object data) {
            return _isInState(State.Buffer);
        }
    };

    //Predicate to check if already Seek
    private IPredicate _isInSeek = new IPredicate() {
        @Override
        public boolean call(Object data) {
            return _isInState(State.Seek);
        }
    };

    //Predicate to check mediainfo is valid

    private IPredicate _isValidMediaObject = new IPredicate() {
        @Override
        public boolean call(Object data) {
            // Fails only when the context holds no MediaObject. Wrongly typed optional values only
            // cause a warning here and are then skipped by the instanceof checks in
            // _cmdSessionStart.
            RuleEngineContext ctx = (RuleEngineContext) data;

            MediaObject mObj = null;

            if (ctx.getData(KEY_MEDIA_OBJECT) instanceof MediaObject) {
                mObj = (MediaObject) ctx.getData(KEY_MEDIA_OBJECT);
            } else {
                return false;
            }
            if ((mObj.getValue(MediaObjectKey.VideoResumed) != null && (mObj.getValue(MediaObjectKey.VideoResumed) instanceof Boolean) == false)) {
                _logger.warn(_logTag, "Ignoring value set for VideoResumed in MediaObject as we expect a valid Boolean value");
            }

            if (mObj.getValue(MediaObjectKey.PrerollTrackingWaitingTime) != null && ((mObj.getValue(MediaObjectKey.PrerollTrackingWaitingTime) instanceof Long) == false)) {
                _logger.warn(_logTag, "Ignoring value set for PrerollTrackingWaitingTime in MediaObject as we expect a valid Long value");
            }

            // Only a HashMap is used; a map of another Map type is warned about and ignored.
            if (mObj.getValue(MediaObjectKey.StandardVideoMetadata) != null && (mObj.getValue(MediaObjectKey.StandardVideoMetadata) instanceof HashMap) == false) {
                _logger.warn(_logTag, "Ignoring value set for StandardVideoMetadata in MediaObject as we expect a valid HashMap instance");
            }
            return true;
        }
    };

    //Predicate ot check AdBreakInfo is valid
    private IPredicate _isValidAdBreakObject = new IPredicate() {
        @Override
        public boolean call(Object data) {
            // Checks only the type; the break's own values are not inspected.
            RuleEngineContext ctx = (RuleEngineContext) data;
            return ctx.getData(KEY_ADBREAK_OBJECT) instanceof MediaObject;
        }
    };

    //Predicate to check if currently same as tracking
    private IPredicate _isDifferentAdBreakObject = new IPredicate() {
        @Override
        public boolean call(Object data) {
            // Refuses a start for the break already being tracked, compared with isEqual; when no
            // break is open, any object passes. The cast relies on the value being a MediaObject,
            // which _isValidAdBreakObject, listed before it in the rule, checks.
            RuleEngineContext ctx = (RuleEngineContext) data;
            MediaObject adBreakInfo = (MediaObject) (ctx.getData(KEY_ADBREAK_OBJECT));

            if (_currentAdBreakObject == null || _currentAdBreakObject.isEqual(adBreakInfo) == false) {
                return true;
            }
            return false;
        }
    };
    //Predicate to check if valid AdInfo
    private IPredicate _isValidAdObject = new IPredicate() {
        @Override
        public boolean call(Object data) {
            // Like _isValidMediaObject, only a non-MediaObject fails. The wrongly typed optional
            // values are skipped later in _cmdAdStart.
            RuleEngineContext ctx = (RuleEngineContext) data;
            MediaObject mObj = null;
            if (ctx.getData(KEY_AD_OBJECT) instanceof MediaObject) {
                mObj = (MediaObject) ctx.getData(KEY_AD_OBJECT);
            } else {
                return false;
            }
            if (mObj.getValue(MediaObjectKey.GranularAdTracking) != null && (mObj.getValue(MediaObjectKey.GranularAdTracking) instanceof Boolean) == false) {
                _logger.warn(_logTag, "Ignoring value set for GranularAdTracking in AdObject as we expect a valid Boolean value");
            }
            if (mObj.getValue(MediaObjectKey.StandardAdMetadata) != null && (mObj.getValue(MediaObjectKey.StandardAdMetadata) instanceof HashMap) == false) {
                _logger.warn(_logTag, "Ignoring value set for StandardAdMetadata in MediaObject as we expect a valid HashMap instance");
            }
            return true;
        }
    };

    //predicate to check AdInfo different or same
    private IPredicate _isDifferentAdObject = new IPredicate() {
        @Override
        public boolean call(Object data) {
            // Same comparison as for ad breaks. Clearing _currentAdObject at complete or skip lets
            // an equal ad start again afterwards.
            RuleEngineContext ctx = (RuleEngineContext) data;

            MediaObject adInfo = (MediaObject) (ctx.getData(KEY_AD_OBJECT));

            if (_currentAdObject == null || _currentAdObject.isEqual(adInfo) == false) {
                return true;
            }
            return false;
        }
    };
    //Predicate to check if valid ChapterInfo object
    private IPredicate _isValidChapterObject = new IPredicate() {
        @Override
        public boolean call(Object data) {
            // Checks only that a MediaObject was supplied.
            RuleEngineContext ctx = (RuleEngineContext) data;
            return ctx.getData(KEY_CHAPTER_OBJECT) instanceof MediaObject;
        }
    };
    /*
    Predicate to check if Chapter object is different/same
     */
    private IPredicate _isDifferentChapterObject = new IPredicate() {
        @Override
        public boolean call(Object data) {
            // Refuses restarting the chapter already open; with no chapter open, any object
            // passes.
            RuleEngineContext ctx = (RuleEngineContext) data;
            MediaObject chapterInfo = (MediaObject) (ctx.getData(KEY_CHAPTER_OBJECT));
            if (_currentChapterObject == null || _currentChapterObject.isEqual(chapterInfo) == false) {
                return true;
            }
            return false;
        }
    };

    /*
    Predicate to check for valid TimedMetadata object
     */
    private IPredicate _isValidTimedMetadataObject = new IPredicate() {
        @Override
        public boolean call(Object data) {
            // Unlike the other validity checks, this one fails instead of warning when the
            // timedMetadata value is missing or not a String.
            RuleEngineContext ctx = (RuleEngineContext) data;
            MediaObject mObj = null;

            if (ctx.getData(KEY_TIMED_METADATA_OBJECT) instanceof MediaObject) {
                mObj = (MediaObject) ctx.getData(KEY_TIMED_METADATA_OBJECT);
            } else {
                return false;
            }
            if ((mObj.getValue(MEDIAINFO_KEY_TIMEDMETADATA) instanceof String) == false) {
                return false;
            }
            return true;
        }
    };

    /*
    Cleans the customerMetadata which will be passed
     */
    private ICallback _cleanContextData = new ICallback() {
        @Override
        public Object call(Object data) {
            // Runs in the SessionStart, AdStart and ChapterStart rules after the predicates and
            // before the command that reads the metadata, so those commands only see
            // String-to-String entries. It works on the copy made by the public method.
            RuleEngineContext ctx = (RuleEngineContext) data;

            if (ctx.getData(KEY_CUSTOM_METADATA) != null && ctx.getData(KEY_CUSTOM_METADATA) instanceof HashMap) {
                //clean the customerMetadata which will be passed
                _cleanMap((HashMap) ctx.getData(KEY_CUSTOM_METADATA));
            }
            return null;
        }
    };
    /*
    Runs the deferred API:trackPlay once the preroll wait time has passed.
     */
    private ICallback _deferredTrackPlay = new ICallback() {
        @Override
        public Object call(Object data) {
            // Runs when the preroll wait expires. If a pause or ad break has already turned the
            // wait off, it does nothing. Otherwise it turns the wait off first, so the enter
            // action lets the replayed Play rule through instead of deferring it again.
            synchronized (_lock) {
                if (_prerollWaitEnabled == false) {
                    return null;
                }
                _logger.info(_logTag, "Executing deferred API:trackPlay.");
                _prerollWaitEnabled = false;
                _playTaskHandle = null;
                _processRule(Rule.Play, RuleEngine.createContext());
            }
            return null;
        }
    };
    //Action run before every rule: handles the preroll wait for the first play
    private ICallback _cmdEnterAction = new ICallback() {
        @Override
        public Object call(Object data) {
            /*
             * Preroll - If API:trackEvent(AdBreakStart) arrives before the first API:trackPlay, or
             * within the preroll wait time after it, the ad break is tracked as preroll.
             */
            RuleEngineContext ctx = (RuleEngineContext) data;
            // The enter action only acts while the preroll wait is on. The first switch handles
            // events before any play; the second handles events during the wait after the first
            // play.
            int ruleName = ctx.getRuleName();

            if (_prerollWaitEnabled) {
                if (_playReceived == false) {
                    switch (ruleName) {
                        // Trace with the default 250 ms: trackPlay at t=0 schedules the deferred
                        // play for t=250 and stops this Play rule, so nothing is tracked yet. An
                        // AdBreakStart at t=100 would cancel it below; otherwise
                        // _deferredTrackPlay replays the rule at t=250.
                        case Rule.Play:
                            _logger.info(_logTag, "Deferring API:trackPlay for " + _prerollWaitTime + " ms.");
                            _playReceived = true;
                            _playTaskHandle = _taskScheduler.scheduleTask(_deferredTrackPlay, _prerollWaitTime);
                            // Keeps the Play rule's own actions from running now; the scheduled
                            // task will run them later.
                            ctx.stopProcessingAction();
                            break;
                        // An ad break before any play already counts as preroll, so the wait is
                        // simply switched off and the break proceeds normally.
                        case Rule.AdBreakStart:
                            _logger.info(_logTag, "Received trackEvent(AdBreakStart) before first trackPlay.");
                            _prerollWaitEnabled = false;
                            break;

                    }
                } else {
                    switch (ruleName) {
                        case Rule.Play:
                            // Repeated plays during the wait are dropped; the single scheduled
                            // play stands for them.
                            _logger.info(_logTag, "Dropping API:trackPlay as we already have a API:trackPlay scheduled.");
                            ctx.stopProcessingAction();
                            break;
                        // A pause ends the wait without replaying the deferred play. The pause
                        // itself continues through its rule, and the next trackPlay is processed
                        // directly.
                        case Rule.Pause:
                            //cancel scheduled play events
                            _logger.info(_logTag, "Cancelling scheduled API:trackPlay because of API:trackPause call.");
                            _taskScheduler.cancelTask(_playTaskHandle);
                            _playTaskHandle = null;
                            _prerollWaitEnabled = false;
                            break;
                        // The cancelled play is remembered in _playAfterAdStart and issued by
                        // _cmdExitAction when the AdStart rule of this break runs.
                        case Rule.AdBreakStart:
                            _logger.info(_logTag, "Received API:trackEvent(AdBreakStart) within " + _prerollWaitTime + " ms after API:trackPlay. We will track this as preroll AdBreak.");
                            //cancel scheduled play events
                            _taskScheduler.cancelTask(_playTaskHandle);
                            _playTaskHandle = null;
                            _prerollWaitEnabled = false;
                            //Play call is invoked after adstart
                            _playAfterAdStart = true;
                            break;
                        // Cancels the pending play but keeps the wait on and _playReceived set, so
                        // the matching complete event below can schedule a fresh wait.
                        case Rule.SeekStart:
                        case Rule.BufferStart:
                            _logger.info(_logTag, "Cancelling scheduled API:trackPlay because of SeekStart/BufferStart event");
                            _taskScheduler.cancelTask(_playTaskHandle);
                            _playTaskHandle = null;
                            break;
                        // Schedules a new full wait from now. For example, a buffer ending at
                        // t=400 moves the play to t=650 with the default 250 ms.
                        case Rule.SeekComplete:
                        case Rule.BufferComplete:
                            _logger.info(_logTag, "Rescheduled API:trackPlay after SeekComplete/BufferComplete event");
                            _playTaskHandle = _taskScheduler.scheduleTask(_deferredTrackPlay, _prerollWaitTime);
                            break;
                    }
                }
            }
            return null;
        }
    };

    private ICallback _cmdExitAction = new ICallback() {
        @Override
        public Object call(Object data) {
            // Two paths start play on AdStart, both by calling _cmdPlay directly without the Play
            // rule's predicates. First, a play cancelled by a preroll break is replayed at the
            // first AdStart and forgotten at AdBreakComplete. Second, any AdStart before the first
            // play or pause in the session starts play, because FPlayPause is still false. The
            // first path sets FPlayPause through _cmdPlay, so the second never fires again for the
            // same AdStart.
            RuleEngineContext ctx = (RuleEngineContext) data;

            int ruleName = ctx.getRuleName();
            if (_playAfterAdStart) {
                if (ruleName == Rule.AdStart) {
                    _cmdPlay.call(ctx);
                    _playAfterAdStart = false;
                } else if (ruleName == Rule.AdBreakComplete) {
                    _playAfterAdStart = false;
                }
            }
            if (ruleName == Rule.AdStart && _isInState(State.FPlayPause) == false) {
                _cmdPlay.call(ctx);
            }
            return null;
        }
    };

    /**
     * Resets the state and creates and configures all plugins and the heartbeat.
     */
    private ICallback _cmdConfigure = new ICallback() {
        public Object call(Object data) {
            // First action of SessionStart. The media object is stored right after the reset
            // because primetimeTVSDKVersion, called while building the heartbeat plugin, reads it.
            // The analytics plugin comes first because its mobile services supply the organization
            // ID. The video player plugin, the heartbeat plugin with that ID as publisher, the
            // optional Nielsen plugin and finally the Heartbeat over the whole list follow.
            RuleEngineContext ctx = (RuleEngineContext) data;
            _resetStates();
            // The heartbeat plugin's Primetime fields are read from the new media object.
            _currentMediaObject = (MediaObject) ctx.getData(KEY_MEDIA_OBJECT);

            //Plugin array
            ArrayList<IPlugin> pluginArray = new ArrayList<IPlugin>();

            // configure AA plugin always
            configureAdobeAnalyticsPlugin(pluginArray);

            // get the Marketing Cloud organization ID from the mobile services
            String mcOrgId = null;
            if (_aaPlugin != null && _aaPlugin.getMobileServices() != null) {
                mcOrgId = _aaPlugin.getMobileServices().getMarketingCloudOrgID();
            }

            // A missing or empty ID aborts the start. State is reset again, dropping the analytics
            // plugin just built, and the cleanup and _cmdSessionStart actions do not run, so
            // Session stays false and a later trackSessionStart can retry.
            if (mcOrgId == null || mcOrgId.length() == 0) {
                _logger.error(_logTag, "Marketing Cloud Organization ID is not defined in the json config");
                _resetStates();
                // in case of error of any kind, stopProcessingAction
                ctx.stopProcessingAction();
                return null;
            }

            // configure video player plugin always
            configureVideoPlayerPlugin(pluginArray);
            // configure AHM plugin always
            configureAdobeHeartbeatPlugin(pluginArray, mcOrgId);

            // other optional plugins
            configureOtherPlugins(pluginArray);

            //configure heartbeat
            configureHeartbeat(pluginArray);

            return null;
        }
    };

    /**
     * Processes media object, clean context, and set state of media
     */

    private ICallback _cmdSessionStart = new ICallback() {
        @Override
        public Object call(Object data) {
            // Runs only after _cmdConfigure succeeded, so the plugin fields are set. It builds
            // _videoInfo, applies the optional resumed flag and preroll wait, and merges the
            // metadata. It then tells the player plugin to load the video and start the session
            // before raising Session and Media.
            RuleEngineContext ctx = (RuleEngineContext) data;
            MediaObject mObj = (MediaObject) (ctx.getData(KEY_MEDIA_OBJECT));
            _currentMediaObject = mObj;
        /*
        Create video info object and set values available in the media info bridge
         */

            _videoInfo = mObj.createVideoInfo();

            // A null playerName in the config becomes an empty string, so the plugin never
            // receives null here.
            _videoInfo.playerName = (_config.playerName != null) ? _config.playerName : "";

            if (mObj.getValue(MediaObjectKey.VideoResumed) != null &&
                    (mObj.getValue(MediaObjectKey.VideoResumed) instanceof Boolean)) {
                _videoInfo.resumed = (Boolean) mObj.getValue(MediaObjectKey.VideoResumed);
            }

            if (mObj.getValue(MediaObjectKey.PrerollTrackingWaitingTime) != null &&
                    (mObj.getValue(MediaObjectKey.PrerollTrackingWaitingTime) instanceof Long)) {
                _prerollWaitTime = (Long) mObj.getValue(MediaObjectKey.PrerollTrackingWaitingTime);
                // For example, 0L or -5L turns the wait off and the first trackPlay is tracked at
                // once, while 1000L keeps the wait and lengthens it to one second.
                if (_prerollWaitTime <= 0) {
                    _prerollWaitEnabled = false;
                }
            }
            HashMap<String, String> customMetadata = null;

            if (ctx.getData(KEY_CUSTOM_METADATA) != null && (ctx.getData(KEY_CUSTOM_METADATA) instanceof HashMap)) {
                customMetadata = (HashMap) ctx.getData(KEY_CUSTOM_METADATA);
            }

            // standard metadata is merged into the custom metadata
            Object videoMetadata = mObj.getValue(MediaObjectKey.StandardVideoMetadata);
            // The standard map is cleaned in place, so the HashMap stored in the media object
            // loses its non-String entries too.
            if (videoMetadata != null && videoMetadata instanceof HashMap) {
                _cleanMap((HashMap) videoMetadata);
                if (customMetadata == null) {
                    customMetadata = new HashMap<String, String>();
                }
                // putAll runs after the custom entries, so standard values win on duplicate keys:
                // custom {a.media.show=X} with standard {a.media.show=Y} gives Y.
                customMetadata.putAll((HashMap) videoMetadata);
            }

            // Null when the context held no HashMap and the media object had no standard HashMap.
            _aaPlugin.setVideoMetadata(customMetadata);

            // ready to start tracking now
            _playerPlugin.trackVideoLoad();

            // Session and Media are raised only after the plugin calls, so the rules keep refusing
            // other events until the start has reached the player plugin.
            _playerPlugin.trackSessionStart();

            _setState(State.Session, true);
            _setState(State.Media, true);

            return null;
        }
    };

    /**
     * Called by trackComplete and trackSessionEnd. Mark End of tracking session.
     */
    private ICallback _cmdVideoEnd = new ICallback() {
        @Override
        public Object call(Object data) {
            RuleEngineContext ctx = (RuleEngineContext) data;
            // Shared by the VideoComplete and SessionEnd rules; completed is true only for
            // trackComplete, so a session ended without it passes false. Media is cleared here,
            // and the check skips the plugin call when it was already cleared.
            boolean completed = ctx.getRuleName() == Rule.VideoComplete;

            if (_isInState(State.Media)) {
                // The callback gets the current Heartbeat and player plugin as arguments because
                // _cmdSessionEnd's _resetStates later sets these fields to null.
                _playerPlugin.trackComplete(new CompleteCallback(_heartbeat, _playerPlugin), completed);
            }
            _setState(State.Media, false);
            return null;
        }
    };

    /**
     * Keeps its own references to the player plugin and Heartbeat, so it does not depend on the
     * fields after _resetStates clears them. When called it unloads the video, destroys the
     * Heartbeat and drops both references.
     */
    private class CompleteCallback implements ICallback {

        Heartbeat heartbeat;
        VideoPlayerPlugin playerPlugin;

        public CompleteCallback(Heartbeat heartbeat, VideoPlayerPlugin playerPlugin) {
            this.heartbeat = heartbeat;
            this.playerPlugin = playerPlugin;
        }

        @Override
        public Object call(Object data) {
            /*
            Unload the video, destroy the heartbeat and drop the references
             */
            this.playerPlugin.trackVideoUnload();
            this.playerPlugin = null;
            this.heartbeat.destroy();
            this.heartbeat = null;

            return null;
        }
    }

    private ICallback _cmdHandleMediaComplete = new ICallback() {
        @Override
        public Object call(Object data) {
            RuleEngineContext ctx = (RuleEngineContext) data;
            // if trackComplete already ended the media, only end the session and stop here
            if (_isInMedia.call(ctx) == false) {
                _logger.info(_logTag, "API:trackComplete has already cleaned up Heartbeat instance.");
                _cmdSessionEnd.call(ctx);
                ctx.stopProcessingAction();
            }
            return null;
        }
    };

    private ICallback _cmdSessionEnd = new ICallback() {
        @Override
        public Object call(Object data) {
            //set session to false
            _setState(State.Session, false);
            _resetStates();
            return null;
        }
    };

    /**
     * Handle BufferStart and stop call
     */
    private ICallback _cmdBufferStart = new ICallback() {
        @Override
        public Object call(Object data) {
            // Reached only through the BufferStart rule, whose predicates refuse a second buffer
            // or a buffer during a seek.
            _playerPlugin.trackBufferStart();
            _setState(State.Buffer, true);
            return null;
        }
    };

    private ICallback _cmdBufferComplete = new ICallback() {
        @Override
        public Object call(Object data) {
            // Also the second action of the Play rule, where usually no buffer is open. The state
            // check keeps trackBufferComplete from being sent then.
            if (_isInState(State.Buffer)) {
                _playerPlugin.trackBufferComplete();
            }
            _setState(State.Buffer, false);
            return null;
        }
    };

    /**
     * Process SeekStart
     */
    private ICallback _cmdSeekStart = new ICallback() {
        @Override
        public Object call(Object data) {
            // The SeekStart rule refuses a second seek or a seek during a buffer, so this opens at
            // most one seek.
            _playerPlugin.trackSeekStart();
            _setState(State.Seek, true);
            return null;
        }
    };

    private ICallback _cmdSeekComplete = new ICallback() {
        @Override
        public Object call(Object data) {
            // Also run by every Play rule; the check sends trackSeekComplete only if a seek is
            // actually open.
            if (_isInState(State.Seek)) {
                _playerPlugin.trackSeekComplete();
            }
            _setState(State.Seek, false);
            return null;
        }
    };

    /**
     * Process play
     */
    private ICallback _cmdPlay = new ICallback() {
        @Override
        public Object call(Object data) {
            // Called by the Play rule and directly by _cmdExitAction on AdStart.
            _playerPlugin.trackPlay();
            _setState(State.PlayPause, true);
            _setState(State.FPlayPause, true);
            return null;
        }
    };

    private ICallback _cmdPause = new ICallback() {
        @Override
        public Object call(Object data) {
            // Also sets FPlayPause, so a pause alone is enough to stop _cmdExitAction from
            // starting play at the next AdStart.
            _playerPlugin.trackPause();
            _setState(State.PlayPause, false);
            _setState(State.FPlayPause, true);
            return null;
        }
    };

    /*Process _cmdAdBreakStart
    Set AdBreak state to true
     */
    private ICallback _cmdAdBreakStart = new ICallback() {
        @Override
        public Object call(Object data) {
            RuleEngineContext ctx = (RuleEngineContext) data;
            // Earlier actions of the AdBreakStart rule have already skipped any open ad and closed
            // any previous break, so only the new break is open afterwards.
            MediaObject mObj = (MediaObject) (ctx.getData(KEY_ADBREAK_OBJECT));
            _currentAdBreakObject = mObj;

            _adBreakInfo = mObj.createAdBreakInfo();

            _adBreakInfo.playerName = (_config.playerName != null) ? _config.playerName : "";

            _setState(State.AdBreak, true);
            return null;
        }
    };
    /**
     * Set adbreak state to false
     */
    private ICallback _cmdAdBreakComplete = new ICallback() {
        @Override
        public Object call(Object data) {
            // Sends nothing to the player plugin; ending a break only clears the break object, its
            // info and the flag.
            _currentAdBreakObject = null;
            _adBreakInfo = null;
            _setState(State.AdBreak, false);
            return null;
        }
    };

    /**
     * Called by API:trackEvent, which sets the ad state to true
     */
    private ICallback _cmdAdStart = new ICallback() {
        @Override
        public Object call(Object data) {
            // _cmdAdSkip runs before this in the AdStart rule, so starting a second ad while one
            // is open reports the first one as skipped.
            RuleEngineContext ctx = (RuleEngineContext) data;
            MediaObject mObj = (MediaObject) (ctx.getData(KEY_AD_OBJECT));
            _currentAdObject = mObj;

            _adInfo = mObj.createAdInfo();

            if (mObj.getValue(MediaObjectKey.GranularAdTracking) != null &&
                    mObj.getValue(MediaObjectKey.GranularAdTracking) instanceof Boolean) {
                _adInfo.granularTracking = (Boolean) mObj.getValue(MediaObjectKey.GranularAdTracking);
            }

            HashMap<String, String> customMetadata = null;

            if (ctx.getData(KEY_CUSTOM_METADATA) != null && ctx.getData(KEY_CUSTOM_METADATA) instanceof HashMap) {
                customMetadata = (HashMap) ctx.getData(KEY_CUSTOM_METADATA);
            }

            Object adMetadata = mObj.getValue(MediaObjectKey.StandardAdMetadata);

            if (adMetadata != null && adMetadata instanceof HashMap) {
                //clean the standard metadata before merging it
                _cleanMap((HashMap) adMetadata);
                if (customMetadata == null) {
                    customMetadata = new HashMap<String, String>();
                }
                // Same merge as for session metadata: standard ad values overwrite custom ones on
                // duplicate keys, and the standard map is cleaned in place first.
                customMetadata.putAll((HashMap) adMetadata);
            }
            //Set Ad metadata
            _aaPlugin.setAdMetadata(customMetadata);
            _playerPlugin.trackAdStart();
            _setState(State.Ad, true);
            return null;
        }
    };

    /*
    Called by API:trackEvent to mark finish of ad and set adState to false
     */
    private ICallback _cmdAdComplete = new ICallback() {
        @Override
        public Object call(Object data) {
            // Cleared before the check, so a later AdStart with an equal object passes
            // _isDifferentAdObject.
            _currentAdObject = null;
            _adInfo = null;

            if (_isInState(State.Ad)) {
                _playerPlugin.trackAdComplete();
            }
            _setState(State.Ad, false);
            return null;
        }
    };

    /*
    Tracks an ad skip if an ad is being tracked and sets adState to false
     */
    private ICallback _cmdAdSkip = new ICallback() {
        @Override
        public Object call(Object data) {
            // Used directly by the AdSkip rule and as a cleanup step in AdBreakStart,
            // AdBreakComplete, AdStart, VideoComplete and SessionEnd. With no ad open it only
            // clears the fields and sends nothing.
            _currentAdObject = null;
            _adInfo = null;

            if (_isInState(State.Ad)) {
                _playerPlugin.trackAdSkip();
            }
            _setState(State.Ad, false);
            return null;
        }
    };

    /*
    Process MediaInfo for chapterStart
     */
    private ICallback _cmdChapterStart = new ICallback() {
        @Override
        public Object call(Object data) {
            // _cmdChapterSkip runs before this in the ChapterStart rule, so an open chapter is
            // reported as skipped before the new one starts.
            RuleEngineContext ctx = (RuleEngineContext) data;
            MediaObject mObj = (MediaObject) (ctx.getData(KEY_CHAPTER_OBJECT));
            _currentChapterObject = mObj;
            _chapterInfo = mObj.createChapterInfo();

            // Chapter metadata is passed through as given, with no standard map merged in, and
            // only when the context holds a HashMap.
            if (ctx.getData(KEY_CUSTOM_METADATA) != null && ctx.getData(KEY_CUSTOM_METADATA) instanceof HashMap) {
                _aaPlugin.setChapterMetadata((HashMap) ctx.getData(KEY_CUSTOM_METADATA));
            }
            _playerPlugin.trackChapterStart();
            _setState(State.Chapter, true);
            return null;

        }
    };

    private ICallback _cmdChapterComplete = new ICallback() {
        @Override
        public Object call(Object data) {
            // Cleared before the check, so an equal chapter object can be started again
            // afterwards.
            _currentChapterObject = null;
            _chapterInfo = null;

            if (_isInState(State.Chapter)) {
                _playerPlugin.trackChapterComplete();
            }
            _setState(State.Chapter, false);
            return null;
        }
    };
    private ICallback _cmdChapterSkip = new ICallback() {
        @Override
        public Object call(Object data) {
            // Also a cleanup step in ChapterStart, VideoComplete and SessionEnd; with no chapter
            // open it only clears the fields.
            _currentChapterObject = null;
            _chapterInfo = null;

            if (_isInState(State.Chapter)) {
                _playerPlugin.trackChapterSkip();
            }
            _setState(State.Chapter, false);
            return null;
        }
    };
    /**
     * Tracks a player error.
     * If the error id is empty or null, "unknown_error_id" is sent.
     */
    private ICallback _cmdError = new ICallback() {
        @Override
        public Object call(Object data) {
            RuleEngineContext ctx = (RuleEngineContext) data;

            // The cast relies on trackError, the only writer of KEY_ERROR_ID, storing a String.
            String errorId = (String) ctx.getData(KEY_ERROR_ID);
            if (errorId == null || errorId.isEmpty()) {
                errorId = "unknown_error_id";
            }
            _playerPlugin.trackVideoPlayerError(errorId);
            return null;
        }
    };

    /**
     * Processes bitrate change
     */

    private ICallback _cmdBitrate = new ICallback() {
        @Override
        public Object call(Object data) {
            _playerPlugin.trackBitrateChange();
            return null;
        }
    };

    /**
     * Processes timedMetadata change
     */
    private ICallback _cmdTimedMetadataUpdate = new ICallback() {
        @Override
        public Object call(Object data) {
            RuleEngineContext ctx = (RuleEngineContext) data;
            MediaObject mObj = (MediaObject) (ctx.getData(KEY_TIMED_METADATA_OBJECT));

            // The validity predicate has already required a String timedMetadata value on this
            // object before this command runs.
            String timedMetadata = mObj.createTimedMetadata();

            _playerPlugin.trackTimedMetadata(timedMetadata);
            return null;
        }
    };

    /**
     * Registers every rule once. Each predicate is paired with the result it must give and the
     * message for a mismatch; for example, _isInSession is paired with false for SessionStart.
     * Action lists run in order, and several begin with cleanup commands so that a new start
     * closes whatever is still open.
     */
    private void _setupRules() {
        //pre-rule
        _ruleEngine.registerEnterExitAction(this._cmdEnterAction, this._cmdExitAction);

        //-------------------SessionStart Rule--------------------//
        List<Predicate> sessionStartPredicateList = new ArrayList<>();
        // Refuses a second session start until trackSessionEnd has run.
        sessionStartPredicateList.add(RuleEngine.createPredicate(_isInSession, false, ErrorMessage.ErrInSession));
        sessionStartPredicateList.add(RuleEngine.createPredicate(_isValidMediaObject, true, ErrorMessage.ErrInvalidMediaObject));

        List<ICallback> sessionStartActionList = new ArrayList<>();
        // The order matters: configure builds the plugins, the cleanup strips non-String metadata,
        // and only then does _cmdSessionStart use both.
        sessionStartActionList.add(this._cmdConfigure);
        sessionStartActionList.add(this._cleanContextData);
        sessionStartActionList.add(this._cmdSessionStart);

        _ruleEngine.registerRule(Rule.SessionStart, "API:trackSessionStart", sessionStartPredicateList, sessionStartActionList);

        //-------------SessionEnd Rule----------------//
        List<Predicate> sessionEndPredicateList = new ArrayList<>();

        sessionEndPredicateList.add(RuleEngine.createPredicate(_isInSession, true, ErrorMessage.ErrNotInSession));

        List<ICallback> sessionEndActionList = new ArrayList<>();
        // SessionEnd closes the ad, break and chapter before ending the video, so the player
        // plugin sees the inner items end first; _cmdHandleMediaComplete can cut this short.
        sessionEndActionList.add(this._cmdHandleMediaComplete);
        sessionEndActionList.add(this._cmdAdSkip);
        sessionEndActionList.add(this._cmdAdBreakComplete);
        sessionEndActionList.add(this._cmdChapterSkip);
        sessionEndActionList.add(this._cmdVideoEnd);
        sessionEndActionList.add(this._cmdSessionEnd);

        _ruleEngine.registerRule(Rule.SessionEnd, "API:trackSessionEnd", sessionEndPredicateList, sessionEndActionList);

        //---------------trackComplete------------//
        List<Predicate> videoCompletePredicateList = new ArrayList<>();
        videoCompletePredicateList.add(RuleEngine.createPredicate(_isInSession, true, ErrorMessage.ErrNotInSession));
        videoCompletePredicateList.add(RuleEngine.createPredicate(_isInMedia, true, ErrorMessage.ErrNotInMedia));

        List<ICallback> videoCompleteActionList = new ArrayList<>();
        // Same closing order as SessionEnd, but without ending the session, so Session stays true
        // for the later trackSessionEnd.
        videoCompleteActionList.add(this._cmdAdSkip);
        videoCompleteActionList.add(this._cmdAdBreakComplete);
        videoCompleteActionList.add(this._cmdChapterSkip);
        videoCompleteActionList.add(this._cmdVideoEnd);

        _ruleEngine.registerRule(Rule.VideoComplete, "API:trackComplete", videoCompletePredicateList, videoCompleteActionList);

        //----------------Error-----------------//

        List<Predicate> errorPredicateList = new ArrayList<>();
        errorPredicateList.add(RuleEngine.createPredicate(_isInSession, true, ErrorMessage.ErrNotInSession));
        errorPredicateList.add(RuleEngine.createPredicate(_isInMedia, true, ErrorMessage.ErrNotInMedia));

        List<ICallback> errorActionList = new ArrayList<>();
        errorActionList.add(this._cmdError);

        _ruleEngine.registerRule(Rule.Error, "API:trackError", errorPredicateList, errorActionList);

        //----------------Play-------------------//
        List<Predicate> playPredicateList = new ArrayList<>();
        playPredicateList.add(RuleEngine.createPredicate(_isInSession, true, ErrorMessage.ErrNotInSession));
        playPredicateList.add(RuleEngine.createPredicate(_isInMedia, true, ErrorMessage.ErrNotInMedia));

        List<ICallback> playActionList = new ArrayList<>();
        // A play closes any open seek or buffer before playing, so trackPlay also serves as their
        // end.
        playActionList.add(this._cmdSeekComplete);
        playActionList.add(this._cmdBufferComplete);
        playActionList.add(this._cmdPlay);

        _ruleEngine.registerRule(Rule.Play, "API:trackPlay", playPredicateList, playActionList);
        //----------------Pause-------------------//
        List<Predicate> pausePredicateList = new ArrayList<>();
        pausePredicateList.add(RuleEngine.createPredicate(_isInSession, true, ErrorMessage.ErrNotInSession));
        pausePredicateList.add(RuleEngine.createPredicate(_isInMedia, true, ErrorMessage.ErrNotInMedia));
        // Pause is refused while a buffer or seek is open, unlike Play, which closes them.
        pausePredicateList.add(RuleEngine.createPredicate(_isInBuffer, false, ErrorMessage.ErrInBuffer));
        pausePredicateList.add(RuleEngine.createPredicate(_isInSeek, false, ErrorMessage.ErrInSeek));

        List<ICallback> pauseActionList = new ArrayList<>();
        pauseActionList.add(this._cmdPause);

        _ruleEngine.registerRule(Rule.Pause, "API:trackPause", pausePredicateList, pauseActionList);

        //-----------Buffer Start---------------//
        List<Predicate> bufferStartPredicateList = new ArrayList<>();
        bufferStartPredicateList.add(RuleEngine.createPredicate(_isInSession, true, ErrorMessage.ErrNotInSession));
        bufferStartPredicateList.add(RuleEngine.createPredicate(_isInMedia, true, ErrorMessage.ErrNotInMedia));
        bufferStartPredicateList.add(RuleEngine.createPredicate(_isInBuffer, false, ErrorMessage.ErrInBuffer));
        bufferStartPredicateList.add(RuleEngine.createPredicate(_isInSeek, false, ErrorMessage.ErrInSeek));

        List<ICallback> bufferStartActionList = new ArrayList<>();
        bufferStartActionList.add(this._cmdBufferStart);

        _ruleEngine.registerRule(Rule.BufferStart, "API:trackEvent(BufferStart)", bufferStartPredicateList, bufferStartActionList);

        //-----------BufferComplete-----------//
        List<Predicate> bufferCompletePredicateList = new ArrayList<>();
        bufferCompletePredicateList.add(RuleEngine.createPredicate(_isInSession, true, ErrorMessage.ErrNotInSession));
        bufferCompletePredicateList.add(RuleEngine.createPredicate(_isInMedia, true, ErrorMessage.ErrNotInMedia));
        bufferCompletePredicateList.add(RuleEngine.createPredicate(_isInBuffer, true, ErrorMessage.ErrNotInBuffer));

        List<ICallback> bufferCompleteActionList = new ArrayList<>();
        bufferCompleteActionList.add(this._cmdBufferComplete);

        _ruleEngine.registerRule(Rule.BufferComplete, "API:trackEvent(BufferComplete)", bufferCompletePredicateList, bufferCompleteActionList);

        //------------SeekStart----------------//
        List<Predicate> seekStartPredicateList = new ArrayList<>();
        seekStartPredicateList.add(RuleEngine.createPredicate(_isInSession, true, ErrorMessage.ErrNotInSession));
        seekStartPredicateList.add(RuleEngine.createPredicate(_isInMedia, true, ErrorMessage.ErrNotInMedia));
        seekStartPredicateList.add(RuleEngine.createPredicate(_isInSeek, false, ErrorMessage.ErrInSeek));
        seekStartPredicateList.add(RuleEngine.createPredicate(_isInBuffer, false, ErrorMessage.ErrInBuffer));

        List<ICallback> seekStartActionList = new ArrayList<>();
        seekStartActionList.add(this._cmdSeekStart);

        _ruleEngine.registerRule(Rule.SeekStart, "API:trackEvent(SeekStart)", seekStartPredicateList, seekStartActionList);

        //-----------SeekComplete---------------//
        List<Predicate> seekCompletePredicateList = new ArrayList<>();
        seekCompletePredicateList.add(RuleEngine.createPredicate(_isInSession, true, ErrorMessage.ErrNotInSession));
        seekCompletePredicateList.add(RuleEngine.createPredicate(_isInMedia, true, ErrorMessage.ErrNotInMedia));
        seekCompletePredicateList.add(RuleEngine.createPredicate(_isInSeek, true, ErrorMessage.ErrNotInSeek));

        List<ICallback> seekCompleteActionList = new ArrayList<>();
        seekCompleteActionList.add(this._cmdSeekComplete);

        _ruleEngine.registerRule(Rule.SeekComplete, "API:trackEvent(SeekComplete)", seekCompletePredicateList, seekCompleteActionList);

        //---------------AdBreakStart---------------//
        List<Predicate> adBreakStartPredicateList = new ArrayList<>();
        adBreakStartPredicateList.add(RuleEngine.createPredicate(_isInSession, true, ErrorMessage.ErrNotInSession));
        adBreakStartPredicateList.add(RuleEngine.createPredicate(_isInMedia, true, ErrorMessage.ErrNotInMedia));
        adBreakStartPredicateList.add(RuleEngine.createPredicate(_isValidAdBreakObject, true, ErrorMessage.ErrInvalidAdBreakObject));
        adBreakStartPredicateList.add(RuleEngine.createPredicate(_isDifferentAdBreakObject, true, ErrorMessage.ErrDuplicateAdBreakObject));

        List<ICallback> adBreakStartActionList = new ArrayList<>();
        // A new break skips any open ad and completes the previous break before it opens.
        adBreakStartActionList.add(this._cmdAdSkip);
        adBreakStartActionList.add(this._cmdAdBreakComplete);
        adBreakStartActionList.add(this._cmdAdBreakStart);

        _ruleEngine.registerRule(Rule.AdBreakStart, "API:trackEvent(AdBreakStart)", adBreakStartPredicateList, adBreakStartActionList);

        //--------------AdBreakComplete---------------//
        List<Predicate> adBreakCompletePredicateList = new ArrayList<>();
        adBreakCompletePredicateList.add(RuleEngine.createPredicate(_isInSession, true, ErrorMessage.ErrNotInSession));
        adBreakCompletePredicateList.add(RuleEngine.createPredicate(_isInMedia, true, ErrorMessage.ErrNotInMedia));
        adBreakCompletePredicateList.add(RuleEngine.createPredicate(_isInAdBreak, true, ErrorMessage.ErrNotInAdBreak));

        List<ICallback> adBreakCompleteActionList = new ArrayList<>();
        adBreakCompleteActionList.add(this._cmdAdSkip);
        adBreakCompleteActionList.add(this._cmdAdBreakComplete);

        _ruleEngine.registerRule(Rule.AdBreakComplete, "API:trackEvent(AdBreakComplete)", adBreakCompletePredicateList, adBreakCompleteActionList);

        //-----------AdStart---------------------//
        List<Predicate> adStartPredicateList = new ArrayList<>();
        adStartPredicateList.add(RuleEngine.createPredicate(_isInSession, true, ErrorMessage.ErrNotInSession));
        adStartPredicateList.add(RuleEngine.createPredicate(_isInMedia, true, ErrorMessage.ErrNotInMedia));
        // An ad needs an open break, so an AdBreakStart must come first.
        adStartPredicateList.add(RuleEngine.createPredicate(_isInAdBreak, true, ErrorMessage.ErrNotInAdBreak));
        adStartPredicateList.add(RuleEngine.createPredicate(_isValidAdObject, true, ErrorMessage.ErrInvalidAdObject));
        adStartPredicateList.add(RuleEngine.createPredicate(_isDifferentAdObject, true, ErrorMessage.ErrDuplicateAdObject));

        List<ICallback> adStartActionList = new ArrayList<>();
        adStartActionList.add(this._cmdAdSkip);
        adStartActionList.add(this._cleanContextData);
        adStartActionList.add(this._cmdAdStart);

        _ruleEngine.registerRule(Rule.AdStart, "API:trackEvent(AdStart)", adStartPredicateList, adStartActionList);

        //----------------_adComplete-------------------//
        List<Predicate> adCompletePredicateList = new ArrayList<>();
        adCompletePredicateList.add(RuleEngine.createPredicate(_isInSession, true, ErrorMessage.ErrNotInSession));
        adCompletePredicateList.add(RuleEngine.createPredicate(_isInMedia, true, ErrorMessage.ErrNotInMedia));
        // Completing or skipping an ad needs both an open break and an open ad.
        adCompletePredicateList.add(RuleEngine.createPredicate(_isInAdBreak, true, ErrorMessage.ErrNotInAdBreak));
        adCompletePredicateList.add(RuleEngine.createPredicate(_isInAd, true, ErrorMessage.ErrNotInAd));

        List<ICallback> adCompleteActionList = new ArrayList<>();
        adCompleteActionList.add(this._cmdAdComplete);

        _ruleEngine.registerRule(Rule.AdComplete, "API:trackEvent(AdComplete)", adCompletePredicateList, adCompleteActionList);

        //-------------------_adSkip----------------------//
        List<Predicate> adSkipPredicateList = new ArrayList<>();
        adSkipPredicateList.add(RuleEngine.createPredicate(_isInSession, true, ErrorMessage.ErrNotInSession));
        adSkipPredicateList.add(RuleEngine.createPredicate(_isInMedia, true, ErrorMessage.ErrNotInMedia));
        adSkipPredicateList.add(RuleEngine.createPredicate(_isInAdBreak, true, ErrorMessage.ErrNotInAdBreak));
        adSkipPredicateList.add(RuleEngine.createPredicate(_isInAd, true, ErrorMessage.ErrNotInAd));

        List<ICallback> adSkipActionList = new ArrayList<>();
        adSkipActionList.add(this._cmdAdSkip);

        _ruleEngine.registerRule(Rule.AdSkip, "API:trackEvent(AdSkip)", adSkipPredicateList, adSkipActionList);


        //----------------ChapterStart--------------------//
        List<Predicate> ChapterStartPredicateList = new ArrayList<>();
        ChapterStartPredicateList.add(RuleEngine.createPredicate(_isInSession, true, ErrorMessage.ErrNotInSession));
        ChapterStartPredicateList.add(RuleEngine.createPredicate(_isInMedia, true, ErrorMessage.ErrNotInMedia));
        ChapterStartPredicateList.add(RuleEngine.createPredicate(_isValidChapterObject, true, ErrorMessage.ErrInvalidChapterObject));
        ChapterStartPredicateList.add(RuleEngine.createPredicate(_isDifferentChapterObject, true, ErrorMessage.ErrDuplicateChapterObject));

        List<ICallback> chapterStartActionList = new ArrayList<>();
        // A new chapter skips any open chapter first; chapters do not depend on ad breaks.
        chapterStartActionList.add(this._cmdChapterSkip);
        chapterStartActionList.add(this._cleanContextData);
        chapterStartActionList.add(this._cmdChapterStart);

        _ruleEngine.registerRule(Rule.ChapterStart, "API:trackEvent(ChapterStart)", ChapterStartPredicateList, chapterStartActionList);

        //-----------ChapterComplete--------------//
        List<Predicate> ChapterCompletePredicateList = new ArrayList<>();
        ChapterCompletePredicateList.add(RuleEngine.createPredicate(_isInSession, true, ErrorMessage.ErrNotInSession));
        ChapterCompletePredicateList.add(RuleEngine.createPredicate(_isInMedia, true, ErrorMessage.ErrNotInMedia));
        ChapterCompletePredicateList.add(RuleEngine.createPredicate(_isInChapter, true, ErrorMessage.ErrNotInChapter));

        List<ICallback> ChapterCompleteActionList = new ArrayList<>();
        ChapterCompleteActionList.add(this._cmdChapterComplete);

        _ruleEngine.registerRule(Rule.ChapterComplete, "API:trackEvent(ChapterComplete)", ChapterCompletePredicateList, ChapterCompleteActionList);

        //--------------ChapterSkip---------------//
        List<Predicate> chapterSkipPredicateList = new ArrayList<>();
        chapterSkipPredicateList.add(RuleEngine.createPredicate(_isInSession, true, ErrorMessage.ErrNotInSession));
        chapterSkipPredicateList.add(RuleEngine.createPredicate(_isInMedia, true, ErrorMessage.ErrNotInMedia));
        chapterSkipPredicateList.add(RuleEngine.createPredicate(_isInChapter, true, ErrorMessage.ErrNotInChapter));

        List<ICallback> chapterSkipActionList = new ArrayList<>();
        chapterSkipActionList.add(this._cmdChapterSkip);

        _ruleEngine.registerRule(Rule.ChapterSkip, "API:trackEvent(ChapterSkip)", chapterSkipPredicateList, chapterSkipActionList);
        //---------------BitrateChange-------------------//
        List<Predicate> bitratePredicateList = new ArrayList<>();
        bitratePredicateList.add(RuleEngine.createPredicate(_isInSession, true, ErrorMessage.ErrNotInSession));
        bitratePredicateList.add(RuleEngine.createPredicate(_isInMedia, true, ErrorMessage.ErrNotInMedia));

        List<ICallback> bitrateActionList = new ArrayList<>();
        bitrateActionList.add(this._cmdBitrate);

        _ruleEngine.registerRule(Rule.BitrateChange, "API:trackEvent(BitrateChange)", bitratePredicateList, bitrateActionList);
        //----------------TimedMetadataUpdate------------//
        List<Predicate> timedMetadataPredicateList = new ArrayList<>();
        timedMetadataPredicateList.add(RuleEngine.createPredicate(_isInSession, true, ErrorMessage.ErrNotInSession));
        timedMetadataPredicateList.add(RuleEngine.createPredicate(_isInMedia, true, ErrorMessage.ErrNotInMedia));
        // The timed metadata object must pass its validity check; unlike the other validity
        // checks, that one fails on a non-String value.
        timedMetadataPredicateList.add(RuleEngine.createPredicate(_isValidTimedMetadataObject, true, ErrorMessage.ErrInvalidTimedMetadataObject));

        List<ICallback> timedMetadataActionList = new ArrayList<>();
        timedMetadataActionList.add(this._cmdTimedMetadataUpdate);

        _ruleEngine.registerRule(Rule.TimedMetadataUpdate, "API:trackEvent(TimedMetadataUpdate)", timedMetadataPredicateList, timedMetadataActionList);
    }

    /**
     * Key looked up on the current media object by primetimeTVSDKVersion; any non-null value is
     * turned into a string.
     */
    private static final String AdobeMediaHeartbeatPrimetimeTVSDKVersionKey = "a.__pttvsdkVersion";

    /**
     * Default preroll wait in milliseconds, passed to scheduleTask; 250 means a play is held for a
     * quarter of a second.
     */
    private static final long CONST_PREROLL_WAIT_TIME = 250;

    //Configure methods

    /**
     * Initial configuration:
     *
     * @param plugins
     */
    private void configureAdobeAnalyticsPlugin(ArrayList<IPlugin> plugins) {
        //Create AdobeMediaAnalyticsPlugin delegate
        AdobeMediaAnalyticsPluginDelegate aaPluginDelegate = new AdobeMediaAnalyticsPluginDelegate();
        // The delegate gets its back-reference before the plugin is built, so errors reported
        // during configure can already be forwarded.
        aaPluginDelegate.setHeartbeat(this);

        //Create AAPlugin configuration
        AdobeAnalyticsPluginConfig aaPluginConfig = new AdobeAnalyticsPluginConfig();

        // Channel and debugLogging are copied from the config; the plugin is added to the list
        // first.
        aaPluginConfig.channel = _config.channel;
        aaPluginConfig.debugLogging = _config.debugLogging;

        _aaPlugin = new AdobeAnalyticsPlugin(aaPluginDelegate);

        _aaPlugin.configure(aaPluginConfig);
        plugins.add(_aaPlugin);
    }

    /**
     * Subsequent configuration after configure aa plugin:
     *
     * @param plugins
     * @param publisher
     */
    private void configureAdobeHeartbeatPlugin(ArrayList<IPlugin> plugins, String publisher) {
        //Create AdobeMediaHeartbeatPluginDelegate
        AdobeMediaHeartbeatPluginDelegate hbPluginDelegate = new AdobeMediaHeartbeatPluginDelegate();
        hbPluginDelegate.setHeartbeat(this);

        // The publisher is the organization ID that _cmdConfigure read from the analytics plugin's
        // mobile services.
        AdobeHeartbeatPluginConfig ahPluginConfig =
                new AdobeHeartbeatPluginConfig(_config.trackingServer,
                        publisher);

        ahPluginConfig.debugLogging = _config.debugLogging;
        ahPluginConfig.ssl = _config.ssl;
        // Null appVersion and ovp become empty strings.
        ahPluginConfig.sdk = (_config.appVersion != null) ? _config.appVersion : "";
        ahPluginConfig.ovp = (_config.ovp != null) ? _config.ovp : "";

        // The Primetime fields are set only when the current media object carries a non-empty
        // version value.
        String tvsdkVersion = this.primetimeTVSDKVersion();
        if (tvsdkVersion != null && tvsdkVersion.length() > 0) {
            ahPluginConfig.__isPrimetime = true;
            ahPluginConfig.__psdkVersion = tvsdkVersion;
        }

        _ahPlugin = new AdobeHeartbeatPlugin(hbPluginDelegate);
        _ahPlugin.configure(ahPluginConfig);
        plugins.add(_ahPlugin);
    }

    private void configureVideoPlayerPlugin(ArrayList<IPlugin> plugins) {
        // The delegate answers the plugin's questions from this instance's info fields and app
        // delegate.
        AdobeMediaHeartbeatVideoPluginDelegate vpPluginDelegate = new AdobeMediaHeartbeatVideoPluginDelegate();
        vpPluginDelegate.setHeartbeat(this);

        VideoPlayerPluginConfig playerPluginConfig = new VideoPlayerPluginConfig();
        playerPluginConfig.debugLogging = _config.debugLogging;

        _playerPlugin = new VideoPlayerPlugin(vpPluginDelegate);
        _playerPlugin.configure(playerPluginConfig);
        plugins.add(_playerPlugin);
    }

    private void configureOtherPlugins(ArrayList<IPlugin> plugins) {
        // the Nielsen plugin is only added when a Nielsen config key is set

        if (_config.nielsenConfigKey == null || _config.nielsenConfigKey.length() <= 0) {
            return;
        }
        //Create AdobeNielsen Plugin configuration
        AdobeNielsenPluginConfig nielsenPluginConfig = new AdobeNielsenPluginConfig();

        // Reached only with a non-empty config key, so _nielsenPlugin stays null for sessions
        // configured without one.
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

    /**
     * Configure heartbeat with chosen plugins:
     *
     * @param plugins
     */
    private void configureHeartbeat(ArrayList<IPlugin> plugins) {
        //create the heartbeat - pass in default plugins and overriding delegate
        AdobeMediaHeartbeatDelegate hbDelegate = new AdobeMediaHeartbeatDelegate();
        // Heartbeat errors reach onDelegateError through this delegate.
        hbDelegate.setHeartbeat(this);

        HeartbeatConfig heartbeatConfig = new HeartbeatConfig();
        heartbeatConfig.debugLogging = _config.debugLogging;

        // The Heartbeat is built over the list in the order filled by _cmdConfigure: analytics,
        // video player, heartbeat plugin, then Nielsen if present.
        _heartbeat = new Heartbeat(hbDelegate, plugins);
        _heartbeat.configure(heartbeatConfig);
    }

    private String primetimeTVSDKVersion() {
        // Returns the toString of any value stored under the version key, or null when there is no
        // current media object or the key is absent.
        if (_currentMediaObject != null) {
            return (_currentMediaObject.getValue(AdobeMediaHeartbeatPrimetimeTVSDKVersionKey) != null) ?
                    _currentMediaObject.getValue(AdobeMediaHeartbeatPrimetimeTVSDKVersionKey).toString() : null;
        } else {
            return null;
        }
    }

    private void onDelegateError(ErrorInfo error) {
        // Logs only when debug logging is on. The error's message is used as the log tag and its
        // details as the text; the error is not passed on to the app.
        if (_debugLogging) {
            _logger.error(error.getMessage(), "ADBMediaHeartbeat Delegate Error: " + error.getDetails());
        }
    }

    public static void nielsenConfigure(Context context, Map<String, Object> appInfo) {
        // The static Nielsen calls forward to AdobeNielsenAPI and need no MediaHeartbeat instance
        // or open session.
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
        // _nielsenPlugin exists only from a session start with a Nielsen config key until the next
        // reset. Calls outside that time, or with null metadata, are logged with the same message
        // and ignored.
        if (_nielsenPlugin == null || metadata == null) {
            _logger.error(_logTag, "Nielsen plugin is not created.");
            return;
        }
        _nielsenPlugin.loadMetadata(metadata);
    }

    private class AdobeMediaNielsenPluginDelegate extends AdobeNielsenPluginDelegate {

        /**
         * Set in configureOtherPlugins. The getters below read the Nielsen maps from the current
         * media and ad objects each time the plugin asks.
         */
        MediaHeartbeat _heartbeat;

        void setHeartbeat(MediaHeartbeat heartbeat) {
            this._heartbeat = heartbeat;
        }

        @Override
        public Map<String, Object> getMetadataInfo() {
            // Validation only logs; the map is returned even when required keys are missing. A
            // value that is not a Map gives null.
            if (_heartbeat == null || _heartbeat.getCurrentMediaObject() == null) {
                return null;
            }
            Object metadata = _heartbeat.getCurrentMediaObject().getValue(MediaObjectKey.NielsenContentMetadata);
            if (metadata != null && metadata instanceof Map) {
                validateNielsenContentMetadata((Map<String, Object>) metadata);
                return (Map<String, Object>) metadata;
            }

            return null;
        }

        @Override
        public Map<String, Object> getAdMetadataInfo() {
            // Null between ads, because _cmdAdComplete and _cmdAdSkip clear the current ad object.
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
            // Channel metadata is read from the media object, not from any ad or chapter object.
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


    private void validateNielsenContentMetadata(Map<String, Object> nielsenContentMetadata) {
        // Checks only for absent or null values, not their types or whether strings are empty.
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
        // CHANNEL_NAME is the only key this check looks at.
        if (nielsenChannelMetadata.get(MediaHeartbeat.NielsenChannelMetadataKeys.CHANNEL_NAME) == null) {
            _logger.error(_logTag, "#validateNielsenChannelMetadata: NielsenChannelMetadataKeys.CHANNEL_NAME is not set");
        }
    }

    private void validateNielsenAdMetadata(Map<String, Object> nielsenAdMetadata) {
        // The ad check logs an error for a missing ASSET_ID and a warning for a missing TYPE.
        if (nielsenAdMetadata.get(MediaHeartbeat.NielsenAdMetadataKeys.ASSET_ID) == null) {
            _logger.error(_logTag, "#validateNielsenAdMetadata: NielsenAdMetadataKeys.ASSET_ID is not set");
        }
        if (nielsenAdMetadata.get(MediaHeartbeat.NielsenAdMetadataKeys.TYPE) == null) {
            _logger.warn(_logTag, "#validateNielsenAdMetadata: NielsenAdMetadataKeys.TYPE is not set");
        }
    }

    /**
     * trackEvent maps each constant by name to the Rule id of the same name, so adding a constant
     * needs a matching case there and a registered rule.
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
    }

}

/*
 * Turns the player's track calls into named events that other plugins bind behaviours to, and
 * answers their data requests. A track method first updates the plugin's own ad and ad-break flags
 * where it has to, then goes through _track. _track drops the event when _canProcess refuses it
 * and otherwise triggers it. Requests go through _dataResolver into _resolve. _resolve asks the
 * delegate afresh for each key, except the two ad flags, which come from this plugin's own state.
 */
package com.adobe.primetime.va.plugins.videoplayer;

import com.adobe.primetime.core.ICallback;
import com.adobe.primetime.core.plugin.BasePlugin;
import com.adobe.primetime.core.plugin.IPluginConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The "player" plugin. Each track call becomes a player event that the other plugins listen to or
 * bind behaviours to; their data requests are answered from the delegate at the time they are made.
 */
public class VideoPlayerPlugin extends BasePlugin {
    /**
     * The name other plugins use to address this plugin, both in Trigger sources and in
     * ParamMapping sources.
     */
    private static final String NAME = "player";

    /**
     * Event names that other plugins bind Trigger objects to, so renaming one breaks every binding
     * that uses it.
     */
    private static final String VIDEO_LOAD = "video_load";
    private static final String VIDEO_UNLOAD = "video_unload";
    private static final String VIDEO_START = "video_start";
    private static final String VIDEO_COMPLETE = "video_complete";
    private static final String VIDEO_SKIP = "video_skip";
    private static final String PLAY = "play";
    private static final String PAUSE = "pause";
    private static final String BUFFER_START = "buffer_start";
    private static final String BUFFER_COMPLETE = "buffer_complete";
    private static final String SEEK_START = "seek_start";
    private static final String SEEK_COMPLETE = "seek_complete";
    private static final String AD_BREAK_START = "ad_break_start";
    private static final String AD_BREAK_COMPLETE = "ad_break_complete";
    private static final String AD_START = "ad_start";
    private static final String AD_COMPLETE = "ad_complete";
    private static final String AD_SKIP = "ad_skip";
    private static final String CHAPTER_START = "chapter_start";
    private static final String CHAPTER_COMPLETE = "chapter_complete";
    private static final String CHAPTER_SKIP = "chapter_skip";
    private static final String BITRATE_CHANGE = "bitrate_change";
    private static final String TIMED_METADATA = "timed_metadata";
    private static final String TRACK_ERROR = "track_error";

    /**
     * Keys the resolver understands. The five *_info keys return a whole delegate object, and the
     * dotted keys return a single field or an ad flag.
     */
    private static final String VIDEO_INFO = "video_info";
    private static final String AD_BREAK_INFO = "ad_break_info";
    private static final String AD_INFO = "ad_info";
    private static final String CHAPTER_INFO = "chapter_info";
    private static final String QOS_INFO = "qos_info";
    private static final String VIDEO_PLAYHEAD = "video.playhead";
    private static final String VIDEO_STREAM_TYPE = "video.streamType";
    private static final String VIDEO_LENGTH = "video.length";
    private static final String VIDEO_ID = "video.id";
    private static final String AD_ID = "ad.id";
    private static final String AD_LENGTH = "ad.length";
    private static final String AD_IS_IN_AD = "ad.isInAd";
    private static final String AD_IS_IN_AD_BREAK = "ad.isInAdBreak";

    /**
     * Gets no null check here; _resolve dereferences it on every request except the ad flags and
     * unknown keys.
     */
    private final VideoPlayerPluginDelegate _delegate;
    /**
     * Follow the ad and ad-break calls; a video load clears both.
     */
    private boolean _isInAd = false;
    private boolean _isInAdBreak = false;

    public VideoPlayerPlugin(VideoPlayerPluginDelegate delegate) {
        super(NAME);
        _delegate = delegate;

        // Answers each requested key; an unknown key maps to null.
        _dataResolver = new ICallback() {
            @Override
            public Object call(Object param) {
                Map<String, Object> result = new HashMap<>();
                // The caller must pass an ArrayList of key strings; any other type fails this
                // cast.
                for (String key : (ArrayList<String>) param) {
                    result.put(key, _resolve(key));
                }
                return result;
            }
        };
    }

    @Override
    public void configure(IPluginConfig pluginConfig) {
        // The config must be a VideoPlayerPluginConfig, because any other IPluginConfig fails the
        // cast.
        if (((VideoPlayerPluginConfig) pluginConfig).debugLogging) _logger.enable();
        else _logger.disable();
    }

    /**
     * Both flags are cleared before the event fires, so behaviours on video_load already read
     * false for ad.isInAd and ad.isInAdBreak.
     */
    public void trackVideoLoad() {
        _isInAd = false;
        _isInAdBreak = false;
        _track(VIDEO_LOAD, null);
    }

    public void trackVideoUnload() {
        _track(VIDEO_UNLOAD, null);
    }

    public void trackSessionStart() {
        _track(VIDEO_START, null);
    }

    public void trackPlay() {
        _track(PLAY, null);
    }

    public void trackPause() {
        _track(PAUSE, null);
    }

    public void trackBufferStart() {
        _track(BUFFER_START, null);
    }

    public void trackBufferComplete() {
        _track(BUFFER_COMPLETE, null);
    }

    public void trackSeekStart() {
        _track(SEEK_START, null);
    }

    public void trackSeekComplete() {
        _track(SEEK_COMPLETE, null);
    }

    public void trackAdBreakStart() {
        // The flag is set before triggering, so ad_break_start's own behaviours read
        // ad.isInAdBreak as true.
        _isInAdBreak = true;
        _track(AD_BREAK_START, null);
    }

    public void trackAdBreakComplete() {
        // The flag is cleared before triggering and _isInAd is left as it is, so behaviours on
        // ad_break_complete read false here.
        _isInAdBreak = false;
        _track(AD_BREAK_COMPLETE, null);
    }

    public void trackAdStart() {
        // The flag is set before triggering, so behaviours on ad_start already see ad.isInAd true.
        _isInAd = true;
        _track(AD_START, null);
    }

    public void trackAdComplete() {
        // The flag is cleared first, so ad_complete's behaviours read false while _isInAdBreak
        // stays true until the break completes.
        _isInAd = false;
        _track(AD_COMPLETE, null);
    }

    public void trackAdSkip() {
        // Works like trackAdComplete, and it also leaves the ad-break flag untouched.
        _isInAd = false;
        _track(AD_SKIP, null);
    }

    public void trackChapterStart() {
        _track(CHAPTER_START, null);
    }

    public void trackChapterComplete() {
        _track(CHAPTER_COMPLETE, null);
    }

    public void trackChapterSkip() {
        _track(CHAPTER_SKIP, null);
    }

    /**
     * Reports the end of the content (video_complete when completed, video_skip otherwise), then
     * calls onDone, which MediaHeartbeat uses to unload and destroy the session.
     */
    public void trackComplete(ICallback onDone, boolean completed) {
        // onDone runs even when _track dropped the event, so the caller can always finish the
        // session; a null onDone throws here.
        _track(completed ? VIDEO_COMPLETE : VIDEO_SKIP, null);
        onDone.call(null);
    }

    /**
     * The error id is the event's payload.
     */
    public void trackVideoPlayerError(String errorId) {
        _track(TRACK_ERROR, errorId);
    }

    public void trackBitrateChange() {
        _track(BITRATE_CHANGE, null);
    }

    /**
     * The timed metadata string is the event's payload.
     */
    public void trackTimedMetadata(String timedMetadata) {
        _track(TIMED_METADATA, timedMetadata);
    }

    /**
     * Every track method funnels through here, so a refused _canProcess silences all events, and
     * that holds even for the payload-carrying ones.
     */
    private void _track(String event, Object data) {
        if (!_canProcess()) {
            return;
        }

        _logger.debug(_logTag, "#_track(" + event + ")");
        _trigger(event, data);
    }

    /**
     * Each dotted key makes its own delegate call. A request for video.playhead and video.length
     * therefore calls getVideoInfo twice. If the delegate returns null, every field key of that
     * object resolves to null.
     */
    private Object _resolve(String key) {
        VideoInfo videoInfo;
        AdInfo adInfo;

        switch (key) {
            case VIDEO_INFO:
                return _delegate.getVideoInfo();
            case AD_BREAK_INFO:
                return _delegate.getAdBreakInfo();
            case AD_INFO:
                return _delegate.getAdInfo();
            case CHAPTER_INFO:
                return _delegate.getChapterInfo();
            case QOS_INFO:
                return _delegate.getQoSInfo();
            case VIDEO_PLAYHEAD:
                videoInfo = _delegate.getVideoInfo();
                return videoInfo != null ? videoInfo.playhead : null;
            case VIDEO_STREAM_TYPE:
                videoInfo = _delegate.getVideoInfo();
                return videoInfo != null ? videoInfo.streamType : null;
            case VIDEO_LENGTH:
                videoInfo = _delegate.getVideoInfo();
                return videoInfo != null ? videoInfo.length : null;
            case VIDEO_ID:
                videoInfo = _delegate.getVideoInfo();
                return videoInfo != null ? videoInfo.id : null;
            case AD_ID:
                adInfo = _delegate.getAdInfo();
                return adInfo != null ? adInfo.id : null;
            case AD_LENGTH:
                adInfo = _delegate.getAdInfo();
                return adInfo != null ? adInfo.length : null;
            // These come from the flags set by the track calls, never from the delegate, so they
            // reflect only the order of calls made so far.
            case AD_IS_IN_AD:
                return _isInAd;
            case AD_IS_IN_AD_BREAK:
                return _isInAdBreak;
            // Unrecognised keys resolve to null rather than failing.
            default:
                return null;
        }
    }
}

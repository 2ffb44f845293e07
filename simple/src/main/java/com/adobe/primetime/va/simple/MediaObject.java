/*
 * Wraps one string-keyed map behind static factories, one per kind of tracked item, each filling
 * only the keys its kind uses. Apps add more entries with setValue, and getValue reads any entry
 * back. The package-private create methods turn the map into the player plugin's info objects by
 * casting each key to the type its factory stored. A value later put under one of those keys with
 * another type therefore fails there with a ClassCastException. Equality compares whole maps, so
 * entries added through setValue count too.
 */
package com.adobe.primetime.va.simple;

import com.adobe.primetime.va.plugins.videoplayer.AdBreakInfo;
import com.adobe.primetime.va.plugins.videoplayer.AdInfo;
import com.adobe.primetime.va.plugins.videoplayer.ChapterInfo;
import com.adobe.primetime.va.plugins.videoplayer.QoSInfo;
import com.adobe.primetime.va.plugins.videoplayer.VideoInfo;

import java.util.HashMap;

/**
 * The media, ad break, ad, chapter, QoS or timed metadata an app hands to MediaHeartbeat. Its
 * values sit in a map: the ones the factory was given, and those set under the MediaHeartbeat
 * MediaObjectKey names.
 */
public class MediaObject {
    /**
     * These keys are plain strings, so setValue with the same string replaces what the factory
     * stored.
     */
    private static final String KEY_NAME = "name";
    private static final String KEY_ID = "id";
    private static final String KEY_LENGTH = "length";
    private static final String KEY_STREAM_TYPE = "streamType";
    private static final String KEY_MEDIA_TYPE = "mediaType";
    private static final String KEY_POSITION = "position";
    private static final String KEY_START_TIME = "startTime";
    private static final String KEY_BITRATE = "bitrate";
    private static final String KEY_STARTUP_TIME = "startupTime";
    private static final String KEY_FPS = "fps";
    private static final String KEY_DROPPED_FRAMES = "droppedFrames";
    private static final String KEY_TIMED_METADATA = "timedMetadata";

    /**
     * Nulls are kept as entries: a factory given a null argument still stores the key, so a map
     * holding "length" mapped to null is not equal to one without "length".
     */
    private final HashMap<String, Object> _data = new HashMap<String, Object>();

    /**
     * Private, so instances come only from the factories below.
     */
    private MediaObject() {
    }

    /**
     * mediaType must not be null, because its toString is called here; the other arguments are
     * stored exactly as given, nulls included.
     */
    static MediaObject mediaInfoForVideo(String name, String mediaId, Double length, String streamType, MediaHeartbeat.MediaType mediaType) {
        MediaObject mediaObject = new MediaObject();
        mediaObject._data.put(KEY_NAME, name);
        mediaObject._data.put(KEY_ID, mediaId);
        mediaObject._data.put(KEY_LENGTH, length);
        mediaObject._data.put(KEY_STREAM_TYPE, streamType);
        // Kept lower-case ("video", "audio"), as it is reported under a.media.streamType.
        mediaObject._data.put(KEY_MEDIA_TYPE, mediaType.toString().toLowerCase());
        return mediaObject;
    }

    static MediaObject mediaInfoForAdBreak(String name, Long position, Double startTime) {
        MediaObject mediaObject = new MediaObject();
        mediaObject._data.put(KEY_NAME, name);
        mediaObject._data.put(KEY_POSITION, position);
        mediaObject._data.put(KEY_START_TIME, startTime);
        return mediaObject;
    }

    /**
     * Reuses the id and length keys of the media factory, so createAdInfo and createVideoInfo read
     * the same entries.
     */
    static MediaObject mediaInfoForAd(String name, String adId, Long position, Double length) {
        MediaObject mediaObject = new MediaObject();
        mediaObject._data.put(KEY_NAME, name);
        mediaObject._data.put(KEY_ID, adId);
        mediaObject._data.put(KEY_POSITION, position);
        mediaObject._data.put(KEY_LENGTH, length);
        return mediaObject;
    }

    static MediaObject mediaInfoForChapter(String name, Long position, Double length, Double startTime) {
        MediaObject mediaObject = new MediaObject();
        mediaObject._data.put(KEY_NAME, name);
        mediaObject._data.put(KEY_POSITION, position);
        mediaObject._data.put(KEY_LENGTH, length);
        mediaObject._data.put(KEY_START_TIME, startTime);
        return mediaObject;
    }

    /**
     * bitrate and droppedFrames are stored as Long and fps as Double; createQoSInfo casts back to
     * exactly these types.
     */
    static MediaObject mediaInfoForQoS(Long bitrate, Double startupTime, Double fps, Long droppedFrames) {
        MediaObject mediaObject = new MediaObject();
        mediaObject._data.put(KEY_BITRATE, bitrate);
        mediaObject._data.put(KEY_STARTUP_TIME, startupTime);
        mediaObject._data.put(KEY_FPS, fps);
        mediaObject._data.put(KEY_DROPPED_FRAMES, droppedFrames);
        return mediaObject;
    }

    static MediaObject mediaInfoForTimedMetadata(String metadata) {
        MediaObject mediaObject = new MediaObject();
        mediaObject._data.put(KEY_TIMED_METADATA, metadata);
        return mediaObject;
    }

    /**
     * Returns null both for a key never set and for a key stored with a null value.
     */
    public Object getValue(String key) {
        return _data.get(key);
    }

    /**
     * Sets a value under one of the MediaHeartbeat.MediaObjectKey names, e.g. the standard
     * metadata map or the preroll waiting time.
     */
    public void setValue(String key, Object value) {
        _data.put(key, value);
    }

    /**
     * Two objects are equal when they hold the same values under the same keys.
     */
    public boolean isEqual(MediaObject mediaObject) {
        // The argument's map is read directly, so passing null throws NullPointerException.
        return _data.equals(mediaObject._data);
    }

    /**
     * A key that was never set gives a null field here, not an error; only a value of another type
     * under the key fails the cast.
     */
    VideoInfo createVideoInfo() {
        VideoInfo videoInfo = new VideoInfo();
        videoInfo.name = (String) _data.get(KEY_NAME);
        videoInfo.id = (String) _data.get(KEY_ID);
        videoInfo.length = (Double) _data.get(KEY_LENGTH);
        videoInfo.streamType = (String) _data.get(KEY_STREAM_TYPE);
        videoInfo.mediaType = (String) _data.get(KEY_MEDIA_TYPE);
        return videoInfo;
    }

    AdBreakInfo createAdBreakInfo() {
        AdBreakInfo adBreakInfo = new AdBreakInfo();
        adBreakInfo.name = (String) _data.get(KEY_NAME);
        adBreakInfo.position = (Long) _data.get(KEY_POSITION);
        adBreakInfo.startTime = (Double) _data.get(KEY_START_TIME);
        return adBreakInfo;
    }

    AdInfo createAdInfo() {
        AdInfo adInfo = new AdInfo();
        adInfo.name = (String) _data.get(KEY_NAME);
        adInfo.id = (String) _data.get(KEY_ID);
        adInfo.position = (Long) _data.get(KEY_POSITION);
        adInfo.length = (Double) _data.get(KEY_LENGTH);
        // The app reports no playhead within an ad, so an ad is tracked from its start.
        adInfo.playhead = 0.0;
        return adInfo;
    }

    ChapterInfo createChapterInfo() {
        ChapterInfo chapterInfo = new ChapterInfo();
        chapterInfo.name = (String) _data.get(KEY_NAME);
        chapterInfo.position = (Long) _data.get(KEY_POSITION);
        chapterInfo.length = (Double) _data.get(KEY_LENGTH);
        chapterInfo.startTime = (Double) _data.get(KEY_START_TIME);
        return chapterInfo;
    }

    QoSInfo createQoSInfo() {
        QoSInfo qosInfo = new QoSInfo();
        qosInfo.bitrate = (Long) _data.get(KEY_BITRATE);
        qosInfo.startupTime = (Double) _data.get(KEY_STARTUP_TIME);
        qosInfo.fps = (Double) _data.get(KEY_FPS);
        qosInfo.droppedFrames = (Long) _data.get(KEY_DROPPED_FRAMES);
        return qosInfo;
    }

    /**
     * Null unless the object came from mediaInfoForTimedMetadata or the key was set through
     * setValue.
     */
    String createTimedMetadata() {
        return (String) _data.get(KEY_TIMED_METADATA);
    }
}

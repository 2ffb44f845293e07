/*
 * Event subtype whose type string names a call made through the tracking API: video load, unload,
 * start and complete, ad start and complete, play, pause, buffering, seeking, chapters, errors and
 * bitrate changes. Each constant is a distinct lowercase type value with an api_ prefix, handed to
 * one of the two constructors.
 */
package com.adobe.primetime.va.adb.heartbeat.realtime.event;

import com.adobe.primetime.va.adb.core.Event;
import com.adobe.primetime.va.adb.core.EventData;

public class ApiEvent extends Event {

    public ApiEvent(String type) {
        super(type);
    }

    /**
     * Same as the type-only constructor, but also hands an EventData to the base Event.
     */
    public ApiEvent(String type, EventData data) {
        super(type, data);
    }

    public static final String API_CONFIG = "api_config";
    public static final String API_VIDEO_LOAD = "api_video_load";
    public static final String API_VIDEO_UNLOAD = "api_video_unload";
    public static final String API_VIDEO_START = "api_video_start";
    public static final String API_VIDEO_COMPLETE = "api_video_complete";
    public static final String API_AD_START = "api_ad_start";
    public static final String API_AD_COMPLETE = "api_ad_complete";
    public static final String API_PLAY = "api_play";
    public static final String API_PAUSE = "api_pause";
    /**
     * Only a start is defined for buffering; there is no matching buffer-complete type here.
     */
    public static final String API_BUFFER_START = "api_buffer_start";
    public static final String API_SEEK_START = "api_seek_start";
    public static final String API_SEEK_COMPLETE = "api_seek_complete";
    public static final String API_CHAPTER_START = "api_chapter_start";
    public static final String API_CHAPTER_COMPLETE = "api_chapter_complete";

    public static final String API_TRACK_ERROR = "api_track_error";
    public static final String API_BITRATE_CHANGE = "api_bitrate_change";
}

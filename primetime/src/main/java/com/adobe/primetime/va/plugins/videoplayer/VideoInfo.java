/*
 * Plain holder for the main content that the delegate returns; the player plugin serves it whole
 * and reads its playhead, stream type, length and id for single-key requests.
 */
package com.adobe.primetime.va.plugins.videoplayer;

/**
 * Holds the main content's details, as the player plugin's delegate reports them.
 */
public class VideoInfo {
    public String id;
    public String name;
    /**
     * In seconds.
     */
    public Double length;
    /**
     * One of the MediaHeartbeat.StreamType values, e.g. "vod".
     */
    public String streamType;
    public String playerName;
    /**
     * In seconds; refreshed by the delegate each time the info is requested.
     */
    public Double playhead;
    /**
     * Starts false rather than null.
     */
    public Boolean resumed = false;
    /**
     * The media type (video or audio); MediaHeartbeat sends it as a.media.streamType.
     */
    public String mediaType;
}

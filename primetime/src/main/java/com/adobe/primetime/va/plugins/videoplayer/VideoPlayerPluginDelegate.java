/*
 * Meant to be subclassed: override the getters that apply. The plugin returns their objects
 * directly and reads the playhead, stream type, length and ids from them.
 */
package com.adobe.primetime.va.plugins.videoplayer;

/**
 * Supplies the player's current state. The plugin asks it at the time of each data request, so
 * the values are never cached. Each getter returns null unless overridden.
 */
public class VideoPlayerPluginDelegate {
    public VideoInfo getVideoInfo() {
        return null;
    }

    public AdBreakInfo getAdBreakInfo() {
        return null;
    }

    public AdInfo getAdInfo() {
        return null;
    }

    public ChapterInfo getChapterInfo() {
        return null;
    }

    public QoSInfo getQoSInfo() {
        return null;
    }
}

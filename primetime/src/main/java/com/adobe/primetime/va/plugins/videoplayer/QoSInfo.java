/*
 * Plain holder the delegate fills; the player plugin returns it whole to qos_info requests.
 */
package com.adobe.primetime.va.plugins.videoplayer;

/**
 * Holds the current quality of service figures.
 */
public class QoSInfo {
    public Long bitrate;
    /**
     * In seconds.
     */
    public Double startupTime;
    public Double fps;
    public Long droppedFrames;
}

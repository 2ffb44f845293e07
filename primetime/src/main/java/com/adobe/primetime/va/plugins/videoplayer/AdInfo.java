/*
 * Plain holder the delegate fills for the current ad; the player plugin returns it whole and also
 * reads its id and length.
 */
package com.adobe.primetime.va.plugins.videoplayer;

/**
 * Holds the current ad's details.
 */
public class AdInfo {
    public String id;
    public String name;
    /**
     * In seconds.
     */
    public Double length;
    /**
     * The ad's position within its ad break.
     */
    public Long position;
    /**
     * The ad's playhead in seconds.
     */
    public Double playhead;
    /**
     * CPM (cost per thousand impressions).
     */
    public String cpm;
    /**
     * Starts false rather than null, so readers get a value when the delegate never sets it.
     */
    public Boolean granularTracking = false;
}

/*
 * Plain holder the delegate fills for the current ad break; the player plugin hands it unchanged
 * to plugins that request ad_break_info.
 */
package com.adobe.primetime.va.plugins.videoplayer;

/**
 * Holds the current ad break's (pod's) details.
 */
public class AdBreakInfo {
    public String name;
    public String playerName;
    /**
     * The break's position in the main content.
     */
    public Long position;
    /**
     * The offset in seconds where the break starts in the main content.
     */
    public Double startTime;
}

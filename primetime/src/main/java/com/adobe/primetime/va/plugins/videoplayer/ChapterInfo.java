/*
 * Plain holder the delegate fills for the current chapter; the player plugin returns it whole to
 * chapter_info requests.
 */
package com.adobe.primetime.va.plugins.videoplayer;

/**
 * Holds the current chapter's details.
 */
public class ChapterInfo {
    public String name;
    /**
     * In seconds.
     */
    public Double length;
    /**
     * The chapter's position among the chapters of the main content.
     */
    public Long position;
    /**
     * The offset in seconds where the chapter starts in the main content.
     */
    public Double startTime;
}

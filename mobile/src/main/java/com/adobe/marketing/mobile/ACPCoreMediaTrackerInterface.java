/*
 * Contract between ACPMediaTrackerManager and one tracker: trackMedia receives the full event data
 * MediaTracker built, including tracker id, event name, params and metadata.
 */
package com.adobe.marketing.mobile;

import java.util.HashMap;

/**
 * A tracker kept by ACPMediaTrackerManager; it gets the data of each track-media event of its id.
 */
interface ACPCoreMediaTrackerInterface {
    void trackMedia(final HashMap<String, Object> eventData);
}

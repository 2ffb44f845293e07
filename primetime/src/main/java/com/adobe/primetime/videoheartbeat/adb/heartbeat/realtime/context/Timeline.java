/*
 * Holds a session's items in ascending timestamp order, locking on the list so that adds and reads
 * from different threads do not interleave. getTimelineItems hands out a new list holding the same
 * item objects. Callers can iterate it without the lock, but any change they make to an item is
 * seen by the timeline.
 */
package com.adobe.primetime.videoheartbeat.adb.heartbeat.realtime.context;

import com.adobe.primetime.videoheartbeat.adb.core.Logger;

import java.util.ArrayList;

class Timeline {
    private final ArrayList<TimelineItem> _timeline;

    Timeline() {
        _timeline = new ArrayList<TimelineItem>();
        Logger.enableLogging(this);
    }

    public ArrayList<TimelineItem> getTimelineItems() {
        synchronized (_timeline) {
            return new ArrayList<TimelineItem>(_timeline);
        }
    }

    public void addItem(TimelineItem timelineItem) {
        String assetId = timelineItem.assetData.getAdData() != null ? timelineItem.assetData.getAdData().getAdId() : timelineItem.assetData.getVideoId();

        Logger.debug(this, "#addItem() - Adding item to timeline: " +
                timelineItem.timestamp.getTime() + " | " + timelineItem.eventType + " | " +
                timelineItem.assetData.getType() + ", name=" + assetId);

        int pos = -1;
        synchronized (_timeline) {
            for (int i = 0; i < _timeline.size(); i++) {
                // The item goes before the first entry newer than it; an item no older than every
                // entry keeps pos -1 and is appended at the end.
                if (timelineItem.timestamp.getTime() < _timeline.get(i).timestamp.getTime()) {
                    pos = i;
                    break;
                }
            }

            // For entries at 100, 200, 200 and 300, a new item at 200 first meets 300 at index 3
            // and is inserted there, after the equal ones, so items with the same time keep their
            // arrival order.
            if (pos >= 0) {
                _timeline.add(pos, timelineItem);
            } else {
                _timeline.add(timelineItem);
            }
        }
    }
}

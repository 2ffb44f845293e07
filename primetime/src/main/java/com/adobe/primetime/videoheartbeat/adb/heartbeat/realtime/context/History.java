/*
 * Remembers the most recent timeline item for each asset and event type, so that a new item can be
 * linked to its predecessor of the same type. The key is the ad id when ad data is present,
 * otherwise the video id, followed by the asset type and the event type. updateWith replaces any
 * earlier item under that key, and a lookup of an unknown key returns null.
 */
package com.adobe.primetime.videoheartbeat.adb.heartbeat.realtime.context;

import com.adobe.primetime.videoheartbeat.adb.core.Logger;
import com.adobe.primetime.videoheartbeat.adb.heartbeat.realtime.model.dao.AssetDao;

import java.util.HashMap;

class History {
    private final HashMap<String, TimelineItem> _items;

    public History() {
        _items = new HashMap<String, TimelineItem>();
        Logger.enableLogging(this);
    }

    // Public methods.

    public void updateWith(TimelineItem timelineItem) {
        String key = _computeItemKey(timelineItem);

        Logger.debug(this, "#updateWith(key=" + key + ")");

        _items.put(key, timelineItem);
    }

    public TimelineItem getPreviousItemOfSameTypeWith(TimelineItem timelineItem) {
        String key = _computeItemKey(timelineItem);

        Logger.debug(this, "#getPreviousItemOfSameTypeWith(key=" + key + ")");

        return _items.get(key);
    }

    // Private methods.

    private String _computeItemKey(TimelineItem timelineItem) {
        AssetDao assetData = timelineItem.assetData;
        String assetId = assetData.getAdData() != null ? assetData.getAdData().getAdId() : assetData.getVideoId();
        return assetId + "." + assetData.getType() + "." + timelineItem.eventType;
    }
}

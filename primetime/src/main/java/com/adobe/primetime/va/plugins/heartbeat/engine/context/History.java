/*
 * Keeps the most recent timeline item for each key built from asset id, asset type and event type;
 * updateWith replaces any earlier item under that key, and getPreviousItemOfSameTypeWith returns
 * it, or null if none was stored.
 */
package com.adobe.primetime.va.plugins.heartbeat.engine.context;

import com.adobe.primetime.core.Logger;
import com.adobe.primetime.va.plugins.heartbeat.engine.model.dao.AssetDao;

import java.util.HashMap;

class History {

    private final HashMap<String,TimelineItem> _items;

    public History() {
        _items = new HashMap<>();
    }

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

    private String _computeItemKey(TimelineItem timelineItem) {
        AssetDao assetData = timelineItem.assetData;
        // The ad id wins whenever ad data is present, even for "active" items, unlike
        // TimelineItem.getAssetId.
        String assetId = assetData.getAdData() != null ? assetData.getAdData().getAdId() : assetData.getVideoId();
        return assetId + "." + assetData.getType() + "." + timelineItem.eventType;
    }
}

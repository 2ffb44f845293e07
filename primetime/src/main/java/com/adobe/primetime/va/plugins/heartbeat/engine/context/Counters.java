package com.adobe.primetime.va.plugins.heartbeat.engine.context;

import com.adobe.primetime.core.Logger;

import java.util.HashMap;

/**
 * Running totals per key "assetId.assetType.eventType": one map holds counts, the other holds
 * durations in milliseconds. Reading a key that is missing stores 0 and returns it.
 */
class Counters {

    private final HashMap<String, Long> _totalCount;
    private final HashMap<String, Long> _totalDuration;

    public Counters() {

        _totalCount = new HashMap<String, Long>();
        _totalDuration= new HashMap<String, Long>();
    }

    public Long getTotalCount(TimelineItem item) {

        // generate the counter key from the item's data
        String key = _computeKey(item);

        // intialize the counter associated to this item if it's 1st time
        if (_totalCount.get(key) == null) { // no count yet to this asset
            _totalCount.put(key, 0L);
        }

        Logger.debug(this, "#getTotalCount(key=" + key + ")");

        return _totalCount.get(key);
    }

    public void incrementTotalCount(TimelineItem item) {

        // generate the counter key from the item's data
        String key = _computeKey(item);

        // intialize the counter associated to this item if it's 1st time
        if (_totalCount.get(key) == null) { // no count yet to this asset
            _totalCount.put(key, 0L);
        }

        // Increment the asset's counter
        Long currentValue =_totalCount.get(key);
        // Long is immutable, so the incremented value is a new object and has to be put back
        // below.
        currentValue++;

        Logger.debug(this, "#incrementTotalCount(key=" + key + ")");

        _totalCount.put(key, currentValue);

    }

    public Long getTotalDuration(TimelineItem item) {

        // generate the counter key from the item's data
        String key = _computeKey(item);

        // intialize the counter associated to this item if it's 1st time
        if (_totalDuration.get(key) == null) { // no count yet to this asset
            _totalDuration.put(key, 0L);
        }

        Logger.debug(this, "#getTotalDuration(key=" + key + ")");

        return _totalDuration.get(key);
    }

    public void increaseTotalDuration(TimelineItem item) {

        // generate the counter key from the item's data
        String key = _computeKey(item);

        // intialize the counter associated to this item if it's 1st time
        if (_totalDuration.get(key) == null) { // no count yet to this asset
            _totalDuration.put(key, 0L);
        }

        // Increase the asset's counter
        Long currentValue =_totalDuration.get(key);
        // item.duration is added as it stands. Callers set it before this call, and
        // createReportForItem sets it to 0.
        currentValue += item.duration;

        Logger.debug(this,
                "#increaseTotalDuration(key=" + key + ", " + "amount=" + item.duration + ")");

        _totalDuration.put(key, currentValue);

    }

    /**
     * Zeroes every count and duration whose key starts with "assetId.assetType.", so all event
     * types of that asset are reset.
     */
    public void resetCounters(String assetId, String assetType) {

        // generate the counter key from the asset's data
        String key = assetId + "." + assetType;

        Logger.debug(this, "#resetCounters(key=" + key + ")");

        // set the related counters to zero
        for (String entryKey : _totalCount.keySet()) {
            if (entryKey.startsWith(key + ".")) {
                _totalCount.put(entryKey, 0L);
            }
        }

        // set the related durations to zero
        for (String entryKey : _totalDuration.keySet()) {
            if (entryKey.startsWith(key + ".")) {
                _totalDuration.put(entryKey, 0L);
            }
        }
    }

    /**
     * Active items take the video id from getAssetId, so active items during different ads of one
     * video share a key.
     */
    private static String _computeKey(TimelineItem item) {

        // Keep counters and durations per eventType
        return item.getAssetId() + "." + item.assetData.getType() + "." + item.eventType;
    }

}

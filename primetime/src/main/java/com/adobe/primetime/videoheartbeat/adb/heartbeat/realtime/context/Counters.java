/*
 * Keeps running event counts and summed durations in two maps, keyed by asset id, asset type and
 * event type joined with dots, such as "v1.main.play". Reading an unknown key stores 0 and returns
 * it, so the getters also create entries. Increments and increases start from 0 in the same way.
 * Reset sets a key back to 0 rather than removing it.
 */
package com.adobe.primetime.videoheartbeat.adb.heartbeat.realtime.context;

import com.adobe.primetime.videoheartbeat.adb.core.Logger;

import java.util.HashMap;

class Counters {
    /**
     * Number of events recorded per key.
     */
    private final HashMap<String, Long> _totalCount;
    /**
     * Summed durations per key; ReporterHelper passes milliseconds here.
     */
    private final HashMap<String, Long> _totalDuration;

    public Counters() {
        _totalCount = new HashMap<String, Long>();
        _totalDuration = new HashMap<String, Long>();
        Logger.enableLogging(this);
    }

    // Public methods.

    public Long getTotalCount(String eventType, String assetId, String assetType) {
        // Arguments come in eventType-first order, but eventType is appended last in the key.
        String key = assetId + "." + assetType + "." + eventType;
        if (_totalCount.get(key) == null) {
            _totalCount.put(key, 0L);
        }
        Logger.debug(this, "#getTotalCount(key=" + key + ")");
        return _totalCount.get(key);
    }

    public void resetTotalCount(String eventType, String assetId, String assetType) {
        String key = assetId + "." + assetType + "." + eventType;
        Logger.debug(this, "#resetTotalCount(key=" + key + ")");
        _totalCount.put(key, 0L);
    }

    public void incrementTotalCount(String eventType, String assetId, String assetType) {
        String key = assetId + "." + assetType + "." + eventType;
        if (_totalCount.get(key) == null) {
            _totalCount.put(key, 0L);
        }
        Long currentValue = _totalCount.get(key);
        // Incrementing a Long unboxes it and makes a new boxed value, so the put below is needed
        // for the change to reach the map.
        currentValue++;
        Logger.debug(this, "#incrementTotalCount(key=" + key + ")");
        _totalCount.put(key, currentValue);
    }

    public Long getTotalDuration(String eventType, String assetId, String assetType) {
        String key = assetId + "." + assetType + "." + eventType;
        if (_totalDuration.get(key) == null) {
            _totalDuration.put(key, 0L);
        }
        Logger.debug(this, "#getTotalDuration(key=" + key + ")");
        return _totalDuration.get(key);
    }

    public void resetTotalDuration(String eventType, String assetId, String assetType) {
        String key = assetId + "." + assetType + "." + eventType;
        Logger.debug(this, "#resetTotalDuration(key=" + key + ")");
        _totalDuration.put(key, 0L);
    }

    public void increaseTotalDuration(String eventType, String assetId, String assetType, Long amount) {
        String key = assetId + "." + assetType + "." + eventType;
        if (_totalDuration.get(key) == null) {
            _totalDuration.put(key, 0L);
        }
        Long currentValue = _totalDuration.get(key);
        // Like the count, the sum is a new Long that must be put back; an amount of 5000 on a key
        // holding 10000 stores 15000.
        currentValue += amount;
        Logger.debug(this, "#increaseTotalDuration(key=" + key + ", " +
                "amount=" + amount + ")");
        _totalDuration.put(key, currentValue);
    }
}

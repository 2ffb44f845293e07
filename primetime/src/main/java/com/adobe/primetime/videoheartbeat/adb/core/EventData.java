/*
 * Stores event values by string key in one map, with typed getters that check the stored type on
 * read. The Long and Double getters reject a missing key as well as a wrong type, while the String
 * and Boolean getters return null for a missing key; getObject returns whatever is stored without
 * checking.
 */
package com.adobe.primetime.videoheartbeat.adb.core;

import java.util.HashMap;

public class EventData {

    private final HashMap<String, Object> _data = new HashMap<String, Object>();

    public void putLong(String key, Long value) {
        _data.put(key, value);
    }

    /**
     * A missing key yields null, which fails the instanceof test, so this throws instead of
     * returning null; a key stored with putDouble also throws here.
     */
    public Long getLong(String key) {
        Object value = _data.get(key);
        if ((value instanceof Long)) {
            return (Long) value;
        } else {
            throw new IllegalStateException("Expecting Long.");
        }
    }

    public void putDouble(String key, Double value) {
        _data.put(key, value);
    }

    public Double getDouble(String key) {
        Object value = _data.get(key);
        if ((value instanceof Double)) {
            return (Double) value;
        } else {
            throw new IllegalStateException("Expecting Double.");
        }
    }

    public void putString(String key, String value) {
        _data.put(key, value);
    }

    /**
     * Returns null both for an absent key and for a key stored with a null value.
     */
    public String getString(String key) {
        Object value = _data.get(key);
        if (value == null || (value instanceof String)) {
            return (String) value;
        } else {
            throw new IllegalStateException("Expecting String.");
        }
    }

    public void putBoolean(String key, Boolean value) {
        _data.put(key, value);
    }

    public Boolean getBoolean(String key) {
        Object value = _data.get(key);
        if (value == null || (value instanceof Boolean)) {
            return (Boolean) value;
        } else {
            throw new IllegalStateException("Expecting Boolean.");
        }
    }

    public void putObject(String key, Object value) {
        _data.put(key, value);
    }

    public Object getObject(String key) {
        return _data.get(key);
    }
}

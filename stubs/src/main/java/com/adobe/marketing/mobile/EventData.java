/*
 * Stand-in for the host SDK's EventData: a read-only view of a module's shared state.
 */
package com.adobe.marketing.mobile;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's EventData also has setters and a public constructor; this stub has neither, so only
 * MobileCore builds one.
 */
public final class EventData {
    private final Map<String, Object> _data;

    EventData(final Map<String, Object> data) {
        _data = new HashMap<String, Object>(data);
    }

    public boolean containsKey(final String key) {
        return _data.containsKey(key);
    }

    public String optString(final String key, final String defaultValue) {
        Object value = _data.get(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public boolean optBoolean(final String key, final boolean defaultValue) {
        Object value = _data.get(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }
}

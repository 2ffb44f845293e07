/*
 * Stand-in for the host SDK's Event (+ Builder): a hub event with a type, source and data (the
 * name given to the Builder is not kept).
 */
package com.adobe.marketing.mobile;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's Event also carries a unique identifier and a timestamp; this stub keeps neither.
 */
public final class Event {
    private final String _type;
    private final String _source;
    private Map<String, Object> _eventData = new HashMap<String, Object>();

    private Event(final String type, final String source) {
        _type = type;
        _source = source;
    }

    public String getType() {
        return _type;
    }

    public String getSource() {
        return _source;
    }

    /**
     * A copy, so a listener may change it.
     */
    public Map<String, Object> getEventData() {
        return new HashMap<String, Object>(_eventData);
    }

    public static class Builder {
        private final Event _event;

        public Builder(final String name, final String type, final String source) {
            _event = new Event(type, source);
        }

        public Builder setEventData(final Map<String, Object> eventData) {
            _event._eventData = new HashMap<String, Object>(eventData);
            return this;
        }

        public Event build() {
            return _event;
        }
    }
}

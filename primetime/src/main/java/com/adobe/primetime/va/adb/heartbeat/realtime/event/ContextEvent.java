/*
 * Event subtype with a single type, signalling that context data is available; either constructor
 * passes the type, and optionally an EventData, to the base Event.
 */
package com.adobe.primetime.va.adb.heartbeat.realtime.event;

import com.adobe.primetime.va.adb.core.Event;
import com.adobe.primetime.va.adb.core.EventData;

public class ContextEvent extends Event {

    public ContextEvent(String type) {
        super(type);
    }

    public ContextEvent(String type, EventData data) {
        super(type, data);
    }

    public static final String CONTEXT_DATA_AVAILABLE = "context_data_available";
}

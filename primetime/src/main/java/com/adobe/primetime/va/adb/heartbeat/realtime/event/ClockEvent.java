/*
 * Event subtype for timer signals. Each of two clocks, tracking and check-status, has a tick type
 * plus enable and disable types. Unlike the other event classes here, these type strings are
 * uppercase and equal to their constant names.
 */
package com.adobe.primetime.va.adb.heartbeat.realtime.event;

import com.adobe.primetime.va.adb.core.Event;
import com.adobe.primetime.va.adb.core.EventData;

public class ClockEvent extends Event {
    public ClockEvent(String type) {
        super(type);
    }

    public ClockEvent(String type, EventData data) {
        super(type, data);
    }

    public static final String CLOCK_TRACKING_TICK = "CLOCK_TRACKING_TICK";
    public static final String CLOCK_TRACKING_ENABLE = "CLOCK_TRACKING_ENABLE";
    public static final String CLOCK_TRACKING_DISABLE = "CLOCK_TRACKING_DISABLE";
    public static final String CLOCK_CHECK_STATUS_TICK = "CLOCK_CHECK_STATUS_TICK";
    public static final String CLOCK_CHECK_STATUS_ENABLE = "CLOCK_CHECK_STATUS_ENABLE";
    public static final String CLOCK_CHECK_STATUS_DISABLE = "CLOCK_CHECK_STATUS_DISABLE";
}

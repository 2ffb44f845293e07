/*
 * Defines the event types for three timers: tracking, check-status and monitor. Each timer has a
 * tick type and enable and disable types, and only the monitor also has an update type. Unlike the
 * lower-case values in the other event classes, each value here equals its constant's name in
 * upper case. Construction is passed straight to Event.
 */
package com.adobe.primetime.videoheartbeat.adb.heartbeat.realtime.event;

import com.adobe.primetime.videoheartbeat.adb.core.Event;
import com.adobe.primetime.videoheartbeat.adb.core.EventData;

// ============================================================================
// CLASS DEFINITION
// ============================================================================

public class ClockEvent extends Event
{
    /* Public Constants */
    public static final String CLOCK_TRACKING_TICK = "CLOCK_TRACKING_TICK";
    /**
     * Enable and disable types come in pairs for each timer, and the tick type is the one that
     * repeats while that timer runs.
     */
    public static final String CLOCK_TRACKING_ENABLE = "CLOCK_TRACKING_ENABLE";
    public static final String CLOCK_TRACKING_DISABLE = "CLOCK_TRACKING_DISABLE";
    public static final String CLOCK_CHECK_STATUS_TICK = "CLOCK_CHECK_STATUS_TICK";
    public static final String CLOCK_CHECK_STATUS_ENABLE = "CLOCK_CHECK_STATUS_ENABLE";
    public static final String CLOCK_CHECK_STATUS_DISABLE = "CLOCK_CHECK_STATUS_DISABLE";
    public static final String CLOCK_MONITOR_TICK = "CLOCK_MONITOR_TICK";
    /**
     * Only the monitor family has an UPDATE type besides its tick, enable and disable types.
     */
    public static final String CLOCK_MONITOR_UPDATE = "CLOCK_MONITOR_UPDATE";
    public static final String CLOCK_MONITOR_ENABLE = "CLOCK_MONITOR_ENABLE";
    public static final String CLOCK_MONITOR_DISABLE = "CLOCK_MONITOR_DISABLE";

    // ========================================================================
    // PUBLIC METHODS
    // ========================================================================

    // --------------------------------------------------------------------------------------------
    // CONSTRUCTORS
    // --------------------------------------------------------------------------------------------

    public ClockEvent(String type)
    {
        // Passes only the type string on to Event.
        super(type);
    }

    public ClockEvent(String type, EventData data)
    {
        // Lets a clock event carry EventData, for example a new setting sent along with an update.
        super(type, data);
    }
}

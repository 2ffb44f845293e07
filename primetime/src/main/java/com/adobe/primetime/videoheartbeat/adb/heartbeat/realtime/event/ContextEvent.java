/*
 * Defines the single event type that signals context data is available, carried by a ContextEvent
 * with an optional EventData payload. Both constructors pass their arguments straight to Event.
 */
package com.adobe.primetime.videoheartbeat.adb.heartbeat.realtime.event;

import com.adobe.primetime.videoheartbeat.adb.core.Event;
import com.adobe.primetime.videoheartbeat.adb.core.EventData;

// ============================================================================
// CLASS DEFINITION
// ============================================================================

public class ContextEvent extends Event
{
    /* Public Constants */
    public static final String CONTEXT_DATA_AVAILABLE = "context_data_available";

    // ========================================================================
    // PUBLIC METHODS
    // ========================================================================

    // --------------------------------------------------------------------------------------------
    // CONSTRUCTORS
    // --------------------------------------------------------------------------------------------

    public ContextEvent(String type)
    {
        // Builds the event with a type only and no payload.
        super(type);
    }

    /**
     * Use this when the available context data itself travels with the event.
     */
    public ContextEvent(String type, EventData data)
    {
        super(type, data);
    }
}

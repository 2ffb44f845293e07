/*
 * Defines the event type for a finished status check over the network. A NetworkEvent carries that
 * type and may also carry an EventData payload, and both constructors pass their arguments
 * straight to Event.
 */
package com.adobe.primetime.videoheartbeat.adb.heartbeat.realtime.event;

import com.adobe.primetime.videoheartbeat.adb.core.Event;
import com.adobe.primetime.videoheartbeat.adb.core.EventData;

// ============================================================================
// CLASS DEFINITION
// ============================================================================

public class NetworkEvent extends Event
{
    /* Public Constants */
    public static final String NETWORK_CHECK_STATUS_COMPLETE = "network_check_status_complete";

    // ========================================================================
    // PUBLIC METHODS
    // ========================================================================

    // --------------------------------------------------------------------------------------------
    // CONSTRUCTORS
    // --------------------------------------------------------------------------------------------

    public NetworkEvent(String type)
    {
        // Builds the event with a type only.
        super(type);
    }

    /**
     * Use this overload to attach details of the finished check, for example the reply kept under
     * a server-response key.
     */
    public NetworkEvent(String type, EventData data)
    {
        super(type, data);
    }
}

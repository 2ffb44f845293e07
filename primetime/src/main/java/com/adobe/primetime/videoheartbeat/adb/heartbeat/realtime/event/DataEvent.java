/*
 * Defines the request and response event types for data exchanges, together with the key names
 * used inside their EventData payloads. The nested Keys class only groups those key strings. Both
 * constructors pass their arguments to Event and add no state.
 */
package com.adobe.primetime.videoheartbeat.adb.heartbeat.realtime.event;

import com.adobe.primetime.videoheartbeat.adb.core.Event;
import com.adobe.primetime.videoheartbeat.adb.core.EventData;

// ============================================================================
// CLASS DEFINITION
// ============================================================================

public class DataEvent extends Event
{
    /* Public Constants */
    public static final String DATA_REQUEST = "data_request";
    /**
     * The request and response types are separate values, so a handler can tell a query from its
     * answer.
     */
    public static final String DATA_RESPONSE = "data_response";

    // ========================================================================
    // PUBLIC CLASS DEFINITION
    // ========================================================================

    public static class Keys {
        /**
         * Key values share a data_key_ prefix, which keeps them apart from the event type strings
         * above.
         */
        public static final String TRACKING_TIMER_INTERVAL = "data_key_tracking_timer_interval";
        /**
         * This key and the tracking-interval key are payload entries, not event types, so they
         * belong in EventData and not in the type argument.
         */
        public static final String MAIN_VIDEO_PUBLISHER = "data_key_main_video_publisher";
    }

    // ========================================================================
    // PUBLIC METHODS
    // ========================================================================

    // --------------------------------------------------------------------------------------------
    // CONSTRUCTORS
    // --------------------------------------------------------------------------------------------

    public DataEvent(String type)
    {
        // Builds the event with a type and no payload.
        super(type);
    }

    public DataEvent(String type, EventData data)
    {
        // The data is passed to Event as given.
        super(type, data);
    }
}

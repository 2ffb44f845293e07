/*
 * Defines the event types used for calls made through the public tracking API: one type string for
 * each call, such as opening main content or an ad, play, stop, errors, QoS and bitrate updates,
 * and destroying the tracker. An ApiEvent carries one of these strings as its type and may also
 * carry an EventData payload. Construction is passed straight to Event, and the class adds no
 * state of its own.
 */
package com.adobe.primetime.videoheartbeat.adb.heartbeat.realtime.event;

import com.adobe.primetime.videoheartbeat.adb.core.Event;
import com.adobe.primetime.videoheartbeat.adb.core.EventData;

// ============================================================================
// CLASS DEFINITION
// ============================================================================

public class ApiEvent extends Event
{
    /* Public Constants */
    public static final String API_DESTROY           = "api_destroy";
    /**
     * Each value is a distinct lower-case string with an api_ prefix. Making two of them equal
     * would let one kind of call be mistaken for another when events are told apart by type.
     */
    public static final String API_CONFIG            = "api_config";
    public static final String API_OPEN_MAIN         = "api_open_main";
    public static final String API_OPEN_AD           = "api_open_ad";
    public static final String API_CLOSE             = "api_close";
    public static final String API_PLAY              = "api_play";
    public static final String API_STOP              = "api_stop";
    public static final String API_CLICK             = "api_click";
    public static final String API_COMPLETE          = "api_complete";
    public static final String API_TRACK_ERROR       = "api_track_error";
    public static final String API_QOS_INFO          = "api_qos_info";
    public static final String API_BITRATE_CHANGE    = "api_bitrate_change";
    public static final String API_BUFFER_START      = "api_buffer_start";
    public static final String API_SESSION_COMPLETE  = "api_session_complete";

    // ========================================================================
    // PUBLIC METHODS
    // ========================================================================

    // --------------------------------------------------------------------------------------------
    // CONSTRUCTORS
    // --------------------------------------------------------------------------------------------

    public ApiEvent(String type)
    {
        // No payload is given here, so what the event holds beyond its type depends on Event's
        // single-argument constructor.
        super(type);
    }

    /**
     * Use this overload when the handler needs details along with the type, such as QoS figures or
     * an error id.
     */
    public ApiEvent(String type, EventData data)
    {
        // The data is passed to Event unchanged; this class neither copies nor checks it.
        super(type, data);
    }
}

/*
 * Collects the key names used to store and read values in event payloads, covering reporting,
 * account and server settings, visitor ids, content and ad metadata, intervals, QoS and errors. It
 * is a constant holder only, with no methods or state. Each value is a lower-case snake_case
 * string, and code that reads a payload matches on these values, not on the constant names.
 */
package com.adobe.primetime.videoheartbeat.adb.heartbeat.realtime.event;

// ============================================================================
// CLASS DEFINITION
// ============================================================================

public class EventKeyName {

    /* Public Constants */
    public static final String REPORT = "report";
    /**
     * Each value must stay unique, because two constants with the same string would point to the
     * same payload entry.
     */
    public static final String WHAT = "what";
    public static final String RESET = "reset";
    public static final String ACCOUNT = "account";
    public static final String SC_TRACKING_SERVER = "sc_tracking_server";
    /**
     * TRACKING_SERVER and SC_TRACKING_SERVER are separate keys, so one payload can hold both
     * server settings at once.
     */
    public static final String TRACKING_SERVER = "tracking_server";
    public static final String CHECK_STATUS_SERVER = "check_status_server";
    public static final String JOB_ID = "job_id";
    public static final String PUBLISHER = "publisher";
    public static final String STREAM_TYPE = "stream_type";
    public static final String OVP = "ovp";
    public static final String SDK = "sdk";
    public static final String CHANNEL = "channel";
    public static final String DEBUG_TRACKING = "debug_tracking";
    public static final String TRACK_LOCAL = "track_local";
    public static final String VISITOR_ID = "visitor_id";
    public static final String ANALYTICS_VISITOR_ID = "analytics_visitor_id";
    /**
     * The constant name says MARKETING_CLOUD, but the stored key is marketing_visitor_id, and
     * lookups use the stored key.
     */
    public static final String MARKETING_CLOUD_VISITOR_ID = "marketing_visitor_id";
    public static final String NAME = "name";
    public static final String LENGTH = "length";
    public static final String PLAYER_NAME = "player_name";
    /**
     * The timer, tracking and check-status intervals are three separate keys, so each interval can
     * be set on its own.
     */
    public static final String TIMER_INTERVAL = "timer_interval";
    public static final String TRACKING_INTERVAL = "tracking_interval";
    public static final String CHECK_STATUS_INTERVAL = "check_status_interval";
    public static final String TRACK_EXTERNAL_ERRORS = "track_external_errors";
    public static final String PARENT_NAME = "parent_name";
    public static final String PARENT_POD = "parent_pod";
    public static final String PARENT_POD_POSITION = "parent_pod_position";
    /**
     * This value is pod_offset, without the parent_ prefix that the two keys above it carry.
     */
    public static final String PARENT_POD_OFFSET = "pod_offset";
    public static final String CPM = "cpm";
    public static final String OFFSET = "offset";
    public static final String SOURCE = "source";
    public static final String ERROR_ID = "error_id";
    public static final String BITRATE = "bitrate";
    public static final String FPS = "fps";
    public static final String DROPPED_FRAMES = "dropped_frames";
    /**
     * Holds the server reply under one key, separate from the error and QoS keys above.
     */
    public static final String SERVER_RESPONSE = "server_response";
}

package com.adobe.primetime.va.adb.heartbeat.realtime.event;

/**
 * String keys shared by event payloads, grouped by SiteCatalyst, the tracking server, and error
 * info. SOURCE, ERROR_ID and SERVER_RESPONSE are upper case while all others are lower snake case,
 * so lookups must use the exact spelling. TIMER_INTERVAL, TRACKING_INTERVAL and
 * DataEvent.Keys.TRACKING_TIMER_INTERVAL are three different strings and cannot stand in for each
 * other.
 */
public class EventKeyName {

    ///////////////////////////////////////////////
    // SDK vs SiteCatalyst
    ///////////////////////////////////////////////

    /**
     * Key used to access the requested report suite(s)
     */
    public static final String REPORT = "report";

    /**
     * Key used to pass along the requested tracking method(s)
     */
    public static final String WHAT = "what";

    /**
     * Key used to indicate whether the tracking configuration has been reset to defaults.
     */
    public static final String RESET = "reset";

    ///////////////////////////////////////////////
    // SDK vs Tracking Server
    ///////////////////////////////////////////////

    /**
     * Key for retrieving Account
     */
    public static final String ACCOUNT = "account";

    /**
     * Key for retrieving Analytics Tracking Server
     */
    public static final String SC_TRACKING_SERVER = "sc_tracking_server";

    /**
     * Key for retrieving Tracking Server
     */
    public static final String TRACKING_SERVER = "tracking_server";

    /**
     * Key for retrieving Check Status Server
     */
    public static final String CHECK_STATUS_SERVER = "check_status_server";

    /**
     * Key for Job ID
     */
    public static final String JOB_ID = "job_id";

    /**
     * Key for Publisher
     */
    public static final String PUBLISHER = "publisher";

    /**
     * Key for OVP
     */
    public static final String OVP = "ovp";

    /**
     * Key for SDK Version
     */
    public static final String SDK = "sdk";

    /**
     * Key for channel
     */
    public static final String CHANNEL = "channel";

    /**
     * Key for configuration of whether API calls should be made over SSL
     */
    public static final String USE_SSL = "use_ssl";

    /**
     * Key for whether quiet mode should be used.
     */
    public static final String QUIET_MODE = "quiet_mode";

    /**
     * Key for ID supplied from Analytics.
     */
    public static final String ANALYTICS_VISITOR_ID = "analytics_visitor_id";

    /**
     * Key for ID supplied from VisitorId Service.
     */
    public static final String MARKETING_CLOUD_VISITOR_ID = "marketing_cloud_visitor_id";

    /**
     * Key for the visitor ID.
     */
    public static final String VISITOR_ID = "visitor_id";


    /**
     * Key for retrieving Video Info
     */
    public static final String VIDEO_INFO = "video_info";

    /**
     * Key for retrieving Ad Info
     */
    public static final String AD_INFO = "ad_info";

    /**
     * Key for retrieving Ad Break Info
     */
    public static final String AD_BREAK_INFO = "ad_break_info";

    /**
     * Key for retrieving Chapter Info
     */
    public static final String CHAPTER_INFO = "chapter_info";

    /**
     * Key for retrieving Message
     */
    public static final String MESSAGE = "message";

    /**
     * Key for retrieving Details
     */
    public static final String DETAILS = "details";

    /**
     * Key for retrieving Timer Interval
     */
    public static final String TIMER_INTERVAL = "timer_interval";

    /**
     * Tracking interval
     */
    public static final String TRACKING_INTERVAL = "tracking_interval";


    /**
     * Check status time interval
     */
    public static final String CHECK_STATUS_INTERVAL = "check_status_interval";

    /**
     * Key for retrieving the flag to track external errors
     */
    public static final String TRACK_EXTERNAL_ERRORS = "track_external_errors";

    ///////////////////////////////////////////////
    // Constants having to do with ErrorInfo
    ///////////////////////////////////////////////

    /**
     * Key used to access data object representing the source of an error.
     */
    public static final String SOURCE = "SOURCE";

    /**
     * Key used to access the identity of the error.
     */
    public static final String ERROR_ID = "ERROR_ID";

    /**
     * Key used for response from check status servers
     */
    public static final String SERVER_RESPONSE = "SERVER_RESPONSE";
}

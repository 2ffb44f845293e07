/*
 * Adapts one tracker's stream of track-media events onto a MediaHeartbeat. trackMedia dispatches
 * on the event name. Lifecycle names call the matching MediaHeartbeat method, and playhead and QoE
 * updates only store values. Every other known Media.Event name goes to trackEvent, with an ad
 * break, ad or chapter object built from the params. MediaHeartbeat pulls the stored playhead and
 * QoE object back through this class's delegate methods from its own threads, which is why those
 * fields are volatile. registerMobileServices sets a static value used by every tracker's
 * analytics plugin.
 */
package com.adobe.marketing.mobile;

import com.adobe.marketing.mobile.MediaConstants.EventDataKeys;
import com.adobe.primetime.va.plugins.aa.AdobeAnalyticsPlugin;
import com.adobe.primetime.va.simple.MediaHeartbeat;
import com.adobe.primetime.va.simple.MediaHeartbeatConfig;
import com.adobe.primetime.va.simple.MediaObject;

import java.util.HashMap;
import java.util.Map;

/**
 * One tracker id's MediaHeartbeat. Each track-media event of that id becomes the matching
 * MediaHeartbeat call; playhead and QoE updates are kept and handed out as its delegate.
 */
class ACPMediaHeartbeatTracker implements ACPCoreMediaTrackerInterface, MediaHeartbeat.MediaHeartbeatDelegate {
    private static final String TAG = ACPMediaHeartbeatTracker.class.getSimpleName();

    /**
     * Event names of the Media.Event values.
     */
    private static final HashMap<String, Media.Event> MEDIA_EVENTS = new HashMap<String, Media.Event>();
    static {
        // Reverse of MediaTracker.getEventName, so an incoming name can be turned back into its
        // enum; if two values shared a name, the later one would win.
        for (Media.Event event : Media.Event.values()) {
            MEDIA_EVENTS.put(MediaTracker.getEventName(event), event);
        }
    }

    /**
     * Used only in log messages.
     */
    private String _trackerId;
    private MediaHeartbeat _mediaHeartbeat;
    // Read by the heartbeat's own threads.
    private volatile Double _playhead;
    /**
     * Null until the first QoE update, so the delegate answers null before then.
     */
    private volatile MediaObject _qoeObject;

    /**
     * The analytics plugin of every MediaHeartbeat reads its ids from these services and sends its
     * calls through them.
     */
    static void registerMobileServices(final ACPMobileServices mobileServices) {
        // Static and shared, so the most recently registered services serve every tracker.
        AdobeAnalyticsPlugin.setMobileServices(mobileServices);
    }

    /**
     * Config values are strings; a missing key leaves the matching heartbeat setting null.
     */
    ACPMediaHeartbeatTracker(final String trackerId, final HashMap<String, String> config) {
        _trackerId = trackerId;
        // Starts at 0.0 so the delegate has a playhead before any update arrives.
        _playhead = 0.0;

        MediaHeartbeatConfig heartbeatConfig = new MediaHeartbeatConfig();
        heartbeatConfig.trackingServer = config.get("media.trackingServer");
        heartbeatConfig.channel = config.get("media.channel");
        heartbeatConfig.ovp = config.get("media.ovp");
        heartbeatConfig.appVersion = config.get("media.appVersion");
        heartbeatConfig.playerName = config.get("media.playerName");
        // parseBoolean gives false for null and for anything but true in any case, so an absent
        // flag means off.
        heartbeatConfig.debugLogging = Boolean.parseBoolean(config.get("media.debugLogging"));
        heartbeatConfig.ssl = Boolean.parseBoolean(config.get("global.ssl"));

        // Passes itself as the delegate, so the heartbeat reads the playhead and QoE fields of
        // this object.
        _mediaHeartbeat = new MediaHeartbeat(this, heartbeatConfig);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void trackMedia(final HashMap<String, Object> eventData) {
        Object eventName = eventData.get(EventDataKeys.Media.EVENT_NAME);
        // Missing or non-map params become an empty map, so the getters below answer null instead
        // of throwing.
        Map<String, Object> params = eventData.get(EventDataKeys.Media.EVENT_PARAMS) instanceof Map
                ? (Map<String, Object>) eventData.get(EventDataKeys.Media.EVENT_PARAMS)
                : new HashMap<String, Object>();
        // MediaHeartbeat takes the metadata only as a HashMap.
        HashMap<String, String> metadata = eventData.get(EventDataKeys.Media.EVENT_METADATA) instanceof Map
                ? new HashMap<String, String>((Map<String, String>) eventData.get(EventDataKeys.Media.EVENT_METADATA))
                : null;

        // Explicit names are checked before the MEDIA_EVENTS lookup, so play-state and update
        // events never reach trackEvent.
        if (EventDataKeys.Media.SESSION_START.equals(eventName)) {
            _mediaHeartbeat.trackSessionStart(createMediaObject(params), metadata);
        } else if (EventDataKeys.Media.PLAY.equals(eventName)) {
            _mediaHeartbeat.trackPlay();
        } else if (EventDataKeys.Media.PAUSE.equals(eventName)) {
            _mediaHeartbeat.trackPause();
        } else if (EventDataKeys.Media.COMPLETE.equals(eventName)) {
            _mediaHeartbeat.trackComplete();
        } else if (EventDataKeys.Media.SESSION_END.equals(eventName)) {
            _mediaHeartbeat.trackSessionEnd();
        } else if (EventDataKeys.Media.ERROR.equals(eventName)) {
            // A missing or non-string error id is passed as null.
            _mediaHeartbeat.trackError(getString(params, EventDataKeys.Media.ERROR_ID));
        } else if (EventDataKeys.Media.PLAYHEAD_UPDATE.equals(eventName)) {
            // A non-number playhead stores null, which the delegate then returns.
            _playhead = getDouble(params, EventDataKeys.Media.PLAYHEAD);
        } else if (EventDataKeys.Media.QOE_UPDATE.equals(eventName)) {
            // Stored, not sent; the heartbeat reads it through getQoSObject. For example, a
            // bitrate of 2000000 and fps of 24.0 arrive as any Number and leave as a Long and a
            // Double.
            _qoeObject = MediaHeartbeat.createQoSObject(getLong(params, EventDataKeys.Media.QOE_BITRATE),
                    getDouble(params, EventDataKeys.Media.QOE_STARTUP_TIME), getDouble(params, EventDataKeys.Media.QOE_FPS),
                    getLong(params, EventDataKeys.Media.QOE_DROPPED_FRAMES));
        } else if (MEDIA_EVENTS.containsKey(eventName)) {
            Media.Event event = MEDIA_EVENTS.get(eventName);
            // Only start events carry an info object; completes, skips, seeks, buffers and bitrate
            // changes pass null together with the metadata.
            _mediaHeartbeat.trackEvent(event.getCoreType(), createInfoObject(event, params), metadata);
        } else {
            // Unknown names, including a null name, are logged and dropped.
            MediaLogger.error(TAG, "Tracker [%s] dropped unknown event [%s]", _trackerId, eventName);
        }
    }

    @Override
    public MediaObject getQoSObject() {
        return _qoeObject;
    }

    @Override
    public Double getCurrentPlaybackTime() {
        return _playhead;
    }

    /**
     * Media.createMediaObject's keys, and the MediaConstants.MediaObjectKey values the app put
     * next to them.
     */
    private MediaObject createMediaObject(final Map<String, Object> params) {
        // The media type is Audio only when the type param equals Media.MediaType.Audio's string
        // form; a missing or different value gives Video.
        MediaObject mediaObject = MediaHeartbeat.createMediaObject(getString(params, EventDataKeys.Media.NAME),
                getString(params, EventDataKeys.Media.ID), getDouble(params, EventDataKeys.Media.LENGTH),
                getString(params, EventDataKeys.Media.STREAM_TYPE),
                Media.MediaType.Audio.toString().equals(params.get(EventDataKeys.Media.TYPE)) ? MediaHeartbeat.MediaType.Audio
                        : MediaHeartbeat.MediaType.Video);

        // Set only when given as a Boolean; the String "true" is ignored.
        if (params.get(MediaConstants.MediaObjectKey.RESUMED) instanceof Boolean) {
            mediaObject.setValue(MediaHeartbeat.MediaObjectKey.MediaResumed, params.get(MediaConstants.MediaObjectKey.RESUMED));
        }

        // Given in seconds; MediaHeartbeat waits in milliseconds.
        if (params.get(MediaConstants.MediaObjectKey.PREROLL_TRACKING_WAITING_TIME) instanceof Number) {
            // Fractions are cut before scaling: 2.5 seconds becomes 2, then 2000 ms.
            long waitTime = ((Number) params.get(MediaConstants.MediaObjectKey.PREROLL_TRACKING_WAITING_TIME)).longValue();
            mediaObject.setValue(MediaHeartbeat.MediaObjectKey.PrerollTrackingWaitingTime, waitTime * 1000);
        }

        return mediaObject;
    }

    /**
     * The ad break, ad or chapter object of a start event; the other events take none.
     */
    private MediaObject createInfoObject(final Media.Event event, final Map<String, Object> params) {
        // Params keys follow the object kind; for example, AdStart reads the ad name, id, position
        // and length.
        switch (event) {
            case AdBreakStart:
                return MediaHeartbeat.createAdBreakObject(getString(params, EventDataKeys.Media.AD_BREAK_NAME),
                        getLong(params, EventDataKeys.Media.AD_BREAK_POSITION), getDouble(params, EventDataKeys.Media.AD_BREAK_START_TIME));
            case AdStart:
                return MediaHeartbeat.createAdObject(getString(params, EventDataKeys.Media.AD_NAME), getString(params, EventDataKeys.Media.AD_ID),
                        getLong(params, EventDataKeys.Media.AD_POSITION), getDouble(params, EventDataKeys.Media.AD_LENGTH));
            case ChapterStart:
                return MediaHeartbeat.createChapterObject(getString(params, EventDataKeys.Media.CHAPTER_NAME),
                        getLong(params, EventDataKeys.Media.CHAPTER_POSITION), getDouble(params, EventDataKeys.Media.CHAPTER_LENGTH),
                        getDouble(params, EventDataKeys.Media.CHAPTER_START_TIME));
            // Covers every event that has no start object.
            default:
                return null;
        }
    }

    private static String getString(final Map<String, Object> params, final String key) {
        // A non-string value, such as the number 5 under a name key, gives null rather than its
        // text.
        return params.get(key) instanceof String ? (String) params.get(key) : null;
    }

    private static Double getDouble(final Map<String, Object> params, final String key) {
        // Any Number widens; for example, Integer 10 gives 10.0.
        return params.get(key) instanceof Number ? ((Number) params.get(key)).doubleValue() : null;
    }

    private static Long getLong(final Map<String, Object> params, final String key) {
        // Fractional numbers truncate, so 1.9 gives 1; a String such as "1" gives null.
        return params.get(key) instanceof Number ? ((Number) params.get(key)).longValue() : null;
    }
}

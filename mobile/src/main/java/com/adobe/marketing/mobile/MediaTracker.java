/*
 * Client-side handle for one tracker id. createTracker picks a random id, asks the extension
 * through the dispatcher to create a tracker for it, and hands the app a MediaTracker only on
 * success. Every public track or update method funnels into trackMedia, which wraps the event
 * name, params, metadata, tracker id and a timestamp into one event. ACPMediaHeartbeatTracker
 * decodes that event on the extension side. The fields are never reassigned after construction.
 */
package com.adobe.marketing.mobile;

import com.adobe.marketing.mobile.MediaConstants.EventDataKeys;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The tracker handed to the app by Media.createTracker. Each call is sent to the extension as a
 * track-media event carrying this tracker's id.
 */
public class MediaTracker {
    private static final String TAG = MediaTracker.class.getSimpleName();

    private MediaEventDispatcherInterface _dispatcher;
    private String _trackerId;

    /**
     * Private, so trackers only come from createTracker after the extension has accepted the id.
     */
    private MediaTracker(final MediaEventDispatcherInterface dispatcher, final String trackerId) {
        _dispatcher = dispatcher;
        _trackerId = trackerId;
    }

    /**
     * Asks the extension for a tracker under a new id; the callback gets the tracker, or null when
     * the extension did not create one (e.g. before the configuration is there).
     */
    static void createTracker(final MediaEventDispatcherInterface dispatcher, final Map<String, String> config,
                              final AdobeCallback<MediaTracker> callback) {
        // A fresh random id per request, so each tracker gets its own id and, on the extension
        // side, its own heartbeat tracker.
        final String trackerId = UUID.randomUUID().toString();

        Map<String, Object> eventData = new HashMap<String, Object>();
        eventData.put(EventDataKeys.Media.TRACKER_ID, trackerId);
        // Only the channel from the app's config is forwarded; a null config or null channel sends
        // just the id.
        if (config != null && config.get(EventDataKeys.Media.CONFIG_CHANNEL) != null) {
            eventData.put(EventDataKeys.Media.CONFIG_CHANNEL, config.get(EventDataKeys.Media.CONFIG_CHANNEL));
        }

        dispatcher.dispatchCreateTracker(eventData, new AdobeCallback<Boolean>() {
            @Override
            public void call(final Boolean created) {
                // False means no tracker was made; the app's callback still runs, with null.
                if (!created) {
                    MediaLogger.error(TAG, "Tracker could not be created for Id [%s]", trackerId);
                }
                callback.call(created ? new MediaTracker(dispatcher, trackerId) : null);
            }
        });
    }

    /**
     * The event name a Media.Event is sent under.
     */
    static String getEventName(final Media.Event event) {
        // ACPMediaHeartbeatTracker inverts this mapping to recover the enum from an incoming event
        // name.
        switch (event) {
            case AdBreakStart: return EventDataKeys.Media.AD_BREAK_START;
            case AdBreakComplete: return EventDataKeys.Media.AD_BREAK_COMPLETE;
            case AdStart: return EventDataKeys.Media.AD_START;
            case AdComplete: return EventDataKeys.Media.AD_COMPLETE;
            case AdSkip: return EventDataKeys.Media.AD_SKIP;
            case ChapterStart: return EventDataKeys.Media.CHAPTER_START;
            case ChapterComplete: return EventDataKeys.Media.CHAPTER_COMPLETE;
            case ChapterSkip: return EventDataKeys.Media.CHAPTER_SKIP;
            case SeekStart: return EventDataKeys.Media.SEEK_START;
            case SeekComplete: return EventDataKeys.Media.SEEK_COMPLETE;
            case BufferStart: return EventDataKeys.Media.BUFFER_START;
            case BufferComplete: return EventDataKeys.Media.BUFFER_COMPLETE;
            // Any value not listed above, BitrateChange included, falls here.
            default: return EventDataKeys.Media.BITRATE_CHANGE; // BitrateChange
        }
    }

    /**
     * @param mediaInfo a media object from Media.createMediaObject, optionally with
     *                  MediaConstants.MediaObjectKey entries
     * @param contextData the media's metadata
     */
    public void trackSessionStart(final Map<String, Object> mediaInfo, final Map<String, String> contextData) {
        trackMedia(EventDataKeys.Media.SESSION_START, mediaInfo, contextData);
    }

    public void trackPlay() {
        // Sends no params or metadata; the receiving tracker substitutes an empty params map.
        trackMedia(EventDataKeys.Media.PLAY, null, null);
    }

    public void trackPause() {
        trackMedia(EventDataKeys.Media.PAUSE, null, null);
    }

    public void trackComplete() {
        trackMedia(EventDataKeys.Media.COMPLETE, null, null);
    }

    public void trackSessionEnd() {
        trackMedia(EventDataKeys.Media.SESSION_END, null, null);
    }

    public void trackError(final String errorId) {
        // The error id is wrapped as the only param.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(EventDataKeys.Media.ERROR_ID, errorId);
        trackMedia(EventDataKeys.Media.ERROR, params, null);
    }

    /**
     * @param info the ad break, ad or chapter object for the matching start event, else null
     */
    public void trackEvent(final Media.Event event, final Map<String, Object> info, final Map<String, String> data) {
        // The info map goes as params; for events other than the three starts, the receiving
        // tracker ignores it and passes null to trackEvent.
        trackMedia(getEventName(event), info, data);
    }

    /**
     * @param time the current playhead in seconds
     */
    public void updateCurrentPlayhead(final double time) {
        Map<String, Object> params = new HashMap<String, Object>();
        // Boxed as a Double; the receiving tracker stores it and returns it from
        // getCurrentPlaybackTime, so updateCurrentPlayhead(12) later reads as 12.0.
        params.put(EventDataKeys.Media.PLAYHEAD, time);
        trackMedia(EventDataKeys.Media.PLAYHEAD_UPDATE, params, null);
    }

    /**
     * @param qoeObject a QoE object from Media.createQoEObject
     */
    public void updateQoEObject(final Map<String, Object> qoeObject) {
        // The QoE map itself becomes the params; the extension side reads its keys one by one.
        trackMedia(EventDataKeys.Media.QOE_UPDATE, qoeObject, null);
    }

    private void trackMedia(final String eventName, final Map<String, Object> params, final Map<String, String> metadata) {
        // Built fresh per call so each event has its own map; params and metadata are referenced,
        // not copied, here.
        Map<String, Object> eventData = new HashMap<String, Object>();
        eventData.put(EventDataKeys.Media.TRACKER_ID, _trackerId);
        eventData.put(EventDataKeys.Media.EVENT_NAME, eventName);
        eventData.put(EventDataKeys.Media.EVENT_PARAMS, params);
        eventData.put(EventDataKeys.Media.EVENT_METADATA, metadata);
        // Wall-clock time of the call, in milliseconds.
        eventData.put(EventDataKeys.Media.EVENT_TIME, System.currentTimeMillis());
        _dispatcher.dispatchTrackMedia(eventData);
    }
}

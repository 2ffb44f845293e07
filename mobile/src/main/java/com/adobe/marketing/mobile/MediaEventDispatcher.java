/*
 * Sends media requests to the event hub through MobileCore: a create-tracker request that waits
 * for a response event, and a track-media request sent without one. Both build an event of the
 * media event type with the caller's map as its data. When dispatch fails, both log the error
 * without rethrowing it.
 */
package com.adobe.marketing.mobile;

import com.adobe.marketing.mobile.MediaConstants.EventDataKeys;

import java.util.Map;

class MediaEventDispatcher implements MediaEventDispatcherInterface {
    private static final String TAG = MediaEventDispatcher.class.getSimpleName();

    @Override
    public void dispatchCreateTracker(final Map<String, Object> eventData,
                                      final AdobeCallback<Boolean> callback) {
        // Fires an event indicating an intent to create a tracker with the provided
        // data, pull back a response to confirm that a tracker was in fact created
        // for this device and the provided data
        final Event event =
                new Event.Builder("Media::CreateTracker", EventDataKeys.Media.EVENT_TYPE,
                        EventDataKeys.Media.EVENT_SORCE_TRACKER_REQUEST)
                        .setEventData(eventData)
                        .build();

        // Runs when the response event arrives and reduces it to a plain boolean for the caller.
        AdobeCallback<Event> responseCallback = new AdobeCallback<Event>() {
            @Override
            public void call(final Event event) {
                Object res = event.getEventData().get(EventDataKeys.Media.TRACKER_CREATED);
                // Only a Boolean under the tracker-created key counts; a missing key or a value of
                // any other type reports false.
                callback.call(res instanceof Boolean ? (boolean)res : false);
            }
        };

        boolean res = MobileCore.dispatchEventWithResponseCallback(event, responseCallback, new ExtensionErrorCallback<ExtensionError>() {
            @Override
            public void error(ExtensionError extensionError) {
                MediaLogger.error(TAG, "Error dispatching CreateTracker event. ErrDomain [%d] ErrCode[%s]",
                        extensionError.getErrorCode(), extensionError.getErrorName());
            }
        });

        // The boolean result is checked separately from the error callback, so a failure reported
        // either way gets logged.
        if (!res) MediaLogger.error(TAG, "Error dispatching CreateTracker event.");
    }

    @Override
    public void dispatchTrackMedia(final Map<String, Object> eventData) {
        // Fires an event indicating a tracking request with the provided data

        final Event event =
                new Event.Builder("Media::TrackMedia", EventDataKeys.Media.EVENT_TYPE,
                        EventDataKeys.Media.EVENT_SOURCE_TRACK_MEDIA)
                        .setEventData(eventData)
                        .build();
        
        // No response is requested, so success or failure of the tracking itself is never reported
        // back to the caller.
        boolean res =  MobileCore.dispatchEvent(event, new ExtensionErrorCallback<ExtensionError>() {
            @Override
            public void error(ExtensionError extensionError) {
                MediaLogger.error(TAG, "Error dispatching CreateTracker event. ErrDomain [%d] ErrCode[%s]",
                                  extensionError.getErrorCode(), extensionError.getErrorName());

            }
        });

        if (!res) MediaLogger.error(TAG, "Error dispatching CreateTracker event.");
    }
}

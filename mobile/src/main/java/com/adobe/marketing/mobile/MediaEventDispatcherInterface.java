/*
 * Separates MediaTracker from the host: createTracker's request and answer go through
 * dispatchCreateTracker, and every later track call goes through dispatchTrackMedia.
 */
package com.adobe.marketing.mobile;

import java.util.Map;

/**
 * How a MediaTracker sends its calls to the extension.
 */
interface MediaEventDispatcherInterface {
    /**
     * The callback gets true when a tracker was created; MediaTracker turns false into a null
     * tracker.
     */
    void dispatchCreateTracker(final Map<String, Object> eventData, final AdobeCallback<Boolean> callback);

    void dispatchTrackMedia(final Map<String, Object> eventData);
}

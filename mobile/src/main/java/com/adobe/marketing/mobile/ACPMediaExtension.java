/*
 * Wires host events to ACPMediaTrackerManager. A tracker request becomes a createTracker call,
 * answered by a response event saying whether a tracker was made. A track-media event is copied
 * and handed to trackMedia. A shared-state change of one of the listed modules is pulled and
 * passed to notifyMobileStateChanges.
 */
package com.adobe.marketing.mobile;

import com.adobe.marketing.mobile.MediaConstants.EventDataKeys;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The class the host loads on Media.registerExtension. It answers tracker requests, passes
 * track-media events to the tracker manager and keeps it up to date with the modules' shared
 * states.
 */
class ACPMediaExtension extends Extension {
    private static final String TAG = ACPMediaExtension.class.getSimpleName();
    private static final String EVENT_TYPE_HUB = "com.adobe.eventType.hub";
    private static final String EVENT_SOURCE_SHARED_STATE = "com.adobe.eventSource.sharedState";
    /**
     * Key in a hub event that names the module whose state changed.
     */
    private static final String STATE_OWNER = "stateowner";
    /**
     * The modules whose states ACPMediaState reads.
     */
    private static final List<String> MODULES = Arrays.asList("com.adobe.module.configuration",
            "com.adobe.module.identity", "com.adobe.module.analytics", "com.adobe.module.audience");

    /**
     * Created once per extension with its own ACPMobileServices and used by every listener below.
     */
    private ACPMediaTrackerManager _trackerManager;

    ACPMediaExtension(final ExtensionApi extensionApi) {
        super(extensionApi);
        _trackerManager = new ACPMediaTrackerManager(new ACPMobileServices());

        // Tracker requests from Media.createTracker; each one gets a single response event.
        extensionApi.registerEventListener(EventDataKeys.Media.EVENT_TYPE, EventDataKeys.Media.EVENT_SORCE_TRACKER_REQUEST, new ExtensionListener() {
            @Override
            public void hear(final Event event) {
                handleTrackerRequest(event);
            }
        });

        // Event data is copied into a new HashMap because trackMedia takes a HashMap; the manager
        // gets the copy, not the event's own map.
        extensionApi.registerEventListener(EventDataKeys.Media.EVENT_TYPE, EventDataKeys.Media.EVENT_SOURCE_TRACK_MEDIA, new ExtensionListener() {
            @Override
            public void hear(final Event event) {
                _trackerManager.trackMedia(new HashMap<String, Object>(event.getEventData()));
            }
        });

        extensionApi.registerEventListener(EVENT_TYPE_HUB, EVENT_SOURCE_SHARED_STATE, new ExtensionListener() {
            @Override
            public void hear(final Event event) {
                Object module = event.getEventData().get(STATE_OWNER);
                // Changes of other modules, and a missing or non-string owner, are ignored;
                // contains accepts any Object, so the cast happens only after a match.
                if (MODULES.contains(module)) {
                    updateSharedState((String) module);
                }
            }
        });

        // States set before the extension was registered are not announced again.
        for (String module : MODULES) {
            // Pulls each module's current state once, at construction.
            updateSharedState(module);
        }
    }

    @Override
    protected String getName() {
        // Module name this extension registers under.
        return "com.adobe.module.media";
    }

    @Override
    protected String getVersion() {
        return Media.extensionVersion();
    }

    /**
     * Reads the module's shared state from the host and hands it, tagged with the module name, to
     * the tracker manager.
     */
    private void updateSharedState(final String module) {
        // A module without a state yet leaves the media state as it is.
        _trackerManager.notifyMobileStateChanges(getApi().getSharedEventState(module), module);
    }

    private void handleTrackerRequest(final Event event) {
        // Copies the request data (tracker id and optional channel) before handing it to the
        // manager.
        boolean created = _trackerManager.createTracker(new HashMap<String, Object>(event.getEventData()));

        HashMap<String, Object> responseData = new HashMap<String, Object>();
        // Only a boolean is returned; MediaTracker.createTracker builds the tracker object itself
        // from that answer.
        responseData.put(EventDataKeys.Media.TRACKER_CREATED, created);
        Event response = new Event.Builder("Media::TrackerResponse", EventDataKeys.Media.EVENT_TYPE,
                EventDataKeys.Media.EVENT_SORCE_TRACKER_RESPONSE)
                .setEventData(responseData)
                .build();

        // Dispatched as the response to the request event, which lets the requester's callback
        // receive it; a failed dispatch is only logged.
        MobileCore.dispatchResponseEvent(response, event, new ExtensionErrorCallback<ExtensionError>() {
            @Override
            public void error(ExtensionError extensionError) {
                MediaLogger.error(TAG, "Error dispatching TrackerResponse event. ErrDomain [%d] ErrCode[%s]",
                        extensionError.getErrorCode(), extensionError.getErrorName());
            }
        });
    }
}

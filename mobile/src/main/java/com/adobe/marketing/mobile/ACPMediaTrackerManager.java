package com.adobe.marketing.mobile;

import com.adobe.marketing.mobile.MediaConstants.EventDataKeys;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the trackers by tracker id. Creation and tracking are refused until ACPMobileServices
 * reports it is ready.
 */
class ACPMediaTrackerManager {
    private static final String TAG = ACPMediaTrackerManager.class.getSimpleName();

    private ACPMobileServices _mobileServices;
    private Map<String, ACPCoreMediaTrackerInterface> _trackerStore;

    public ACPMediaTrackerManager(final ACPMobileServices mServices) {
        _trackerStore = new HashMap<String, ACPCoreMediaTrackerInterface>();
        _mobileServices = mServices;
        // Passes the services to ACPMediaHeartbeatTracker through a static call, before
        // createTracker can build any tracker.
        ACPMediaHeartbeatTracker.registerMobileServices(mServices);
    }

    boolean readyForTracking() {
        return _mobileServices.readyForTracking();
    }

    void notifyMobileStateChanges(final EventData sharedData, final String moduleName) {
        this._mobileServices.notifyMobileStateChanges(sharedData, moduleName);
    }

    void destroy() {

    }

    /**
     * Returns false and stores nothing when services are not ready or the id is missing. Creating
     * again with an existing id replaces the stored tracker.
     */
    boolean createTracker(HashMap<String, Object> eventData) {
        // tracker can't be created until we have mobile services data ready
        if (!readyForTracking()) {
            return false;
        }

        // a tracker id is required
        String trackerId = getTrackerIdFromEventData(eventData);
        if (trackerId == null) {
            return false;
        }

        // build the tracker configuration and create the tracker
        HashMap<String, String> mediaConfig = _mobileServices.getMediaConfig();
        // Safe to modify because getMediaConfig returns a new map each time, so the shared state
        // is untouched.
        mediaConfig = buildTrackerConfig(mediaConfig, eventData);

        ACPCoreMediaTrackerInterface tracker = new ACPMediaHeartbeatTracker(trackerId, mediaConfig);

        MediaLogger.debug(TAG, "Tracker created for Id [%s]", trackerId);
        setTracker(trackerId, tracker);
        return true;
    }

    /**
     * Events for an id with no stored tracker are dropped with false. This happens, for example,
     * when the create call came before services were ready.
     */
    boolean trackMedia(HashMap<String, Object> eventData) {
        // media can't be tracked until we have mobile services data ready
        if (!readyForTracking()) {
            return false;
        }

        // check if we have a tracker associated with this event
        String trackerId = getTrackerIdFromEventData(eventData);
        if (trackerId == null) {
            return false;
        }

        // retrieve the associated tracker
        ACPCoreMediaTrackerInterface tracker = _trackerStore.get(trackerId);
        if (tracker == null) {
            return false;
        }

        // forward the media call to the tracker
        tracker.trackMedia(eventData);

        return true;
    }

    void setTracker(String trackerId, ACPCoreMediaTrackerInterface tracker) {
        _trackerStore.put(trackerId, tracker);
    }

    ACPCoreMediaTrackerInterface getTracker(String trackerId) {
        return _trackerStore.get(trackerId);
    }

    /**
     * A missing id, or one stored as a non-String, is treated as absent.
     */
    private String getTrackerIdFromEventData(HashMap<String, Object> eventData) {
        if ((eventData != null) &&
            (eventData.get(EventDataKeys.Media.TRACKER_ID) instanceof String)) {
            return (String)eventData.get(EventDataKeys.Media.TRACKER_ID);
        }

        return null;
    }

    private HashMap<String, String> buildTrackerConfig(HashMap<String, String> mediaConfig, HashMap<String, Object> eventData) {
        // handle optional config.channel override field if present
        if (eventData.get(EventDataKeys.Media.CONFIG_CHANNEL) instanceof String) {
            mediaConfig.put("media.channel", (String) eventData.get(EventDataKeys.Media.CONFIG_CHANNEL));
        }

        return mediaConfig;
    }
}

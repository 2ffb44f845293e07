/*
 * Adapts the shared media state to the IAdobeMobileServices interface, so the heartbeat library
 * can read SSL, privacy, report suite, server and visitor identifiers from it. Incoming
 * shared-state changes replace the whole ACPMediaState through updateCopyWithStates. Every getter
 * reads whatever snapshot the volatile field holds at that moment.
 */
package com.adobe.marketing.mobile;

import com.adobe.primetime.va.plugins.aa.IAdobeMobileServices;

import java.util.HashMap;
import java.util.Map;

final class ACPMobileServices implements IAdobeMobileServices {

    // state access
    private volatile ACPMediaState mediaState;

    ACPMobileServices() {
        mediaState = new ACPMediaState();
    }

    void notifyMobileStateChanges(final EventData sharedData, final String moduleName) {
        mediaState = mediaState.updateCopyWithStates(sharedData, moduleName);
    }

    HashMap<String, String> getMediaConfig() {
        return mediaState.getMediaConfig();
    }

    /**
     * Tracking needs the org ID, report suites, analytics server and media tracking server all
     * set, so if any one is still null this returns false.
     */
    boolean readyForTracking() {
        // read the volatile state once so all checks see the same snapshot
        ACPMediaState currentState = mediaState;
        return ((currentState.marketingCloudOrgId != null) &&
                (currentState.analyticsRsid != null) &&
                (currentState.analyticsTrackingServer != null) &&
                (currentState.mediaTrackingServer != null));
    }

    public ACPMediaState getMediaState() {
        return mediaState;
    }

    @Override
    public boolean getUseSSL() {
        return mediaState.ssl;
    }

    @Override
    public boolean isOptedOut() {
        // Anything but an explicit opt-in, including UNKNOWN, is reported as opted out.
        return mediaState.privacy != MobilePrivacyStatus.OPT_IN;
    }

    @Override
    public String getReportSuiteIDs() {
        return mediaState.analyticsRsid;
    }

    @Override
    public String getSCTrackingServer() {
        return mediaState.analyticsTrackingServer;
    }

    @Override
    public String getVisitorID() {
        return mediaState.visitorId;
    }

    @Override
    public String getAnalyticsVisitorID() {
        return mediaState.analyticsVisitorId;
    }

    @Override
    public String getMarketingCloudVisitorID() {
        return mediaState.marketingCloudVisitorId;
    }

    @Override
    public String getMarketingCloudOrgID() {
        return mediaState.marketingCloudOrgId;
    }

    @Override
    public String getAnalyticsParameterBlob() {
        return mediaState.blob;
    }

    @Override
    public String getAnalyticsParameterLocationHint() {
        return mediaState.locationHint;
    }

    @Override
    public String getDpid() {
        return mediaState.dpid;
    }

    @Override
    public String getDpuuid() {
        return mediaState.dpuuid;
    }

    @Override
    public void trackAction(String action, Map< String, Object> map) {
        // Converts the values to strings for MobileCore.trackAction. Strings pass unchanged, other
        // objects go through String.valueOf (so Integer 5 becomes "5"), and null values are
        // dropped.
        Map<String, String> newMap = new HashMap<String, String>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (entry.getValue() instanceof String) {
                newMap.put(entry.getKey(), entry.getValue().toString());
            }
            else if (entry.getValue() != null) {
                newMap.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        MobileCore.trackAction(action, newMap);
    }
}

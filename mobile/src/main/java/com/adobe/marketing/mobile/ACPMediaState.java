/*
 * Collects the configuration, identity, analytics and audience values that media tracking needs
 * into one state object. Updates never change the current object. updateCopyWithStates copies it,
 * overwrites only the fields whose keys appear in the shared state for the given module, and
 * returns the copy, so a holder can swap the whole state in one assignment. getMediaConfig then
 * flattens the media-related fields into a string map used when trackers are created.
 */
package com.adobe.marketing.mobile;

import java.util.HashMap;

class ACPMediaState {
    /**
     * Starts as UNKNOWN and is set only from the configuration module's global.privacy value.
     */
    MobilePrivacyStatus privacy;
    boolean ssl;
    String marketingCloudOrgId;
    String locationHint;
    String blob;
    String marketingCloudVisitorId;
    String visitorId;
    String analyticsRsid;
    String analyticsTrackingServer;
    String analyticsVisitorId;
    String dpid;
    String dpuuid;
    String mediaTrackingServer;
    String mediaChannel;
    String mediaOvp;
    String mediaPlayerName;
    String mediaAppVersion;
    boolean mediaDebugLogging;


    /**
     * Defaults are SSL on and privacy UNKNOWN. Every string stays null and debug logging stays
     * false until a shared state supplies them.
     */
    public ACPMediaState () {
        ssl = true;
        privacy = MobilePrivacyStatus.UNKNOWN;
    }

    /**
     * Copies each field one by one. The strings and the enum value are immutable, so sharing them
     * between the two objects cannot carry later changes across.
     */
    public  ACPMediaState copy() {
        ACPMediaState ret = new ACPMediaState();
        ret.privacy = this.privacy;
        ret.ssl = this.ssl;
        ret.marketingCloudOrgId = this.marketingCloudOrgId;
        ret.locationHint = this.locationHint;
        ret.blob = this.blob;
        ret.marketingCloudVisitorId = this.marketingCloudVisitorId;
        ret.visitorId = this.visitorId;
        ret.analyticsRsid = this.analyticsRsid;
        ret.analyticsTrackingServer = this.analyticsTrackingServer;
        ret.analyticsVisitorId = this.analyticsVisitorId;
        ret.dpid = this.dpid;
        ret.dpuuid = this.dpuuid;
        ret.mediaTrackingServer = this.mediaTrackingServer;
        ret.mediaChannel = this.mediaChannel;
        ret.mediaOvp = this.mediaOvp;
        ret.mediaPlayerName = this.mediaPlayerName;
        ret.mediaAppVersion = this.mediaAppVersion;
        ret.mediaDebugLogging = this.mediaDebugLogging;
        return ret;
    }

    /**
     * Returns a new state built from this one plus the values found in states for module. Fields
     * whose keys are absent keep their current values, and a module name that matches none of the
     * four branches yields an unchanged copy.
     */
    ACPMediaState updateCopyWithStates(final EventData states, final String module) {
        if (states == null || module == null) {
            // With no data or no module, the same instance comes back rather than a copy, so
            // callers cannot count on getting a distinct object.
            return this;
        }

        // Working on a copy leaves this instance untouched for any thread still reading it.
        ACPMediaState ret = copy();

        if (module.equals("com.adobe.module.configuration")) {
            if (states.containsKey("global.privacy")) {
                // A non-null default is passed because stringToMobilePrivacyStatus calls equals on
                // its argument. For example, "optedout" becomes OPT_OUT, while any other text
                // becomes UNKNOWN.
                ret.privacy = this.stringToMobilePrivacyStatus(states.optString("global.privacy", ""));
            }

            if (states.containsKey("global.ssl")) {
                // A missing key leaves the previous ssl value in place rather than resetting it.
                ret.ssl = states.optBoolean("global.ssl", true);
            }

            if (states.containsKey("experienceCloud.org")) {
                ret.marketingCloudOrgId = states.optString("experienceCloud.org", null);
            }

            if (states.containsKey("analytics.rsids")) {
                ret.analyticsRsid = states.optString("analytics.rsids", null);
            }

            if (states.containsKey("analytics.server")) {
                ret.analyticsTrackingServer = states.optString("analytics.server", null);
            }

            if (states.containsKey("media.trackingServer")) {
                ret.mediaTrackingServer = states.optString("media.trackingServer", null);
            }

            if (states.containsKey("media.channel")) {
                ret.mediaChannel = states.optString("media.channel", null);
            }

            if (states.containsKey("media.ovp")) {
                ret.mediaOvp = states.optString("media.ovp", null);
            }

            if (states.containsKey("media.playerName")) {
                ret.mediaPlayerName = states.optString("media.playerName", null);
            }

            if (states.containsKey("media.appVersion")) {
                ret.mediaAppVersion = states.optString("media.appVersion", null);
            }

            if (states.containsKey("media.debugLogging")) {
                ret.mediaDebugLogging = states.optBoolean("media.debugLogging", false);
            }

        }
        else if (module.equals("com.adobe.module.identity")) {
            // Identity values use short lower-case keys, unlike the dotted keys of the
            // configuration branch.
            if (states.containsKey("locationhint")) {
                ret.locationHint = states.optString("locationhint", null);
            }

            if (states.containsKey("blob")) {
                ret.blob = states.optString("blob", null);
            }

            if (states.containsKey("vid")) {
                ret.visitorId = states.optString("vid", null);
            }

            if (states.containsKey("mid")) {
                ret.marketingCloudVisitorId = states.optString("mid", null);
            }
        }
        else if (module.equals("com.adobe.module.analytics")) {
            if (states.containsKey("aid")) {
                ret.analyticsVisitorId = states.optString("aid", null);
            }
        }
        else if (module.equals("com.adobe.module.audience")) {
            if (states.containsKey("dpid")) {
                ret.dpid = states.optString("dpid", null);
            }
            if (states.containsKey("dpuuid")) {
                ret.dpuuid = states.optString("dpuuid", null);
            }
        }

        return ret;
    }

    /**
     * Builds a fresh map on each call, so callers may add entries to it, as tracker creation does
     * with a channel override. Media strings go in only when non-null, while debug logging and SSL
     * are always present as "true" or "false". For a default state the result is
     * {media.debugLogging=false, global.ssl=true}.
     */
    public HashMap<String,String> getMediaConfig() {
        HashMap<String, String> config = new HashMap<String, String>();

        if (this.mediaTrackingServer != null) {
            config.put("media.trackingServer", this.mediaTrackingServer);
        }

        if (this.mediaChannel != null) {
            config.put("media.channel", this.mediaChannel);
        }

        if (this.mediaAppVersion != null) {
            config.put("media.appVersion", this.mediaAppVersion);
        }

        if (this.mediaPlayerName != null) {
            config.put("media.playerName", this.mediaPlayerName);
        }

        if (this.mediaOvp != null) {
            config.put("media.ovp", this.mediaOvp);
        }

        config.put("media.debugLogging", String.valueOf(this.mediaDebugLogging));

        config.put("global.ssl", String.valueOf(this.ssl));

        return config;
    }

    /**
     * Uses an exact, case-sensitive match: "optedin" maps to OPT_IN, "optedout" to OPT_OUT, and
     * anything else, including a different casing, to UNKNOWN.
     */
    private MobilePrivacyStatus stringToMobilePrivacyStatus(final String privacy) {
        if (privacy.equals("optedin")) {
            return MobilePrivacyStatus.OPT_IN;
        }

        if (privacy.equals("optedout")) {
            return MobilePrivacyStatus.OPT_OUT;
        }

        return MobilePrivacyStatus.UNKNOWN;
    }
}

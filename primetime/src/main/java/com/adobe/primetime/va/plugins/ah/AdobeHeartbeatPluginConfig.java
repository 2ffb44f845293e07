/*
 * Holds what the heartbeat plugin reads: configure reads debugLogging, bootstrap builds the
 * Network from trackingServer and ssl, and each settings check sends publisher.
 */
package com.adobe.primetime.va.plugins.ah;

import com.adobe.primetime.core.plugin.IPluginConfig;

/**
 * Where the heartbeat reports go and what they say about their sender.
 */
public class AdobeHeartbeatPluginConfig implements IPluginConfig {
    /**
     * host[:port] of the collection server; the settings are fetched from it too.
     */
    public final String trackingServer;
    /**
     * Final, so it cannot change after construction; the disabled-tracking error log names it.
     */
    public final String publisher;

    public boolean debugLogging = false;
    public boolean ssl = false;
    public String sdk = "";
    public String ovp = "";

    /**
     * When set, the ovp is reported as "primetime"; a non-null __psdkVersion is reported as the sdk.
     */
    public boolean __isPrimetime = false;
    public String __psdkVersion = null;

    public AdobeHeartbeatPluginConfig(String trackingServer, String publisher) {
        this.trackingServer = trackingServer;
        this.publisher = publisher;
    }
}

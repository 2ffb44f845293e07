/*
 * Plain settings holder whose public fields an app fills in before passing the object to the
 * MediaHeartbeat constructor.
 */
package com.adobe.primetime.va.simple;

/**
 * What MediaHeartbeat reads to configure its plugins.
 */
public class MediaHeartbeatConfig {
    public String trackingServer;
    public String channel;
    public String ovp;
    public String appVersion;
    public String playerName;
    public boolean ssl;
    public boolean debugLogging;
    /**
     * The Nielsen plugin is added only when this is set.
     */
    public String nielsenConfigKey;
}

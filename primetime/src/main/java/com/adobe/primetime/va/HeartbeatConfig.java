/*
 * Heartbeat settings; only debug logging, off unless set to true.
 */
package com.adobe.primetime.va;

public class HeartbeatConfig {
    public boolean debugLogging = false;
}

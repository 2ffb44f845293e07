/*
 * Holds one general context setting, the publisher name, as a public field.
 */
package com.adobe.primetime.videoheartbeat.adb.heartbeat.realtime.context;

class ContextConfig {
    // General config

    public String publisher;
}

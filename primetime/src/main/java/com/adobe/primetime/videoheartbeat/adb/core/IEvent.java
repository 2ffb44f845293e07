/*
 * Exposes an event's type and its replaceable data.
 */
package com.adobe.primetime.videoheartbeat.adb.core;

public interface IEvent {
    String getType();

    EventData getData();

    void setData(EventData data);
}

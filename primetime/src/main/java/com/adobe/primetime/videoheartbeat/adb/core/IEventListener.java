/*
 * Callback invoked with an event, as Deferred uses it.
 */
package com.adobe.primetime.videoheartbeat.adb.core;

public interface IEventListener {
    void onEvent(IEvent event);
}

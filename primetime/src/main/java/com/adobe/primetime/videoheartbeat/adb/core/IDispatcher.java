/*
 * Registers and removes listeners per event name, sends out events, and releases the dispatcher.
 */
package com.adobe.primetime.videoheartbeat.adb.core;

public interface IDispatcher {
    void addListener(String eventName, IEventListener listener);

    void removeListener(String eventName, IEventListener listener);

    void dispatchEvent(IEvent event);

    void dispose();
}

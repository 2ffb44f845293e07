/*
 * Creates one shared EventDispatcher on the first call and returns that same instance on every
 * later call.
 */
package com.adobe.primetime.videoheartbeat.adb.core;

public class NotificationCenter {
    private static IDispatcher _instance;

    private NotificationCenter() {
    }

    public static IDispatcher sharedInstance() {
        if (_instance == null) {
            _instance = new EventDispatcher();
        }
        return _instance;
    }
}

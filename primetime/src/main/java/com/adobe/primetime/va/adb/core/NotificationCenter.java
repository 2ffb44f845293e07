package com.adobe.primetime.va.adb.core;

/**
 * The <code>NotificationCenter</code> is a singleton event dispatcher
 * required for all core functionality.
 *
 */
public class NotificationCenter
{

    public static IDispatcher sharedInstance()
    {
        // The first call creates the dispatcher, and every later call returns that same instance.
        if (_instance == null) {
            _instance = new EventDispatcher();
        }
        return _instance;
    }

    private NotificationCenter() {}

    private static IDispatcher _instance;
}

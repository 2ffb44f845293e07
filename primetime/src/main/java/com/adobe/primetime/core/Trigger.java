/*
 * Plugin and event names that a PluginManager behaviour compares exactly, with no wildcards,
 * against each triggered event.
 */
package com.adobe.primetime.core;

/**
 * An event of a plugin: the behaviours registered for it run when that plugin triggers it.
 */
public class Trigger {
    private final String _plugin;
    private final String _event;

    public Trigger(String plugin, String event) {
        _plugin = plugin;
        _event = event;
    }

    public String getPlugin() {
        return _plugin;
    }

    public String getEvent() {
        return _event;
    }
}

/*
 * Immutable entry PluginManager.trigger reads: it requests key from plugin and stores the answer,
 * possibly null, under paramName in the command's parameters.
 */
package com.adobe.primetime.core.plugin;

/**
 * A value a behaviour asks for: the data `key` of `plugin`, handed to the command as `paramName`.
 */
public class ParamMapping {
    private final String _plugin;
    private final String _key;
    private final String _paramName;

    public ParamMapping(String plugin, String key, String paramName) {
        _plugin = plugin;
        _key = key;
        _paramName = paramName;
    }

    public String getPlugin() {
        return _plugin;
    }

    public String getKey() {
        return _key;
    }

    public String getParamName() {
        return _paramName;
    }
}

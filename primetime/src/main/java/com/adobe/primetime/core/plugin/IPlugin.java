/*
 * Contract PluginManager drives: bootstrap when added, setup and destroy for all plugins,
 * isEnabled before running behaviours, resolveData for data requests.
 */
package com.adobe.primetime.core.plugin;

public interface IPlugin {
    String getName();

    void configure(IPluginConfig config);

    void bootstrap(PluginManager pluginManager);

    void setup();

    void enable();

    void disable();

    void destroy();

    boolean isEnabled();

    /**
     * @param keys the list of data keys asked for.
     * @return a map of the values, or null when the plugin answers nothing.
     */
    Object resolveData(Object keys);
}

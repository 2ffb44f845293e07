/*
 * Settings for the Nielsen plugin: a debug-logging flag and the key that names which settings to
 * load.
 */
package com.adobe.primetime.va.plugins.nielsen;

import com.adobe.primetime.core.plugin.IPluginConfig;

public class AdobeNielsenPluginConfig implements IPluginConfig {
    public boolean debugLogging = false;

    /**
     * Names the Nielsen settings to load; configure refuses a null or empty key.
     */
    public String configKey = null;
}

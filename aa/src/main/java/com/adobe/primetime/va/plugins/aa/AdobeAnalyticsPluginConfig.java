/*
 * Settings for AdobeAnalyticsPlugin.configure; the channel reappears as a.media.channel on every
 * tracked action.
 */
package com.adobe.primetime.va.plugins.aa;

import com.adobe.primetime.core.plugin.IPluginConfig;

/**
 * Configuration of the AdobeAnalyticsPlugin.
 */
public class AdobeAnalyticsPluginConfig implements IPluginConfig {

    public String  channel;
    public boolean debugLogging;
}

/*
 * Configuration for the player plugin; configure reads debugLogging to enable or disable its
 * logger.
 */
package com.adobe.primetime.va.plugins.videoplayer;

import com.adobe.primetime.core.plugin.IPluginConfig;

public class VideoPlayerPluginConfig implements IPluginConfig {
    public boolean debugLogging = false;
}

/*
 * Marker type for settings passed to configure; it declares nothing.
 */
package com.adobe.primetime.core.plugin;

public interface IPluginConfig {
}

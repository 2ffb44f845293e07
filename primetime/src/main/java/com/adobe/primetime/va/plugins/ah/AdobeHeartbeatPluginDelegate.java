/*
 * Callback target of the heartbeat plugin, subclassed to react to its errors and to tracking being
 * turned off.
 */
package com.adobe.primetime.va.plugins.ah;

import com.adobe.primetime.va.ErrorInfo;

/**
 * Hears from the heartbeat plugin. Both methods do nothing unless overridden.
 */
public class AdobeHeartbeatPluginDelegate {
    /**
     * The plugin forwards here each ErrorInfo carried by its "error" events.
     */
    public void onError(ErrorInfo errorInfo) {
    }

    /**
     * The settings turned tracking off for the publisher; the plugin sends nothing more.
     */
    public void onTrackingDisabled() {
    }
}

/*
 * Callback for the plugin's errors; the empty default drops them unless a subclass overrides
 * onError.
 */
package com.adobe.primetime.va.plugins.aa;

import com.adobe.primetime.va.ErrorInfo;

/**
 * Receives the errors of the AdobeAnalyticsPlugin; override what is needed.
 */
public class AdobeAnalyticsPluginDelegate {

    public void onError(ErrorInfo errorInfo) {
    }
}

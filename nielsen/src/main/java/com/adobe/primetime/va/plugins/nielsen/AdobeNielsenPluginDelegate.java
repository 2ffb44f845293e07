/*
 * Source of the Nielsen metadata the plugin sends and sink for its errors; onError ignores errors
 * unless overridden.
 */
package com.adobe.primetime.va.plugins.nielsen;

import com.adobe.primetime.va.ErrorInfo;

import java.util.Map;

/**
 * Supplies the Nielsen metadata of the current content, ad and channel. Each getter returns null
 * unless overridden.
 */
public class AdobeNielsenPluginDelegate {
    public Map<String, Object> getMetadataInfo() {
        return null;
    }

    public Map<String, Object> getAdMetadataInfo() {
        return null;
    }

    public Map<String, Object> getChannelInfo() {
        return null;
    }

    public void onError(ErrorInfo errorInfo) {
    }
}

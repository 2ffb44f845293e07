/*
 * Stand-in for the host SDK's ExtensionApi: an extension's handle on the event hub (see MobileCore).
 */
package com.adobe.marketing.mobile;

public final class ExtensionApi {
    ExtensionApi() { }

    /**
     * Hears every later event of exactly this type and source.
     */
    public void registerEventListener(final String eventType, final String eventSource, final ExtensionListener listener) {
        // The SDK's registerEventListener takes a listener class and an error callback, not a
        // listener instance.
        MobileCore.addListener(eventType, eventSource, listener);
    }

    /**
     * The latest shared state of the named module, or null when it has none.
     */
    public EventData getSharedEventState(final String stateName) {
        return MobileCore.getSharedState(stateName);
    }
}

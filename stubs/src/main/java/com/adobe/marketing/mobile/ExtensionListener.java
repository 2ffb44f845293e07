/*
 * Stand-in for the host SDK's ExtensionListener: hears the hub events of the type and source it
 * was registered for, on the hub's thread.
 */
package com.adobe.marketing.mobile;

/**
 * An interface here; the SDK's ExtensionListener is an abstract class that a listener extends.
 */
public interface ExtensionListener {
    void hear(final Event event);
}

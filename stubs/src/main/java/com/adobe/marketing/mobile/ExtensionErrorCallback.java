/*
 * Stand-in for the host SDK's ExtensionErrorCallback (how the host reports a failed call).
 */
package com.adobe.marketing.mobile;

public interface ExtensionErrorCallback<T> {
    void error(final T extensionError);
}

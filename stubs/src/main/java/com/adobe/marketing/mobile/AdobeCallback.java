/*
 * Stand-in for the host SDK's AdobeCallback (the host's answer to a call, e.g. a response event).
 */
package com.adobe.marketing.mobile;

public interface AdobeCallback<T> {
    void call(final T value);
}

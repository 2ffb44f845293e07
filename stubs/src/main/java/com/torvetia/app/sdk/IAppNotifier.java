/*
 * Stand-in for the measurement SDK's event listener interface (com.torvetia.app.sdk.IAppNotifier),
 * outside code that can't be had. Only the member the library calls.
 */
package com.torvetia.app.sdk;

public interface IAppNotifier {
    void onAppSdkEvent(long timestamp, int eventCode, String description);
}

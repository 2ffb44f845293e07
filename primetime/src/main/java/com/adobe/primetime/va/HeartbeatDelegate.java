/*
 * Receives Heartbeat errors; the base onError ignores them, so subclasses override it.
 */
package com.adobe.primetime.va;

public class HeartbeatDelegate {
    public void onError(ErrorInfo errorInfo) {
    }
}

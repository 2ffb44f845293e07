/*
 * Event subtype with one type, marking that a network check-status call has completed; the
 * constructors forward the type and an optional EventData to the base Event.
 */
package com.adobe.primetime.va.adb.heartbeat.realtime.event;

import com.adobe.primetime.va.adb.core.Event;
import com.adobe.primetime.va.adb.core.EventData;

public class NetworkEvent extends Event {

    public NetworkEvent(String type) {
        super(type);
    }

    public NetworkEvent(String type, EventData data) {
        super(type, data);
    }

    public static final String NETWORK_CHECK_STATUS_COMPLETE = "network_check_status_complete";

}

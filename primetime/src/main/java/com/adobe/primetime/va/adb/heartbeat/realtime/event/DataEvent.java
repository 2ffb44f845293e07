/*
 * Event subtype for data requests and responses. The nested Keys class names entries, such as the
 * tracking timer interval and the main video publisher, that these events can carry.
 */
package com.adobe.primetime.va.adb.heartbeat.realtime.event;

import com.adobe.primetime.va.adb.core.Event;
import com.adobe.primetime.va.adb.core.EventData;

public class DataEvent extends Event {

    public DataEvent(String type) {
        super(type);
    }

    public DataEvent(String type, EventData data) {
        super(type, data);
    }

    public static class Keys {
        public static final String TRACKING_TIMER_INTERVAL = "tracking_timer_interval";
        public static final String MAIN_VIDEO_PUBLISHER = "main_video_publisher";
    }

    /**
     * Request and response share this class and differ only by their type string.
     */
    public static final String DATA_REQUEST = "data_request";
    public static final String DATA_RESPONSE = "data_response";
}

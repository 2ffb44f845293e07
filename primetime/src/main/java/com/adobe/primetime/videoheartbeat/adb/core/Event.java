/*
 * Pairs a type string with optional EventData to form what listeners receive; the data can be
 * replaced after construction through setData.
 */
package com.adobe.primetime.videoheartbeat.adb.core;

public class Event implements IEvent {
    public static final String SUCCESS = "success";
    public static final String ERROR = "error";
    private String _type;
    private EventData _data;

    /**
     * Builds an event with no data, so getData returns null until setData is called.
     */
    public Event(String type) {
        this(type, null);
    }

    public Event(String type, EventData data) {
        _type = type;
        _data = data;
    }

    public String getType() {
        return _type;
    }

    public EventData getData() {
        return _data;
    }

    public void setData(EventData data){
        _data = data;
    }

}

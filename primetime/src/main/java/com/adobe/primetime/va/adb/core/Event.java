/*
 * Immutable pair of a type string, which EventDispatcher uses to pick listeners, and a payload
 * that the one-argument constructor leaves null.
 */
package com.adobe.primetime.va.adb.core;

public class Event implements IEvent
{
    public static final String SUCCESS = "success";
    public static final String ERROR = "error";

    private final String _type;
    private final EventData _data;

    public Event(String type)
    {
        this(type, null);
    }

    public Event(String type, EventData data)
    {
        _type = type;
        _data = data;
    }

    public String getType()
    {
        return _type;
    }

    public EventData getData()
    {
        return _data;
    }
}

/*
 * Contract for dispatched events: a type used for routing and a data payload.
 */
package com.adobe.primetime.va.adb.core;

public interface IEvent
{
    String getType();

    EventData getData();
}

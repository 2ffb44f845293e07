/*
 * Callback that EventDispatcher invokes for each dispatched event of a registered type.
 */
package com.adobe.primetime.va.adb.core;

public interface IEventListener
{
    void onEvent(IEvent event);
}

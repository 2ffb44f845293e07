package com.adobe.primetime.va.adb.core;

/**
 * The <code>IDispatcher</code> defines the interface required by event dispatchers.
 *
 */
public interface IDispatcher
{
    /**
     * En/Queues an <code>IEvent</code> on the <code>IDispatcher</code> event queue.
     *
     */
    void dispatchEvent( IEvent evt );

    /**
     * Adds a listener to this <code>IDispatcher</code>.
     *
     */
    void addListener( String type, IEventListener callback);

    /**
     * Removes a listener from this <code>IDispatcher</code>.
     *
     */
    void removeListener( String type, IEventListener callback);

    /**
     * The <code>dispose</code> method requests this <code>IDispatcher</code>
     * to release all resources & references and shut itself down.
     */
    void dispose();
}

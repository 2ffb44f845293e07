package com.adobe.primetime.va.adb.core;

import java.util.concurrent.ExecutorService;

/**
 * Class to define Deferred tasks to be completed through an executor
 * instead of the implicit context of the dispatching class.
 */
public class Deferred
{
    /**
     * An interface representing an operation to be executed whenever
     * responses are processed.
     */
    public interface DeferredOperation
    {
        /**
         * The <code>run</code> method is used to execute deferred work
         * on the executor's context.
         */
        void run(EventData data);
    }

    /**
     * An internal class implementation of the Java <code>Runnable</code>
     * class that can be used to invoke a <code>DeferredOperation</code>
     * on the executor's context.
     */
    private static class _Runnable implements Runnable
    {
        private final EventData _eventData;
        private final DeferredOperation _deferred;

        /**
         * Constructor.
         */
        _Runnable(EventData eventData, DeferredOperation deferred)
        {
            _eventData = eventData;
            _deferred = deferred;
        }

        public void run()
        {
            _deferred.run(_eventData);
        }
    }

    // ============================================================
    // Deferred / Response invocation
    // ============================================================

    /**
     * Executes the pending deferred work on the executor, seeding it
     * with the provided event data object, then clears it.
     */
    protected void _executeDeferred(EventData data)
    {
        // Only one operation is pending at a time; with none pending, a response is ignored.
        if (_deferred != null) {
            // The runnable keeps its own reference to the operation, so clearing the field below
            // does not affect the task already handed to the executor.
            _executor.execute(new _Runnable(data, _deferred));
            // Clearing makes each operation run at most once, so a second response only acts on an
            // operation set after this one.
            _deferred = null;
        }
    }

    /**
     * Response handler that runs the pending <code>DeferredOperation</code>
     * with the data of the received event.
     */
    protected final IEventListener _onDataResponse = new IEventListener() {

        public void onEvent(IEvent e)
        {
            // Any event delivered to this listener triggers the pending operation, with that
            // event's data.
            _executeDeferred(e.getData());
        }
    };

    // ============================================================
    // Properties
    // ============================================================

    /**
     * Member variable containing the operation to execute on the
     * next response.
     */
    protected DeferredOperation _deferred;

    /**
     * Member variable containing the reference to the ExecutorService
     * used to run the deferred operation.
     */
    protected ExecutorService _executor;
};

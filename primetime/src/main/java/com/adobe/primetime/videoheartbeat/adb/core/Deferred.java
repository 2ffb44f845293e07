/*
 * Holds one pending operation and runs it on an executor when a data response event arrives,
 * passing the event's data along. The listener field forwards each event to _executeDeferred,
 * which submits the operation and then drops it, so later events find nothing to run. Subclasses
 * must assign _executor and _deferred before such an event arrives.
 */
package com.adobe.primetime.videoheartbeat.adb.core;

import java.util.concurrent.ExecutorService;

public class Deferred {

    protected ExecutorService _executor;
    protected DeferredOperation _deferred;

    /**
     * Binds the event data to the operation so the executor can run them together later.
     */
    private static class _Runnable implements Runnable {
        private final EventData _eventData;
        private final Deferred.DeferredOperation _deferred;

        _Runnable(EventData eventData, Deferred.DeferredOperation deferred) {
            this._eventData = eventData;
            this._deferred = deferred;
        }

        @Override
        public void run() {
            this._deferred.run(this._eventData);
        }
    }

    protected final IEventListener _onDataResponse = new IEventListener() {
        @Override
        public void onEvent(IEvent event) {
            _executeDeferred(event.getData());
        }
    };

    // Runs the pending operation at most once, then clears it.
    protected void _executeDeferred(EventData eventData) {
        if (_deferred != null) {
            // Copied to a local so the submitted task keeps the operation after the field is
            // cleared below.
            Deferred.DeferredOperation deferred = _deferred;
            _executor.execute(new _Runnable(eventData, deferred));
            _deferred = null;
        }
    }

    public interface DeferredOperation {
        void run(EventData eventData);
    }
}

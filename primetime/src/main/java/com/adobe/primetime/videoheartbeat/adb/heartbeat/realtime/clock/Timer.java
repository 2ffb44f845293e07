/*
 * Base class that binds one named descriptor in TimerManager to a set of enable, disable and
 * api_destroy notifications. Enable and disable events are turned into startTimer and stopTimer
 * calls, with an optional "reset" flag. Subclasses listen for the tick event themselves, and
 * override the protected hooks while calling super. The listener fields are initialised before the
 * constructor body runs, so they are non-null when registered.
 */
package com.adobe.primetime.videoheartbeat.adb.heartbeat.realtime.clock;

import com.adobe.primetime.videoheartbeat.adb.core.EventData;
import com.adobe.primetime.videoheartbeat.adb.core.IEvent;
import com.adobe.primetime.videoheartbeat.adb.core.IEventListener;
import com.adobe.primetime.videoheartbeat.adb.core.Logger;
import com.adobe.primetime.videoheartbeat.adb.core.NotificationCenter;

/**
 * \cond
 */

public class Timer
{
    /**
     * Used both as the descriptor key in TimerManager and as the name of each ClockEvent the
     * manager dispatches.
     */
    private String _tickEventName;
    private String _enableEventName;
    private String _disableEventName;

    /**
     * Counted in base ticks. It is protected so subclasses can compare incoming values against it
     * and report it.
     */
    protected long _interval;

    public Timer(String tickEventName, String enableEventName, String disableEventName, long interval)
    {
        _tickEventName = tickEventName;
        _enableEventName = enableEventName;
        _disableEventName = disableEventName;
        _interval = interval;

        /*
         * Create the timer.
         */
        TimerManager.sharedInstance().createTimer(_tickEventName, _interval);

        /*
         * Setup our event listeners.
         */
        NotificationCenter.sharedInstance().addListener("api_destroy", _onApiDestroy);
        NotificationCenter.sharedInstance().addListener(_enableEventName, _onTimerEnabled);
        NotificationCenter.sharedInstance().addListener(_disableEventName, _onTimerDisabled);

        Logger.enableLogging(this);
    }

    /**
     * Example: an active timer with interval 10 at tick 7 gets setInterval(20); it is stopped, a
     * fresh descriptor with tick 0 replaces the old one, and it is restarted, so it next fires 20
     * ticks later. An inactive timer stays inactive until an enable event arrives.
     */
    public void setInterval(long interval)
    {
        boolean wasActive = TimerManager.sharedInstance().isTimerActive(_tickEventName);

        _stop(true);

        _interval = interval;
        TimerManager.sharedInstance().createTimer(_tickEventName, _interval);

        if (wasActive)
            _start(true);
    }

    private void _start(Boolean reset)
    {
        Logger.debug(this, "#_start(name="+ _tickEventName+")");
        TimerManager.sharedInstance().startTimer(_tickEventName, reset);
    }

    private void _stop(Boolean reset)
    {
        Logger.debug(this, "#_stop(name="+ _tickEventName+")");
        TimerManager.sharedInstance().stopTimer(_tickEventName, reset);
    }

    private void _destroy()
    {
        NotificationCenter.sharedInstance().removeListener("api_destroy", _onApiDestroy);
        NotificationCenter.sharedInstance().removeListener(_enableEventName, _onTimerEnabled);
        NotificationCenter.sharedInstance().removeListener(_disableEventName, _onTimerDisabled);

        TimerManager.sharedInstance().destroyTimer(_tickEventName);
    }

    /**
     * Overrides must call super, or the base listeners and the descriptor stay registered.
     */
    protected void _onApiDestroy(IEvent event)
    {
        _destroy();
    }

    /**
     * Without a reset the tick count is kept; for example, interval 10 stopped at tick 4 fires six
     * ticks after being re-enabled.
     */
    protected void _onTimerEnabled(IEvent event)
    {
        EventData eventData = event.getData();
        Boolean reset = false;
        // A missing payload or a missing "reset" key both mean no reset.
        if ((eventData != null) && (eventData.getBoolean("reset") != null))
            reset = eventData.getBoolean("reset");

        _start(reset);
    }

    protected void _onTimerDisabled(IEvent event)
    {
        EventData eventData = event.getData();
        Boolean reset = false;
        if ((eventData != null) && (eventData.getBoolean("reset") != null))
            reset = eventData.getBoolean("reset");

        _stop(reset);
    }

    // ---------------------------- Event Listeners ----------------------------
    private final IEventListener _onApiDestroy = new IEventListener() {
        public void onEvent(IEvent event) { _onApiDestroy(event); }
    };

    private final IEventListener _onTimerEnabled = new IEventListener() {
        public void onEvent(IEvent event) { _onTimerEnabled(event); }
    };

    private final IEventListener _onTimerDisabled = new IEventListener() {
        public void onEvent(IEvent event) { _onTimerDisabled(event); }
    };
}
/**
 * \endcond
 */

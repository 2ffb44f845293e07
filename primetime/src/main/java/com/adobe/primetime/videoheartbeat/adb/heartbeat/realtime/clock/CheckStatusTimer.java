/*
 * Runs a timer on the shared tick manager that dispatches "CLOCK_CHECK_STATUS_TICK" every 60 base
 * ticks by default, and retunes its own period from the "tracking_interval" carried by each
 * "network_check_status_complete" event. A received value is capped at 600 ticks, replaced by the
 * default when zero, and ignored when it equals the current period. Separately from enable and
 * disable events, the constructor spawns a one-shot handler thread that dispatches one extra tick
 * 200 ms later, so the first check does not wait a full period.
 */
package com.adobe.primetime.videoheartbeat.adb.heartbeat.realtime.clock;

import android.os.Handler;
import android.os.HandlerThread;

import com.adobe.primetime.videoheartbeat.adb.core.EventData;
import com.adobe.primetime.videoheartbeat.adb.core.IEvent;
import com.adobe.primetime.videoheartbeat.adb.core.IEventListener;
import com.adobe.primetime.videoheartbeat.adb.core.Logger;
import com.adobe.primetime.videoheartbeat.adb.core.NotificationCenter;
import com.adobe.primetime.videoheartbeat.adb.heartbeat.realtime.event.ClockEvent;

/**
 * \cond
 */
public class CheckStatusTimer extends Timer
{
    /**
     * With TimerManager's 1000 ms base tick, 60 ticks gives one check per minute; this is also the
     * fallback when a zero interval is received.
     */
    private static final long DEFAULT_CHECK_STATUS_INTERVAL   = 60;    // 60 ticks
    /**
     * Cap applied in _onCheckStatusComplete; for example, a received 900 is stored as 600.
     */
    private static final long MAXIMUM_CHECK_STATUS_INTERVAL   = 600;   // 600 ticks

    public CheckStatusTimer()
    {
        // The super call creates the descriptor in TimerManager and registers the enable, disable
        // and api_destroy listeners before this class adds its own.
        super("CLOCK_CHECK_STATUS_TICK",
              "CLOCK_CHECK_STATUS_ENABLE",
              "CLOCK_CHECK_STATUS_DISABLE",
              DEFAULT_CHECK_STATUS_INTERVAL);

        /*
         * Setup our event listeners.
         */
        NotificationCenter.sharedInstance().addListener("network_check_status_complete", _onCheckStatusComplete);

        Logger.enableLogging(this);
        Logger.debug(this, "#CheckStatusTimer()");


        /*
         * Perform an initial check-status tick after a short delay.
         */
        new InitialCheck();
    }

    @Override
    protected void _onApiDestroy(IEvent event)
    {
        // Drops the listener added in the constructor; super then removes the base listeners and
        // this timer's descriptor.
        NotificationCenter.sharedInstance().removeListener("network_check_status_complete", _onCheckStatusComplete);

        super._onApiDestroy(event);
    }

    // ------------------------------------------------------------------------------------------------
    // event handlers
    // ------------------------------------------------------------------------------------------------
    private void _initialCheck()
    {
        Logger.debug(this, "#_initialCheck()");

        // Carries the current period under "timer_interval", the same key TimerManager puts on
        // scheduled ticks, so listeners receive the early tick in the same shape as a regular one.
        EventData eventData = new EventData();
        eventData.putLong("timer_interval", _interval);
        NotificationCenter.sharedInstance().dispatchEvent(new ClockEvent("CLOCK_CHECK_STATUS_TICK", eventData));
    }

    /**
     * Example traces: a value of 0 resets to 60; a value equal to _interval changes nothing; 900
     * becomes 600; 120 becomes 120. Every change goes through setInterval, which restarts the
     * count from zero.
     */
    private final IEventListener _onCheckStatusComplete = new IEventListener() { public void onEvent(IEvent event) {
        EventData eventData = event.getData();
        long timerInterval = eventData.getLong("tracking_interval");
        Logger.debug(this, "#_onCheckStatusComplete(interval="+timerInterval+")");

        if (timerInterval != 0)
        {
            if (timerInterval == _interval)
            {
                Logger.debug(this, "#_onCheckStatusComplete() - Interval value not changed.");
                return;
            }

            if (timerInterval > MAXIMUM_CHECK_STATUS_INTERVAL)
            {
                Logger.warn(this, "#_onCheckStatusComplete() - Interval value too large: "+ timerInterval);

                // setInterval recreates the descriptor, so the tick count restarts and the next
                // tick comes a full 600 ticks later.
                setInterval(MAXIMUM_CHECK_STATUS_INTERVAL);
            }
            else
            {
                Logger.debug(this, "#_onCheckStatusComplete() - Interval changed to: "+ timerInterval);

                setInterval(timerInterval);
            }
        }
        else
        {
            Logger.warn(this, "#_onCheckStatusComplete() - Invalid interval value.");
            setInterval(DEFAULT_CHECK_STATUS_INTERVAL);
        }
    } };

    // ------------------------------------------------------------------------------------------------
    // private class
    // ------------------------------------------------------------------------------------------------
    private class InitialCheck extends HandlerThread
    {
        private Handler _handler;

        /**
         * Each instance starts its own handler thread and posts _initialCheck there after 200 ms;
         * the thread then quits.
         */
        InitialCheck()
        {
            // start() must come before getLooper(), which waits until the new thread's looper
            // exists.
            super("VideoHeartbeatCheckStatusTimerDelayedOperation");
            start();

            // The handler is bound to this thread's looper, so _initialCheck runs on this
            // short-lived thread, not on the clock thread.
            _handler = new Handler(getLooper());

            // The thread quits once its single check has run.
            Runnable delayedOp = new Runnable() { public void run() {
                _initialCheck();
                quit();
            } };

            // The 200 ms delay gives the other listeners time to register before the first tick is
            // broadcast.
            _handler.postDelayed(delayedOp, 200);
        }
    }
}
/**
 * \endcond
 */

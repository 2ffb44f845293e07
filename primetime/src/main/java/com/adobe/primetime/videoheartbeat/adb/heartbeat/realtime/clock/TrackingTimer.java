/*
 * Runs a timer that dispatches "CLOCK_TRACKING_TICK" every 10 base ticks by default. Its period
 * follows the "tracking_interval" value of "network_check_status_complete" events, the same event
 * CheckStatusTimer reacts to, but here it is not capped. It also answers "data_request" events
 * that ask for "data_key_tracking_timer_interval" with a "data_response" carrying the current
 * period.
 */
package com.adobe.primetime.videoheartbeat.adb.heartbeat.realtime.clock;

import com.adobe.primetime.videoheartbeat.adb.core.EventData;
import com.adobe.primetime.videoheartbeat.adb.core.IEvent;
import com.adobe.primetime.videoheartbeat.adb.core.IEventListener;
import com.adobe.primetime.videoheartbeat.adb.core.Logger;
import com.adobe.primetime.videoheartbeat.adb.core.NotificationCenter;
import com.adobe.primetime.videoheartbeat.adb.heartbeat.realtime.event.DataEvent;

/**
 * \cond
 */
public class TrackingTimer extends Timer
{
    /**
     * About ten seconds at the 1000 ms base tick; also the fallback when a zero interval is
     * received.
     */
    private static final long   DEFAULT_TRACKING_INTERVAL       = 10;    // 10 ticks

    public TrackingTimer()
    {
        super("CLOCK_TRACKING_TICK",
              "CLOCK_TRACKING_ENABLE",
              "CLOCK_TRACKING_DISABLE",
              DEFAULT_TRACKING_INTERVAL);

        /*
         * Setup our event listeners.
         */
        NotificationCenter.sharedInstance().addListener("network_check_status_complete", _onCheckStatusComplete);
        NotificationCenter.sharedInstance().addListener("data_request", _onDataRequest);

        Logger.enableLogging(this);
        Logger.debug(this, "#TrackingTimer()");
    }

    @Override
    protected void _onApiDestroy(IEvent event)
    {
        // Removes both listeners added in the constructor before super drops the base ones and the
        // descriptor.
        NotificationCenter.sharedInstance().removeListener("network_check_status_complete", _onCheckStatusComplete);
        NotificationCenter.sharedInstance().removeListener("data_request", _onDataRequest);

        super._onApiDestroy(event);
    }

    // ------------------------------------------------------------------------------------------------
    // event handlers
    // ------------------------------------------------------------------------------------------------
    private final IEventListener _onCheckStatusComplete = new IEventListener() { public void onEvent(IEvent event) {
        // Example traces: a value of 0 resets to 10; a value equal to _interval changes nothing;
        // 45 becomes the new period with no upper bound; each change restarts the count through
        // setInterval.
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

            Logger.debug(this, "#_onCheckStatusComplete() - Interval changed to: "+ timerInterval);

            setInterval(timerInterval);
        }
        else
        {
            Logger.warn(this, "#_onCheckStatusComplete() - Invalid interval value.");
            setInterval(DEFAULT_TRACKING_INTERVAL);
        }
    } };

    private final IEventListener _onDataRequest = new IEventListener() { public void onEvent(IEvent event) {
        EventData inEventData = event.getData();
        String what = inEventData.getString("what");
        Logger.debug(this, "#_onDataRequest(what="+what+")");

        // Any other request key is ignored and no response is sent.
        if (what.equals("data_key_tracking_timer_interval"))
        {
            EventData eventData = new EventData();
            // Reports _interval in base ticks under "timer_interval", the same key used on tick
            // events.
            eventData.putLong("timer_interval", _interval);
            NotificationCenter.sharedInstance().dispatchEvent(new DataEvent("data_response", eventData));
        }
    } };
}
/**
 * \endcond
 */

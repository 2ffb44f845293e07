/*
 * Tracks a per-asset offset that advances by one on every base tick while the monitor timer is
 * enabled. Enable and disable events both carry "name" and "offset"; each handler makes that name
 * the active asset and records its offset before starting or stopping the shared timer. On each
 * "CLOCK_MONITOR_TICK" the active asset's offset is incremented, written back, and broadcast as
 * "CLOCK_MONITOR_UPDATE" with the name and new offset.
 */
package com.adobe.primetime.videoheartbeat.adb.heartbeat.realtime.clock;

import com.adobe.primetime.videoheartbeat.adb.core.EventData;
import com.adobe.primetime.videoheartbeat.adb.core.IEvent;
import com.adobe.primetime.videoheartbeat.adb.core.IEventListener;
import com.adobe.primetime.videoheartbeat.adb.core.Logger;
import com.adobe.primetime.videoheartbeat.adb.core.NotificationCenter;
import com.adobe.primetime.videoheartbeat.adb.heartbeat.realtime.event.ClockEvent;

import java.util.HashMap;

/**
 * \cond
 */

public class MonitorTimer extends Timer
{
    /**
     * An interval of one tick makes TimerManager fire this timer on every 1000 ms base tick.
     */
    private static final long   MONITOR_TIMER_INTERVAL = 1;  // 1 second

    /**
     * Keyed by asset name; each value is the last offset received from an enable or disable event,
     * or advanced by a tick.
     */
    private final HashMap<String, Double> _offsetTable = new HashMap<>();
    /**
     * Set by every enable and disable event; ticks only ever advance this one asset.
     */
    private String _activeAsset;

    public MonitorTimer()
    {
        super("CLOCK_MONITOR_TICK",
              "CLOCK_MONITOR_ENABLE",
              "CLOCK_MONITOR_DISABLE",
              MONITOR_TIMER_INTERVAL);

        /*
         * Setup our event listeners.
         */
        NotificationCenter.sharedInstance().addListener("CLOCK_MONITOR_TICK", _onMonitorTick);

        Logger.enableLogging(this);
        Logger.debug(this, "#MonitorTimer()");
    }

    @Override
    protected void _onTimerEnabled(IEvent event)
    {
        EventData eventData = event.getData();
        _activeAsset = eventData.getString("name");
        Logger.debug(this, "_onTimerEnabled() - Active asset: "+ _activeAsset);

        // Overwrites any offset held for the same name, so the event's value wins over the locally
        // counted one.
        _offsetTable.put(_activeAsset, eventData.getDouble("offset"));

        // The offset is stored before super starts the timer, so the first tick already finds an
        // entry.
        super._onTimerEnabled(event);
    }

    @Override
    protected void _onTimerDisabled(IEvent event)
    {
        EventData eventData = event.getData();
        _activeAsset = eventData.getString("name");
        Logger.debug(this, "_onTimerDisabled() - Active asset: "+ _activeAsset);

        // Recorded before super stops the timer, so the table holds the offset reported at disable
        // time.
        _offsetTable.put(_activeAsset, eventData.getDouble("offset"));

        super._onTimerDisabled(event);
    }

    @Override
    protected void _onApiDestroy(IEvent event)
    {
        NotificationCenter.sharedInstance().removeListener("CLOCK_MONITOR_TICK", _onMonitorTick);

        super._onApiDestroy(event);
    }

    // ------------------------------------------------------------------------------------------------
    // event handlers
    // ------------------------------------------------------------------------------------------------
    private final IEventListener _onMonitorTick = new IEventListener() { public void onEvent(IEvent event) {
        // Guards ticks that arrive before any enable or disable event has named an asset.
        if (_activeAsset == null)
        {
            Logger.error(this, "_onMonitorTick() - Monitor timer expects an activeAsset value that is not NULL.");
            return;
        }

        Double offset = _offsetTable.get(_activeAsset);
        if (offset == null)
        {
            Logger.error(this, "_onMonitorTick() - Monitor timer expects an offset value that is not NULL.");
            return;
        }

        // Example: a stored 12.0 becomes 13.0 and is written back, so the next tick continues from
        // 13.0.
        offset++;
        _offsetTable.put(_activeAsset, offset);

        EventData eventData = new EventData();
        eventData.putString("name", _activeAsset);
        eventData.putDouble("offset", offset);

        NotificationCenter.sharedInstance().dispatchEvent(new ClockEvent("CLOCK_MONITOR_UPDATE", eventData));
    } };
}
/**
 * \endcond
 */

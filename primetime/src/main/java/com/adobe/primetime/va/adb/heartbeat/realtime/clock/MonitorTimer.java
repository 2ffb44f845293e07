package com.adobe.primetime.va.adb.heartbeat.realtime.clock;

import com.adobe.primetime.va.adb.core.EventData;
import com.adobe.primetime.va.adb.core.IEvent;
import com.adobe.primetime.va.adb.core.IEventListener;
import com.adobe.primetime.va.adb.core.Logger;
import com.adobe.primetime.va.adb.core.NotificationCenter;
import com.adobe.primetime.va.adb.heartbeat.realtime.event.ClockEvent;

import java.util.HashMap;

/**
 * <p>The <code>MonitorTimer</code> class dispatches a standard Timer tick and,
 * on each tick, publishes the updated offset of the active asset.</p>
 *
 */
public class MonitorTimer extends Timer
{
    // ============================================================
    // Constants
    // ============================================================

    private static final long MONITOR_TIMER_INTERVAL = 1;


    // ============================================================
    // Constructor
    // ============================================================

    public MonitorTimer(TimerManager timerManager)
    {
        /*
         * Call base constructor.
         */

        super(
                timerManager,
                "CLOCK_MONITOR_TICK",
                "CLOCK_MONITOR_ENABLE",
                "CLOCK_MONITOR_DISABLE",
                MONITOR_TIMER_INTERVAL);

        /*
         * Register for internal timer updates.
         */

        NotificationCenter.sharedInstance().addListener("CLOCK_MONITOR_TICK", _onMonitorTick);

        Logger.enableLogging(this);
    }


    // ============================================================
    // Core
    // ============================================================

    /*
     * @inheritDocs
     */

    @Override
    public void destroy()
    {
        /*
         * Unregister from internal timer updates.
         */

        NotificationCenter.sharedInstance().removeListener("CLOCK_MONITOR_TICK", _onMonitorTick);

        /*
         * Perform base class clean up.
         */

        super.destroy();
    }


    // ============================================================
    // Event Handler(s)
    // ============================================================

    /**
     * Event handler to monitor "CLOCK_MONITOR_TICK" events fired
     * by the internal <code>TimerManager</code>.
     * <p>
     * Events are <bold>only</bold> handled if a valid <code>_activeAsset</code>
     * and <code>_offsetTable</code> entry exist.
     */

    private final IEventListener _onMonitorTick = new IEventListener()
    {
        public void onEvent(IEvent event)
        {
            // A tick that arrives before any enable or disable event has set an asset is logged
            // and dropped.
            if (_activeAsset == null)
                Logger.error(this, "_onMonitorTick() - Monitor timer expects an activeAsset value that is not NULL.");

            else
            {
                Double offset = _offsetTable.get(_activeAsset);
                // With no offset stored for the active asset, nothing is dispatched and the table
                // is left unchanged.
                if (offset == null)
                    Logger.error(this, "_onMonitorTick() - Monitor timer expects an offset value that is not NULL.");

                else
                {
                    Double value = offset;

                    // Each tick adds 1 to the offset, so a stored 10.0 becomes 11.0.
                    value += 1;
                    // The new value is written back so the next tick continues from it rather than
                    // from the enable value.
                    _offsetTable.put(_activeAsset, value);

                    EventData data = new EventData();
                    data.putString("name", _activeAsset);
                    data.putDouble("offset", value);

                    // Listeners receive the asset name and its offset after this tick.
                    NotificationCenter.sharedInstance().dispatchEvent(
                            new ClockEvent("CLOCK_MONITOR_UPDATE", data));
                }
            }
        }
    };


    // ============================================================
    // Event Handler(s)
    // ============================================================

    /**
     * @inheritDoc
     */

    @Override
    protected void _onTimerEnabled(IEvent event)
    {
        EventData eventData = event.getData();
        // Enabling switches the active asset, so later ticks advance this asset's offset.
        _activeAsset = eventData.getString("name");

        Logger.debug(this, "_onTimerEnabled() - Active asset: " + _activeAsset);

        // The offset from the event replaces any value this asset has built up, so counting
        // restarts from what the event reports.
        _offsetTable.put(_activeAsset, eventData.getDouble("offset"));

        // The asset and offset are set before the base class handling runs.
        super._onTimerEnabled(event);
    }

    /**
     * @inheritDoc
     */

    @Override
    protected void _onTimerDisabled(IEvent event)
    {
        EventData eventData = event.getData();
        // Disabling also moves the active asset to the named one and overwrites its offset. Table
        // entries are never removed in this class.
        _activeAsset = eventData.getString("name");

        Logger.debug(this, "_onTimerDisabled() - Active asset: " + _activeAsset);

        _offsetTable.put(_activeAsset, eventData.getDouble("offset"));

        super._onTimerDisabled(event);
    }


    // ============================================================
    // Properties
    // ============================================================

    /**
     * Internal variable reflecting the current active asset, stored so
     * event handlers can "access" this value.
     */

    private String _activeAsset;

    /**
     * Internal table of asset name to current offset.
     */

    private final HashMap<String, Double> _offsetTable = new HashMap<String, Double>();
}

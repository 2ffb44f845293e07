/*
 * Builds the three clock timers; each one registers itself with the shared TimerManager.
 */
package com.adobe.primetime.videoheartbeat.adb.heartbeat.realtime.clock;

/**
 * \cond
 */

public class Clock
{
    public Clock()
    {
        new TrackingTimer();
        new CheckStatusTimer();
        new MonitorTimer();
    }
}
/**
 * \endcond
 */

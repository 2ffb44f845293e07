/*
 * Drives every named timer from one clock thread. The singleton's handler thread calls _onTick
 * about every 1000 ms; each call walks a static map of descriptors, advances the counters of
 * active ones, and dispatches a ClockEvent named after the timer whenever a counter reaches a
 * multiple of its interval. Timers are created, removed, started and stopped by name from other
 * threads, so every access to the map locks on the map itself. Creating a descriptor always yields
 * tick 0 and an inactive state, so re-creating one also resets it.
 */
package com.adobe.primetime.videoheartbeat.adb.heartbeat.realtime.clock;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.adobe.primetime.videoheartbeat.adb.core.EventData;
import com.adobe.primetime.videoheartbeat.adb.core.IEvent;
import com.adobe.primetime.videoheartbeat.adb.core.IEventListener;
import com.adobe.primetime.videoheartbeat.adb.core.Logger;
import com.adobe.primetime.videoheartbeat.adb.core.NotificationCenter;
import com.adobe.primetime.videoheartbeat.adb.heartbeat.realtime.event.ClockEvent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * \cond
 */

public class TimerManager
{
    /**
     * One entry per timer name; interval is in base ticks and an interval of zero never fires.
     */
    private static class TimerDescriptor
    {
        public long interval;
        public long tick = 0;
        public boolean isActive;

        public TimerDescriptor(long interval)
        {
            this.interval = interval;
            this.isActive = false;
        }
    }

    // ------------------------- Static data --------------------------------
    private static TimerManager _instance;
    private static final long   TIMER_BASE_INTERVAL = 1000;  // 1 second
    /**
     * Static, yet cleared by the constructor, so whatever it holds before the singleton exists is
     * discarded.
     */
    private static final HashMap<String, TimerDescriptor> _timers = new HashMap<String, TimerDescriptor>();

    private Clock _clock;
    /**
     * Counts clock callbacks; it is only used in the debug log.
     */
    private long   _currentTick;

    // ------------------------------------------------------------------------------------------------
    // Initialization
    // ------------------------------------------------------------------------------------------------

    private class Clock extends HandlerThread
    {
        private Handler _handler;

        Clock()
        {
            super("VideoHeartbeatClock");
            start();

            // getLooper returns null if the thread is no longer alive; then no handler is made and
            // no ticks ever run.
            Looper looper = getLooper();
            if (looper == null)
            {
                Logger.error(this, "Unable to obtain looper thread.");
                return;
            }

            _handler = new Handler(getLooper());

            final Handler handler = _handler;
            // The first run is posted immediately and each run re-posts itself 1000 ms after
            // finishing, so the real period is 1000 ms plus the time _onTick takes.
            Runnable clockRunnable = new Runnable() { public void run() {
                _onTick();
                handler.postDelayed(this, TIMER_BASE_INTERVAL);
            } };

            handler.post(clockRunnable);
        }
    }

    private TimerManager()
    {
        _currentTick = 0;
        _timers.clear();
        _clock = new Clock();

        NotificationCenter.sharedInstance().addListener("api_destroy", _onApiDestroy);

        Logger.enableLogging(this);
        Logger.debug(this, "#TimerManager()");
    }

    /**
     * Synchronized so that concurrent first calls create only one instance and one clock thread.
     */
    public static synchronized TimerManager sharedInstance()
    {
        if (_instance == null)
        {
            _instance = new TimerManager();
        }
        return _instance;
    }

    // ------------------------------------------------------------------------------------------------
    // Public methods
    // ------------------------------------------------------------------------------------------------

    public void createTimer(String name, long interval)
    {
        synchronized(_timers)
        {
            // Replaces any existing entry under the same name with a fresh, inactive descriptor.
            _timers.put(name, new TimerDescriptor(interval));
        }
    }

    public void destroyTimer(String name)
    {
        synchronized(_timers)
        {
            _timers.remove(name);
        }
    }

    public void startTimer(String name, Boolean reset)
    {
        synchronized(_timers)
        {
            Logger.debug(this, "#startTimer(name="+name+", "+"reset="+reset+")");

            TimerDescriptor timer = _timers.get(name);
            if (timer != null)
            {
                timer.isActive = true;

                // A null reset is treated as false; the tick count is zeroed only on an explicit
                // true.
                if (reset != null && reset)
                    timer.tick = 0;
            }
        }
    }

    public void stopTimer(String name, Boolean reset)
    {
        synchronized(_timers)
        {
            Logger.debug(this, "#stopTimer(name="+name+", "+"reset="+reset+")");

            TimerDescriptor timer = _timers.get(name);
            if (timer != null)
            {
                timer.isActive = false;

                if (reset != null && reset)
                    timer.tick = 0;
            }
        }
    }

    public boolean isTimerActive(String name)
    {
        synchronized (_timers)
        {
            TimerDescriptor timer = _timers.get(name);
            // Unknown names read as inactive.
            return (timer != null) && timer.isActive;
        }
    }

    // ------------------------------------------------------------------------------------------------
    //  Private methods
    // ------------------------------------------------------------------------------------------------
    private final IEventListener _onApiDestroy = new IEventListener() { public void onEvent(IEvent event) {
        // Only this listener is removed here; each Timer removes its own descriptor in its
        // api_destroy handling.
        NotificationCenter.sharedInstance().removeListener("api_destroy", _onApiDestroy);
    } };

    private void _onTick()
    {
        Logger.debug(this, "#_onTick() ------------------- ( "+ _currentTick +" )");
        _currentTick++;

        synchronized(_timers)
        {
            Iterator it = _timers.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry pair = (Map.Entry)it.next();

                String name = (String)pair.getKey();
                TimerDescriptor timer = (TimerDescriptor)pair.getValue();

                // Inactive timers keep their tick count frozen until they are started again.
                if (timer.isActive)
                {
                    timer.tick ++;
                    // Example: interval 10 stays silent on ticks 1 to 9 and fires on 10, 20 and so
                    // on. The zero check prevents a modulo by zero.
                    if ((timer.interval != 0) && (timer.tick % timer.interval == 0))
                    {
                        EventData eventData = new EventData();
                        eventData.putLong("timer_interval", timer.interval);
                        // Listeners run on the clock thread while the map lock is held.
                        NotificationCenter.sharedInstance().dispatchEvent(new ClockEvent(name, eventData));
                    }
                }
            }
        }
    }
}
/**
 * \endcond
 */

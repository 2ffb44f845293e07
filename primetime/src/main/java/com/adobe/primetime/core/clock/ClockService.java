/*
 * Plugin that keeps named timers whose interval is in seconds, controlled by the commands create,
 * resume, pause and destroy sent through the PluginManager. create only records or replaces the
 * interval; a timer ticks only after resume. While running, each period triggers the event name +
 * ".tick" from one scheduler thread. Teardown shuts that thread down, so no timer runs after
 * destroy.
 */
package com.adobe.primetime.core.clock;

import com.adobe.primetime.core.ICallback;
import com.adobe.primetime.core.plugin.BasePlugin;
import com.adobe.primetime.core.plugin.PluginManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The clock service: named timers that plugins create, resume, pause and destroy by command.
 * Each tick of a running timer triggers (service.clock, name + ".tick").
 */
public class ClockService extends BasePlugin {
    public static final String NAME = "service.clock";

    private static final String KEY_NAME = "name";
    private static final String KEY_INTERVAL = "interval";
    private static final String KEY_RESET = "reset";

    /**
     * A single thread: ticks of all timers run one after another, never at the same time.
     */
    private final ScheduledExecutorService _executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Interval in seconds per created timer; having an entry is what allows resume to start it.
     */
    private final Map<String, Double> _intervals = new HashMap<>();
    /**
     * A timer is running exactly while it has an entry here.
     */
    private final Map<String, ScheduledFuture<?>> _running = new HashMap<>();

    public ClockService() {
        super(NAME);
    }

    @Override
    public void bootstrap(PluginManager pluginManager) {
        super.bootstrap(pluginManager);

        _pluginManager.comply(this, "create", new ICallback() {
            @Override
            public Object call(Object param) {
                Map<String, Object> params = (Map<String, Object>) param;
                String name = (String) params.get(KEY_NAME);
                // Re-creating a running timer stops it; the new interval takes effect on the next
                // resume.
                _pause(name);
                _intervals.put(name, ((Number) params.get(KEY_INTERVAL)).doubleValue());
                return null;
            }
        });
        _pluginManager.comply(this, "resume", new ICallback() {
            @Override
            public Object call(Object param) {
                Map<String, Object> params = (Map<String, Object>) param;
                String name = (String) params.get(KEY_NAME);
                // With reset true a running timer is restarted, so its next tick is a full period
                // away; without reset a running timer is left as is.
                if (Boolean.TRUE.equals(params.get(KEY_RESET))) _pause(name);
                // Resuming a name that was never created is ignored.
                if (_intervals.containsKey(name) && !_running.containsKey(name)) _start(name);
                return null;
            }
        });
        _pluginManager.comply(this, "pause", new ICallback() {
            @Override
            public Object call(Object param) {
                _pause((String) ((Map<String, Object>) param).get(KEY_NAME));
                return null;
            }
        });
        _pluginManager.comply(this, "destroy", new ICallback() {
            @Override
            public Object call(Object param) {
                String name = (String) ((Map<String, Object>) param).get(KEY_NAME);
                _pause(name);
                _intervals.remove(name);
                return null;
            }
        });
    }

    @Override
    protected void _teardown() {
        // shutdownNow drops pending ticks, and a shut-down executor cannot schedule again.
        _executor.shutdownNow();
        _running.clear();
        _intervals.clear();
    }

    private void _start(final String name) {
        // Seconds to milliseconds, rounded, at least 1: 10.0 gives 10000 ms, 0.0004 rounds to 0
        // and becomes 1 ms. The first tick comes one period after start.
        long periodMs = Math.max(1, Math.round(_intervals.get(name) * 1000));
        _running.put(name, _executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                _trigger(name + ".tick", null);
            }
        }, periodMs, periodMs, TimeUnit.MILLISECONDS));
    }

    private void _pause(String name) {
        ScheduledFuture<?> future = _running.remove(name);
        // cancel(false) lets a tick already running finish.
        if (future != null) future.cancel(false);
    }
}

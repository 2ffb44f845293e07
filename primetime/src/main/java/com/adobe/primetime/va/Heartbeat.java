/*
 * Builds a plugin manager, hooks an error handler that logs each "error" event and forwards it to
 * the delegate, then adds a clock service ahead of the caller's plugins and sets them all up;
 * configure switches logging and destroy tears the manager down once.
 */
package com.adobe.primetime.va;

import com.adobe.primetime.core.ICallback;
import com.adobe.primetime.core.Logger;
import com.adobe.primetime.core.clock.ClockService;
import com.adobe.primetime.core.plugin.IPlugin;
import com.adobe.primetime.core.plugin.PluginManager;

import java.util.List;

/**
 * Owns the plugin manager of one tracking session: bootstraps and sets up the plugins with the
 * clock service, and reports any plugin's "error" event to the delegate.
 */
public class Heartbeat {
    private static final String LOG_TAG = "[Heartbeat]";

    private final HeartbeatDelegate _delegate;
    private final Logger _logger = new Logger();
    private PluginManager _pluginManager;

    public Heartbeat(HeartbeatDelegate delegate, List<IPlugin> plugins) {
        _delegate = delegate;
        _pluginManager = new PluginManager();

        // The handler is registered before any plugin is added, so it is in place when
        // setupPlugins runs.
        _pluginManager.on("*", "error", new ICallback() {
            @Override
            public Object call(Object param) {
                // The event parameter must be an ErrorInfo, or this cast throws.
                ErrorInfo errorInfo = (ErrorInfo) param;
                _logger.error(LOG_TAG, "Plugin error: " + errorInfo.getMessage() + " | " + errorInfo.getDetails());
                // With a null delegate the error is only logged.
                if (_delegate != null) _delegate.onError(errorInfo);
                return null;
            }
        }, this);

        _pluginManager.addPlugin(new ClockService());
        // A null plugin list throws here.
        for (IPlugin plugin : plugins) {
            _pluginManager.addPlugin(plugin);
        }
        _pluginManager.setupPlugins();
    }

    public void configure(HeartbeatConfig config) {
        if (config.debugLogging) _logger.enable();
        else _logger.disable();
    }

    public void destroy() {
        if (_pluginManager == null) return;
        _logger.debug(LOG_TAG, "destroy()");
        _pluginManager.destroy();
        // Clearing the field makes later destroy calls return early.
        _pluginManager = null;
    }
}

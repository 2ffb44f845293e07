/*
 * Connects the heartbeat engine to the plugin manager and keeps the publisher's settings current.
 * The calls must come in order: configure stores the config that bootstrap reads to build the
 * Network and Context and to register the error listener, the two command handlers and the clock
 * behaviour. Setup then creates the check-status timer and fetches the settings once. Each clock
 * tick fetches them again, the network callback hands the reply back as a command, and that
 * command either feeds the context and adjusts the timer or shuts tracking down.
 */
package com.adobe.primetime.va.plugins.ah;

import com.adobe.primetime.core.ICallback;
import com.adobe.primetime.core.Logger;
import com.adobe.primetime.core.Trigger;
import com.adobe.primetime.core.plugin.BasePlugin;
import com.adobe.primetime.core.plugin.IPluginConfig;
import com.adobe.primetime.core.plugin.PluginManager;
import com.adobe.primetime.va.ErrorInfo;
import com.adobe.primetime.va.plugins.heartbeat.engine.context.Context;
import com.adobe.primetime.va.plugins.heartbeat.engine.model.serialization.QueryStringSerializer;
import com.adobe.primetime.va.plugins.heartbeat.engine.network.Network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The "adobe-heartbeat" plugin: sends the heartbeat reports of a session to the collection
 * server. Its engine context turns the player events into reports; the plugin checks the
 * publisher's settings at start and on their interval, and stops for good when they turn tracking
 * off. Serves "session_id" and "is_primetime"; triggers "video_idle_start" and "error".
 */
public class AdobeHeartbeatPlugin extends BasePlugin {

    private static final String NAME = "adobe-heartbeat";
    /**
     * The clock service that owns the check-status timer; this class drives it with the create,
     * resume, pause and destroy commands.
     */
    private static final String CLOCK_SERVICE = "service.clock";
    /**
     * Bootstrap listens for this name plus ".tick" from the clock service to start a settings
     * check.
     */
    private static final String CHECK_STATUS_TIMER = "adobe-heartbeat.check_status";

    private static final String SESSION_ID = "session_id";
    private static final String IS_PRIMETIME = "is_primetime";

    /**
     * Seconds between two settings checks, until the settings say otherwise.
     */
    private static final long DEFAULT_CHECK_STATUS_INTERVAL = 60;
    /**
     * Upper bound for an interval received from a settings check; 600 seconds is ten minutes.
     */
    private static final long MAXIMUM_CHECK_STATUS_INTERVAL = 600;

    private final AdobeHeartbeatPluginDelegate _delegate;
    private AdobeHeartbeatPluginConfig _config;
    private Network _network;
    private Context _context;
    /**
     * Interval in seconds of the timer as last created; a settings reply re-creates the timer only
     * when its clamped interval differs from this value.
     */
    private long _checkStatusInterval = DEFAULT_CHECK_STATUS_INTERVAL;

    public AdobeHeartbeatPlugin(AdobeHeartbeatPluginDelegate delegate) {
        super(NAME);
        _delegate = delegate;

        // Answers each requested key; an unknown key maps to null.
        _dataResolver = new ICallback() {
            @Override
            public Object call(Object param) {
                // Reads _context and _config, so answers need both configure and bootstrap to have
                // run first.
                Map<String, Object> result = new HashMap<>();
                for (String key : (ArrayList<String>) param) {
                    if (key.equals(SESSION_ID)) {
                        result.put(key, _context.getSessionId());
                    } else if (key.equals(IS_PRIMETIME)) {
                        result.put(key, _config.__isPrimetime);
                    } else {
                        result.put(key, null);
                    }
                }
                return result;
            }
        };
    }

    /**
     * Must be called before the plugin is handed to the Heartbeat.
     */
    @Override
    public void configure(IPluginConfig config) {
        // The cast requires an AdobeHeartbeatPluginConfig; any other IPluginConfig throws
        // ClassCastException.
        _config = (AdobeHeartbeatPluginConfig) config;

        // The engine logs through the static Logger, which debug logging switches on as well.
        if (_config.debugLogging) {
            _logger.enable();
            Logger.enable(true);
        } else {
            // Turning debug logging off leaves the static Logger in whatever state it already had.
            _logger.disable();
        }
    }

    @Override
    public void bootstrap(PluginManager pluginManager) {
        super.bootstrap(pluginManager);

        // One Network serves both the settings checks and the Context it is handed; the serializer
        // turns reports into query strings.
        _network = new Network(_config.trackingServer, _config.ssl, new QueryStringSerializer());
        _context = new Context(this, pluginManager, _config, _network);

        // Registered with this plugin as context, so the off call in _teardown removes it with the
        // rest.
        _pluginManager.on(NAME, "error", _onError, this);

        // Both handlers are reached by command name: the tick behaviour below and the network
        // callback go through the plugin manager rather than calling them directly.
        _pluginManager.comply(this, "handleCheckStatusTick", _cmdCheckStatus);
        _pluginManager.comply(this, "handleCheckStatusComplete", _cmdCheckStatusComplete);
        // Each tick of the check-status timer on the clock service runs handleCheckStatusTick on
        // this plugin.
        _pluginManager.registerBehaviour(new Trigger(CLOCK_SERVICE, CHECK_STATUS_TIMER + ".tick"), this, "handleCheckStatusTick", null);
    }

    /**
     * The settings are checked at once, then on their interval.
     */
    @Override
    public void setup() {
        super.setup();

        _createCheckStatusTimer();
        // Called directly, so the first check starts during setup instead of one interval later.
        _cmdCheckStatus.call(null);
    }

    @Override
    protected void _teardown() {
        // Removes every listener, behaviour and command registered with this plugin as context.
        _pluginManager.off("*", null, null, this);

        _context.destroy();
        // Destroying the timer ends its ticks, and so the settings checks.
        _checkStatusTimerCommand("destroy");
        // Reports already queued, such as those of a complete and unload right before this, still
        // go out.
        _network.destroy();
    }

    /**
     * Engine errors reach the delegate too.
     */
    private final ICallback _onError = new ICallback() {
        @Override
        public Object call(Object param) {
            // The cast requires every "error" event under this plugin's name to carry an
            // ErrorInfo.
            _delegate.onError((ErrorInfo) param);
            return null;
        }
    };

    private final ICallback _cmdCheckStatus = new ICallback() {
        @Override
        public Object call(Object param) {
            // The publisher names whose settings are fetched; the parsed reply arrives in
            // _onCheckStatusComplete.
            _network.getSettings(_config.publisher, _onCheckStatusComplete);
            return null;
        }
    };

    /**
     * Runs on the network thread. The settings are applied through a command, so under the plugin
     * manager's lock like every event; the delegate hears of a disabled tracking outside it, since
     * it may end the session from there.
     */
    private final ICallback _onCheckStatusComplete = new ICallback() {
        @Override
        public Object call(Object param) {
            _pluginManager.command(NAME, "handleCheckStatusComplete", param);

            // Unboxing needs tracking_enabled present; SettingsParser always puts it, true when
            // the tag is missing.
            if (!(Boolean) ((Map<String, Object>) param).get("tracking_enabled")) {
                _delegate.onTrackingDisabled();
            }
            return null;
        }
    };

    private final ICallback _cmdCheckStatusComplete = new ICallback() {
        @Override
        public Object call(Object param) {
            Map<String, Object> settings = (Map<String, Object>) param;

            // Disabled, the plugin's behaviours no longer run: no more reports, ticks or checks.
            if (!(Boolean) settings.get("tracking_enabled")) {
                _logger.error(_logTag, "#_cmdCheckStatusComplete() > Tracking is disabled for publisher: " + _config.publisher);
                disable();
                _context.destroy();
                // Paused, not destroyed; _teardown destroys it later.
                _checkStatusTimerCommand("pause");
                return null;
            }

            // The context gets the whole map, tracking interval included, before the check
            // interval is handled below.
            _context.onCheckStatusComplete(settings);

            // The parser stores a Long, 0 when the tag is missing or not a number, so such a reply
            // falls back to the 60-second default.
            long checkStatusInterval = (Long) settings.get("check_status_interval");
            _logger.debug(_logTag, "#_cmdCheckStatusComplete(interval=" + checkStatusInterval + ")");

            // Zero falls back to the default. A value above the maximum is clamped, so 900
            // becomes 600.
            if (checkStatusInterval == 0) {
                checkStatusInterval = DEFAULT_CHECK_STATUS_INTERVAL;
            } else if (checkStatusInterval > MAXIMUM_CHECK_STATUS_INTERVAL) {
                _logger.warn(_logTag, "#_cmdCheckStatusComplete() - Interval value too large: " + checkStatusInterval);
                checkStatusInterval = MAXIMUM_CHECK_STATUS_INTERVAL;
            }

            // An unchanged value leaves the timer alone, since re-creating it would push the next
            // check back.
            if (checkStatusInterval != _checkStatusInterval) {
                // Stored before _createCheckStatusTimer, which reads the field: a reply of 120
                // with the timer at 60 stores 120 and then builds a 120-second timer.
                _checkStatusInterval = checkStatusInterval;
                _createCheckStatusTimer();
            }
            return null;
        }
    };

    private void _createCheckStatusTimer() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("name", CHECK_STATUS_TIMER);
        // Seconds, taken from _checkStatusInterval, so callers must update the field first.
        params.put("interval", _checkStatusInterval);
        _pluginManager.command(CLOCK_SERVICE, "create", params);

        // Every new timer is resumed right after creation, so setup and an interval change both
        // leave it ticking.
        _checkStatusTimerCommand("resume");
    }

    /**
     * Sends the given command, naming only the timer, to the clock service; used for resume, pause
     * and destroy.
     */
    private void _checkStatusTimerCommand(String command) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("name", CHECK_STATUS_TIMER);
        _pluginManager.command(CLOCK_SERVICE, command, params);
    }
}

/*
 * Central registry that lets plugins talk without holding one another. Every public method is
 * synchronized on the manager, so listeners, commands and resolvers run under its lock, even when
 * triggered from another thread such as a clock tick. trigger first calls the matching listeners.
 * Then, for each behaviour bound to that exact event whose target plugin is enabled, it gathers
 * mapped data through request and runs the target's command. destroy destroys every plugin and
 * forgets all registrations.
 */
package com.adobe.primetime.core.plugin;

import com.adobe.primetime.core.ICallback;
import com.adobe.primetime.core.Trigger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Joins the plugins: events (on/off/trigger), data requests, commands and the behaviours that
 * bind an event of one plugin to a command of another.
 */
public class PluginManager {
    private static final String WILDCARD = "*";
    /**
     * Key under which trigger's data reaches a behaviour command; it is put after the mappings, so
     * it overrides a mapping of the same name.
     */
    private static final String EVENT_DATA = "_eventData";

    private static class Listener {
        final String plugin;
        final String event;
        final ICallback fn;
        /**
         * Used only to pick listeners out again in off.
         */
        final Object ctx;

        Listener(String plugin, String event, ICallback fn, Object ctx) {
            this.plugin = plugin;
            this.event = event;
            this.fn = fn;
            this.ctx = ctx;
        }
    }

    private static class Behaviour {
        final Trigger trigger;
        final IPlugin plugin;
        final String command;
        final List<ParamMapping> mappings;

        Behaviour(Trigger trigger, IPlugin plugin, String command, List<ParamMapping> mappings) {
            this.trigger = trigger;
            this.plugin = plugin;
            this.command = command;
            this.mappings = mappings;
        }
    }

    private final Map<String, IPlugin> _plugins = new HashMap<>();
    private final List<Listener> _listeners = new ArrayList<>();
    private final List<Behaviour> _behaviours = new ArrayList<>();
    /**
     * Plugin name, then command name, then handler; calling comply again for the same pair
     * replaces the handler.
     */
    private final Map<String, Map<String, ICallback>> _commands = new HashMap<>();

    public synchronized void addPlugin(IPlugin plugin) {
        // A plugin with an existing name replaces the old one; bootstrap runs at once, so the
        // plugin can register commands and listeners there.
        _plugins.put(plugin.getName(), plugin);
        plugin.bootstrap(this);
    }

    public synchronized void setupPlugins() {
        // Iterates a copy in HashMap order, not in the order plugins were added.
        for (IPlugin plugin : new ArrayList<>(_plugins.values())) {
            plugin.setup();
        }
    }

    public synchronized void destroy() {
        for (IPlugin plugin : new ArrayList<>(_plugins.values())) {
            plugin.destroy();
        }
        _plugins.clear();
        _listeners.clear();
        _behaviours.clear();
        _commands.clear();
    }

    public synchronized void on(String plugin, String event, ICallback fn, Object ctx) {
        _listeners.add(new Listener(plugin, event, fn, ctx));
    }

    public synchronized void off(String plugin, String event, ICallback fn, Object ctx) {
        Iterator<Listener> it = _listeners.iterator();
        while (it.hasNext()) {
            Listener l = it.next();
            // A null or "*" on either side matches anything; a null fn or ctx matches any, and
            // non-null ones are compared by identity.
            if (_matches(plugin, l.plugin) && _matches(event, l.event)
                    && (fn == null || fn == l.fn) && (ctx == null || ctx == l.ctx)) {
                it.remove();
            }
        }
        // When ctx is a plugin, its behaviours and all commands under its name are dropped as
        // well.
        if (ctx instanceof IPlugin) {
            Iterator<Behaviour> bit = _behaviours.iterator();
            while (bit.hasNext()) {
                if (bit.next().plugin == ctx) bit.remove();
            }
            _commands.remove(((IPlugin) ctx).getName());
        }
    }

    public synchronized void trigger(String plugin, String event, Object data) {
        // Copies let callbacks call on or off while the list is being walked; the lock is
        // reentrant, so they may call back into the manager.
        for (Listener l : new ArrayList<>(_listeners)) {
            // Wildcards apply to listeners: trigger("service.clock", "a.tick") reaches listeners
            // registered as (null, "a.tick") or ("*", "*").
            if (_matches(l.plugin, plugin) && _matches(l.event, event)) {
                l.fn.call(data);
            }
        }
        for (Behaviour b : new ArrayList<>(_behaviours)) {
            if (!b.trigger.getPlugin().equals(plugin) || !b.trigger.getEvent().equals(event)) continue;
            // A disabled target is skipped entirely, so its mapped data is not even requested.
            if (!b.plugin.isEnabled()) continue;

            HashMap<String, Object> params = new HashMap<>();
            if (b.mappings != null) {
                for (ParamMapping m : b.mappings) {
                    // ParamMapping("p", "k", "x") adds x set to p's value for k, alongside
                    // _eventData.
                    params.put(m.getParamName(), request(m.getPlugin(), m.getKey()));
                }
            }
            params.put(EVENT_DATA, data);
            command(b.plugin.getName(), b.command, params);
        }
    }

    public synchronized Object request(String plugin, String key) {
        IPlugin target = _plugins.get(plugin);
        if (target == null) return null;

        ArrayList<String> keys = new ArrayList<>();
        keys.add(key);
        Object result = target.resolveData(keys);
        // Asks for one key and keeps only that entry: an answer of {"k": 5} gives 5, and any
        // non-map answer gives null.
        return result instanceof Map ? ((Map<?, ?>) result).get(key) : null;
    }

    public synchronized void comply(IPlugin plugin, String command, ICallback fn) {
        Map<String, ICallback> commands = _commands.get(plugin.getName());
        if (commands == null) {
            commands = new HashMap<>();
            _commands.put(plugin.getName(), commands);
        }
        commands.put(command, fn);
    }

    public synchronized void registerBehaviour(Trigger trigger, IPlugin plugin, String command, List<ParamMapping> mappings) {
        _behaviours.add(new Behaviour(trigger, plugin, command, mappings));
    }

    public synchronized void command(String target, String command, Object params) {
        Map<String, ICallback> commands = _commands.get(target);
        ICallback fn = commands != null ? commands.get(command) : null;
        // An unknown target or command is silently ignored.
        if (fn != null) fn.call(params);
    }

    private static boolean _matches(String pattern, String value) {
        return pattern == null || pattern.equals(WILDCARD) || value == null || value.equals(WILDCARD) || pattern.equals(value);
    }
}

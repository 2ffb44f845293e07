/*
 * Default IPlugin that subclasses extend: it keeps the name, the manager from bootstrap, a logger
 * and the tag "[name]". A plugin starts enabled and counts as initialized once setup runs.
 * Subclasses must call super.bootstrap before using _pluginManager, override _teardown for
 * cleanup, and gate work with _canProcess.
 */
package com.adobe.primetime.core.plugin;

import com.adobe.primetime.core.ICallback;
import com.adobe.primetime.core.Logger;

public class BasePlugin implements IPlugin {
    protected final String _name;
    protected PluginManager _pluginManager;
    protected Logger _logger;
    protected String _logTag;
    protected boolean _isEnabled;
    protected boolean _isInitialized;
    /**
     * Answers resolveData; left null, the plugin supplies no data.
     */
    protected ICallback _dataResolver;

    public BasePlugin(String name) {
        _name = name;
        _logger = new Logger();
        _logTag = "[" + name + "]";
        _isEnabled = true;
        _isInitialized = false;
    }

    @Override
    public String getName() {
        return _name;
    }

    @Override
    public void configure(IPluginConfig config) {
    }

    @Override
    public void bootstrap(PluginManager pluginManager) {
        _pluginManager = pluginManager;
    }

    @Override
    public void setup() {
        _isInitialized = true;
    }

    @Override
    public void enable() {
        _isEnabled = true;
    }

    @Override
    public void disable() {
        _isEnabled = false;
    }

    @Override
    public void destroy() {
        _teardown();
    }

    @Override
    public boolean isEnabled() {
        return _isEnabled;
    }

    @Override
    public Object resolveData(Object keys) {
        // A disabled plugin or one without a resolver answers null, which PluginManager.request
        // turns into a null value.
        if (!_isEnabled || _dataResolver == null) return null;
        return _dataResolver.call(keys);
    }

    protected void _teardown() {
    }

    /**
     * Both enable state and setup are required; the warning names whichever is missing.
     */
    protected boolean _canProcess() {
        if (!_isEnabled) {
            _logger.warn(_logTag, "_canProcess() > Plugin disabled.");
            return false;
        }
        if (!_isInitialized) {
            _logger.warn(_logTag, "_canProcess() > Plugin not yet initialized.");
            return false;
        }
        return true;
    }

    protected void _trigger(String event, Object data) {
        // Raises the event under this plugin's name; fails if called before bootstrap set the
        // manager.
        _pluginManager.trigger(_name, event, data);
    }
}

/*
 * Per-call key-value store shared by a rule's predicates and actions, plus the name of the rule
 * being run and a flag an action sets to skip the rest.
 */
package com.adobe.primetime.va.simple;

import java.util.HashMap;

/**
 * The data of one call, handed to each predicate and action of the rule it runs.
 */
public class RuleEngineContext {
    /**
     * startRule leaves these entries alone, so data set while one rule runs is still visible to
     * the next rule run with the same context.
     */
    private final HashMap<String, Object> _data = new HashMap<String, Object>();
    private int _ruleName;
    private boolean _stopProcessing;

    public void setData(String key, Object value) {
        _data.put(key, value);
    }

    public Object getData(String key) {
        return _data.get(key);
    }

    public int getRuleName() {
        return _ruleName;
    }

    /**
     * The actions after the current one are skipped; the exit action still runs.
     */
    public void stopProcessingAction() {
        _stopProcessing = true;
    }

    boolean isProcessingStopped() {
        return _stopProcessing;
    }

    /**
     * Called by RuleEngine.processRule, so one context may serve several rules in a row, each
     * starting with its actions allowed.
     */
    void startRule(int ruleName) {
        _ruleName = ruleName;
        _stopProcessing = false;
    }
}

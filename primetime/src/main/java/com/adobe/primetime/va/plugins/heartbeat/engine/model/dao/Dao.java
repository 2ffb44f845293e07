/*
 * Subclasses write through setField, and the serializer reads getRealm, getFields and getHint to
 * build each key.
 */
package com.adobe.primetime.va.plugins.heartbeat.engine.model.dao;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the report data objects: a realm and its named fields, kept in the order they were
 * first set. A field set to null stays in the map but is left out of the serialized report.
 */
public class Dao {

    /**
     * Serialization hint of a field. SHORT marks a small number (a date part, a flag).
     */
    public enum Hint { SHORT }

    public Dao(String realm) {
        _realm = realm;
        _fields = new LinkedHashMap<String, Object>();
        _hints = new HashMap<String, Hint>();
    }

    public String getRealm() {
        return _realm;
    }

    /**
     * Returns the live map, not a copy, so later setField calls show through.
     */
    public Map<String, Object> getFields() {
        return _fields;
    }

    public Hint getHint(String name) {
        return _hints.get(name);
    }

    /**
     * Setting a name again keeps its first position in the map and replaces its hint; a null hint
     * clears it.
     */
    protected void setField(String name, Object value, Hint hint) {
        _fields.put(name, value);
        _hints.put(name, hint);
    }

    private final String _realm;
    private final LinkedHashMap<String, Object> _fields;
    private final HashMap<String, Hint> _hints;
}

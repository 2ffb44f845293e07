/*
 * Typed key-value bag carried by events; each typed getter reads the map and checks the stored
 * value's class before casting.
 */
package com.adobe.primetime.va.adb.core;

import java.util.HashMap;

public class EventData {
  private final HashMap<String, Object> _data;

  public EventData() {
    _data = new HashMap<String, Object>();
  }

  // Long

  public void putLong(String key, Long value) {
    _data.put(key, value);
  }

  public Long getLong(String key) {
    Object value = _data.get(key);
    // A missing key yields null, which fails instanceof, so getLong and getDouble throw for absent
    // keys, unlike getString and getBoolean.
    if (!(value instanceof Long)) {
      throw new IllegalStateException("Expecting Long.");
    }

    return (Long) value;
  }

  // Double

  public void putDouble(String key, Double value) {
    _data.put(key, value);
  }

  public Double getDouble(String key) {
    Object value = _data.get(key);
    if (!(value instanceof Double)) {
      throw new IllegalStateException("Expecting Double.");
    }

    return (Double) value;
  }

  // String

  public void putString(String key, String value) {
    _data.put(key, value);
  }

  public String getString(String key) {
    Object value = _data.get(key);
    // Null passes through, so an absent key or a stored null returns null; a value of another
    // type, such as a Long under this key, throws.
    if(value != null && !(value instanceof String)) {
      throw new IllegalStateException("Expecting String.");
    }

    return (String) value;
  }

  // Boolean

  public void putBoolean(String key, Boolean value) {
    _data.put(key, value);
  }

  public Boolean getBoolean(String key) {
    Object value = _data.get(key);
    if(value != null && !(value instanceof Boolean)) {
      throw new IllegalStateException("Expecting Boolean.");
    }

    return (Boolean) value;
  }

  // Object

  public void putObject(String key, Object value)
  {
    _data.put(key, value);
  }

  public Object getObject(String key)
  {
    // No type check: returns whatever was stored, or null if the key is absent.
    return _data.get(key);
  }
}

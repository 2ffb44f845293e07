package com.adobe.primetime.core;

import android.util.Log;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Logger
{
  /**
   * debug, info and warn need this switch and a true entry for the caller's class. error ignores
   * both.
   */
  private static Boolean LOGGING_ENABLED = false;
  private static final Map<String, Boolean> _subscribers = new HashMap<String, Boolean>();

  /**
   * Instance logging, used by the plugins: debug, info and warn need enable(); error always logs.
   */
  private boolean _enabled = false;

  public void enable()
  {
    _enabled = true;
  }

  public void disable()
  {
    _enabled = false;
  }

  public void debug(String tag, String message)
  {
    if (_enabled) Log.d(tag, message);
  }

  public void info(String tag, String message)
  {
    if (_enabled) Log.i(tag, message);
  }

  public void warn(String tag, String message)
  {
    if (_enabled) Log.w(tag, message);
  }

  public void error(String tag, String message)
  {
    Log.e(tag, message);
  }

  public static void enable(Boolean state)
  {
    LOGGING_ENABLED = state;
  }

  public static void debug(Object caller, String message)
  {
    String callerClassName = _computeCallerClassName(caller);
    if(LOGGING_ENABLED && _subscribers.containsKey(callerClassName) && _subscribers.get(callerClassName))
    {
      Log.d(_computeTag(caller), message);
    }
  }

  public static void info(Object caller, String message)
  {
    String callerClassName = _computeCallerClassName(caller);
    if (LOGGING_ENABLED && _subscribers.containsKey(callerClassName) && _subscribers.get(callerClassName))
    {
      Log.i(_computeTag(caller), message);
    }
  }

  public static void warn(Object caller, String message)
  {
    String callerClassName = _computeCallerClassName(caller);
    if (LOGGING_ENABLED && _subscribers.containsKey(callerClassName) && _subscribers.get(callerClassName))
    {
      Log.w(_computeTag(caller), message);
    }
  }

  /**
   * Always logs, whether or not logging is enabled or the class subscribed.
   */
  public static void error(Object caller, String message)
  {
    Log.e(_computeTag(caller), message);
  }

  /**
   * Enable logging for a specific class
   *
   * @param caller the calling Object used to determine the subscribing class name. Use "this".
   */
  public static void enableLogging(Object caller)
  {
    _subscribers.put(_computeCallerClassName(caller), true);
  }

  /**
   * Disable (by default) logging for a specific class
   *
   * @param caller the calling Object used to determine the subscribing class name. Use "this".
   */
  public static void disableLogging(Object caller)
  {
    _subscribers.put(_computeCallerClassName(caller), false);
  }

  /**
   * Private
   **/


  private static String _computeTag(Object caller)
  {
    Date date = new Date();
    // Tag is the current time in milliseconds followed by the caller's class name, e.g.
    // "[<millis>][a.B]".
    String tag = "[" + date.getTime() + "]";
    tag += "[" + _computeCallerClassName(caller) + "]";
    return tag;
  }

  private static String _computeCallerClassName(Object caller)
  {
    // Drops everything from the first '$', so inner and anonymous classes share the outer class's
    // setting: "a.B$1" gives "a.B".
    return caller.getClass().getName().split("\\$")[0];
  }
}

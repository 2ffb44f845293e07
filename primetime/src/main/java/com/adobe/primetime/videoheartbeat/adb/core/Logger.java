/*
 * Writes Android log messages gated by a global switch and a per-class opt-in map. Callers pass
 * themselves; their runtime class name, with any inner-class suffix dropped, keys enableLogging
 * and disableLogging and appears in the log tag. debug, info and warn print only when logging is
 * enabled and the caller's class has opted in, while error always prints. Messages are
 * HTML-encoded before logging.
 */
package com.adobe.primetime.videoheartbeat.adb.core;

import android.text.TextUtils;
import android.util.Log;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("ConstantConditions")
public class Logger {
    /**
     * Off by default, so nothing below error is printed until enable(true) is called.
     */
    private static Boolean LOGGING_ENABLED = false;
    private static Map<String, Boolean> _subscribers = new HashMap<String, Boolean>();

    public static void enable(Boolean state){
        Logger.LOGGING_ENABLED = state;
    }

    @SuppressWarnings("SameParameterValue")
    public static void debug(Object caller, String msg) {
        final String clsName = _computeCallerClassName(caller);
        // containsKey is checked before get so a class that never registered is skipped instead of
        // unboxing a null Boolean.
        if(Logger.LOGGING_ENABLED && _subscribers.containsKey(clsName) && _subscribers.get(clsName)){
            Log.d(_computeTag(caller), TextUtils.htmlEncode(msg));
        }
    }

    @SuppressWarnings("SameParameterValue")
    public static void info(Object caller, String msg) {
        final String clsName = _computeCallerClassName(caller);
        if(Logger.LOGGING_ENABLED && _subscribers.containsKey(clsName) && _subscribers.get(clsName)){
            Log.i(_computeTag(caller), TextUtils.htmlEncode(msg));
        }
    }

    @SuppressWarnings("SameParameterValue")
    public static void warn(Object caller, String msg) {
        final String clsName = _computeCallerClassName(caller);
        if(Logger.LOGGING_ENABLED && _subscribers.containsKey(clsName) && _subscribers.get(clsName)){
            Log.w(_computeTag(caller), TextUtils.htmlEncode(msg));
        }
    }

    public static void error(Object caller, String msg) {
        Log.e(_computeTag(caller), TextUtils.htmlEncode(msg));
    }

    public static void enableLogging(Object caller) {
        final String clsName = _computeCallerClassName(caller);
        _subscribers.put(clsName, true);
    }

    public static void disableLogging(Object caller) {
        final String clsName = _computeCallerClassName(caller);
        // Stores false instead of removing the entry; the gate treats this the same as never
        // enabled.
        _subscribers.put(clsName, false);
    }

    /**
     * Builds a tag like "[<millis>][com.example.Player]" from the current epoch milliseconds and
     * the caller's class name.
     */
    private static String _computeTag(Object caller) {
        final Date now = new Date();
        String tag = "[" + now.getTime() + "]";
        tag += "[" + _computeCallerClassName(caller) + "]";
        return tag;
    }

    // Inner and anonymous classes are mapped to their outer class name.
    private static String _computeCallerClassName(Object caller) {
        // For example com.example.Player$1 splits on '$' into com.example.Player; a top-level
        // class name is returned unchanged.
        return caller.getClass().getName().split("\\$")[0];
    }

}

/*
 * Formats a message with String.format and writes it under the given tag at debug or error level;
 * a format that does not match its arguments throws instead of logging.
 */
package com.adobe.marketing.mobile;

import android.util.Log;

/**
 * Writes String.format messages to the Android log.
 */
final class MediaLogger {
    /**
     * Holds static helpers only, so it has no instances.
     */
    private MediaLogger() { }

    static void debug(final String tag, final String format, final Object... args) {
        Log.d(tag, String.format(format, args));
    }

    static void error(final String tag, final String format, final Object... args) {
        Log.e(tag, String.format(format, args));
    }
}

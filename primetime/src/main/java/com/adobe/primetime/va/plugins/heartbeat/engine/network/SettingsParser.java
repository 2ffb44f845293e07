/*
 * Parses a settings reply with the JDK DOM parser and looks up four tags by name. parse builds the
 * map, _read finds the first element with a tag anywhere in the document, and _readLong and
 * _readBoolean turn its text into values with fallbacks.
 */
package com.adobe.primetime.va.plugins.heartbeat.engine.network;

import com.adobe.primetime.core.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the settings reply of a publisher, for example:
 * <pre>
 * &lt;settings&gt;
 *     &lt;tracking_interval&gt;10&lt;/tracking_interval&gt;
 *     &lt;check_status_interval&gt;60&lt;/check_status_interval&gt;
 *     &lt;track_external_errors&gt;true&lt;/track_external_errors&gt;
 *     &lt;tracking_enabled&gt;true&lt;/tracking_enabled&gt;
 * &lt;/settings&gt;
 * </pre>
 * Intervals are in seconds; a missing interval reads as 0, which the users of the value replace by
 * their default. A missing flag reads as true. The flags take "true" or "1".
 */
public class SettingsParser {

    private final String _settings;

    public SettingsParser(String settings) {
        _settings = settings;

        Logger.enableLogging(this);
    }

    /**
     * @return the values under "tracking_interval", "check_status_interval" (Long),
     * "track_external_errors" and "tracking_enabled" (Boolean), or null when the reply is not XML.
     */
    public HashMap<String, Object> parse() {
        Document document;
        try {
            // A null reply throws inside the try as well, so it also ends as a warning and a null
            // result.
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(_settings.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            Logger.warn(this, "#parse() > Unable to parse the settings: " + e.getMessage());
            return null;
        }

        HashMap<String, Object> result = new HashMap<String, Object>();
        // Once parsing succeeds all four keys are always present, which the plugin's unboxing of
        // tracking_enabled and check_status_interval depends on.
        result.put("tracking_interval", _readLong(document, "tracking_interval"));
        result.put("check_status_interval", _readLong(document, "check_status_interval"));
        result.put("track_external_errors", _readBoolean(document, "track_external_errors"));
        result.put("tracking_enabled", _readBoolean(document, "tracking_enabled"));

        return result;
    }

    private static String _read(Document document, String name) {
        NodeList nodes = document.getElementsByTagName(name);
        // Text is trimmed, so " 60 " reads as 60; an element nested at any depth counts, and only
        // the first match is used.
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : null;
    }

    private Long _readLong(Document document, String name) {
        String value = _read(document, name);
        try {
            // An empty or non-numeric value such as "abc" logs a warning and reads as 0, the same
            // as a missing tag; "-5" parses as -5.
            return value != null ? Long.parseLong(value) : 0L;
        } catch (NumberFormatException e) {
            Logger.warn(this, "#parse() > Invalid " + name + ": " + value);
            return 0L;
        }
    }

    private static Boolean _readBoolean(Document document, String name) {
        String value = _read(document, name);
        // The comparison is exact: "TRUE", "yes" and an empty element all read as false, while a
        // missing tag reads as true.
        return value == null || value.equals("true") || value.equals("1");
    }
}

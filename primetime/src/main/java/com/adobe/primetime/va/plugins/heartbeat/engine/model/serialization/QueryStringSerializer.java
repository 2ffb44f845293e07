/*
 * serializeReport walks the report entries in order and returns one string per entry;
 * _serializeDao appends each Dao's fields to a shared builder, recursing into nested Daos, and
 * _typeOf picks the type prefix.
 */
package com.adobe.primetime.va.plugins.heartbeat.engine.model.serialization;

import com.adobe.primetime.va.plugins.heartbeat.engine.model.dao.Dao;
import com.adobe.primetime.va.plugins.heartbeat.engine.model.report.Report;
import com.adobe.primetime.va.plugins.heartbeat.engine.model.report.ReportEntry;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;

/**
 * Turns each report entry into one URL-encoded query string. Every field becomes
 * "{type}:{realm}:{name}={value}", the type being s (string), l (integer), d (decimal) or h (a
 * field with the SHORT hint), e.g. "s:event:type=play". A nested Dao adds its own fields; null
 * fields are left out.
 */
public class QueryStringSerializer implements ISerializerProtocol {

    @Override
    public ArrayList<Object> serializeReport(final Report report) {
        ArrayList<Object> result = new ArrayList<Object>();

        // The report-wide Daos are serialized again for every entry, so each string stands on its
        // own: two entries give two strings that both carry the user fields.
        for (ReportEntry entry : report.getReportEntries()) {
            StringBuilder queryString = new StringBuilder();

            // The report-wide data comes first, then the entry's own.
            _serializeDao(report.siteCatalystData, queryString);
            _serializeDao(report.userData, queryString);
            _serializeDao(report.serviceProviderData, queryString);
            _serializeDao(report.sessionData, queryString);
            _serializeDao(entry.eventData, queryString);
            _serializeDao(entry.assetData, queryString);
            _serializeDao(entry.streamData, queryString);
            _serializeDao(entry.qosData, queryString);

            result.add(queryString.toString());
        }

        return result;
    }

    private static void _serializeDao(Dao dao, StringBuilder queryString) {
        for (Map.Entry<String, Object> field : dao.getFields().entrySet()) {
            Object value = field.getValue();

            if (value == null) {
                continue;
            }
            // The nested Dao supplies its own realm and hints, so a ChapterDao inside an AssetDao
            // yields stream keys.
            if (value instanceof Dao) {
                _serializeDao((Dao) value, queryString);
                continue;
            }

            // Key and value are encoded separately, so the colons in the key become %3A:
            // "s:event:type=play" is sent as "s%3Aevent%3Atype=play".
            String key = _typeOf(value, dao.getHint(field.getKey())) + ":" + dao.getRealm() + ":" + field.getKey();

            // The builder is shared across all Daos of an entry, so & goes between pairs and never
            // at the start.
            if (queryString.length() > 0) {
                queryString.append("&");
            }
            queryString.append(URLEncoder.encode(key, StandardCharsets.UTF_8)).append("=")
                    .append(URLEncoder.encode(value.toString(), StandardCharsets.UTF_8));
        }
    }

    private static String _typeOf(Object value, Dao.Hint hint) {
        // A SHORT hint wins over the value's class; otherwise any value that is not a Long,
        // Integer or Double, such as a Boolean, falls through to s.
        if (hint == Dao.Hint.SHORT) {
            return "h";
        }
        if (value instanceof Long || value instanceof Integer) {
            return "l";
        }
        if (value instanceof Double) {
            return "d";
        }
        return "s";
    }
}

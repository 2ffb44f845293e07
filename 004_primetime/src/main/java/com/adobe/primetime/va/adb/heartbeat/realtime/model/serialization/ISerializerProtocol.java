package com.adobe.primetime.va.adb.heartbeat.realtime.model.serialization;

import com.adobe.primetime.va.adb.heartbeat.realtime.model.report.Report;

import java.util.ArrayList;

/**
 * Every element of the returned list must be a String, because Network casts each one.
 */
public interface ISerializerProtocol {

    /**
     * Serialize contents of the report into request strings
     * @param report Report to serialize
     * @return array of serialized string
     */
    public ArrayList<Object> serializeReport(final Report report);
}

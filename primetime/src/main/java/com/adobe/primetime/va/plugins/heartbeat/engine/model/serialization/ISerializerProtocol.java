package com.adobe.primetime.va.plugins.heartbeat.engine.model.serialization;

import com.adobe.primetime.va.plugins.heartbeat.engine.model.report.Report;

import java.util.ArrayList;

/**
 * Each element of the returned list is one request's query string, which Network appends to the URL.
 */
public interface ISerializerProtocol {

    /**
     * Serialize contents of the report into request strings
     * @param report Report to serialize
     * @return array of serialized string
     */
    public ArrayList<Object> serializeReport(final Report report);
}

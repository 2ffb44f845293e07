/*
 * Holds reporting settings in the "sc" realm: report suite id, tracking server and an SSL flag,
 * each mirrored to a field by its setter. The constructor sets empty strings and an ssl of 0, so
 * each field is present from the start.
 */
package com.adobe.primetime.va.plugins.heartbeat.engine.model.dao;

public class SiteCatalystDao extends Dao {

    public SiteCatalystDao() {
        super(REALM);
        setReportSuiteId("");
        setTrackingServer("");
        setSsl(0);
    }

    /**
     * Report Suite Id
     */
    public String getReportSuiteId() {
        return _reportSuiteId;
    }
    public void setReportSuiteId(String rsid) {
        _reportSuiteId = rsid;
        setField("rsid", _reportSuiteId, null);
    }

    /**
     * Tracking Server
     */
    public String getTrackingServer() {
        return _trackingServer;
    }
    public void setTrackingServer(String trackingServer) {
        _trackingServer = trackingServer;
        setField("tracking_server", _trackingServer, null);
    }

    /**
     * Reporting Over SSL
     */
    public long getSsl() {
        return _ssl;
    }
    /**
     * ssl is a long recorded with the short hint, like the DateDao parts, while the string fields
     * pass no hint.
     */
    public void setSsl(long ssl) {
        _ssl = ssl;
        setField("ssl", _ssl, Hint.SHORT);
    }

    private String _reportSuiteId;
    private String _trackingServer;
    private long _ssl;

    private static final String REALM = "sc";
}

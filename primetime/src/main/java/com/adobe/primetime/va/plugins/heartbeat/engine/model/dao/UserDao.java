/*
 * Each setter writes one string field (id, aid or mid) reported with type s; an id never set stays
 * out of the report.
 */
package com.adobe.primetime.va.plugins.heartbeat.engine.model.dao;

/**
 * Visitor ids under the user realm.
 */
public class UserDao extends Dao {

    public UserDao() {
        super(REALM);
    }

    public void setVisitorId(String visitorId) {
        setField("id", visitorId, null);
    }

    public void setAnalyticsVisitorId(String analyticsVisitorId) {
        setField("aid", analyticsVisitorId, null);
    }

    public void setMarketingCloudVisitorId(String marketingCloudVisitorId) {
        setField("mid", marketingCloudVisitorId, null);
    }

    private static final String REALM = "user";
}

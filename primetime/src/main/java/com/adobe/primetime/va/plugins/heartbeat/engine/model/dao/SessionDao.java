/*
 * Holds the session id in the "event" realm, and the setter mirrors it to the sid field. Unlike
 * the other DAOs here, the constructor sets no default, so getSessionId returns null until a value
 * is set.
 */
package com.adobe.primetime.va.plugins.heartbeat.engine.model.dao;

public class SessionDao extends Dao {

    public SessionDao() {
        super(REALM);
    }

    /**
     * Session Id
     */
    public String getSessionId() {
        return _sessionId;
    }
    public void setSessionId(String sessionId) {
        _sessionId = sessionId;
        setField("sid", _sessionId, null);
    }

    private String _sessionId;

    private static final String REALM = "event";
}

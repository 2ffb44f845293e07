/*
 * Holds one session id, stored in a private field and also recorded with setField under the key
 * sid. It uses the realm "event", the same string EventDao uses.
 */
package com.adobe.primetime.videoheartbeat.adb.heartbeat.realtime.model.dao;

// ============================================================================
// CLASS DEFINITION
// ============================================================================

public class SessionDao extends Dao
{
    /* Private Constants */
    private static final String REALM = "event";

    // ========================================================================
    // PRIVATE PROPERTIES
    // ========================================================================
    private String _sessionId;

    // ========================================================================
    // PUBLIC METHODS
    // ========================================================================

    // --------------------------------------------------------------------------------------------
    // CONSTRUCTOR
    // --------------------------------------------------------------------------------------------

    public SessionDao()
    {
        // Unlike EventDao, no defaults are set here: the session id stays null and nothing is
        // recorded until setSessionId is called.
        super(REALM);
    }

    // --------------------------------------------------------------------------------------------
    // GETTERS
    // --------------------------------------------------------------------------------------------

    public String getSessionId()
    {
        // This returns null if setSessionId has never been called.
        return _sessionId;
    }

    // --------------------------------------------------------------------------------------------
    // SETTERS
    // --------------------------------------------------------------------------------------------

    public void setSessionId(String sessionId)
    {
        // The private field and the sid field are always updated together, so the getter matches
        // what was recorded.
        this._sessionId = sessionId;
        // The key is the short name sid, not sessionId.
        setField("sid", sessionId, null);
    }
}

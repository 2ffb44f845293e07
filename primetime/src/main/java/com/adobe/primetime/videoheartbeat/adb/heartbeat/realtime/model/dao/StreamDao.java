/*
 * Holds stream details, a CDN name and a stream name, in the "stream" realm. Each setter stores
 * its value in a private field and also records it with setField. The no-argument constructor
 * starts both values as empty strings, and the copying constructor takes both values from an
 * existing StreamDao.
 */
package com.adobe.primetime.videoheartbeat.adb.heartbeat.realtime.model.dao;

public class StreamDao extends Dao
{
    /* Private Constants */
    private static final String REALM = "stream";

    // ========================================================================
    // PRIVATE PROPERTIES
    // ========================================================================
    private String _cdn;
    /**
     * Both names are set in every constructor path, so neither field is left null unless a caller
     * passes null.
     */
    private String _name;

    // ========================================================================
    // PUBLIC METHODS
    // ========================================================================

    // --------------------------------------------------------------------------------------------
    // CONSTRUCTOR
    // --------------------------------------------------------------------------------------------

    public StreamDao()
    {
        // Passing null leads to the branch that sets both values to empty strings.
        this(null);
    }

    public StreamDao(StreamDao oldStreamDao)
    {
        super(REALM);

        // When given an old object, this reads its values through the getters and records them
        // again with the setters. Java strings cannot change, so sharing them between the two
        // objects is harmless.
        if (oldStreamDao != null) {
            setCdn(oldStreamDao.getCdn());
            setName(oldStreamDao.getName());
        }
        else {
            // Empty strings, not null, are used so that both fields are still recorded when there
            // is nothing to copy from.
            setCdn("");
            setName("");
        }
    }

    // --------------------------------------------------------------------------------------------
    // GETTERS
    // --------------------------------------------------------------------------------------------

    public String getCdn()
    {
        return _cdn;
    }

    public String getName()
    {
        return _name;
    }

    // --------------------------------------------------------------------------------------------
    // SETTERS
    // --------------------------------------------------------------------------------------------

    public void setCdn(String cdn)
    {
        this._cdn = cdn;
        // The private field and the recorded field are updated together, so getCdn matches what
        // was recorded.
        setField("cdn", cdn, null);
    }

    public void setName(String name)
    {
        this._name = name;
        // The name is kept in step with its recorded field in the same way as the CDN.
        setField("name", name, null);
    }
}

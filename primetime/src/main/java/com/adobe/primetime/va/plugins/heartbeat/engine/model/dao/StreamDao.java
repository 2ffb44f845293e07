/*
 * Holds stream attributes, the CDN and the name, in the "stream" realm, and each setter mirrors
 * its value to a field. Passing another StreamDao copies both values through the setters, so the
 * new object records its own fields. Passing null, as the no-argument constructor does, starts
 * both values as empty strings.
 */
package com.adobe.primetime.va.plugins.heartbeat.engine.model.dao;

/**
 * This class provides various stream-related attributes.
 */
public class StreamDao extends Dao {

    /**
     * Base constructor.
     */
    public StreamDao() {
        this(null);
    }

    /**
     * Copy constructor.
     */
    public StreamDao(StreamDao streamDao) {
        super(REALM);

        // Copying through the setters, not by assigning fields directly, keeps the recorded fields
        // in step with the getters.
        if (streamDao != null) {
            setCdn(streamDao.getCdn());
            setName(streamDao.getName());
        }
        else {
            setCdn("");
            setName("");
        }
    }

    /**
     * CDN
     */
    public String getCdn() {
        return _cdn;
    }
    public void setCdn(String cdn) {
        _cdn = cdn;
        setField("cdn", _cdn, null);
    }

    /**
     * Stream name
     */
    public String getName() {
        return _name;
    }
    public void setName(String name) {
        _name = name;
        setField("name", _name, null);
    }

    ////////////////////////////////////
    // Data members
    ////////////////////////////////////

    private String _cdn;
    private String _name;

    ////////////////////////////////////
    // Constants
    ////////////////////////////////////

    private static final String REALM = "stream";
}

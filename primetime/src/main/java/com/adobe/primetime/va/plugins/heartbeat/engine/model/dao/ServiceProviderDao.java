/*
 * Each setter only writes the Dao map, so a field is reported once set, in the order of first
 * calls.
 */
package com.adobe.primetime.va.plugins.heartbeat.engine.model.dao;

/**
 * Who reports: the video platform, the sdk, the player and the library version, under the sp
 * realm.
 */
public class ServiceProviderDao extends Dao {

    public ServiceProviderDao() {
        super(REALM);
    }

    public void setOvp(String ovp) {
        setField("ovp", ovp, null);
    }

    public void setSdk(String sdk) {
        setField("sdk", sdk, null);
    }

    public void setPlayerName(String playerName) {
        setField("player_name", playerName, null);
    }

    public void setLibVersion(String libVersion) {
        // The library version goes out under the name hb_version.
        setField("hb_version", libVersion, null);
    }

    private static final String REALM = "sp";
}

/*
 * Each setter writes its value into the Dao field map under its report name, and the ones with
 * getters also keep a typed copy to read back. Nothing is set at construction, so a field appears
 * in the report only after its setter runs, in the order of first calls.
 */
package com.adobe.primetime.va.plugins.heartbeat.engine.model.dao;

/**
 * The ad being played, nested in an AssetDao and reported under the asset realm.
 */
public class AdDao extends Dao {

    public AdDao() {
        super(REALM);
    }

    public String getAdId() {
        return _adId;
    }
    public void setAdId(String adId) {
        _adId = adId;
        setField("ad_id", _adId, null);
    }

    /**
     * Length of the ad in seconds.
     */
    public Double getLength() {
        return _length;
    }
    public void setLength(Double length) {
        // A Double is reported with type d, e.g. "d:asset:ad_length=30.0".
        _length = length;
        setField("ad_length", _length, null);
    }

    /**
     * The player that resolved the ad (the ad break's player name).
     */
    public void setResolver(String resolver) {
        setField("resolver", resolver, null);
    }

    public void setCpm(String cpm) {
        setField("cpm", cpm, null);
    }

    /**
     * The pod id: the MD5 hash of the main video id, "_" and the ad break position.
     */
    public String getPodId() {
        return _podId;
    }
    public void setPodId(String podId) {
        _podId = podId;
        setField("pod_id", _podId, null);
    }

    /**
     * Offset of the ad break in the main video, in seconds.
     */
    public void setPodSecond(Double podSecond) {
        setField("pod_offset", podSecond, null);
    }

    /**
     * Position of the ad in its break, as a decimal string.
     */
    public String getPodPosition() {
        return _podPosition;
    }
    public void setPodPosition(String podPosition) {
        // A string field is reported with type s even when it holds a number: position 2 becomes
        // "s:asset:pod_position=2".
        _podPosition = podPosition;
        setField("pod_position", _podPosition, null);
    }

    public void setSid(String sid) {
        setField("ad_sid", sid, null);
    }

    private String _adId;
    private Double _length;
    private String _podId;
    private String _podPosition;

    private static final String REALM = "asset";
}

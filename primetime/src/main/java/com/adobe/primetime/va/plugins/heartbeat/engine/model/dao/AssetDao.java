/*
 * Every setter updates both a typed field and the Dao map, and both constructors call all six
 * setters, so the map always holds type, video_id, publisher, duration, ad_data and chapter_data
 * in that order.
 */
package com.adobe.primetime.va.plugins.heartbeat.engine.model.dao;

/**
 * The tracked asset under the asset realm: the main video, and the ad and chapter playing in it.
 * Ad and chapter data are nested Daos; null leaves them out of the report.
 */
public class AssetDao extends Dao {

    public AssetDao() {
        this(null);
    }

    /**
     * Copy constructor. The ad and chapter Daos are shared with the copied asset, not cloned.
     */
    public AssetDao(AssetDao assetDao) {
        super(REALM);

        if (assetDao != null) {
            setType(assetDao.getType());
            setVideoId(assetDao.getVideoId());
            // The publisher has no getter, so the copy reads the private field of the other
            // instance.
            setPublisher(assetDao._publisher);
            setDuration(assetDao.getDuration());
            setAdData(assetDao.getAdData());
            setChapterData(assetDao.getChapterData());
        }
        else {
            // Empty defaults are not null, so a fresh asset still reports "s:asset:type=" with an
            // empty value and a duration of 0.0.
            setType("");
            setVideoId("");
            setPublisher("");
            setDuration(0.0);
            setAdData(null);
            setChapterData(null);
        }
    }

    /**
     * Asset type: the stream type of the main video (vod, live, linear) or "ad".
     */
    public String getType() {
        return _type;
    }
    public void setType(String type) {
        _type = type;
        setField("type", _type, null);
    }

    public String getVideoId() {
        return _videoId;
    }
    public void setVideoId(String videoId) {
        _videoId = videoId;
        setField("video_id", _videoId, null);
    }

    public void setPublisher(String publisher) {
        _publisher = publisher;
        setField("publisher", _publisher, null);
    }

    /**
     * Length of the main video in seconds.
     */
    public Double getDuration() {
        return _duration;
    }
    public void setDuration(Double duration) {
        _duration = duration;
        setField("duration", _duration, null);
    }

    public AdDao getAdData() {
        return _adData;
    }
    public void setAdData(AdDao adData) {
        _adData = adData;
        // A non-null AdDao is serialized inline with its own fields; null keeps the key but adds
        // nothing to the report.
        setField("ad_data", _adData, null);
    }

    public ChapterDao getChapterData() {
        return _chapterData;
    }
    public void setChapterData(ChapterDao chapterData) {
        _chapterData = chapterData;
        // The chapter's fields come out under its own stream realm, not under asset.
        setField("chapter_data", _chapterData, null);
    }

    private String _type;
    private String _videoId;
    private String _publisher;
    private Double _duration;
    private AdDao _adData;
    private ChapterDao _chapterData;

    private static final String REALM = "asset";
}

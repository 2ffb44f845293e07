/*
 * Represents one event on the timeline: its type, the asset, user, stream and QoS data it applies
 * to, the playhead, its creation time and a link to the previous item of the same type. Both
 * constructors build new AssetDao, UserDao and StreamDao objects from their input, share the
 * QoSDao by reference and leave the link empty.
 */
package com.adobe.primetime.videoheartbeat.adb.heartbeat.realtime.context;

import com.adobe.primetime.videoheartbeat.adb.heartbeat.realtime.model.dao.AssetDao;
import com.adobe.primetime.videoheartbeat.adb.heartbeat.realtime.model.dao.QoSDao;
import com.adobe.primetime.videoheartbeat.adb.heartbeat.realtime.model.dao.StreamDao;
import com.adobe.primetime.videoheartbeat.adb.heartbeat.realtime.model.dao.UserDao;

import java.util.Date;

class TimelineItem {
    public AssetDao assetData;
    public UserDao userData;
    public StreamDao streamData;
    public QoSDao qosData;
    public String eventType;
    /**
     * Defaults to creation time; the copy constructor does not carry it over, so callers set it
     * themselves.
     */
    public Date timestamp = new Date();
    public Long playhead;
    public TimelineItem prevItemOfSameType; // used for prevTimestamp

    // Constructor.
    public TimelineItem(AssetDao assetData, UserDao userData, StreamDao streamData, QoSDao qoSData,
                        String eventType, Long playhead) {
        this.assetData = new AssetDao(assetData);
        this.userData = new UserDao(userData);
        this.streamData = new StreamDao(streamData);
        this.qosData = qoSData;
        this.eventType = eventType;
        this.playhead = playhead;
        this.prevItemOfSameType = null;
    }

    public TimelineItem(TimelineItem timelineItem) {
        assetData = new AssetDao(timelineItem.assetData);
        userData = new UserDao(timelineItem.userData);
        streamData = new StreamDao(timelineItem.streamData);
        qosData = timelineItem.qosData;
        eventType = timelineItem.eventType;
        playhead = timelineItem.playhead;
        prevItemOfSameType = null;
    }

    /**
     * Always 1, so every entry built from an item reports a count of 1.
     */
    public Long getEventCount() {
        return 1L;
    }

    // Public methods.

    public String getAssetId() {
        // Presence items always use the video id. Other items use the ad id only when the asset
        // type is "ad", and then need non-null ad data.
        if (eventType.equals("active")) {
            return assetData.getVideoId();
        } else {
            return assetData.getType().equals("ad") ?
                    assetData.getAdData().getAdId() : assetData.getVideoId();
        }
    }
}

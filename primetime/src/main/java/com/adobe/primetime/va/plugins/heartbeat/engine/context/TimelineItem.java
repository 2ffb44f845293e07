package com.adobe.primetime.va.plugins.heartbeat.engine.context;

import com.adobe.primetime.va.plugins.heartbeat.engine.model.dao.AssetDao;
import com.adobe.primetime.va.plugins.heartbeat.engine.model.dao.QoSDao;
import com.adobe.primetime.va.plugins.heartbeat.engine.model.dao.StreamDao;

import java.util.Date;

/**
 * The type holding all data needed for building a report.
 *
 *
 */
class TimelineItem {

    /**
     * Set to the time of construction. duration is in milliseconds and is filled in later by
     * Timeline.
     */
    public Date timestamp;

    public AssetDao assetData;
    public StreamDao streamData;
    public QoSDao qosData;

    public String eventType;
    
    public Double playhead;
    public Long duration;
    
    public TimelineItem prevItemOfSameType;

    /**
     * Constructs a timeline item based on the provided values.
     *
     * @param assetData The data about the asset.
     * @param streamData The data about the video stream.
     * @param qosData The data about the video stream quality of service.
     * @param eventType The type of the asset event to track.
     * @param playhead The content playhead position at this specific asset event
     */
    public TimelineItem(AssetDao assetData, StreamDao streamData, QoSDao qosData, String eventType, Double playhead) {

        this.timestamp = new java.util.Date();

        // The item holds its own DAO objects, built from the given ones.
        this.assetData = new AssetDao(assetData);
        this.streamData = new StreamDao(streamData);
        this.qosData = new QoSDao(qosData);

        this.eventType = eventType;
        this.playhead = playhead;
        this.duration = 0L;

        this.prevItemOfSameType = null;

    }

    /**
     * Clones a timeline item based on an existing one.
     */
    public static TimelineItem clone(TimelineItem other) {
        TimelineItem clonedItem = new TimelineItem(other.assetData, other.streamData, other.qosData, other.eventType, other.playhead);
        // The constructor stamps the current time, so the original timestamp is restored here.
        // prevItemOfSameType is not copied and duration starts at 0.
        clonedItem.timestamp = other.timestamp;

        return clonedItem;
    }

    /**
     * Active items always use the video id, even when ad data is present, unlike the key in
     * History.
     */
    public String getAssetId() {
        // if event type is ACTIVE, then the asset id is the video id
        if (eventType.equals("active")) {
            return assetData.getVideoId();
        }
        // otherwise it's the ad id if present, else the video id
        return assetData.getAdData() != null ? assetData.getAdData().getAdId() : assetData.getVideoId();
    }

    /**
     * Always 1, so an item merged in _compactTimelineItems still reports a count of 1.
     */
    public Long getEventCount() {

        // each item counts as a single event

        return 1L;
    }
}

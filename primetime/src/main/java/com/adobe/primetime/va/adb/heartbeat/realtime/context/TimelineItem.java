package com.adobe.primetime.va.adb.heartbeat.realtime.context;

import com.adobe.primetime.va.adb.heartbeat.realtime.model.dao.AssetDao;
import com.adobe.primetime.va.adb.heartbeat.realtime.model.dao.QoSDao;
import com.adobe.primetime.va.adb.heartbeat.realtime.model.dao.StreamDao;
import com.adobe.primetime.va.adb.heartbeat.realtime.model.dao.UserDao;

import java.util.Date;

/**
 * This class represents a timeline item, i.e. a chunk of model data representing
 * a given playback state over a time interval. Timeline items are made of DAOs
 * as seen by the controller component.
 */
class TimelineItem {

	//------------------------------------------
	// PUBLIC MEMBERS
	//------------------------------------------

	public Date timestamp;					// When the item has been added.
	public AssetDao assetData;				// The asset data associated with the item
	public UserDao userData;				// The user data associated with the item
	public StreamDao streamData;			// The stream data associated with the item.
	public QoSDao qosData;					// The QoS data associated with the item.
	public String eventType;				// The event type.
	public Double playhead;					// The current position in the media.
	public Long duration;					// The elapsed time from the previous update (differs from that computed using just timestamp)
	public TimelineItem prevItemOfSameType;	// Points to the previous item of the same type (needed to retrieve timestamps)

	
	//------------------------------------------
	// PUBLIC METHODS
	//------------------------------------------

	/**
	 * Constructor that builds from various objects.
	 * Automatically assigns the current date/time to the timestamp.
	 * @param assetData the asset involved into the time chunk.
	 * @param userData the user involved into the time chunk.
	 * @param streamData the stream involved into the time chunk.
	 * @param qosData the QoS data involved into the time chunk.
	 * @param eventType the event that has happened during the time chunk.
	 * @param playhead the current position in the media.
	 */
	public TimelineItem(
			AssetDao assetData,
			UserDao userData,
			StreamDao streamData,
			QoSDao qosData,
			String eventType,
			Double playhead) {
		// The timestamp is taken at construction, not when the item is added to the timeline.
		this.timestamp = new Date();
		// Asset, user and stream data are passed through new DAO objects, while qosData keeps the
		// caller's object.
		this.assetData = new AssetDao(assetData);
		this.userData = new UserDao(userData);
		this.streamData = new StreamDao(streamData);
		this.qosData = qosData;
		this.eventType = eventType;
		this.playhead  = playhead;
		this.duration = 0L;
		this.prevItemOfSameType = null;
	}
	
	/**
	 * Copy constructor.
	 * This constructor must preserve the original timestamp.
	 * @param timelineItem the item to copy.
	 */
	public TimelineItem(TimelineItem timelineItem)
	{
		// The original timestamp is kept; Timeline overwrites it on the pseudo item afterwards.
		this.timestamp = timelineItem.timestamp;
		this.assetData = new AssetDao(timelineItem.assetData);
		this.userData = new UserDao(timelineItem.userData);
		this.streamData = new StreamDao(timelineItem.streamData);
		this.qosData = timelineItem.qosData;
		this.eventType = timelineItem.eventType;
		this.playhead  = timelineItem.playhead;
		this.duration = timelineItem.duration;
		// The link is never copied; Timeline sets it on the pseudo item.
		this.prevItemOfSameType = null;
	}

	/**
	 * Retrieves the asset ID associated with the timeline item.
	 * @return a string identifying the asset.
	 */
	public String getAssetId() {
		// ACTIVE items use the video ID even during an ad, so their counters accrue per content.
		if (eventType.equals("active")) {
			return assetData.getVideoId();
		}
		return (assetData.getAdData() != null) ? assetData.getAdData().getAdId() : assetData.getVideoId();
	}

	/**
	 * Retrieves the event count of this timeline item.
	 * @return always returns 1.
	 */
	public Long getEventCount() { return 1L; }

}

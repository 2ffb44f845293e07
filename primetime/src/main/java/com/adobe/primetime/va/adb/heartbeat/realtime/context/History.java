package com.adobe.primetime.va.adb.heartbeat.realtime.context;

import com.adobe.primetime.va.adb.core.Logger;
import com.adobe.primetime.va.adb.heartbeat.realtime.model.dao.AssetDao;

import java.util.HashMap;

/**
 * This class is responsible for keeping track of timeline item history. Items are
 * stored per asset ID, asset type and event type.
 */
class History {
	
	//------------------------------------------
	// PRIVATE MEMBERS
	//------------------------------------------
	
	private final HashMap<String, TimelineItem> _items;

	
	//------------------------------------------
	// PUBLIC METHODS
	//------------------------------------------
	
	/** Constructor. */
	public History() {
		_items = new HashMap<String, TimelineItem>();
	}

	/**
	 * Updates the history with the given item. The given item supersedes the
	 * previous one of the same type in the history.
	 * @param timelineItem the item from which the history should be updated.
	 */
	public void updateWith(TimelineItem timelineItem) {
		// There is one slot per key, so a newer item of the same key replaces the older one.
		String key = _computeItemKey(timelineItem);
		Logger.debug(this, "#updateWith(key=" + key + ")");
		_items.put(key, timelineItem);
	}
	
	/**
	 * Retrieves the previous timeline entry of the same type as the given one.
	 * @param timelineItem the item to inspect.
	 * @return a timeline item representing the desired previous entry.
	 */
	public TimelineItem getPreviousItemOfSameTypeWith(TimelineItem timelineItem) {
		String key = _computeItemKey(timelineItem);
		Logger.debug(this, "#getPreviousItemOfSameTypeWith(key=" + key + ")");
		// Returns null when no item with this key has been stored yet.
		return _items.get(key);
	}
	
	
	//------------------------------------------
	// PRIVATE METHODS
	//------------------------------------------
	
	/**
	 * Computes a key string that can be used to store/retrieve data associated with the
	 * given item.
	 * @param timelineItem the item to inspect.
	 * @return a string containing the key.
	 */
	private String _computeItemKey(TimelineItem timelineItem) {
		AssetDao assetData = timelineItem.assetData;
		// ACTIVE items get no special case here: the ad ID is used whenever ad data is present.
		// Counters._computeKey uses the video ID for ACTIVE items instead.
		String assetId = (assetData.getAdData() != null) ? assetData.getAdData().getAdId() : assetData.getVideoId();
		return assetId + "." + assetData.getType() + "." + timelineItem.eventType;
	}

}

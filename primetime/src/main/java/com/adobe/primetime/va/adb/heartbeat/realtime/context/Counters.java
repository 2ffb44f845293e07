package com.adobe.primetime.va.adb.heartbeat.realtime.context;

import com.adobe.primetime.va.adb.core.Logger;

import java.util.HashMap;

/**
 * This class is responsible for keeping track of model data. Counters are kept
 * per asset/event pair (i.e. "how many times ad X has gone through the start
 * state?"; "how much total content time Y has gone through the active state?").
 */
class Counters {

	//------------------------------------------
	// PRIVATE MEMBERS
	//------------------------------------------

	private final HashMap<String, Long> _totalCount;
	private final HashMap<String, Long> _totalDuration;

	
	//------------------------------------------
	// PUBLIC METHODS
	//------------------------------------------

	/** Constructor. */
	public Counters()
	{
		_totalCount    = new HashMap<String, Long>();
		_totalDuration = new HashMap<String, Long>();
	}

	/**
	 * Retrieves the number of times the given timeline item has appeared so far.
	 * @param timelineItem the item to inspect.
	 * @return a Long containing the total count so far.
	 */
	public Long getTotalCount(TimelineItem timelineItem) {
		String key = _computeKey(timelineItem);
		
		// A missing key is seeded with 0, so this getter never returns null. Reading therefore
		// creates the entry, which resetCounters can later zero.
		if (_totalCount.get(key) == null) {
			_totalCount.put(key, 0L);
		}

		Logger.debug(this, "#getTotalCount(key=" + key + ")");
		
		return _totalCount.get(key);
	}

	/**
	 * Increments by one the number of times the given timeline item has appeared.
	 * @param timelineItem the item to inspect.
	 */
	public void incrementTotalCount(TimelineItem timelineItem) {
		String key = _computeKey(timelineItem);
		
		if (_totalCount.get(key) == null) {
			_totalCount.put(key, 0L);
		}
		
		Long currentValue = _totalCount.get(key);
		// Long is immutable: the increment yields a new boxed object, so only the put below stores
		// the new value.
		currentValue++;

		Logger.debug(this, "#incrementTotalCount(key=" + key + ")");
		_totalCount.put(key, currentValue);
	}
	
	/**
	 * Retrieves the total amount of time the given timeline item has been active.
	 * @param timelineItem the item to inspect.
	 * @return a Long containing the total duration so far.
	 */
	public Long getTotalDuration(TimelineItem timelineItem) {
		String key = _computeKey(timelineItem);
		
		if (_totalDuration.get(key) == null) {
			_totalDuration.put(key, 0l);
		}

		Logger.debug(this, "#getTotalDuration(key=" + key + ")");
		
		return _totalDuration.get(key);
	}

	/**
	 * Increases the total duration of the given timeline item by an amount specified in
	 * the item itself.
	 * @param timelineItem the item to inspect.
	 */
	public void increaseTotalDuration(TimelineItem timelineItem) {
		String key = _computeKey(timelineItem);
		
		if (_totalDuration.get(key) == null) {
			_totalDuration.put(key, 0l);
		}
		
		Long currentValue = _totalDuration.get(key);
		// Adds the item's own duration, so the caller must set it first. Timeline.addItem sets it
		// when closing an item; createReportForItem sets it to 0.
		currentValue += timelineItem.duration;

		Logger.debug(this, 
			"#increaseTotalDuration(key=" + key + ", " + 
			"amount=" + timelineItem.duration + ")");

		_totalDuration.put(key, currentValue);
	}
	
	/**
	 * Resets all the counters associated with the given asset.
	 * @param assetId the ID of the asset to reset.
	 * @param assetType the type of the asset to reset.
	 */
	public void resetCounters(String assetId, String assetType)
	{
		// Entry keys have the form assetId.assetType.eventType, so this key covers every event
		// type of the asset.
		String key = assetId + "." + assetType;
		Logger.debug(this, "#resetCounters(key=" + key + ")");
		
		// Set to 0 all the records that are referenced to the specified asset.
		
		for (String entryKey : _totalCount.keySet()) {
			// Only the keys that start with assetId.assetType. are zeroed, so asset 1 leaves asset
			// 11 alone.
			if (entryKey.startsWith(key + ".")) {
				// Replacing the value of an existing key is not a structural change, so iterating
				// the key set stays valid.
				_totalCount.put(entryKey, 0L);
			}
		}
		
		for (String entryKey : _totalDuration.keySet()) {
			if (entryKey.startsWith(key + ".")) {
				_totalDuration.put(entryKey, 0L);
			}
		}
	}
	
	
	//------------------------------------------
	// PRIVATE METHODS
	//------------------------------------------

	/**
	 * Computes a key string that can be used to store/retrieve data associated with the
	 * given event.
	 * @param timelineItem the item to inspect.
	 * @return a string containing the key.
	 */
	private static String _computeKey(TimelineItem timelineItem)
	{
		// The asset ID comes from getAssetId, where ACTIVE items use the video ID even when ad
		// data is present. For example, an ad item with ad ID "a1", type "ad" and event "start"
		// gives "a1.ad.start".
		return timelineItem.getAssetId() + "." + timelineItem.assetData.getType() + "." + timelineItem.eventType;
	}
	
}

package com.adobe.primetime.va.adb.heartbeat.realtime.context;

import com.adobe.primetime.va.adb.core.Logger;

import java.util.ArrayList;
import java.util.Date;

/**
 * This class is responsible for keeping the playback timeline of the model. 
 * It is represented as an ordered list of chunks of data, where each chunk
 * describes how the player has been playing back the content during an
 * interval of time.
 */
class Timeline {
	
	//------------------------------------------
	// PRIVATE MEMBERS
	//------------------------------------------
	
	private final ArrayList<TimelineItem> _timeline;
	private final Context _context;

	
	//------------------------------------------
	// PACKAGE METHODS
	//------------------------------------------

	/**
	 * Constructor.
	 * @param context the context to which this agent belongs.
	 */
	Timeline(Context context) {
		_context  = context;
		_timeline = new ArrayList<TimelineItem>();
		
		Logger.enableLogging(this);
	}
	
	/**
	 * Retrieves the whole timeline. This returns a copy of the original timeline
	 * so that it can be used and iterated on without having to use a lock during
	 * the whole life of the array. This function is synchronized.
	 * @return an ArrayList containing the timeline.
	 */
	public synchronized ArrayList<TimelineItem> getTimelineItems() {
		// Shallow copy: the list is new but the items are shared, so changes made to them show in
		// the timeline.
		return new ArrayList<TimelineItem>(_timeline);
	}
	
	/**
	 * Retrieves the last element of the timeline registered into this agent.
	 * This function is synchronized.
	 * @return a timeline item, of the null pointer if the timeline is empty.
	 */
	public synchronized TimelineItem getLast() {
		TimelineItem lastTimelineItem = null;
		
		if (_timeline.size() > 0) {
			lastTimelineItem = _timeline.get(_timeline.size() - 1);
		}
		
		return lastTimelineItem;
	}
	
	/**
	 * Adds a timeline item to the timeline.
	 * It closes the previous last item, updating its duration and counters. After an
	 * ACTIVE item, a pseudo item copying the previous last item is appended as well.
	 * This function is synchronized.
	 * @param timelineItem the item to add to the timeline.
	 * @param playhead the playhead to assign to the pseudo item following an ACTIVE item.
	 */
	public synchronized void addItem(TimelineItem timelineItem, Double playhead) {
		Counters counters = _context._counters;

		TimelineItem lastTimelineItem = getLast();
		if (lastTimelineItem != null) {
			// Close the previous item.
			if (lastTimelineItem.eventType.equals("active")) {
				TimelineItem activeItem = lastTimelineItem;
				
				// Set the duration of the active item to the duration of all the elapsed heartbeats
				// belonging to the same playback state.
				Long cumulatedDuration = 0L;
				// An ACTIVE item's duration is the sum of the non-ACTIVE items back to the
				// previous ACTIVE one. For example, play 1000, play 1000 and buffer 500 give 2500.
				for (int i = _timeline.size()-2; i >= 0; --i) {
					TimelineItem currentItem = _timeline.get(i);
					if (currentItem.eventType.equals("active")) { break; }
					cumulatedDuration += currentItem.duration;
				}
				
				activeItem.duration = cumulatedDuration;
			} else {
				// A non-ACTIVE item lasts from its own timestamp to the new item's timestamp. This
				// is negative if the clock went back.
				lastTimelineItem.duration = _timeSpanMs(lastTimelineItem.timestamp, timelineItem.timestamp);
			}
			
			// Counters are updated when an item is closed, not when it is added.
			counters.incrementTotalCount(lastTimelineItem);
			counters.increaseTotalDuration(lastTimelineItem);

			Logger.debug(this, "#addItem() >  | " + 
					timelineItem.assetData.getType() + " | " + 
					timelineItem.eventType + " | " + 
					timelineItem.playhead + " | " + 
					((timelineItem.prevItemOfSameType != null) ? timelineItem.prevItemOfSameType.timestamp.getTime() : "-1") + " | " +
					timelineItem.duration
					);
		}

		_timeline.add(timelineItem);
		
		if (timelineItem.eventType.equals("active")) {
			// An ACTIVE item must not be first: with an empty timeline lastTimelineItem is null
			// and the copy constructor throws NullPointerException. The copy carries the previous
			// playback state past the heartbeat.
			TimelineItem pseudoItem = new TimelineItem(lastTimelineItem);
			
			pseudoItem.prevItemOfSameType = lastTimelineItem; 
			pseudoItem.timestamp = timelineItem.timestamp;
			pseudoItem.playhead  = playhead;
			pseudoItem.duration  = 0L;
			
			// The nested call closes the ACTIVE item. Synchronized methods are reentrant, so this
			// does not block.
			this.addItem(pseudoItem, playhead);
		}
	}
	
	/**
	 * Computes the time interval between two Date objects.
	 * @param startTime the start time.
	 * @param endTime the end time.
	 * @return the difference in milliseconds between the two given points in time.
	 */
	private static Long _timeSpanMs(Date startTime, Date endTime)
	{
		return endTime.getTime() - startTime.getTime();
	}
	
}

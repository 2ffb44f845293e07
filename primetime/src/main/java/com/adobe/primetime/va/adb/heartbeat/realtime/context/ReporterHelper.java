package com.adobe.primetime.va.adb.heartbeat.realtime.context;

import com.adobe.primetime.va.adb.core.EventData;
import com.adobe.primetime.va.adb.core.Logger;
import com.adobe.primetime.va.adb.core.Operation;
import com.adobe.primetime.va.adb.heartbeat.realtime.model.dao.EventDao;
import com.adobe.primetime.va.adb.heartbeat.realtime.model.report.Report;
import com.adobe.primetime.va.adb.heartbeat.realtime.model.report.ReportEntry;

import java.util.ArrayList;

/**
 * This class is responsible for assembling HTTP reports to be sent to the Reporter.
 * HTTP reports are made up of the raw timeline items that have been collected in the
 * last time period.
 */
class ReporterHelper {

	//------------------------------------------
	// PRIVATE MEMBERS
	//------------------------------------------
	
	private final Context _context;
	private final Operation _errorOperation;
	
	//------------------------------------------
	// PACKAGE METHODS
	//------------------------------------------

	/**
	 * Constructor.
	 * @param context the context to which this agent belongs.
	 * @param errorOperation the operation to run on non-fatal anomalies.
	 */
	ReporterHelper(Context context, Operation errorOperation) {
		_context = context;
		_errorOperation = errorOperation;

		Logger.enableLogging(this);
	}

	/**
	 * Creates a report for the given timeline item.
	 * @param timelineItem the item or which the report should be created.
	 * @param trackingInterval a time value, specifying the interval that should elapse
	 *  before the report is sent to the reporter; this value is presented to the 
	 *  reporter itself, as it acts as a hint to expect more events from the same asset.
	 * @return the report for the given timeline item.
	 */
	public Report createReportForItem(TimelineItem timelineItem, Long trackingInterval) {
		Counters counters = _context._counters;
		Report report = new Report(
				_context._siteCatalystData,
				_context._serviceProviderData,
				_context._sessionData);
		
		// Zeroing the duration makes the total count rise by one while the total duration is
		// unchanged. This changes the caller's item.
		timelineItem.duration = 0L;
		// Counters are updated before the entry is built, so the reported totals already include
		// this item.
		counters.incrementTotalCount(timelineItem);
		counters.increaseTotalDuration(timelineItem);
		report.addEntry(_buildReportEntryForItem(timelineItem, trackingInterval));
		
		return report;
	}
	
	/**
	 * Creates a report for the given quantum.
	 * @param trackingInterval a time value, specifying the interval that should elapse
	 *  before the report is sent to the reporter; this value is presented to the 
	 *  reporter itself, as it acts as a hint to expect more events from the same asset.
	 * @return the report for the given quantum.
	 */
	public Report createReportForQuantum(Long trackingInterval) {
		ArrayList<TimelineItem> items = _selectTimelineItemsForCurrentQuantum();
		
		Logger.debug(this, "#createReportForQuantum() > -------------[ SUMMARY REPORT ]----------------");
		for (TimelineItem item : items) {
			Logger.debug(this, "#createReportForQuantum() >  | " + 
					item.assetData.getType() + " | " + 
					item.eventType + " | " + 
					item.playhead + " | " + 
					item.duration);
		}

		// getTimelineItems copies only the list, so the merging below changes the item objects
		// held by the timeline itself.
		items = _compactTimelineItems(items);

		Logger.debug(this, "#createReportForQuantum() > -----------------------------------------");
		for (TimelineItem item : items) {
			Logger.debug(this, "#createReportForQuantum() >  | " + 
					item.assetData.getType() + " | " + 
					item.eventType + " | " + 
					item.playhead + " | " + 
					item.duration);
		}
		Logger.debug(this, "#createReportForQuantum() > -----------------------------------------");
		
		return _createReport(items, trackingInterval);
	}


	//------------------------------------------
	// PRIVATE METHODS
	//------------------------------------------

	/**
	 * Builds the list of items that should be included in the current report (i.e. the
	 * raw timeline items that describe what the player has been doing in the last quantum).
	 * The algorithm goes:
	 * 1. Locate the last ACTIVE event (it should be the second-to-last item in the timeline)
	 * 2. Add it into a list L
	 * 3. Backward the timeline from the previous item onward, stop at the first occurrence of another
	 *    ACTIVE event on the timeline, or when the beginning is reached.
	 * 4. Add the timeline items collected during backward into the list L (at the beginning)
	 * 5. At the end of backwards timeline, the list L represents the items of the current quantum
	 * @return this list is returned.
	 */
	private ArrayList<TimelineItem> _selectTimelineItemsForCurrentQuantum() {
		ArrayList<TimelineItem> timelineItems = _context._timeline.getTimelineItems();
		ArrayList<TimelineItem> items = new ArrayList<TimelineItem>();
		
		// Add the last ACTIVE event into the list L. 
		// The ACTIVE event should be the second-to-last item in the timeline, because every
		// ACTIVE item added to the timeline is followed by a pseudo item.
		TimelineItem lastActiveItem = timelineItems.get(timelineItems.size()-2);
		if (! lastActiveItem.eventType.equals("active")) {
			throw new Error("Expecting an ACTIVE event as the last item on the timeline.");
		}
		items.add(0, lastActiveItem);

		// Stop backwarding the timeline at the first occurrence of another ACTIVE event.
		for (int i = timelineItems.size()-3; i >= 0; --i) {
			TimelineItem currentItem = timelineItems.get(i);
			if (currentItem.eventType.equals("active")) {
				break;
			}
			items.add(0, currentItem);
		}
		
		return items;
	}
	
	/**
	 * Compacts the given timeline items, merging the items that describe the same block.
	 * @param timelineItems the items to compact.
	 * @return the list of compacted items.
	 */
	private ArrayList<TimelineItem> _compactTimelineItems(ArrayList<TimelineItem> timelineItems) {
		ArrayList<TimelineItem> compactedItems = new ArrayList<TimelineItem>();

		// For every element of timelineItems, see if the same block is listed in the current compactedItems.
		// If it is listed, add the "delta" into that item, otherwise append the current item in compactedItems.
		
		for (TimelineItem currentItem : timelineItems) {
			// The first matching item absorbs later ones. It keeps its list position but takes the
			// latest playhead and timestamp and the summed duration; play 1000 plus play 1000
			// gives one play of 2000.
			TimelineItem compactedItem = findInCompactedItemsList(compactedItems, currentItem);
			
			if (compactedItem == null) {
				compactedItems.add(currentItem);
				continue;
			}
			
			compactedItem.playhead = currentItem.playhead;
			compactedItem.timestamp = currentItem.timestamp;
			compactedItem.duration += currentItem.duration;
		}
		
		return compactedItems;
	}
	
	/**
	 * Returns the first matching item, or null when none matches, including for an empty list.
	 */
	private TimelineItem findInCompactedItemsList(ArrayList<TimelineItem> haystack, TimelineItem needle) {
		TimelineItem result = null;

		for (TimelineItem currentItem : haystack) {
			Boolean matched = false;
			
			if (needle.eventType.equals(currentItem.eventType) && 
					needle.assetData.getType().equals(currentItem.assetData.getType())) {

				// Ad items need non-null ad data on both sides.
				if (needle.assetData.getType().equals("ad")) {
					// Two ads are the same if they have the same ad ID and pod position.
					matched = needle.assetData.getAdData().getAdId().equals(currentItem.assetData.getAdData().getAdId()) &&
								needle.assetData.getAdData().getPodPosition().equals(currentItem.assetData.getAdData().getPodPosition());
				} else {
					// Two videos are the same if they have the same content ID.
					matched = needle.assetData.getVideoId().equals(currentItem.assetData.getVideoId());
					
					// A video ID mismatch runs the error operation but does not stop the search.
					// Each run replaces _errorOperation.data.
					if (! matched) {
						EventData operationData = new EventData();
						operationData.putString("message", "Internal error");
						operationData.putString("details", "#findInCompactedItemsList() > The videoIds don't match.");
						_errorOperation.data = operationData;
						_errorOperation.run();
					}
				}
	
				if (! matched) { continue; }
				
				// Two items are the same if they belong to the same chapter (or both to no chapter).
				
				if (needle.assetData.getChapterData() != null) {
					// An item with chapter data matches only one with the same chapter ID and
					// position; a chapterless item matches only another chapterless one.
					matched = (currentItem.assetData.getChapterData() != null) &&
								needle.assetData.getChapterData().getId().equals(currentItem.assetData.getChapterData().getId()) &&
								needle.assetData.getChapterData().getPosition() == currentItem.assetData.getChapterData().getPosition();
				} else {
					matched = (currentItem.assetData.getChapterData() == null);
				}
				
			}

			if (matched) {
				result = currentItem;
				break;
			}
		}

		return result;
	}

	/**
	 * Creates an HTTP report to be sent to the reporter component, based on current agent's
	 * internal data (i.e. the data coming from the context).
	 * @param timelineItems the items that are needed by the report.
	 * @param trackingInterval a time value, specifying the interval that should elapse
	 *  before the report is sent to the reporter; this value is presented to the 
	 *  reporter itself, as it acts as a hint to expect more events from the same asset.
	 * @return an HTTP report assembled from the current status of the agent.
	 */
	private Report _createReport(ArrayList<TimelineItem> timelineItems, Long trackingInterval) {
		Report report = new Report(
				_context._siteCatalystData,
				_context._serviceProviderData,
				_context._sessionData);

		// Create one report entry per timeline item.
		for (TimelineItem timelineItem : timelineItems) {
			report.addEntry(_buildReportEntryForItem(timelineItem, trackingInterval));
		}

		// The last timestamp on the timeline is assigned to all the timestamps but one;
		// this is to avoid having overlapping periods.
		
		// recompute timestamps using the timestamp of the last entry ( which is the ACTIVE event )
		ReportEntry lastReportEntry = (ReportEntry) report.getReportEntries().get(report.getReportEntries().size()-1);
		if (! lastReportEntry.eventData.getType().equals("active")) {
			throw new Error("Expecting the last report entry to represent an ACTIVE event.");
		}

		// Only ts is rewritten to the ACTIVE timestamp; each entry keeps its own prevTs.
		for (int i=0; i < report.getReportEntries().size()-1; i++) {
			ReportEntry currentReportEntry = (ReportEntry) report.getReportEntries().get(i);
			currentReportEntry.eventData.setTsAsDate(lastReportEntry.eventData.getTsAsDate());
		}

		// Remove all PAUSE events from the report.
		report.discardPauseEvents();

		return report;
	}
	
	/**
	 * Creates a report entry to be inserted in an HTTP report.
	 * @param timelineItem the timeline item associated with the entry.
	 * @param trackingInterval a tracking interval value to stamp into the report entry.
	 * @return a report entry.
	 */
	private ReportEntry _buildReportEntryForItem(TimelineItem timelineItem, Long trackingInterval) {
		Counters counters = _context._counters;
		
		EventDao eventData = new EventDao(trackingInterval);
		eventData.setType(timelineItem.eventType);
		eventData.setCount(timelineItem.getEventCount());
		eventData.setDuration(timelineItem.duration);
		// These getters create zero entries for keys not seen before.
		eventData.setTotalCount(counters.getTotalCount(timelineItem));
		eventData.setTotalDuration(counters.getTotalDuration(timelineItem));
		eventData.setPlayhead(timelineItem.playhead);
		eventData.setTs(timelineItem.timestamp.getTime());
		// -1 marks an item with no previous item of the same type.
		eventData.setPrevTs(timelineItem.prevItemOfSameType != null ?
				timelineItem.prevItemOfSameType.timestamp.getTime() :
				-1L);

		return new ReportEntry(
				eventData,
				timelineItem.assetData,
				timelineItem.userData,
				timelineItem.streamData,
				timelineItem.qosData);
	}
	
}

package com.adobe.primetime.va.plugins.heartbeat.engine.context;

import com.adobe.primetime.core.Logger;
import com.adobe.primetime.va.plugins.heartbeat.engine.model.dao.EventDao;
import com.adobe.primetime.va.plugins.heartbeat.engine.model.report.Report;
import com.adobe.primetime.va.plugins.heartbeat.engine.model.report.ReportEntry;

import java.util.ArrayList;

/**
 *
 * Generates reports based on the
 * {@link com.adobe.primetime.va.plugins.heartbeat.engine.context.Timeline Timeline},
 * using the tracking data collected in the context.
 *
 */
class ReporterHelper {

    private final Context _context;

    /**
     * This method constructs a helper to generate reporting data from the specified context.
     *
     * @param context The context from which data is used to construct reports.
     */
    ReporterHelper(Context context) {

        _context = context;

        Logger.enableLogging(this);

    }

   /**
     * This method creates a {@link com.adobe.primetime.va.plugins.heartbeat.engine.model.report.Report Report}
     * object for a single item.
     * To enable this when building a Report, this method gets:
     * -  the {@link com.adobe.primetime.va.plugins.heartbeat.engine.context.TimelineItem TimelineItem} for which
     * the related {@link com.adobe.primetime.va.plugins.heartbeat.engine.model.report.ReportEntry ReportEntry} is to be created.
     * -  the tracking interval to set in this item.
     *
     * @param timelineItem the {@link com.adobe.primetime.va.plugins.heartbeat.engine.context.TimelineItem TimelineItem}
     *                     for which to create a {@link com.adobe.primetime.va.plugins.heartbeat.engine.model.report.Report Report}.
     * @param trackingInterval The tracking interval for this item.
     * 
     * @return a {@link com.adobe.primetime.va.plugins.heartbeat.engine.model.report.Report Report} object that is
     * containing only the data for the item
     */
    public Report createReportForItem(TimelineItem timelineItem, Long trackingInterval) {

        Counters counters = _context._counters;
        Report report = new Report(_context._adobeAnalyticsData, _context._userData, _context._serviceProviderData, _context._sessionData);

        // Increment the related counters in context for this item
        timelineItem.duration = 0L;
        counters.incrementTotalCount(timelineItem);
        counters.increaseTotalDuration(timelineItem);

        // The entry is built after the increments, so its totals already include this item.
        report.addEntry(_buildReportEntryForItem(timelineItem, trackingInterval));

        return report;
    }

    /**
     * This method creates and returns a
     * {@link com.adobe.primetime.va.plugins.heartbeat.engine.model.report.Report Report}
     * based on the last 'quantum' of playback data.
     * <p>
     * A 'quantum' holds the items of the
     * {@link com.adobe.primetime.va.plugins.heartbeat.engine.context.Timeline Timeline}
     * that follow the previous ACTIVE item, up to and including the last ACTIVE item
     * (or up to the end of the timeline for a final report).
     * Items of the same type for the same asset are merged into one entry.
     * </p>
     * @param trackingInterval The tracking interval for this item.
     * @param isFinalReport A flag indicating that the building report is the one produced due to a stop/complete.
     *
     * @return a {@link com.adobe.primetime.va.plugins.heartbeat.engine.model.report.Report} object that contains
     * the data from the related items in the timeline, or null if no valid quantum was found.
     */
    public Report createReportForQuantum(Long trackingInterval, Boolean isFinalReport) {

        ArrayList<TimelineItem> selectedItems;

        // Select all items relevant for a report, based on the given flag
        selectedItems = _selectTimelineItemsForCurrentQuantum(isFinalReport);

        // No quantum to report
        if (selectedItems == null) { return null; }

        // Dump to log before compacting
        Logger.debug(this, "#createReportForQuantum() > -------------[ SUMMARY REPORT ]----------------");

        for (TimelineItem currentItem : selectedItems) {
            Logger.debug(this, "#createReportForQuantum() >  | " + currentItem.assetData.getType() +
                    " | " + currentItem.eventType +
                    " | " + currentItem.playhead +
                    " | " + currentItem.duration );
        }

        // Compact the sequenced items
        selectedItems = _compactTimelineItems(selectedItems);

        // Dump to log after compacting
        Logger.debug(this, "#createReportForQuantum() > -----------------------------------------");

        for (TimelineItem currentItem : selectedItems) {
            Logger.debug(this, "#createReportForQuantum() >  | " + currentItem.assetData.getType() +
                    " | " + currentItem.eventType +
                    " | " + currentItem.playhead +
                    " | " + currentItem.duration );
        }

        Logger.debug(this, "#createReportForQuantum() > -----------------------------------------");

        // Create the report
        return _createReport(selectedItems, trackingInterval, isFinalReport);
    }

    /**
     * Returns the items after the previous active item, up to and including the latest active item
     * (non-final) or up to the end of the timeline (final). Returns null when no active item is
     * found.
     */
    private ArrayList<TimelineItem> _selectTimelineItemsForCurrentQuantum(Boolean isFinalReport) {

        ArrayList<TimelineItem> timelineItems = _context._timeline.getTimelineItems();
        ArrayList<TimelineItem> selectedItems = new ArrayList<>();

        // when building report for a stop/complete, we are interested in all items from the end of the timeline
        // back to the previous ACTIVE item
        int lastItemPos = 0;

        // Only the last two items are checked, the last first, then the one before it, because
        // addActiveItem may append a cloned item after the active one.
        if (!isFinalReport) { // when building the report for an ACTIVE event
            // look for the last ACTIVE item and ignore anything after it
            for (int i = timelineItems.size()-1; i >= timelineItems.size()-2; i--) {
                TimelineItem lastItem = timelineItems.get(i);
                if (lastItem.eventType.equals("active")) {
                    lastItemPos = i;
                    // start adding to the list with the found ACTIVE item
                    selectedItems.add(0, lastItem);
                    break;
                }
            }
            // log a warning when an active event wasn't found in the last 2
            if (lastItemPos == 0) {
                Logger.warn(this, "#_selectTimelineItemsForCurrentQuantum > Expecting an ACTIVE event in the last 2 on the timeline.");
                return null;
            }
        }
        else { // for the final report we take all items in the timeline
            // Starting one past the end makes the loop below include the very last item.
            lastItemPos = timelineItems.size();
        }

        // Walks backwards and stops at the previous active item, which is excluded because it
        // closed the earlier quantum. Inserting at index 0 keeps timeline order, so the selected
        // active item stays last.
        for (int i = lastItemPos-1; i >=0; i--) {

            TimelineItem currentItem = timelineItems.get(i);

            // this means we already made the report for the previous quantum
            // (as we do not have an active event between the 2 nearest ones)
            if (currentItem.eventType.equals("active")) {
                break;
            }

            // insert the item at the beginning of list
            selectedItems.add(0, currentItem);
        }

        return selectedItems;

    }

    /**
     * Merges the given items that are of the same event type for the same asset (and chapter) into one.
     * <p>
     * The merged items (having the same order):
     * -contain playhead & ts from the last item (as the info about when something has started is kept in the prevTs)
     * -have durations summed for an {@code asset.type & asset.id & event.type} occurrence
     * </p>
     *
     * @return the compacted list of items.
     */
    private ArrayList<TimelineItem> _compactTimelineItems(ArrayList<TimelineItem> items) {

        // Example: play 2500, buffer 500 and play 2000 for one video become play 4500 and buffer
        // 500. The merged play keeps its first position and its prevItemOfSameType, but takes the
        // playhead and timestamp of the last play.
        ArrayList<TimelineItem> compactedList = new ArrayList<>();

        for (TimelineItem currentItem : items) {

            // Try to find an item in the compacted item list

            TimelineItem compactedItem = findInCompactedItemsList(compactedList, currentItem);

            // In case there is such an item, then just sum the item durations and continue checking other items
            if (compactedItem == null) {
                // Not found: add it and continue
                compactedList.add(currentItem);
                continue;
            }

            // In case we found a matching item, add the current item's data to it
            compactedItem.playhead = currentItem.playhead;
            // This writes into the first matching item, which is the same object as the item held
            // in the timeline.
            compactedItem.timestamp = currentItem.timestamp;
            compactedItem.duration += currentItem.duration;
        }

        return compactedList;
    }

    /**
     * A match needs equal event type and asset type. Ads then need the same ad id and pod
     * position, and other assets the same video id. Last, either both items have no chapter, or
     * both have the same chapter id and position.
     */
    private TimelineItem findInCompactedItemsList(ArrayList<TimelineItem> compactedList, TimelineItem item) {

        for (TimelineItem currentItem : compactedList) {

            Boolean matched = false;

            // see if event types and asset types are equalized
            // (Asset types, in fact are asset data holders that may contain video or ad data)
            if ( item.eventType.equals(currentItem.eventType) &&
                    item.assetData.getType().equals(currentItem.assetData.getType()) ) {
                if (item.assetData.getType().equals("ad")) {
                    // look for ad id & ad pod position
                    matched = item.assetData.getAdData().getAdId().equals(currentItem.assetData.getAdData().getAdId()) &&
                            item.assetData.getAdData().getPodPosition().equals(currentItem.assetData.getAdData().getPodPosition());
                } else { // for video assets
                    matched = item.assetData.getVideoId().equals(currentItem.assetData.getVideoId());
                }
                if (matched) { // if found in same asset types, look in their chapters
                    if (item.assetData.getChapterData() != null) { // chapter exists in item too
                        if (currentItem.assetData.getChapterData() != null) {
                            // look for matching chapter ids and positions
                            matched = item.assetData.getChapterData().getId().equals(currentItem.assetData.getChapterData().getId()) &&
                                    item.assetData.getChapterData().getPosition() == currentItem.assetData.getChapterData().getPosition();
                        }
                        else {
                            matched = false; // no match for asset with chapter vs. asset without a chapter
                        }
                    }
                    else { // item without chapter - look for current item without chapter where the two match
                        matched = currentItem.assetData.getChapterData() == null;
                    }
                }
            }

            if (matched) {
                return currentItem;
            }
        }

        return null;
    }

    /**
     * Creates a  {@link com.adobe.primetime.va.plugins.heartbeat.engine.model.report.Report Report} object based on
     * the specified list of {@link TimelineItem TimelineItem}.
     *
     * @param items the {@link TimelineItem TimelineItem} from which to create the {@link ReportEntry ReportEntry}
     * @param trackingInterval The current tracking interval to be set in each {@link ReportEntry ReportEntry}
     * @param isFinalReport A flag indicating if the building report is one produced due to a stop/complete
     *
     * @return a {@link Report Report} object built from the given items
     */
    private Report _createReport(
            ArrayList<TimelineItem> items,
            Long trackingInterval,
            Boolean isFinalReport) {
        
        // Entries keep the order of the items. For a non-final report the last entry must be the
        // active one, otherwise null is returned.
        Report report = new Report(_context._adobeAnalyticsData, _context._userData, _context._serviceProviderData, _context._sessionData);

        // set for each report item the interval, count and duration computed in counter
        for (TimelineItem item : items) {
            report.addEntry(_buildReportEntryForItem(item, trackingInterval));
        }
        
        // get the last item in report
        ReportEntry lastReportEntry = report.getReportEntries().get(report.getReportEntries().size()-1);

        // log a warning when an active event wasn't found as the last item
        if (!isFinalReport && !lastReportEntry.eventData.getType().equals("active")) {
            Logger.warn(this, "#_createReportWithItems > Expecting the last report entry to represent an ACTIVE event.");
            return null;
        }

        // set the same ts as the one in active event to the rest of the Report items
        // (in order to make the right duration)
        for (int i=0; i < report.getReportEntries().size() - 1; i++) {
            // Only the entries before the last take its timestamp; the last entry keeps its own.
            ReportEntry currentReportEntry = report.getReportEntries().get(i);
            currentReportEntry.eventData.setTsAsDate(lastReportEntry.eventData.getTsAsDate());
        }

        report.discardPauseEvents();

        return report;
    }

    /**
     * Create a {@link ReportEntry ReportEntry} object from an
     * {@link com.adobe.primetime.va.plugins.heartbeat.engine.context.TimelineItem TimelineItem} and other parameters from the context.
     *
     * @param timelineItem the {@link com.adobe.primetime.va.plugins.heartbeat.engine.context.TimelineItem TimelineItem}
     *                     instance which holds part of the data to create the {@link ReportEntry ReportEntry}
     * @param trackingInterval The current tracking interval to be set in the {@link ReportEntry ReportEntry}
     *
     * @return A new {@link ReportEntry ReportEntry} object built with data from its arguments.
     */
    private ReportEntry _buildReportEntryForItem(TimelineItem timelineItem, Long trackingInterval) {

        // Totals are read at build time, so they include every increment made before this call.
        // Reading a new key creates a zero entry for it.
        Counters counters = _context._counters;

        // Set event data
        EventDao eventData = new EventDao(trackingInterval);
        eventData.setType(timelineItem.eventType);
        eventData.setCount(timelineItem.getEventCount());
        eventData.setDuration(timelineItem.duration);
        eventData.setTotalCount(counters.getTotalCount(timelineItem));
        eventData.setTotalDuration(counters.getTotalDuration(timelineItem));
        eventData.setPlayhead(timelineItem.playhead);
        eventData.setTs(timelineItem.timestamp.getTime());
        // -1 marks an item with no earlier item of the same type.
        eventData.setPrevTs(timelineItem.prevItemOfSameType != null ?
                timelineItem.prevItemOfSameType.timestamp.getTime() : -1L);

        return new ReportEntry(eventData, timelineItem.assetData, timelineItem.streamData, timelineItem.qosData);
    }
}

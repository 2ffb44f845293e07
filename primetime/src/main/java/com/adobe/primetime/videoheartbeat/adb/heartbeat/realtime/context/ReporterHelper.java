/*
 * Turns the shared context's timeline into reports, either for a single item or for one tracking
 * quantum between two dates. For a quantum, it picks the items inside the window plus the latest
 * item at or before its start. Each gets a duration in milliseconds up to the next item or the
 * window end, repeats of the same event on the same asset are merged into one entry, and an
 * "active" presence entry is appended. Building an entry bumps the context's Counters so totals
 * include it, and presence entries are chained through History. The quantum timestamp depends on
 * the previous call through _lastQuantTimeStamp.
 */
package com.adobe.primetime.videoheartbeat.adb.heartbeat.realtime.context;

import com.adobe.primetime.videoheartbeat.adb.core.Logger;
import com.adobe.primetime.videoheartbeat.adb.heartbeat.realtime.model.dao.AssetDao;
import com.adobe.primetime.videoheartbeat.adb.heartbeat.realtime.model.dao.EventDao;
import com.adobe.primetime.videoheartbeat.adb.heartbeat.realtime.model.report.Report;
import com.adobe.primetime.videoheartbeat.adb.heartbeat.realtime.model.report.ReportEntry;

import java.util.ArrayList;
import java.util.Date;

class ReporterHelper {
    private Context _context;
    /**
     * Last value returned by _computeQuantTimeStamp, starting at 0; used to push a repeated
     * quantum timestamp forward by one interval.
     */
    private long _lastQuantTimeStamp;

    /**
     * All counters, history, timeline, offsets and asset data come from this context, so the
     * helper writes into that context's running totals.
     */
    ReporterHelper(Context context) {
        _context = context;
        Logger.enableLogging(this);
    }

    // Public methods.

    public Report createReportForItem(TimelineItem timelineItem,
                                      Long trackingInterval,
                                      Boolean usePresenceEvent) {
        Report report = new Report(_context._siteCatalystData, _context._serviceProviderData, _context._sessionData);

        // The item's entry gets zero duration; the presence entry gets the full interval and keeps
        // its own timestamp, because no quantum timestamp is passed.
        report.addEntry(_buildReportEntryForItem(timelineItem, 0L, trackingInterval));
        if (usePresenceEvent) {
            _addPresenceEventToReport(report, trackingInterval, null);
        }

        return report;
    }

    public Report createReportForCurrentQuantum(Date startTime,
                                                Date endTime,
                                                Long trackingInterval) {
        Report report = new Report(_context._siteCatalystData, _context._serviceProviderData, _context._sessionData);
        // The list is a new one, but it holds the same item objects as the timeline, so the
        // changes made to lastTimelineItem below persist into later quanta.
        ArrayList<TimelineItem> timelineItems = _context._timeline.getTimelineItems();
        ArrayList<TimelineItem> selectedTimelineItems = new ArrayList<TimelineItem>();
        TimelineItem lastTimelineItem = null;

        // The window is open at startTime and closed at endTime, so an item exactly at startTime
        // is carried over rather than selected. Because the timeline keeps ascending timestamp
        // order, lastTimelineItem ends as the latest item at or before startTime.
        for (TimelineItem timelineItem : timelineItems) {
            if (timelineItem.timestamp.getTime() > startTime.getTime() &&
                    timelineItem.timestamp.getTime() <= endTime.getTime()) {
                selectedTimelineItems.add(timelineItem);
            }
            if (timelineItem.timestamp.getTime() <= startTime.getTime()) {
                lastTimelineItem = timelineItem;
            }
        }

        Logger.debug(this, "#createReportForQuantum() --------------TRACK REPORT------------------");
        Logger.debug(this, "#createReportForQuantum() - Interval: [" + startTime.getTime() + "," + endTime.getTime() + "]. Tracking interval: " + trackingInterval);
        Logger.debug(this, "#createReportForQuantum() ---------------------------------------------");
        for (TimelineItem timelineItem : timelineItems) {
            Logger.debug(this, "#createReportForQuantum() - [" + timelineItem.timestamp.getTime() + "] : " + timelineItem.eventType + " | " + timelineItem.assetData.getType());
        }
        Logger.debug(this, "#createReportForQuantum() ---------------------------------------------");
        for (TimelineItem timelineItem : selectedTimelineItems) {
            Logger.debug(this, "#createReportForQuantum() - [" + timelineItem.timestamp.getTime() + "] : " + timelineItem.eventType + " | " + timelineItem.assetData.getType());
        }
        Logger.debug(this, "#createReportForQuantum() ---------------------------------------------");

        /* Move lastTimelineItem's timestamp to the start of the quantum (keeping a copy of the old one
         * as its previous item), so its duration is not accumulated since it was received.
         */
        if (lastTimelineItem != null) {
            // The copy constructor leaves timestamp at the current time and the link empty, so
            // both are set from the original here before the original is rewritten.
            TimelineItem newTimelineItem = new TimelineItem(lastTimelineItem);
            newTimelineItem.prevItemOfSameType = lastTimelineItem.prevItemOfSameType;
            newTimelineItem.timestamp = lastTimelineItem.timestamp;

            lastTimelineItem.prevItemOfSameType = newTimelineItem;
            lastTimelineItem.timestamp = new Date(startTime.getTime());

            String assetId = lastTimelineItem.assetData.getAdData() != null ? lastTimelineItem.assetData.getAdData().getAdId() : lastTimelineItem.assetData.getVideoId();
            // The playhead is refreshed from the context's offset map, under the ad id when ad
            // data is present and otherwise under the video id.
            lastTimelineItem.playhead = _context._offset.get(assetId);
        }

        // With nothing new in the window, the carried-over item spans the whole quantum; for a
        // window of 10000 to 20000 its duration is 10000 ms.
        if (selectedTimelineItems.isEmpty()) {
            if (lastTimelineItem != null) {
                report.addEntry(_buildReportEntryForItem(lastTimelineItem, _timeSpanMs(startTime, endTime), trackingInterval));
            }
        } else {
            // Add lastTimelineItem to report.
            if (lastTimelineItem != null) {
                Long eventDuration;
                // A main-content start is counted from the item's own timestamp.
                if (lastTimelineItem.eventType.equals("start") && !lastTimelineItem.assetData.getType().equals("ad")) {
                    eventDuration = _timeSpanMs(lastTimelineItem.timestamp, selectedTimelineItems.get(0).timestamp);
                } else {
                    eventDuration = _timeSpanMs(startTime, selectedTimelineItems.get(0).timestamp);
                }
                report.addEntry(_buildReportEntryForItem(lastTimelineItem, eventDuration, trackingInterval));
            }

            // Add the other timeline items, that lie between startTime and endTime, to report.
            for (int i = 0; i < selectedTimelineItems.size(); i++) {
                TimelineItem currentItem = selectedTimelineItems.get(i);
                Long eventDuration;

                // Example: a window of 10000 to 20000 with selected items at 12000 and 15000. The
                // carried item gets 2000, the first selected item 3000 and the last 5000, which
                // together cover the 10000 ms quantum.
                if (i == selectedTimelineItems.size() - 1) {
                    // The last one, set duration until endTime.
                    eventDuration = _timeSpanMs(currentItem.timestamp, endTime);
                } else {
                    // Set duration until next.
                    TimelineItem nextItem = selectedTimelineItems.get(i + 1);
                    eventDuration = _timeSpanMs(currentItem.timestamp, nextItem.timestamp);
                }

                // An existing entry matches when the asset type and event type agree and then, for
                // ads, the ad ids match, otherwise the video ids. The flag is reset on each
                // non-matching entry and the scan stops at the first match.
                Boolean isAlreadyAdded = false;
                ArrayList<ReportEntry> reportEntries = report.getReportEntries();
                for (ReportEntry reportEntry : reportEntries) {
                    if (!currentItem.assetData.getType().equals(reportEntry.assetData.getType()) ||
                            !currentItem.eventType.equals(reportEntry.eventData.getType())) {
                        isAlreadyAdded = false;
                    } else if (currentItem.assetData.getType().equals("ad")) {
                        isAlreadyAdded = reportEntry.assetData.getAdData().getAdId().equals(currentItem.assetData.getAdData().getAdId());
                    } else {
                        isAlreadyAdded = reportEntry.assetData.getVideoId().equals(currentItem.assetData.getVideoId());
                    }

                    if (isAlreadyAdded) {
                        EventDao eventData = reportEntry.eventData;
                        String assetType = reportEntry.assetData.getType();
                        String assetId = reportEntry.assetData.getAdData() != null ?
                                reportEntry.assetData.getAdData().getAdId() : reportEntry.assetData.getVideoId();
                        Counters counters = _context._counters;

                        // A merged repeat still counts as one more event and adds its span to the
                        // totals. The entry's own duration accumulates, and its ts moves to this
                        // item's timestamp.
                        counters.incrementTotalCount(eventData.getType(), assetId, assetType);
                        counters.increaseTotalDuration(eventData.getType(), assetId, assetType, eventDuration);
                        reportEntry.qosData = currentItem.qosData;
                        eventData.setPlayhead(_context._offset.get(assetId));
                        eventData.setDuration(eventData.getDuration() + eventDuration);
                        eventData.setTotalCount(counters.getTotalCount(eventData.getType(), assetId, assetType));
                        eventData.setTotalDuration(counters.getTotalDuration(eventData.getType(), assetId, assetType));
                        eventData.setTs(currentItem.timestamp.getTime());
                        break;
                    }
                }

                if (!isAlreadyAdded) {
                    Logger.debug(this, "#createReportForQuantum() - Adding event to report: " + currentItem.eventType);
                    String assetId = currentItem.assetData.getAdData() != null ?
                            currentItem.assetData.getAdData().getAdId() : currentItem.assetData.getVideoId();

                    // Unmerged items take the current offset as playhead, although a start event
                    // is still reported at playhead 0.
                    currentItem.playhead = _context._offset.get(assetId);
                    report.addEntry(_buildReportEntryForItem(currentItem, eventDuration, trackingInterval));
                }
            }
        }

        report.discardPauseEvents();

        // Computed after all entries exist, this value replaces every entry's ts in the presence
        // step. _lastQuantTimeStamp advances even when the report is empty.
        Date quantTimeStamp = _computeQuantTimeStamp(startTime, endTime, trackingInterval);
        _addPresenceEventToReport(report, trackingInterval, quantTimeStamp);

        Logger.debug(this, "#createReportForQuantum() - Final report ----- START -----");
        ArrayList<ReportEntry> reportEntries = report.getReportEntries();
        for (ReportEntry reportEntry : reportEntries) {
            EventDao eventData = reportEntry.eventData;
            String assetId = reportEntry.assetData.getAdData() != null ? reportEntry.assetData.getAdData().getAdId() : reportEntry.assetData.getVideoId();
            Logger.debug(this, "#createReportForQuantum() - Final report [" + eventData.getPrevTs() + "/" + eventData.getTs() + "] : " +
                    eventData.getType() + " | " +
                    "type= " + reportEntry.assetData.getType() + ", " +
                    "" + "name=" + assetId + ", " +
                    "duration=" + eventData.getDuration() + ", " +
                    "playhead=" + eventData.getPlayhead());
        }
        Logger.debug(this, "#createReportForQuantum() - Final report ----- END -----");

        return report;
    }

    // Private methods.

    private ReportEntry _buildReportEntryForItem(TimelineItem timelineItem, Long eventDuration, Long trackingInterval) {
        Counters counters = _context._counters;
        String eventType = timelineItem.eventType;
        String assetId = timelineItem.getAssetId();
        String assetType = timelineItem.assetData.getType();
        // Start events always report playhead 0. Other events unbox the item's playhead, which
        // throws NullPointerException if it is null.
        long playhead = eventType.equals("start") ? 0L : timelineItem.playhead;

        // Counters are bumped before the totals are read, so totalCount and totalDuration already
        // include this entry; the first start of an asset reports totalCount 1.
        counters.incrementTotalCount(eventType, assetId, assetType);
        counters.increaseTotalDuration(eventType, assetId, assetType, eventDuration);

        EventDao eventData = new EventDao(trackingInterval);
        eventData.setType(eventType);
        eventData.setCount(timelineItem.getEventCount());
        eventData.setTotalCount(counters.getTotalCount(eventType, assetId, assetType));
        eventData.setDuration(eventDuration);
        eventData.setTotalDuration(counters.getTotalDuration(eventType, assetId, assetType));
        eventData.setPlayhead(playhead);
        eventData.setTs(timelineItem.timestamp.getTime());
        // prevTs is -1 when no earlier item of the same type is linked.
        Long prevTs = timelineItem.prevItemOfSameType != null ? timelineItem.prevItemOfSameType.timestamp.getTime() : -1L;
        eventData.setPrevTs(prevTs);
        return new ReportEntry(eventData, timelineItem.assetData, timelineItem.userData, timelineItem.streamData, timelineItem.qosData);
    }

    private void _addPresenceEventToReport(Report report, Long trackingInterval, Date quantTimeStamp) {
        // Don't add presence to empty reports.
        if (report.getReportEntries().isEmpty()) return;

        // Presence is reported against the main asset: the copy takes the main asset type and
        // drops ad data. getAssetId returns the video id for "active" items, so presence counters
        // stay keyed per video even during ads.
        AssetDao noAdInfoAssetData = new AssetDao(_context._assetData);
        noAdInfoAssetData.setType(_context._mainAssetType);
        noAdInfoAssetData.setAdData(null);
        TimelineItem presenceTimelineItem = new TimelineItem(noAdInfoAssetData, _context._userData, _context._streamData, _context._qosData,
                "active", _context._offset.get(_context._assetData.getVideoId()));
        // Linking to the stored presence item before replacing it gives each presence entry the
        // previous one's timestamp as prevTs; the first one gets -1.
        presenceTimelineItem.prevItemOfSameType = _context._history.getPreviousItemOfSameTypeWith(presenceTimelineItem);
        _context._history.updateWith(presenceTimelineItem);
        // The interval is in seconds, so an interval of 10 gives a presence duration of 10000 ms.
        report.addEntry(_buildReportEntryForItem(presenceTimelineItem, trackingInterval * 1000L, trackingInterval));

        // If the quantTimeStamp is given, then update all the event timestamps.
        if (quantTimeStamp != null) {
            for (ReportEntry reportEntry : report.getReportEntries()) {
                reportEntry.eventData.setTsAsDate(quantTimeStamp);
            }
        }
    }

    /**
     * Gives a negative span when endTime precedes startTime.
     */
    private Long _timeSpanMs(Date startTime, Date endTime) {
        return endTime.getTime() - startTime.getTime();
    }

    /**
     * With a 10 s interval, a window of 20000 to 30000 has midpoint 25000, which is floored to
     * 20000. A start of 0 uses endTime minus half an interval instead, so 0 to 10000 gives 5000,
     * floored to 0. A zero interval throws ArithmeticException at the division.
     */
    private Date _computeQuantTimeStamp(Date startTime, Date endTime, Long trackingInterval) {
        long trackingIntervalMs = trackingInterval * 1000L;
        long quantTimeStamp;

        if (startTime.getTime() == 0) {
            quantTimeStamp = endTime.getTime() - trackingIntervalMs / 2L;
        } else {
            // Each bound is halved before adding, so with two odd bounds the result is 1 ms below
            // the exact midpoint.
            quantTimeStamp = startTime.getTime() / 2L + endTime.getTime() / 2L;
        }

        quantTimeStamp = (quantTimeStamp / trackingIntervalMs) * trackingIntervalMs;

        // Avoid a duplicate timestamp.
        if (_lastQuantTimeStamp == quantTimeStamp) {
            // Only the value from the immediately previous call is compared; if it was also 20000,
            // this call returns 30000.
            quantTimeStamp += trackingIntervalMs;
        }
        _lastQuantTimeStamp = quantTimeStamp;

        return new Date(quantTimeStamp);
    }
}

package com.adobe.primetime.va.plugins.heartbeat.engine.context;

import com.adobe.primetime.core.Logger;
import com.adobe.primetime.va.plugins.heartbeat.engine.model.dao.QoSDao;

import java.util.ArrayList;
import java.util.Date;

/**
 * A timeline object holds a continuously updated list of
 * {@link TimelineItem TimelineItem} used to build the reported events.
 *
 *
 */
class Timeline {

    /**
     * Every access goes through synchronized methods. Callers get a copy of the list, but they
     * share the items themselves.
     */
    private final ArrayList<TimelineItem> _timeline;
    private final Context _context;
    /**
     * Unique constructor that creates an timeline helper specifically for
     * the provided context.
     *
     * @param context The context linked to this timeline instance helping it to provide counters
     */
    Timeline(Context context) {
        _timeline = new ArrayList<>();
        _context = context;
        Logger.enableLogging(this);
    }

    /**
     * Provides a copy list of items from the current timeline.
     * @return copy list of items from the current timeline.
     */
    public synchronized ArrayList<TimelineItem> getTimelineItems() {
        return new ArrayList<TimelineItem>(_timeline);
    }

    /**
     * Provides the last TimelineItem in the Timeline
     * @return the last TimeLineItem or null if the list is empty
     */
    public synchronized TimelineItem getLast() {
        if (_timeline.size() > 0) {
            return _timeline.get(_timeline.size()-1);
        }
        return null;
    }
    
    /**
     * Adds the specified {@code timelineItem}, and it also updates the duration value of the item before.
     *
     * @param timelineItem the item to add
     */
    public synchronized void addItem(TimelineItem timelineItem) {

        TimelineItem lastItem = getLast();

        // set the duration of the last item
        if (lastItem != null && !lastItem.eventType.equals("active")) { // the ACTIVE event duration is computed separately
            // A non-active item's duration becomes the gap to the next item. For example, play at
            // 10000 ms followed by an item at 12500 ms gives 2500. It is counted only now, once
            // known. Active items are skipped so that the sum set in addActiveItem is not
            // overwritten.
            lastItem.duration = _timeSpanMs(lastItem.timestamp, timelineItem.timestamp);
            _updateItemStats(lastItem);
        }

        Logger.debug(this,
                "#addItem() >  | " + timelineItem.assetData.getType() +
                        " | " + timelineItem.eventType +
                        " | " + timelineItem.playhead +
                        " | " + (timelineItem.prevItemOfSameType != null ? timelineItem.prevItemOfSameType.timestamp.getTime() : "-1") +
                        " | " + timelineItem.timestamp.getTime() );

        // add the new item
        _timeline.add(timelineItem);

    }

    /**
     * Adds the specified ACTIVE event TimelineItem, but before, calculates its total duration based on the
     * duration of the items between this and the last ACTIVE event if any.
     *
     * In case the last item before ACTIVE is a 'play', a 'buffer' or a non-ad 'start', a clone of it
     * is also added after the ACTIVE item, starting at the ACTIVE item's timestamp and playhead.
     *
     * @param activeItem the item to add representing an ACTIVE event
     */
    public synchronized void addActiveItem(TimelineItem activeItem) {

        // Read before adding, so this is the item just before the active one. addItem then sets
        // that item's duration, which the sum below needs.
        TimelineItem lastItem = getLast();
        addItem(activeItem);

        activeItem.duration = 0L;

        // Compute ACTIVE event duration based on last items on timeline ignoring
        // last added item since it is the ACTIVE & has the right/last playhead value
        for (int i = _timeline.size()-2; i >=0; i--) {
            // Sums the items back to the previous active item. For example, play 2500 plus buffer
            // 500 gives 3000.
            TimelineItem currentItem = _timeline.get(i);
            if (currentItem.eventType.equals("active")) {
                break;
            }
            // add current item duration
            activeItem.duration += currentItem.duration;
        }

        _updateItemStats(activeItem);

        // if the last item's type was: buffer, playing or start event,
        // then a pseudo entry is constructed and added after the active event
        // so that the ongoing state continues in the next quantum

        if (activeItem.eventType.equals("active") && lastItem != null && _shouldBeCloned(lastItem)) {
            // The clone is stamped with the active item's time and playhead and has zero duration,
            // so its duration is measured from the active moment when the next item arrives.
            // Adding it leaves the active item's sum untouched.
            TimelineItem pseudoItem =TimelineItem.clone(lastItem);
            pseudoItem.prevItemOfSameType = lastItem;
            pseudoItem.timestamp = activeItem.timestamp;
            pseudoItem.playhead = activeItem.playhead;
            pseudoItem.qosData = new QoSDao(activeItem.qosData);
            pseudoItem.duration = 0L;
            
            addItem(pseudoItem);
        }
    }

    /**
     * A helper method to decide if a new TimelineItem has the right type to be cloned or not based on the asset type
     * and the event type.
     *
     * @param item The TimelineItem for which is made a decision to be cloned or not
     *
     * @return true to allow cloning the item, false otherwise
     */
    private static Boolean _shouldBeCloned(TimelineItem item) {

        String eventType = item.eventType;
        String assetType = item.assetData.getType();

        return eventType.equals("play") ||
                eventType.equals("buffer") ||
                (eventType.equals("start") && !assetType.equals("ad")); // clone 'start' only for non-ad asset types
    }

    /**
     * A helper for the duration calculation.
     *
     * @param startTime A start moment of time
     * @param endTime The ending moment of time
     *
     * @return The difference in milliseconds {@code endTime} - {@code startTime}
     */
    private static Long _timeSpanMs (Date startTime, Date endTime) {

        // The result is negative when endTime is earlier than startTime.
        return endTime.getTime() - startTime.getTime();
    }

    /**
     * This method updates the counters for the given item
     * @param timelineItem the newly added item to the timeline
     */
    private void _updateItemStats(TimelineItem timelineItem) {

        Counters counters = _context._counters;

        counters.incrementTotalCount(timelineItem);
        counters.increaseTotalDuration(timelineItem);
    }
}

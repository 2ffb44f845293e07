/*
 * Models one tracked event in the "event" realm. Each setter stores its value in a private field
 * and mirrors it through setField under a fixed key, so the getters and the recorded fields stay
 * in step. Setting ts also derives ts_as_date, which is the timestamp rounded down to a multiple
 * of the tracking interval and split into UTC parts by DateDao. The constructor gives every field
 * a default, so no getter returns null right after construction.
 */
package com.adobe.primetime.va.plugins.heartbeat.engine.model.dao;

import java.util.Date;

public class EventDao extends Dao {

    /**
     * These are the values meant for setType; the class itself does not check that a given type is
     * one of them.
     */
    public static final String EVENT_TYPE_LOAD = "load";
    public static final String EVENT_TYPE_UNLOAD = "unload";
    public static final String EVENT_TYPE_START = "start";
    public static final String EVENT_TYPE_CHAPTER_START = "chapter_start";
    public static final String EVENT_TYPE_CHAPTER_COMPLETE = "chapter_complete";
    public static final String EVENT_TYPE_PLAY = "play";
    public static final String EVENT_TYPE_PAUSE = "pause";
    public static final String EVENT_TYPE_BUFFER = "buffer";
    public static final String EVENT_TYPE_BITRATE_CHANGE = "bitrate_change";
    public static final String EVENT_TYPE_ERROR = "error";
    public static final String EVENT_TYPE_ACTIVE = "active";
    public static final String EVENT_TYPE_COMPLETE = "complete";

    /**
     * trackingInterval is in seconds and must not be zero, because _updateTsAsDate divides by it
     * times 1000. It is assigned before setTs runs below, since setTs needs it.
     */
    public EventDao(long trackingInterval) {
        super(REALM);
        _trackingInterval = trackingInterval;

        setType("");
        setCount(0);
        setTotalCount(0);
        setDuration(0);
        setTotalDuration(0);
        setPlayhead(0);
        setId("");
        setSource("");
        // prev_ts starts at -1 rather than 0, while ts starts at the current time in milliseconds
        // since the epoch.
        setPrevTs(-1);
        // Called last so that the derived ts_as_date is built from the current time.
        setTs(new Date().getTime());
    }

    /**
     * Type of event
     */
    public String getType() {
        return _type;
    }
    public void setType(String type) {
        _type = type;
        setField("type", type, null);
    }

    /**
     * Number of occurrences of the event.
     */
    public long getCount() {
        return _count;
    }
    public void setCount(long count) {
        _count = count;
        setField("count", count, null);
    }

    /**
     * Total number of occurrences of the event.
     */
    public long getTotalCount() {
        return _totalCount;
    }
    public void setTotalCount(long totalCount) {
        _totalCount = totalCount;
        setField("total_count", totalCount, null);
    }

    /**
     * The observed duration of this event.
     */
    public long getDuration() {
        return _duration;
    }
    public void setDuration(long duration) {
        _duration = duration;
        setField("duration", duration, null);
    }

    /**
     * The observed total duration of this event.
     */
    public long getTotalDuration() {
        return _totalDuration;
    }
    public void setTotalDuration(long totalDuration) {
        _totalDuration = totalDuration;
        setField("total_duration", totalDuration, null);
    }

    /**
     * The playhead when the event occurred.
     */
    public double getPlayhead() {
        return _playhead;
    }
    public void setPlayhead(double playhead) {
        _playhead = playhead;
        setField("playhead", playhead, null);
    }

    /**
     * The id associated with the event.
     */
    public String getId() {
        return _id;
    }
    public void setId(String id) {
        _id = id;
        setField("id", id, null);
    }

    /**
     * The source string associated with the event.
     */
    public String getSource() {
        return _source;
    }
    public void setSource(String source) {
        _source = source;
        setField("source", source, null);
    }

    /**
     * The timestamp of the previous event.
     */
    public long getPrevTs() {
        return _prevTs;
    }

    public void setPrevTs(long prevTs) {
        _prevTs = prevTs;
        setField("prev_ts", prevTs, null);
    }

    /**
     * The timestamp of the event.
     */
    public long getTs() {
        return _ts;
    }

    /**
     * Each call also recomputes ts_as_date, so the rounded date always follows the latest ts
     * passed here.
     */
    public void setTs(long ts) {
        _ts = ts;
        setField("ts", _ts, null);

        _updateTsAsDate();
    }

    /**
     * Returns a new Date, so changing the result does not alter the stored value.
     */
    public Date getTsAsDate() {
        return new Date(_tsAsDate.getTime());
    }
    /**
     * Unlike setTs, this stores a copy of the date exactly as given, without rounding, and leaves
     * ts unchanged, so the two can disagree until the next setTs; a null argument throws a
     * NullPointerException.
     */
    public void setTsAsDate(Date tsAsDate) {
        _tsAsDate = new Date(tsAsDate.getTime());

        DateDao dateDao = new DateDao(REALM, _tsAsDate);
        setField("ts_as_date", dateDao, null);
    }

    // Truncates the timestamp to a multiple of the tracking interval (seconds).
    private void _updateTsAsDate() {
        long trackingInterval = _trackingInterval * 1000;
        // Long division drops the remainder. With an interval of 10, ts 1,234,567 gives 1,234,567
        // / 10,000 = 123, and 123 * 10,000 = 1,230,000. For a negative ts the result moves toward
        // zero.
        long tsAsDate = _ts / trackingInterval * trackingInterval;

        _tsAsDate = new Date(tsAsDate);

        DateDao dateDao = new DateDao(REALM, _tsAsDate);
        // The ts_as_date field holds a nested DateDao in the same realm, not a raw number.
        setField("ts_as_date", dateDao, null);
    }

    private final long _trackingInterval;
    private String _type;
    private long _count;
    private long _totalCount;
    private long _duration;
    private long _totalDuration;
    private double _playhead;
    private String _id;
    private String _source;
    private long _prevTs;
    private long _ts;
    private Date _tsAsDate;

    private static final String REALM = "event";
}

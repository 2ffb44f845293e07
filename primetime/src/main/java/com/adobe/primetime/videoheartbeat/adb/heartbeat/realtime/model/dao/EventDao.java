/*
 * Holds the data for one tracked event: its type, counts, durations, playhead, id, source and the
 * current and previous timestamps. Each setter stores its value in a private field and also
 * records it with setField under a snake_case key, so the two always match. The constructor runs
 * every setter to give each key a default. Each time setTs runs, it also rebuilds a DateDao for
 * the timestamp rounded down to the tracking interval and records it under ts_as_date. setTsAsDate
 * records an exact date instead, until the next setTs replaces it.
 */
package com.adobe.primetime.videoheartbeat.adb.heartbeat.realtime.model.dao;

import java.util.Date;

public class EventDao extends Dao
{
    /* Public Constants */
    public static final String EVENT_TYPE_LOAD = "load";
    public static final String EVENT_TYPE_UNLOAD = "unload";
    public static final String EVENT_TYPE_START = "start";
    public static final String EVENT_TYPE_PLAY = "play";
    public static final String EVENT_TYPE_PAUSE = "pause";
    public static final String EVENT_TYPE_BUFFER = "buffer";
    public static final String EVENT_TYPE_BITRATE_CHANGE = "bitrate_change";
    public static final String EVENT_TYPE_ERROR = "error";
    public static final String EVENT_TYPE_ACTIVE = "active";
    public static final String EVENT_TYPE_COMPLETE = "complete";

    /* Private Constants */
    private static final String REALM = "event";

    // ========================================================================
    // PRIVATE PROPERTIES
    // ========================================================================
    private long _trackingInterval;
    private String _type;
    private long _count;
    private long _totalCount;
    private long _duration;
    private long _totalDuration;
    private long _playhead;
    private String _id;
    private String _source;
    private long _prevTs;
    private long _ts;
    /**
     * No getter exposes this field; it only backs the ts_as_date entry.
     */
    private Date _tsAsDate;

    // ========================================================================
    // PUBLIC METHODS
    // ========================================================================

    // --------------------------------------------------------------------------------------------
    // CONSTRUCTOR
    // --------------------------------------------------------------------------------------------

    public EventDao(long trackingInterval)
    {
        super(REALM);

        /* Private Members */
        this._trackingInterval = trackingInterval;
        // Calling each setter, rather than assigning the fields directly, makes every key get a
        // recorded field from the start.
        setType("");
        setCount(0);
        setTotalCount(0);
        setDuration(0);
        setTotalDuration(0);
        setPlayhead(0);
        setId("");
        setSource("");
        // The previous timestamp starts at -1 rather than 0, while the current one below is taken
        // from the clock.
        setPrevTs(-1);
        // The timestamp is in milliseconds since the epoch. A tracking interval of 0 makes
        // intervalMs zero, and the rounding division then throws ArithmeticException here.
        setTs(new Date().getTime());
    }

    // --------------------------------------------------------------------------------------------
    // GETTERS
    // --------------------------------------------------------------------------------------------

    public String getType()
    {
        // This returns the type last set, which may be any string and not only one of the
        // constants above.
        return _type;
    }

    public long getCount()
    {
        return _count;
    }

    public long getTotalCount()
    {
        return _totalCount;
    }

    public long getDuration()
    {
        return _duration;
    }

    public long getTotalDuration()
    {
        return _totalDuration;
    }

    public long getPlayhead()
    {
        return _playhead;
    }

    public String getId()
    {
        return _id;
    }

    public String getSource()
    {
        return _source;
    }

    public long getPrevTs()
    {
        return _prevTs;
    }

    public long getTs()
    {
        return _ts;
    }

    // --------------------------------------------------------------------------------------------
    // SETTERS
    // --------------------------------------------------------------------------------------------

    public void setType(String type)
    {
        this._type = type;
        setField("type", type, null);
    }

    public void setCount(long count)
    {
        this._count = count;
        setField("count", count, null);
    }

    public void setTotalCount(long totalCount)
    {
        this._totalCount = totalCount;
        setField("total_count", totalCount, null);
    }

    public void setDuration(long duration)
    {
        this._duration = duration;
        setField("duration", duration, null);
    }

    public void setTotalDuration(long totalDuration)
    {
        this._totalDuration = totalDuration;
        setField("total_duration", totalDuration, null);
    }

    public void setPlayhead(long playhead)
    {
        this._playhead = playhead;
        setField("playhead", playhead, null);
    }

    public void setId(String id)
    {
        this._id = id;
        setField("id", id, null);
    }

    public void setSource(String source)
    {
        this._source = source;
        setField("source", source, null);
    }

    public void setPrevTs(long prevTs)
    {
        this._prevTs = prevTs;
        setField("prev_ts", prevTs, null);
    }

    /**
     * Each call also rebuilds ts_as_date, which replaces any exact date set earlier through
     * setTsAsDate.
     */
    public void setTs(long ts)
    {
        this._ts = ts;
        setField("ts", ts, null);
        _updateTsAsDate();
    }

    public void setTsAsDate(Date date)
    {
        // The date is copied, so later changes to the caller's Date do not reach this object; a
        // null date throws NullPointerException.
        this._tsAsDate = new Date(date.getTime());
        // No rounding is applied here, and _ts stays as it is, so ts and ts_as_date can then refer
        // to different instants.
        DateDao tsAsDateDao = new DateDao(REALM, this._tsAsDate);
        setField("ts_as_date", tsAsDateDao, null);
    }

    // --------------------------------------------------------------------------------------------
    // HELPERS
    // --------------------------------------------------------------------------------------------

    private void _updateTsAsDate()
    {
        /* Update time stamp as date, truncated to the tracking interval */
        long intervalMs = this._trackingInterval * 1000;
        long timeStamp = this._ts;
        // Integer division drops the remainder. With ts 1234567 and intervalMs 10000, this gives
        // 123 times 10000, which is 1230000, the start of that interval.
        timeStamp = (timeStamp / intervalMs) * intervalMs;
        this._tsAsDate = new Date(timeStamp);
        DateDao tsAsDateDao = new DateDao(REALM, this._tsAsDate);
        // A new DateDao is built on every call, so the recorded date always matches the latest
        // rounded timestamp.
        setField("ts_as_date", tsAsDateDao, null);
    }
}

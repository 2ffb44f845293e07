/*
 * Splits a Date into calendar fields for UTC: year, month, day, hour, minute and second. Each
 * value is kept in a private long and is also recorded with setField under a plain name, with a
 * SHORT hint. All of this work happens in the constructor, so the getters return values that stay
 * fixed for the object's lifetime.
 */
package com.adobe.primetime.videoheartbeat.adb.heartbeat.realtime.model.dao;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * The realm is given by the caller, so the same breakdown can sit under whatever realm its owner
 * uses.
 */
public class DateDao extends Dao
{
    // ========================================================================
    // PRIVATE PROPERTIES
    // ========================================================================
    private long _year;
    private long _month;
    private long _day;
    private long _hour;
    private long _minute;
    private long _second;

    // ========================================================================
    // PUBLIC METHODS
    // ========================================================================

    // --------------------------------------------------------------------------------------------
    // CONSTRUCTOR
    // --------------------------------------------------------------------------------------------

    public DateDao(String realm, Date date)
    {
        super(realm);

        Calendar calendar;

        /* Set UTC calendar for date/time usage */
        calendar = Calendar.getInstance();
        // Setting UTC before reading any field makes the result the same on every device; with the
        // default zone, the same instant could give a different hour or day.
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The date must not be null, because Calendar.setTime reads its time and would throw
        // NullPointerException.
        calendar.setTime(date);
        _year = calendar.get(Calendar.YEAR);
        setField("year", _year, Dao.Hint.SHORT);
        // Calendar.MONTH counts from zero, so adding 1 gives 1 for January through 12 for
        // December.
        _month = calendar.get(Calendar.MONTH) + 1;
        setField("month", _month, Dao.Hint.SHORT);
        _day = calendar.get(Calendar.DAY_OF_MONTH);
        setField("day", _day, Dao.Hint.SHORT);
        // HOUR_OF_DAY runs from 0 to 23, so 3 pm is stored as 15 and not as 3.
        _hour = calendar.get(Calendar.HOUR_OF_DAY);
        setField("hour", _hour, Dao.Hint.SHORT);
        _minute = calendar.get(Calendar.MINUTE);
        setField("minute", _minute, Dao.Hint.SHORT);
        // Milliseconds are dropped, so two dates within the same second give equal fields.
        _second = calendar.get(Calendar.SECOND);
        setField("second", _second, Dao.Hint.SHORT);
    }

    // --------------------------------------------------------------------------------------------
    // GETTERS
    // --------------------------------------------------------------------------------------------

    public long getYear()
    {
        // None of these fields has a setter, so each getter returns the value set in the
        // constructor.
        return _year;
    }

    public long getMonth()
    {
        return _month;
    }

    public long getDay()
    {
        return _day;
    }

    public long getHour()
    {
        return _hour;
    }

    public long getMinute()
    {
        return _minute;
    }

    public long getSecond()
    {
        return _second;
    }
}

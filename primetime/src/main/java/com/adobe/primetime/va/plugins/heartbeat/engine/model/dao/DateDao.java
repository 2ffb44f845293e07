/*
 * Breaks a Date into UTC calendar parts and records each one as a short-hinted field in the given
 * realm, also keeping them for the getters. The parts are fixed at construction, since there are
 * no setters.
 */
package com.adobe.primetime.va.plugins.heartbeat.engine.model.dao;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

class DateDao extends Dao {

    public DateDao(String realm, Date date) {
        super(realm);

        Calendar calendar = Calendar.getInstance();
        // The time zone is set before setTime, so the parts do not depend on the device zone;
        // midnight UTC on the first of a month stays day 1 instead of becoming the previous
        // evening in a western zone.
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        // A null date makes this call throw a NullPointerException.
        calendar.setTime(date);

        _year = calendar.get(Calendar.YEAR);
        setField("year", _year, Hint.SHORT);

        // Calendar.MONTH is zero-based, so one is added, giving 1 for January through 12 for
        // December.
        _month = calendar.get(Calendar.MONTH) + 1;
        setField("month", _month, Hint.SHORT);

        _day = calendar.get(Calendar.DAY_OF_MONTH);
        setField("day", _day, Hint.SHORT);

        // HOUR_OF_DAY runs from 0 to 23, not on a 12-hour clock.
        _hour = calendar.get(Calendar.HOUR_OF_DAY);
        setField("hour", _hour, Hint.SHORT);

        _minute = calendar.get(Calendar.MINUTE);
        setField("minute", _minute, Hint.SHORT);

        _second = calendar.get(Calendar.SECOND);
        setField("second", _second, Hint.SHORT);
    }
    
    public long getYear() {
        return _year;
    }

    public long getMonth() {
        return _month;
    }

    public long getDay() {
        return _day;
    }

    public long getHour() {
        return _hour;
    }

    public long getMinute() {
        return _minute;
    }

    public long getSecond() {
        return _second;
    }

    private final long _year;
    private final long _month;
    private final long _day;
    private final long _hour;
    private final long _minute;
    private final long _second;
}

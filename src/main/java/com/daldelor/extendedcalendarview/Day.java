package com.daldelor.extendedcalendarview;

import android.text.format.Time;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * One day cell of the calendar: its date and the events whose start_day..end_day cover it. The
 * day is pinned to local noon, and its Julian day is computed as the event rows' start_day is,
 * with Time.getJulianDay and the default time zone's offset at that instant.
 */
public class Day {

    private final int day;
    private final int month;
    private final int year;
    private final long millis;
    private final int julianDay;
    private final List<Event> events = new ArrayList<Event>();

    /**
     * month is 0-based, as Calendar.MONTH.
     */
    public Day(int day, int month, int year) {
        this.day = day;
        this.month = month;
        this.year = year;
        Calendar cal = Calendar.getInstance();
        // clear() drops the current time's fields, so millis holds no leftover minutes, seconds or
        // milliseconds.
        cal.clear();
        // Noon is far from midnight, so a daylight-saving shift of an hour cannot move this
        // instant onto another calendar day.
        cal.set(year, month, day, 12, 0, 0);
        millis = cal.getTimeInMillis();
        // The offset is read at this very instant, so daylight saving is included, and converted
        // to seconds for getJulianDay.
        julianDay = Time.getJulianDay(millis,
                TimeUnit.MILLISECONDS.toSeconds(TimeZone.getDefault().getOffset(millis)));
    }

    public int getDay() {
        return day;
    }

    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }

    public int getJulianDay() {
        return julianDay;
    }

    /**
     * Local noon of this day.
     */
    public Date getDate() {
        return new Date(millis);
    }

    /**
     * The live list, filled by addEvent while the calendar is rebuilt.
     */
    public List<Event> getEvents() {
        return events;
    }

    void addEvent(Event event) {
        events.add(event);
    }
}

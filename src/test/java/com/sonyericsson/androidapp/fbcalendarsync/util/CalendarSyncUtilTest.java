/*
 * Checks CalendarSyncUtil's parsing of Graph ISO times into epoch milliseconds and of birthday
 * strings into Time values, with and without a year.
 */
package com.sonyericsson.androidapp.fbcalendarsync.util;

import static org.junit.Assert.assertEquals;

import android.text.format.Time;

import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalendarSyncUtilTest {

    @Test
    public void convertIsoTimeToLongReadsTimesWithAndWithoutAnOffset() throws Exception {
        // 19:00 at -0700 is 02:00 UTC the next day, 1335924000000 ms; without an offset the time
        // is read in the default zone, matching a local GregorianCalendar, whose month 4 is May.
        assertEquals(1335924000000L, CalendarSyncUtil.convertIsoTimeToLong(
                "2012-05-01T19:00:00-0700", CalendarSyncUtil.getCalendarInstance()));
        assertEquals(new GregorianCalendar(2012, 4, 1, 19, 0, 0).getTimeInMillis(),
                CalendarSyncUtil.convertIsoTimeToLong("2012-05-01T19:00:00",
                        CalendarSyncUtil.getCalendarInstance()));
    }

    @Test
    public void getTimeReadsBothBirthdayForms() {
        Time withYear = CalendarSyncUtil.getTime("03/15/1985",
                CalendarSyncUtil.getShortDateFormat(), CalendarSyncUtil.getSimpleDateFormat());
        assertEquals(1985, withYear.year);
        assertEquals(2, withYear.month);
        assertEquals(15, withYear.monthDay);
        Time withoutYear = CalendarSyncUtil.getTime("12/25",
                CalendarSyncUtil.getShortDateFormat(), CalendarSyncUtil.getSimpleDateFormat());
        // Months are zero-based; a birthday without a year comes back in 1970 and in UTC.
        assertEquals(1970, withoutYear.year);
        assertEquals(11, withoutYear.month);
        assertEquals(25, withoutYear.monthDay);
        assertEquals("UTC", withoutYear.timezone);
    }
}

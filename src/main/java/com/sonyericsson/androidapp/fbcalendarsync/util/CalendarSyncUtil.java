/*
 * Static calendar helpers that pin date handling to UTC and read or write the system sync state.
 * The two format factories build the parsers that getTime expects: the US short form is tried
 * first, then a yearless month/day form. convertIsoTimeToLong turns event times with or without a
 * zone offset into epoch milliseconds. isSyncEnabled reads the master and per-authority sync
 * switches on each call, and makeProviderSyncable writes them through the wrapper.
 */
package com.sonyericsson.androidapp.fbcalendarsync.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.text.format.Time;
import android.util.Log;

import com.sonyericsson.androidapp.fbcalendarsync.R;
import com.sonyericsson.androidapp.fbcalendarsync.wrapper.ContentResolverWrapper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Util class which is used to fetch some calendar based utility methods.
 */

public class CalendarSyncUtil {

    /**
     * Shared by the formatters and by getTime so that a parsed date lands on midnight UTC and
     * reads back as the same calendar day on any device zone.
     */
    private static final TimeZone TIMEZONE_UTC = TimeZone.getTimeZone("UTC");

    private static final String FILE_TAG = "CalendarSyncUtil";

    /**
     * Get an instance of the Calendar class configured with the default time zone.
     *
     * @return An instance of the Calendar class configured with the default time zone.
     */
    public static Calendar getCalendarInstance() {
        // Uses the device's default zone and locale; getTime switches its copy to UTC after
        // setting the instant.
        return Calendar.getInstance();
    }

    /**
     * Utility function for getting the short date format.
     *
     * @return An instance of dateFormat.
     */
    public static DateFormat getShortDateFormat() {
        // Locale.US fixes the short pattern so birthday parsing does not change with the device
        // language.
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US);
        dateFormat.setTimeZone(TIMEZONE_UTC);
        return dateFormat;
    }

    /**
     * Utility function for getting the simple date format.
     *
     * @return An instance of dateFormat.
     */
    public static DateFormat getSimpleDateFormat() {
        // The pattern has no year, so the parsed year defaults to 1970: "03/15" becomes 15 March
        // 1970, 00:00 UTC.
        DateFormat dateFormat = new SimpleDateFormat("MM/dd");
        dateFormat.setTimeZone(TIMEZONE_UTC);
        return dateFormat;
    }

    /**
     * Convert the Iso 8601 event time in string to long.
     *
     * @param time The event time in Iso 8601 string.
     * @param calendar A Calendar instance.
     * @return The long value of the event time.
     *
     * @throws ParseException Exception throws when parsing the string time.
     *
     */
    public static long convertIsoTimeToLong(final String time, final Calendar calendar)
            throws ParseException {
        Date date;
        DateFormat dateFormat;
        boolean exception = false;

        // The first pattern needs a numeric offset such as "2012-05-01T19:00:00-0700"; a string
        // without an offset fails here and falls to the second pattern.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        date = new Date();
        try {
            date = dateFormat.parse(time);
        } catch (ParseException pe) {
            exception = true;
        }

        // The zone-less pattern reads the time in the default zone, and if this parse also fails
        // its ParseException goes to the caller.
        if (date == null || exception) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            date = dateFormat.parse(time);
        }

        if (date != null) {
            // Mutates the caller's Calendar, which then holds the parsed instant that is returned
            // in milliseconds.
            calendar.setTime(date);
        }

        return calendar.getTime().getTime();
    }

    /**
     * Check to see whether the user has enabled calendar/contacts sync.
     *
     * @param context The Context object.
     * @param authority The authority of the sync adapter.
     *
     * @return boolean value to indicate whether the user has enabled the calendar/contacts sync.
     */
    public static boolean isSyncEnabled(final Context context, final String authority) {
        final AccountManager accountManager = AccountManager.get(context);
        final Account[] accounts = accountManager.getAccountsByType(
                context.getResources().getString(R.string.cal_fbi_semc_fb_account_type_txt));
        // No account of the type, an empty array, gives false.
        if (accounts.length > 0) {
            // Only the first account is checked.
            final Account account = accounts[0];
            if (account != null) {
                // When master sync is off, the per-authority flag is not consulted and the result
                // is false.
                boolean isMasterSyncOn = ContentResolver.getMasterSyncAutomatically();
                if (isMasterSyncOn) {
                    return ContentResolver.getSyncAutomatically(account, authority);
                }
            }
        }
        return false;
    }

    /**
     * Get a Time entry for an event from the birthday string.
     * @param startDateStr The birthday string.
     * @param shortFormat Short form date format.
     * @param simpleFormat Simple date format.
     *
     * @return The Time entry for the event.
     */
    public static Time getTime(final String startDateStr,
            final DateFormat shortFormat, final DateFormat simpleFormat) {
        // If neither format parses, these zeros stay and a Time is still built from them; only a
        // null string returns null.
        Date startDate = null;
        int day = 0;
        int month = 0;
        int year = 0;

        if (startDateStr != null) {
            try {
                // On a short-form failure the month/day form is tried before the failure is
                // logged.
                startDate = shortFormat.parse(startDateStr);
            } catch (ParseException pe) {
                try {
                    startDate = simpleFormat.parse(startDateStr);
                } catch (ParseException e) {
                    Log.w(Config.TAG, FILE_TAG + " : " + pe.toString(), pe);
                }
                Log.w(Config.TAG, FILE_TAG + " : " + pe.getMessage(), pe);
            }

            if (startDate != null) {
                final Calendar cal = CalendarSyncUtil.getCalendarInstance();
                cal.setTime(startDate);
                // Switching the zone after setTime keeps the instant and recomputes the fields in
                // UTC, for example 15 March 1970 00:00 UTC gives day 15, month 2 (zero-based) and
                // year 1970.
                cal.setTimeZone(TIMEZONE_UTC);

                day = cal.get(Calendar.DAY_OF_MONTH);
                month = cal.get(Calendar.MONTH);
                year = cal.get(Calendar.YEAR);
            }

            Time time = new Time();
            time.timezone = "UTC";
            time.isDst = 0;
            // Time.set takes day, month, year in that order, and its month is zero-based like
            // Calendar.MONTH, so the values pass straight through.
            time.set(day, month, year);
            // Normalizing with isDst already set to 0 fills in the derived weekday and year-day
            // fields for the UTC date.
            time.normalize(false);
            return time;
        }
        return null;
    }

    /**
     * Set provider able to sync.
     *
     * @param account The account to register
     * @param authority The authority
     * @param syncEnabled Whether the provider is synced automatically
     * @param contentResolverWrapper The content resolver wrapper
     */
    public static void makeProviderSyncable(
            final Account account, final String authority, final boolean syncEnabled,
            final ContentResolverWrapper contentResolverWrapper) {
        if (Config.DEBUG) {
            Log.d(Config.TAG, FILE_TAG + " : Making the provider syncable : "
                    + account + ", " + authority);
        }
        // First marks the provider syncable, with 1 meaning yes, then sets automatic sync to the
        // caller's choice.
        contentResolverWrapper.setIsSyncable(account, authority, 1);
        contentResolverWrapper.setSyncAutomatically(account, authority, syncEnabled);
    }
}

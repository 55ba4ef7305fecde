/*
 * Stand-in for Android's calendar provider (com.android.calendar), which Robolectric lacks: the
 * calendars and events tables with only the columns the app writes, calendars/# and events/#.
 * An events query also sees its calendar's account_name and account_type, and deleting a
 * calendar deletes its events.
 */
package stubs;

import android.net.Uri;

public class CalendarProvider extends SQLiteProvider {

    @Override
    String[] schema() {
        return new String[] {
            "CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                    + " account_type TEXT, name TEXT, calendar_displayName TEXT, visible INTEGER,"
                    + " sync_events INTEGER, calendar_color INTEGER,"
                    + " calendar_access_level INTEGER, ownerAccount TEXT)",
            "CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, _sync_id TEXT,"
                    + " calendar_id INTEGER, title TEXT, description TEXT, eventLocation TEXT,"
                    + " dtstart INTEGER, dtend INTEGER, eventTimezone TEXT, allDay INTEGER,"
                    + " rrule TEXT, duration TEXT, accessLevel INTEGER)",
            "CREATE VIEW events_view AS SELECT events.*, account_name, account_type FROM events"
                    + " JOIN calendars ON calendar_id = calendars._id"
        };
    }

    @Override
    String readTable(Uri uri) {
        return uri.getPathSegments().get(0).equals("events") ? "events_view" : "calendars";
    }

    @Override
    String[] cascade() {
        return new String[] {"calendars", "events", "calendar_id"};
    }
}

/*
 * Runs calendar and contacts syncs through the host and checks the rows and sync settings they
 * leave. With true, mHost.sync runs the initialize path, which marks the authority syncable and
 * sets automatic sync from the app setting; with false it syncs the loaded Graph data, and later
 * loads show updates and deletions.
 */
package com.sonyericsson.androidapp.fbcalendarsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.CalendarContract;

import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.SyncHost;

/** The sync jobs, started through the services' binders as the sync framework starts them. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest extends HostedTestBase {

    @Test
    public void calendarSyncWritesPagedEventsAndBirthdaysThenUpdatesAndDeletes() throws Exception {
        // 130 events, one not-replied invitation and two friend birthdays give the 133 rows
        // checked below.
        JSONArray events = new JSONArray();
        for (int i = 0; i < 130; i++) {
            events.put(event("e" + i, "Event " + i, i));
        }
        mHost.graph.load(graphData(events,
                new JSONArray().put(event("n1", "Invitation", 500)),
                new JSONArray().put(friend("f1", "Ann", "03/15/1985", null))
                        .put(friend("f2", "Bo", "12/25", null))));
        // Automatic sync is on before the sync; afterwards a periodic sync of 21600 seconds, six
        // hours, is in place.
        ContentResolver.setSyncAutomatically(mHost.account, SyncHost.CALENDAR, true);
        mHost.sync(SyncHost.CALENDAR, false);

        try (Cursor calendars = mHost.resolver.query(CalendarContract.Calendars.CONTENT_URI,
                new String[] {"account_name", "calendar_displayName"}, null, null, null)) {
            assertEquals(1, calendars.getCount());
            calendars.moveToFirst();
            assertEquals(".", calendars.getString(0));
            assertEquals("Facebook", calendars.getString(1));
        }
        Map<String, String[]> first = events();
        assertEquals(133, first.size());
        assertEquals("Event 0", first.get("e0")[1]);
        assertEquals("Invitation", first.get("n1")[1]);
        assertEquals("Birthday: Ann", first.get("f1")[1]);
        // 479692800000 ms is 5552 days of 86400000 ms, midnight UTC of f1's birthday; f2's
        // birthday, with no year, becomes an all-day event that repeats yearly.
        assertEquals("479692800000", first.get("f1")[2]);
        assertEquals("1", first.get("f2")[3]);
        assertEquals("FREQ=YEARLY;WKST=MO", first.get("f2")[4]);
        assertEquals(21600, ContentResolver.getPeriodicSyncs(mHost.account, SyncHost.CALENDAR)
                .get(0).period);

        // Only e0, renamed, and f2 remain in this load, so all other rows are deleted.
        mHost.graph.load(graphData(new JSONArray().put(event("e0", "Renamed", 0)),
                new JSONArray(), new JSONArray().put(friend("f2", "Bo", "12/25", null))));
        mHost.sync(SyncHost.CALENDAR, false);
        Map<String, String[]> second = events();
        assertEquals(2, second.size());
        // Unchanged _id values show e0 and f2 were updated in their rows, not deleted and inserted
        // again.
        assertEquals(first.get("e0")[0], second.get("e0")[0]);
        assertEquals("Renamed", second.get("e0")[1]);
        assertEquals(first.get("f2")[0], second.get("f2")[0]);

        // An event time that cannot be read ends paging; rows of what was not read stay.
        JSONObject allDay = new JSONObject().put("id", "d1").put("name", "Fair")
                .put("start_time", "2027-02-01");
        mHost.graph.load(graphData(new JSONArray().put(event("e0", "Renamed", 0)).put(allDay),
                new JSONArray(), new JSONArray().put(friend("f2", "Bo", "12/25", null))));
        mHost.sync(SyncHost.CALENDAR, false);
        assertEquals(first.get("e0")[0], events().get("e0")[0]);
    }

    @Test
    public void calendarInitializeFollowsTheFBCalendarSetting() throws Exception {
        mHost.setAppSetting("FBCalendar", 0);
        mHost.sync(SyncHost.CALENDAR, true);
        // With FBCalendar at 0 the authority is still syncable but gets no automatic sync and no
        // events.
        assertEquals(1, ContentResolver.getIsSyncable(mHost.account, SyncHost.CALENDAR));
        assertFalse(ContentResolver.getSyncAutomatically(mHost.account, SyncHost.CALENDAR));
        assertTrue(events().isEmpty());

        mHost.setAppSetting("FBCalendar", 1);
        mHost.sync(SyncHost.CALENDAR, true);
        assertTrue(ContentResolver.getSyncAutomatically(mHost.account, SyncHost.CALENDAR));
    }

    @Test
    public void contactsSyncAddsUpdatesAndDeletesRawContacts() throws Exception {
        mHost.sync(SyncHost.CONTACTS, false);
        Map<String, String> first = contacts();
        assertEquals(5, first.size());
        // The pattern fixes the row order: name row, birthday row with the short display form then
        // the Facebook form, then the relation row with a partner name and a numeric data4.
        assertTrue(first.get("301"), first.get("301").matches("\\d+: Ann Lee\\|null\\|null\\|null;"
                + " Birthday\\|3/15/85\\|03/15/1985\\|null; Relationship\\|Married\\|Bo Lee\\|\\d+;"));
        // An unknown status stays as Facebook sent it, with no string resource.
        assertTrue(first.get("305"), first.get("305").endsWith(
                " Relationship|In a civil union|null|0;"));
        assertNull(first.get("306"));

        // Keeping 301 with a new status and adding 307 without a birthday deletes the other four
        // sample contacts, leaving two.
        mHost.graph.load(graphData(new JSONArray(), new JSONArray(), new JSONArray()
                .put(friend("301", "Ann", "03/15/1985", "Divorced"))
                .put(friend("307", "Gus", null, "Engaged"))));
        mHost.sync(SyncHost.CONTACTS, false);
        Map<String, String> second = contacts();
        assertEquals(2, second.size());
        // The text before the colon is the raw contact's _id, so matching it shows 301 was updated
        // in its own row.
        String annId = first.get("301").substring(0, first.get("301").indexOf(':'));
        assertTrue(second.get("301"), second.get("301").startsWith(annId + ": Ann Lee|"));
        assertTrue(second.get("301"), second.get("301").contains(" Relationship|Divorced|null|"));
        // With no birthday key, 307 gets only a name row and a relation row.
        assertTrue(second.get("307"), second.get("307").matches(
                "\\d+: Gus Doe\\|null\\|null\\|null; Relationship\\|Engaged\\|null\\|\\d+;"));
    }

    @Test
    public void contactsSyncWestOfUtcKeepsFacebooksDay() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        Locale locale = Locale.getDefault();
        // The default zone and locale are process-wide, so finally restores both even when an
        // assertion fails.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            mHost.locale(Locale.GERMANY);
            mHost.sync(SyncHost.CONTACTS, false);
            Map<String, String> contacts = contacts();
            // In a zone behind UTC the shown day must still be the day Facebook sent, not the one
            // before.
            assertTrue(contacts.get("301"), contacts.get("301").contains(" Birthday|15.03.85|"));
            assertTrue(contacts.get("302"), contacts.get("302").contains(" Birthday|25/12|"));
        } finally {
            TimeZone.setDefault(zone);
            Locale.setDefault(locale);
        }
    }

    @Test
    public void contactsInitializeFollowsTheFBContactsSetting() throws Exception {
        mHost.setAppSetting("FBContacts", 0);
        mHost.sync(SyncHost.CONTACTS, true);
        assertEquals(1, ContentResolver.getIsSyncable(mHost.account, SyncHost.CONTACTS));
        // Initialize follows FBContacts the same way and adds no raw contacts.
        assertFalse(ContentResolver.getSyncAutomatically(mHost.account, SyncHost.CONTACTS));

        mHost.setAppSetting("FBContacts", 1);
        mHost.sync(SyncHost.CONTACTS, true);
        assertTrue(ContentResolver.getSyncAutomatically(mHost.account, SyncHost.CONTACTS));
        assertTrue(contacts().isEmpty());
    }
}

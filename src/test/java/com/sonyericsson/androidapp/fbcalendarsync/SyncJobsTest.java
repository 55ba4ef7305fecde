package com.sonyericsson.androidapp.fbcalendarsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.SyncHost;

/** The sync jobs, started through the services' binders as the sync framework starts them. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {

    @Rule
    public final TemporaryFolder mFolder = new TemporaryFolder();
    SyncHost mHost;

    @Before
    public void startHost() throws Exception {
        mHost = new SyncHost(new File("stubs/graph-sample.json"));
    }

    @After
    public void stopHost() {
        mHost.close();
    }

    /** Writes a Graph data file with the sample's token. */
    File graphData(JSONArray events, JSONArray notReplied, JSONArray friends)
            throws IOException, JSONException {
        File file = mFolder.newFile();
        try (Writer writer = new FileWriter(file)) {
            writer.write(new JSONObject().put("token", "sample-token").put("paths", new JSONObject()
                    .put("me/events", events).put("me/events/not_replied", notReplied)
                    .put("me/friends", friends)).toString());
        }
        return file;
    }

    static JSONObject friend(String id, String name, String birthday, String status)
            throws JSONException {
        return new JSONObject().put("id", id).put("name", name).put("first_name", name)
                .put("last_name", "Doe").putOpt("birthday", birthday)
                .putOpt("relationship_status", status);
    }

    static JSONObject event(String id, String name, int day) throws JSONException {
        return new JSONObject().put("id", id).put("name", name)
                .put("start_time", String.format("2027-01-01T%02d:%02d:00+0000", day / 60, day % 60));
    }

    /** Sync id to {_id, title, dtstart, allDay, rrule} of the account's events. */
    Map<String, String[]> events() {
        Map<String, String[]> events = new HashMap<String, String[]>();
        try (Cursor cursor = mHost.resolver.query(CalendarContract.Events.CONTENT_URI,
                new String[] {"_sync_id", "_id", "title", "dtstart", "allDay", "rrule"},
                "account_type=?", new String[] {mHost.account.type}, null)) {
            while (cursor.moveToNext()) {
                events.put(cursor.getString(0), new String[] {cursor.getString(1),
                        cursor.getString(2), cursor.getString(3), cursor.getString(4),
                        cursor.getString(5)});
            }
        }
        return events;
    }

    /** Source id to "name; birthday row data1-3; relation row data1-4" of each raw contact. */
    Map<String, String> contacts() {
        Map<String, String> contacts = new HashMap<String, String>();
        Uri raw = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter("account_name", mHost.account.name)
                .appendQueryParameter("account_type", mHost.account.type).build();
        try (Cursor cursor = mHost.resolver.query(raw, new String[] {"_id", "sourceid"}, null,
                null, null)) {
            while (cursor.moveToNext()) {
                StringBuilder rows = new StringBuilder(cursor.getString(0) + ":");
                try (Cursor data = mHost.resolver.query(ContactsContract.Data.CONTENT_URI,
                        new String[] {"data1", "data2", "data3", "data4"}, "raw_contact_id=?",
                        new String[] {cursor.getString(0)}, "_id")) {
                    while (data.moveToNext()) {
                        rows.append(" ").append(data.getString(0)).append("|")
                                .append(data.getString(1)).append("|").append(data.getString(2))
                                .append("|").append(data.getString(3)).append(";");
                    }
                }
                contacts.put(cursor.getString(1), rows.toString());
            }
        }
        return contacts;
    }

    @Test
    public void calendarSyncWritesPagedEventsAndBirthdaysThenUpdatesAndDeletes() throws Exception {
        JSONArray events = new JSONArray();
        for (int i = 0; i < 130; i++) {
            events.put(event("e" + i, "Event " + i, i));
        }
        mHost.graph.load(graphData(events,
                new JSONArray().put(event("n1", "Invitation", 500)),
                new JSONArray().put(friend("f1", "Ann", "03/15/1985", null))
                        .put(friend("f2", "Bo", "12/25", null))));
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
        assertEquals("479692800000", first.get("f1")[2]);
        assertEquals("1", first.get("f2")[3]);
        assertEquals("FREQ=YEARLY;WKST=MO", first.get("f2")[4]);
        assertEquals(21600, ContentResolver.getPeriodicSyncs(mHost.account, SyncHost.CALENDAR)
                .get(0).period);

        mHost.graph.load(graphData(new JSONArray().put(event("e0", "Renamed", 0)),
                new JSONArray(), new JSONArray().put(friend("f2", "Bo", "12/25", null))));
        mHost.sync(SyncHost.CALENDAR, false);
        Map<String, String[]> second = events();
        assertEquals(2, second.size());
        assertEquals(first.get("e0")[0], second.get("e0")[0]);
        assertEquals("Renamed", second.get("e0")[1]);
        assertEquals(first.get("f2")[0], second.get("f2")[0]);
    }

    @Test
    public void calendarInitializeFollowsTheFBCalendarSetting() throws Exception {
        mHost.setAppSetting("FBCalendar", 0);
        mHost.sync(SyncHost.CALENDAR, true);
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
        assertTrue(first.get("301"), first.get("301").matches("\\d+: Ann Lee\\|null\\|null\\|null;"
                + " Birthday\\|3/15/85\\|03/15/1985\\|null; Relationship\\|Married\\|Bo Lee\\|\\d+;"));
        // An unknown status stays as Facebook sent it, with no string resource.
        assertTrue(first.get("305"), first.get("305").endsWith(
                " Relationship|In a civil union|null|0;"));
        assertNull(first.get("306"));

        mHost.graph.load(graphData(new JSONArray(), new JSONArray(), new JSONArray()
                .put(friend("301", "Ann", "03/15/1985", "Divorced"))
                .put(friend("307", "Gus", null, "Engaged"))));
        mHost.sync(SyncHost.CONTACTS, false);
        Map<String, String> second = contacts();
        assertEquals(2, second.size());
        String annId = first.get("301").substring(0, first.get("301").indexOf(':'));
        assertTrue(second.get("301"), second.get("301").startsWith(annId + ": Ann Lee|"));
        assertTrue(second.get("301"), second.get("301").contains(" Relationship|Divorced|null|"));
        assertTrue(second.get("307"), second.get("307").matches(
                "\\d+: Gus Doe\\|null\\|null\\|null; Relationship\\|Engaged\\|null\\|\\d+;"));
    }

    @Test
    public void contactsInitializeFollowsTheFBContactsSetting() throws Exception {
        mHost.setAppSetting("FBContacts", 0);
        mHost.sync(SyncHost.CONTACTS, true);
        assertEquals(1, ContentResolver.getIsSyncable(mHost.account, SyncHost.CONTACTS));
        assertFalse(ContentResolver.getSyncAutomatically(mHost.account, SyncHost.CONTACTS));

        mHost.setAppSetting("FBContacts", 1);
        mHost.sync(SyncHost.CONTACTS, true);
        assertTrue(ContentResolver.getSyncAutomatically(mHost.account, SyncHost.CONTACTS));
        assertTrue(contacts().isEmpty());
    }
}

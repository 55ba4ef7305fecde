/*
 * Gives each test a new host built from the sample Graph data file and closes it afterwards, so no
 * rows or settings pass between tests. Subclasses build replacement Graph data with graphData,
 * friend and event, load it into the host's graph, and read results back through events() and
 * contacts(), which flatten provider rows into maps keyed by Graph id.
 */
package com.sonyericsson.androidapp.fbcalendarsync;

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
import org.junit.rules.TemporaryFolder;

import stubs.SyncHost;

/** Runs each test on a new SyncHost on the sample data, with helpers to write and read data. */
public abstract class HostedTestBase {

    /**
     * Deletes the files graphData creates when each test ends.
     */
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
        // The writer is closed before returning, so the file is complete when the host loads it.
        try (Writer writer = new FileWriter(file)) {
            writer.write(new JSONObject().put("token", "sample-token").put("paths", new JSONObject()
                    .put("me/events", events).put("me/events/not_replied", notReplied)
                    .put("me/friends", friends)).toString());
        }
        return file;
    }

    static JSONObject friend(String id, String name, String birthday, String status)
            throws JSONException {
        // putOpt leaves out a null birthday or status, so that key is missing; every friend's
        // last_name is Doe, so the display name is the first name followed by Doe.
        return new JSONObject().put("id", id).put("name", name).put("first_name", name)
                .put("last_name", "Doe").putOpt("birthday", birthday)
                .putOpt("relationship_status", status);
    }

    static JSONObject event(String id, String name, int day) throws JSONException {
        // The int is split into hour (day / 60) and minute (day % 60): 130 gives 02:10 and 500
        // gives 08:20, so values under 1440 stay within the day and each gives a distinct time.
        return new JSONObject().put("id", id).put("name", name)
                .put("start_time", String.format("2027-01-01T%02d:%02d:00+0000", day / 60, day % 60));
    }

    /** Sync id to {_id, title, dtstart, allDay, rrule} of the account's events. */
    Map<String, String[]> events() {
        Map<String, String[]> events = new HashMap<String, String[]>();
        // Only rows of the host account's type are read; rows sharing a sync id leave only the
        // last one in the map.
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
                // Rows are read in _id order, each appended as " data1|data2|data3|data4;", with a
                // null column written as null.
                try (Cursor data = mHost.resolver.query(ContactsContract.Data.CONTENT_URI,
                        new String[] {"data1", "data2", "data3", "data4"}, "raw_contact_id=?",
                        new String[] {cursor.getString(0)}, "_id")) {
                    while (data.moveToNext()) {
                        rows.append(" ").append(data.getString(0)).append("|")
                                .append(data.getString(1)).append("|").append(data.getString(2))
                                .append("|").append(data.getString(3)).append(";");
                    }
                }
                // Each value starts with the raw contact's _id and a colon, which tests compare to
                // see that a contact kept its row.
                contacts.put(cursor.getString(1), rows.toString());
            }
        }
        return contacts;
    }
}

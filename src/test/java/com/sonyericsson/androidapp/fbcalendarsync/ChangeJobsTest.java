/*
 * Drives a fully set-up host through app-setting, locale, date-format and automatic-sync changes
 * and checks what each does to sync flags, periodic syncs, calendar rows and raw contacts, then
 * checks how Graph failures in a sync are reported. Most tests start from the sample data, whose
 * nine events and five raw contacts are the counts asserted below.
 */
package com.sonyericsson.androidapp.fbcalendarsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import stubs.SyncHost;

/** Setting, locale, date-format and sync-setting changes, and Graph errors during a sync. */
@RunWith(RobolectricTestRunner.class)
public class ChangeJobsTest extends HostedTestBase {

    /**
     * Leaves the sample's nine events and five raw contacts in the providers before a test changes
     * anything.
     */
    private void initializeAndSync() throws Exception {
        mHost.step("initialize");
        mHost.step("sync");
    }

    /**
     * Fails unless exactly one row changed, so a selection that matches no row or several rows is
     * caught before the change under test runs.
     */
    private void set(Uri uri, String column, String value, String selection,
            String... args) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        assertEquals(1, mHost.resolver.update(uri, values, selection, args));
    }

    @Test
    public void calendarSettingOffCancelsAndClearsThenOnTurnsAutomaticSyncOn() throws Exception {
        initializeAndSync();
        // A pending request is queued first, so a syncRequests count of 0 afterwards shows the
        // setting change cancelled it.
        ContentResolver.requestSync(mHost.account, SyncHost.CALENDAR, new Bundle());
        mHost.setting("FBCalendar", false);
        assertFalse(ContentResolver.getSyncAutomatically(mHost.account, SyncHost.CALENDAR));
        assertEquals(0, ShadowContentResolver.getStatus(mHost.account, SyncHost.CALENDAR)
                .syncRequests);
        // Turning the setting off removes the calendar row and its events, while the five raw
        // contacts stay.
        assertTrue(events().isEmpty());
        assertEquals(0, mHost.resolver.query(CalendarContract.Calendars.CONTENT_URI, null, null,
                null, null).getCount());
        assertEquals(5, contacts().size());

        mHost.setting("FBCalendar", true);
        // Turning it on again restores automatic sync and a periodic sync every 21600 seconds, six
        // hours.
        assertTrue(ContentResolver.getSyncAutomatically(mHost.account, SyncHost.CALENDAR));
        assertEquals(21600, ContentResolver.getPeriodicSyncs(mHost.account, SyncHost.CALENDAR)
                .get(0).period);
    }

    @Test
    public void contactsSettingOffDeletesTheAccountsRawContacts() throws Exception {
        initializeAndSync();
        mHost.setting("FBContacts", false);
        assertFalse(ContentResolver.getSyncAutomatically(mHost.account, SyncHost.CONTACTS));
        // Only the contacts side is cleared; all nine events remain.
        assertTrue(contacts().isEmpty());
        assertEquals(9, events().size());
    }

    @Test
    public void otherSettingIdChangesNothing() throws Exception {
        initializeAndSync();
        mHost.setting("FBPhotos", false);
        assertTrue(ContentResolver.getSyncAutomatically(mHost.account, SyncHost.CALENDAR));
        assertTrue(ContentResolver.getSyncAutomatically(mHost.account, SyncHost.CONTACTS));
        assertEquals(9, events().size());
        assertEquals(5, contacts().size());
    }

    @Test
    public void localeChangeRewritesBirthdaysRelationsAndEventTexts() throws Exception {
        initializeAndSync();
        set(ContactsContract.Data.CONTENT_URI, "data2", "stale", "data2=? AND data3=?",
                "Married", "Bo Lee");
        set(CalendarContract.Events.CONTENT_URI, "title", "stale", "_sync_id=?", "301");
        // The writes above put stale text where the locale change must rebuild it: the relation
        // row's data2 and event 301's title. The birthday display becomes the German short form
        // 15.03.85, rebuilt from the Facebook form kept in data3.
        mHost.locale(Locale.GERMANY);

        Map<String, String> contacts = contacts();
        assertTrue(contacts.get("301"), contacts.get("301").contains(" Birthday|15.03.85|03/15/1985|"));
        assertTrue(contacts.get("301"), contacts.get("301").contains(" Relationship|Married|Bo Lee|"));
        // A Facebook date without a year is turned round for a day-first locale.
        assertTrue(contacts.get("302"), contacts.get("302").contains(" Birthday|25/12|12/25|"));
        // The unknown status of 305 keeps its Facebook text in any locale.
        assertTrue(contacts.get("305"), contacts.get("305").contains(" Relationship|In a civil union|"));
        Map<String, String[]> events = events();
        assertEquals("Birthday: Ann Lee", events.get("301")[1]);
        // Other events take their title from the text after the description's first colon.
        assertEquals(": harbour and back", events.get("103")[1]);
    }

    @Test
    public void dateFormatChangeReformatsStoredBirthdays() throws Exception {
        initializeAndSync();
        set(ContactsContract.Data.CONTENT_URI, "data2", "stale", "data3=?", "03/15/1985");
        // The stale display text on the birthday row is rebuilt from data3 as 3/15/85.
        mHost.dateFormat("dd-MM-yyyy");
        assertTrue(contacts().get("301").contains(" Birthday|3/15/85|03/15/1985|"));
    }

    @Test
    public void syncSettingsOffRemovesAndOnSchedulesThePeriodicSync() throws Exception {
        initializeAndSync();
        // Turning automatic sync off removes the periodic sync; turning it on schedules it again
        // at 21600 seconds.
        mHost.autoSync(SyncHost.CALENDAR, false);
        assertTrue(ContentResolver.getPeriodicSyncs(mHost.account, SyncHost.CALENDAR).isEmpty());
        mHost.autoSync(SyncHost.CALENDAR, true);
        assertEquals(21600, ContentResolver.getPeriodicSyncs(mHost.account, SyncHost.CALENDAR)
                .get(0).period);
    }

    @Test
    public void refusedTokenSendsInvalidTokenToHoldersOfTheProxyPermission() throws Exception {
        final List<Intent> received = new ArrayList<Intent>();
        mHost.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("com.sonyericsson.facebook.intent.action.INVALID_TOKEN"));
        // From this step the token is refused, so the calendar sync sends one INVALID_TOKEN
        // broadcast.
        mHost.step("token:expired");
        mHost.sync(SyncHost.CALENDAR, false);
        assertEquals(1, received.size());

        // Without the proxy permission the app's own receiver gets nothing.
        PackageInfo app = shadowOf(mHost.app.getPackageManager())
                .getInternalMutablePackageInfo(mHost.app.getPackageName());
        // The permission is removed from the package info and denied in the shadow, so the app
        // holds it by neither check.
        app.requestedPermissions = new String[0];
        app.requestedPermissionsFlags = new int[0];
        shadowOf(mHost.app).denyPermissions("com.sonyericsson.permission.FACEBOOK");
        mHost.sync(SyncHost.CONTACTS, false);
        // The contacts sync still sends the broadcast, recorded as the second sent intent, but it
        // no longer reaches the receiver.
        assertEquals(1, received.size());
        assertEquals(2, shadowOf(mHost.app).getBroadcastIntents().size());
    }

    @Test
    public void replyThatIsNotJsonCountsAParseException() throws Exception {
        // JSONObject.remove returns the removed value, so the events array holds the string Dinner
        // instead of an event object; reading it as an event gives one parse exception and no auth
        // exception.
        mHost.graph.load(graphData(new JSONArray().put(event("1", "Dinner", 0).remove("name")),
                new JSONArray(), new JSONArray()));
        SyncResult result = mHost.sync(SyncHost.CALENDAR, false);
        assertEquals(1, result.stats.numParseExceptions);
        assertEquals(0, result.stats.numAuthExceptions);
    }
}

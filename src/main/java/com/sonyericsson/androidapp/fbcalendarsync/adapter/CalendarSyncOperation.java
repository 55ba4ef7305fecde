/*
 * Writes the account's calendar and events into the CalendarContract provider. fetchAllUids maps
 * each existing row's sync id to its row _ID and resets the set of ids seen. checkAndUpdateEvents
 * updates the matching row, removing its entry from the map, or inserts a new one, and skips ids
 * already written in this pass. deleteUnusedUids removes whatever remains in the map. Calls must
 * go fetch, then any number of add calls, then delete. Calendar creation and lookup, a title and
 * description rewrite for existing rows, and calendar deletion complete the class.
 */
package com.sonyericsson.androidapp.fbcalendarsync.adapter;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.text.format.Time;
import android.util.Log;

import com.sonyericsson.androidapp.fbcalendarsync.R;
import com.sonyericsson.androidapp.fbcalendarsync.util.CalendarSyncUtil;
import com.sonyericsson.androidapp.fbcalendarsync.util.Config;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarSyncOperation {

    private static final String FILE_TAG = CalendarSyncOperation.class
            .getSimpleName();

    private Context mContext;
    private Resources mResources;
    private ContentResolver mContentResolver;

    /**
     * Key is _SYNC_ID and value is the row _ID as a string. Entries are removed as they are
     * matched, so what is left at the end is stale.
     */
    private HashMap<String, String> mSyncIdToIdMap;
    /**
     * Sync ids written in the current pass. It is null until fetchAllUids runs, and while it is
     * null checkAndUpdateEvents writes nothing.
     */
    private HashSet<String> mTempSyncIdSet;

    public CalendarSyncOperation(Context context) {
        mContext = context;
        mContentResolver = context.getContentResolver();
        mResources = context.getResources();
    }

    /**
     * Returns the _ID of the first calendar whose account type matches the resource string, or -1
     * when there is no match or the cursor is null. Only the first row is used if several
     * calendars match.
     */
    public int getCalendarId(Uri uri) {
        int id = -1;
        Cursor cursor = null;
        String semcFbAccountType = mResources.getString(R.string.cal_fbi_semc_fb_account_type_txt);
        try {
            String[] projection = new String[] { Calendars._ID };
            String selection = Calendars.ACCOUNT_TYPE + "=?";
            String[] selectionArgs = new String[] { semcFbAccountType };
            cursor = mContentResolver.query(uri, projection, selection,
                    selectionArgs, null);
            if ((cursor != null) && cursor.moveToFirst()) {
                id = cursor.getInt(cursor.getColumnIndex(Calendars._ID));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return id;
    }

    // Fetch all sync Ids for Facebook events from data base.
    public void fetchAllUids() {
        Cursor cursor = null;
        String[] projection = new String[] { Events._ID, Events._SYNC_ID };
        // Fresh collections on every call, so calling it again discards the map and seen ids of
        // the previous pass.
        mSyncIdToIdMap = new HashMap<String, String>();
        mTempSyncIdSet = new HashSet<String>();
        // only select events of our account type.
        String selectionString = "account_type=\""
                + mContext.getString(R.string.cal_fbi_semc_fb_account_type_txt) + "\"";
        cursor = mContentResolver.query(Events.CONTENT_URI, projection,
                selectionString, null, null);
        try {
            if ((cursor != null) && cursor.moveToFirst()) {
                do {
                    // Index 1 is _SYNC_ID and index 0 is _ID, following the projection order. If
                    // two rows share a sync id, the later row overwrites the earlier one, and the
                    // earlier row is never updated or deleted.
                    mSyncIdToIdMap.put(cursor.getString(1), cursor.getString(0));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    // Update/Insert Facebook UIDs
    private void checkAndUpdateEvents(String uid, ContentValues values, Account account) {
        // Set.add returns false for an id already written in this pass, so an item that appears
        // twice, across pages or in both event lists, is written once with its first values.
        if ((values != null) && (mTempSyncIdSet != null) && mTempSyncIdSet.add(uid)) {
            // Writing as the sync adapter requires the caller-is-sync-adapter flag together with
            // the account name and type as query parameters.
            Uri.Builder builder = Events.CONTENT_URI.buildUpon()
                    .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true");
            builder.appendQueryParameter(Calendars.ACCOUNT_NAME, account.name);
            builder.appendQueryParameter(Calendars.ACCOUNT_TYPE, account.type);
            Uri eventUri = builder.build();
            if ((mSyncIdToIdMap != null) && !mSyncIdToIdMap.isEmpty()
                    && mSyncIdToIdMap.containsKey(uid)) {
                // A matched row is updated by _ID and removed from the map so that
                // deleteUnusedUids keeps it; an unmatched id becomes a new row.
                mContentResolver.update(Uri.withAppendedPath(eventUri,
                        mSyncIdToIdMap.get(uid)),
                        values, null, null);
                mSyncIdToIdMap.remove(uid);
            } else {
                mContentResolver.insert(eventUri, values);
            }
        }
    }

    // Delete Unused Facebook UIDs.
    public void deleteUnusedUids(Account account) {
        // Each remaining entry is a row that was not returned in this sync, and it is deleted
        // through an _ID selection.
        if ((mSyncIdToIdMap != null) && !mSyncIdToIdMap.isEmpty()) {
            Iterator<String> iterator = mSyncIdToIdMap.keySet().iterator();

            Uri.Builder builder = Events.CONTENT_URI.buildUpon()
                    .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true");
            builder.appendQueryParameter(Calendars.ACCOUNT_NAME, account.name);
            builder.appendQueryParameter(Calendars.ACCOUNT_TYPE, account.type);
            Uri eventUri = builder.build();

            while (iterator.hasNext()) {
                String syncId = iterator.next();
                mContentResolver.delete(eventUri,
                        Events._ID + "=" + mSyncIdToIdMap.get(syncId),
                        null);
            }
            // Both collections are cleared but not nulled. Writes made after this without a new
            // fetchAllUids find an empty map and always insert.
            mSyncIdToIdMap.clear();
        }
        if (mTempSyncIdSet != null) {
            mTempSyncIdSet.clear();
        }
    }

    /**
     * Creates one yearly all-day event per friend who has a birthday, using the friend id as the
     * sync id. Friends without a birthday field are skipped.
     */
    public void addOrUpdateFacebookBirthdays(int calendarId, JSONArray friendsArray,
            Account account)
            throws JSONException {

        int size = friendsArray.length();
        String title = mResources
                .getString(R.string.cal_fbi_birthday_title_txt);
        DateFormat shortDateFormat = CalendarSyncUtil.getShortDateFormat();
        DateFormat simpleDateFormat = CalendarSyncUtil.getSimpleDateFormat();

        for (int i = 0; i < size; i++) {
            if (friendsArray.isNull(i)) {
                continue;
            }
            JSONObject jsonFriend = friendsArray.getJSONObject(i);
            String syncId;
            String birthday = null;
            if (jsonFriend.has("birthday")) {
                syncId = jsonFriend.getString("id");
                birthday = jsonFriend.getString("birthday");
                // A null Time, or a calendar id of -1, means nothing is written for this friend.
                Time time = CalendarSyncUtil.getTime(birthday, shortDateFormat,
                        simpleDateFormat);
                if ((calendarId != -1) && (time != null)) {
                    // Builds the birthday title, a colon, a space and the friend's name. For
                    // example, a friend named Ann gives "<title>: Ann", which is used as both
                    // title and description.
                    StringBuilder eventData = new StringBuilder(title);
                    eventData.append(":");
                    eventData.append(" ");
                    eventData.append(jsonFriend.getString("name"));
                    String titleWithName = eventData.toString();
                    ContentValues values = new ContentValues();
                    values.put(Events.CALENDAR_ID, calendarId);
                    values.put(Events._SYNC_ID, syncId);
                    values.put(Events.ACCESS_LEVEL, Events.ACCESS_PUBLIC);
                    values.put(Events.TITLE, titleWithName);
                    values.put(Events.EVENT_TIMEZONE, time.timezone);
                    values.put(Events.DESCRIPTION, titleWithName);
                    // toMillis(false) does not ignore daylight saving time when converting the
                    // birthday.
                    values.put(Events.DTSTART, time.toMillis(false));
                    // The recurring event uses DURATION of one day rather than DTEND, as the
                    // provider requires for events with an RRULE.
                    values.put(Events.ALL_DAY, 1);
                    values.put(Events.RRULE, "FREQ=YEARLY;WKST=MO");
                    values.put(Events.DURATION, "P1D");
                    checkAndUpdateEvents(syncId, values, account);
                }
            }
        }
    }

    /**
     * Writes one page of events and returns the original start_time string of the earliest event
     * written, for use as the next UNTIL. It returns an empty string when the page has fewer than
     * MAX_EVENTS_PER_PAGE_INT entries, null entries included, which tells the caller to stop
     * paging.
     */
    public String addOrUpdateFacebookEvents(int calendarId, JSONArray eventsArray,
            Account account) throws JSONException, ParseException {

        StringBuffer description;
        String startTime;
        long startTimeInMillis;
        // Starts at Long.MAX_VALUE so that the first converted start time always replaces it.
        long earliestStartTimeInMillis = Long.MAX_VALUE;
        String earliestEventStartTimeString = "";
        String endTime;
        String location;
        String name;
        String syncId;
        JSONObject jsonEvent;

        int size = eventsArray.length();
        // One Calendar instance is reused for every time conversion on this page.
        Calendar calendar = CalendarSyncUtil.getCalendarInstance();

        for (int i = 0; i < size; i++) {
            if (eventsArray.isNull(i)) {
                continue;
            }

            jsonEvent = eventsArray.getJSONObject(i);
            // name, start_time and id are required: a missing one throws JSONException and
            // abandons the rest of the page. The other fields are optional.
            name = jsonEvent.getString("name");
            startTime = jsonEvent.getString("start_time");
            endTime = null;
            if (jsonEvent.has("end_time")) {
                endTime = jsonEvent.getString("end_time");
            }
            syncId = jsonEvent.getString("id");
            location = null;
            if (jsonEvent.has("location")) {
                location = jsonEvent.getString("location");
            }
            description = new StringBuffer();
            if (jsonEvent.has("description")) {
                description.append(jsonEvent.getString("description"));
            }

            if (calendarId != -1) {
                ContentValues values = new ContentValues();
                values.put(Events.CALENDAR_ID, calendarId);
                values.put(Events.TITLE, name);
                values.put(Events._SYNC_ID, syncId);

                // A ParseException here propagates to the caller and ends paging for that list.
                startTimeInMillis = CalendarSyncUtil.convertIsoTimeToLong(startTime, calendar);

                values.put(Events.DTSTART, startTimeInMillis);

                if (endTime != null) {
                    values.put(Events.DTEND, CalendarSyncUtil.convertIsoTimeToLong(endTime, calendar));
                }

                if (location != null) {
                    values.put(Events.EVENT_LOCATION, location);
                }

                if (description.length() > 0) {
                    values.put(Events.DESCRIPTION, description.toString());
                }
                values.put(Events.ACCESS_LEVEL, Events.ACCESS_PUBLIC);
                checkAndUpdateEvents(syncId, values, account);

                // The earliest event is compared in milliseconds, but the raw string is kept so it
                // can be sent back unchanged. For example, with starts at 5000 ms and 2000 ms, the
                // string of the 2000 ms event is returned.
                if (startTimeInMillis < earliestStartTimeInMillis) {
                    earliestStartTimeInMillis = startTimeInMillis;
                    earliestEventStartTimeString = startTime;
                }
            }
        }

        // A short page is the last one, so the earliest time is replaced with the stop value even
        // if events were written.
        if (size < CalendarSyncAdapter.MAX_EVENTS_PER_PAGE_INT) {
            earliestEventStartTimeString = "";
        }

        return earliestEventStartTimeString;
    }

    /**
     * Inserts a single calendar row for the account through a one-item batch, using the
     * sync-adapter URI. The display name comes from resources, the color is gray and the access
     * level is read-only. The batch result is used only for logging.
     */
    public void addFacebookAccount(Account account) throws RemoteException,
            OperationApplicationException {
        Uri.Builder builder = Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, account.name)
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, account.type);
        Uri calendarUri = builder.build();
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        ContentProviderOperation.Builder calendarBuilder =
                ContentProviderOperation
                        .newInsert(calendarUri);
        calendarBuilder.withValue(Calendars.ACCOUNT_NAME, account.name);
        calendarBuilder.withValue(Calendars.ACCOUNT_TYPE, account.type);

        calendarBuilder.withValue(Calendars.NAME, account.name);
        calendarBuilder.withValue(Calendars.CALENDAR_DISPLAY_NAME,
                mResources.getString(R.string.cal_fbi_fb_calendar_name_txt));
        calendarBuilder.withValue(Calendars.VISIBLE, 1);
        calendarBuilder.withValue(Calendars.SYNC_EVENTS, 1);
        calendarBuilder.withValue(Calendars.CALENDAR_COLOR, Color.GRAY); // Gray
        calendarBuilder.withValue(Calendars.CALENDAR_ACCESS_LEVEL,
                Calendars.CAL_ACCESS_READ);
        calendarBuilder.withValue(Calendars.OWNER_ACCOUNT, account.name);
        operationList.add(calendarBuilder.build());
        ContentProviderResult[] result = mContentResolver.applyBatch(
                CalendarContract.AUTHORITY, operationList);
        if (result != null) {
            if ((result.length > 0) && Config.DEBUG) {
                Log.d("FBCalendarSync", FILE_TAG
                        + " :  New calendar Inserted.");
            }
        }
    }

    /**
     * Rewrites the title and description of every row of the account type from the text after the
     * first ':' in its description. Rows without DTEND, such as the birthday events, get the
     * current birthday title put in front.
     */
    public void updateEventStrings() {
        String[] projection = new String[] { Events._ID, Events.DESCRIPTION, Events.DTEND };
        String selection = "account_type=?";
        String selectionArgs[] = new String[] { mContext
                .getString(R.string.cal_fbi_semc_fb_account_type_txt) };
        String title = mContext
                .getString(R.string.cal_fbi_birthday_title_txt);
        Cursor cursor = mContentResolver.query(Events.CONTENT_URI, projection,
                selection,
                selectionArgs, null);
        String eventId;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                eventId = cursor.getString(0);
                String description = cursor.getString(1);
                String dtend = cursor.getString(2);
                if (Config.DEBUG) {
                    Log.d("FBCalendarSync", FILE_TAG
                            + " : description = " + description);
                }
                StringBuilder builder = new StringBuilder();
                if (description != null) {
                    // Example: "X: Ann" with a null DTEND gives "<title>: Ann", while the same
                    // text with a DTEND gives ": Ann". Without a colon, startIndex + 1 is 0 and
                    // the whole description is kept.
                    int startIndex = description.indexOf(":");
                    if (dtend == null) {
                        builder.append(title);
                    }
                    if (startIndex != -1) {
                        builder.append(":");
                    }
                    builder.append(description
                            .subSequence(startIndex + 1, description
                                    .length()));
                }
                if (Config.DEBUG) {
                    Log.d("FBCalendarSync", FILE_TAG
                            + " :  Formatted description = "
                            + builder.toString());
                }
                // A null description leaves the builder empty, so an empty string is written to
                // both columns.
                ContentValues eventdetail = new ContentValues();
                String result = builder.toString();
                eventdetail.put(Events.DESCRIPTION, result);
                eventdetail.put(Events.TITLE, result);
                mContentResolver.update(
                        Uri.withAppendedPath(Events.CONTENT_URI, eventId),
                        eventdetail, null, null);
            }
            cursor.close();
        }
    }

    /**
     * Deletes the Facebook calendar.
     */
    public void clearData() {

        // Deletes only the first calendar matching the account type, addressed by its _ID; nothing
        // happens if none is found.
        int calendarId = getCalendarId(Calendars.CONTENT_URI);
        if (calendarId != -1) {
            Uri uri = Uri.withAppendedPath(Calendars.CONTENT_URI,
                    Integer.toString(calendarId));
            mContentResolver.delete(uri, null, null);
        }
    }

}

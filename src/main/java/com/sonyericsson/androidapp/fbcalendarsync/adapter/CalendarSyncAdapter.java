/*
 * Syncs the user's Graph events, unreplied invitations and friends' birthdays into one calendar
 * owned by the sync account. onPerformSync either only sets the provider's syncable state, for an
 * initialize request, or passes the access token to SyncInitializer. doSync finds or creates the
 * calendar, then loads the existing sync ids, writes every fetched item, and finally, when every
 * page was read and the sync was not cancelled, deletes rows that were not seen. The order
 * matters: fetchAllUids must run before any write and deleteUnusedUids after all of them, because
 * they share the id state kept in CalendarSyncOperation.
 */
package com.sonyericsson.androidapp.fbcalendarsync.adapter;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.android.FacebookError;
import com.sonyericsson.androidapp.fbcalendarsync.util.CalendarSyncUtil;
import com.sonyericsson.androidapp.fbcalendarsync.util.Config;
import com.sonyericsson.androidapp.fbcalendarsync.util.ProxyUtil;
import com.sonyericsson.androidapp.fbcalendarsync.wrapper.ContentResolverWrapper;
import com.velnenor.facebook.proxy.api.FacebookProxy;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarSyncAdapter extends FacebookSyncAdapter {

    private static final String FILE_TAG = "CalendarSyncAdapter";

    /**
     * The page size is kept as a string for the request parameter and as an int that
     * CalendarSyncOperation compares against to detect the last page.
     */
    private static final String MAX_EVENTS_PER_PAGE = "100";
    public static final int MAX_EVENTS_PER_PAGE_INT = Integer.valueOf(MAX_EVENTS_PER_PAGE);
    private static final String FIELDS = "fields";
    private static final String LIMIT = "limit";
    private static final String DATA = "data";
    private static final String UNTIL = "until";
    /**
     * Any non-empty value works here: it only makes each paging loop run at least once, and it is
     * never sent, because UNTIL is set only after the first page.
     */
    private static final String INITIAL_START_TIME = "No start time set";

    /**
     * One instance lives as long as the adapter, so the sync-id map and seen-id set persist
     * between the steps of doSync.
     */
    private CalendarSyncOperation mCalendarSyncOperation;

    public CalendarSyncAdapter(Context context, boolean autoInitialize,
            ContentResolverWrapper contentResolverWrapper) {
        super(context, autoInitialize, contentResolverWrapper);
        mCalendarSyncOperation = new CalendarSyncOperation(context);
    }

    /**
     * Perform action when sync requested. This method is called if a manual (Refresh)
     * or auto sync request is invoked.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
            ContentProviderClient provider, SyncResult syncResult) {
        if (Config.DEBUG) {
            Log.d("FBCalendarSync",
                    FILE_TAG + "CalendarSyncAdapter.onPerformSync()");
        }
        super.onPerformSync(account, extras, authority, provider, syncResult);
        // Account and authority are filled only when unset, so the first values received stay for
        // the adapter's lifetime.
        if (mAccount == null) {
            mAccount = account;
        }

        if (mAuthority == null) {
            mAuthority = authority;
        }

        String accessToken = ProxyUtil.getAccessToken(getContext());
        // The sync framework's initialize request only decides syncability from the app-enabled
        // setting; no network or provider writes happen on that path.
        if (extras.getBoolean("initialize", false)) {
            boolean isEnabled = ProxyUtil.getAppEnabledSetting(mContext,
                    "FBCalendar");
            CalendarSyncUtil.makeProviderSyncable(mAccount, mAuthority, isEnabled,
                    mContentResolverWrapper);
        } else if (accessToken != null) {
            // App is enabled, let's set it to true
            ProxyUtil.setAppEnabledSetting(mContext, true);
            // Without an access token, neither branch runs and the sync request does nothing.
            SyncInitializer syncInitializer = new SyncInitializer(mContext, this,
                    mAccount, mAuthority, mSyncExtras, syncResult);
            syncInitializer.prepareForSync(accessToken);
        }
    }

    @Override
    public void doSync(String accessToken) throws MalformedURLException, IOException,
            JSONException, RemoteException, OperationApplicationException,
            FacebookError {
        if (Config.DEBUG) {
            Log.d("FBCalendarSync",
                    FILE_TAG + "CalendarSyncAdapter.doSync()");
        }

        if (accessToken == null) {
            throw new IllegalArgumentException("Null access token");
        }
        // -1 means no calendar exists and none could be created, or the sync was cancelled first;
        // in that case all of the fetching is skipped.
        int calendarId = fetchCalendarId(mAccount);
        // HTTP tasks
        if (calendarId != -1) {
            // Must come first: it snapshots existing sync ids so that later writes update rows
            // instead of duplicating them.
            mCalendarSyncOperation.fetchAllUids();
            String earliestStartTime = INITIAL_START_TIME;
            // Cleared when an event time cannot be read, which ends paging before the last page.
            boolean allPagesRead = true;
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put(FIELDS,
                    "name, start_time, end_time, id, location, description");
            // Paging goes backwards in time. Each page returns the start_time string of its
            // earliest event, which becomes UNTIL for the next request. For example, a full page
            // of 100 continues, while a page of 37 returns an empty string and ends the loop.
            while (!TextUtils.isEmpty(earliestStartTime)) {
                parameters.put(LIMIT, MAX_EVENTS_PER_PAGE);
                FacebookProxy.GraphResponse response = ProxyUtil.getProxy().getGraphRequest(
                        "me/events", parameters, null, accessToken);

                if (Config.DEBUG) {
                    Log.d("FBCalendarSync", FILE_TAG
                            + "Response code="
                            + response.responseCode + ", content=" + response.content);
                }
                // Cancellation is checked after the request but before any write, so a fetched
                // page is dropped. The later steps still run and check again on their own.
                if (isSyncCancelled()) {
                    break;
                }
                JSONObject root = parseGraphResponse(mContext, response);
                JSONArray eventsArray = root.getJSONArray(DATA);
                try {
                    earliestStartTime = mCalendarSyncOperation
                            .addOrUpdateFacebookEvents(calendarId,
                                    eventsArray, mAccount);
                    parameters.put(UNTIL, earliestStartTime);
                } catch (ParseException e) {
                    Log.e("FBCalendarSync", FILE_TAG
                            + e.toString(), e);
                    allPagesRead = false;
                    break;
                }
            }
            // The sentinel is reset and the parameters cleared so that the UNTIL value from the
            // first list does not limit the second one.
            earliestStartTime = INITIAL_START_TIME;
            parameters.clear();
            parameters.put(FIELDS,
                    "name, start_time, end_time, id, location, description");
            while (!TextUtils.isEmpty(earliestStartTime)) {
                parameters.put(LIMIT, MAX_EVENTS_PER_PAGE);
                // An invitation whose id was already written by the first loop is ignored by the
                // seen-id set in CalendarSyncOperation.
                FacebookProxy.GraphResponse response = ProxyUtil.getProxy().getGraphRequest(
                        "me/events/not_replied", parameters, null, accessToken);

                if (isSyncCancelled()) {
                    break;
                }

                JSONObject root = parseGraphResponse(mContext, response);
                JSONArray eventsArray = root.getJSONArray(DATA);

                try {
                    earliestStartTime = mCalendarSyncOperation
                            .addOrUpdateFacebookEvents(calendarId,
                                    eventsArray, mAccount);
                    parameters.put(UNTIL, earliestStartTime);
                } catch (ParseException e) {
                    Log.w("FBCalendarSync", FILE_TAG
                            + e.toString(), e);
                    allPagesRead = false;
                    break;
                }
            }
            parameters = new HashMap<String, String>();
            parameters.put(FIELDS, "name, id, birthday");
            // Friends are fetched in a single request with no paging, so only that one response is
            // used.
            FacebookProxy.GraphResponse response = ProxyUtil.getProxy().getGraphRequest(
                    "me/friends", parameters, null, accessToken);

            if (!isSyncCancelled()) {
                JSONObject root = parseGraphResponse(mContext, response);
                JSONArray friendsArray = root.getJSONArray(DATA);
                // Friend ids are used as sync ids and share the same id map as events.
                mCalendarSyncOperation.addOrUpdateFacebookBirthdays(
                        calendarId, friendsArray, mAccount);
            }
            // Runs after all writes. Any stored id not matched during this sync belongs to a row
            // that is now deleted; after a cancel or an unread page, ids not matched may belong to
            // items that were never fetched, so nothing is deleted.
            if (allPagesRead && !isSyncCancelled()) {
                mCalendarSyncOperation.deleteUnusedUids(mAccount);
            }
        }
    }

    /**
     * Looks the calendar up by account type. If it is missing and the sync is not cancelled, it
     * creates one and looks again; it returns -1 if there is still none.
     */
    private int fetchCalendarId(Account account) throws RemoteException,
            OperationApplicationException {

        // before inserting an event check if there is calendar for SEMC facebook account, if not add one
        // and add event
        int id = mCalendarSyncOperation
                .getCalendarId(CalendarContract.Calendars.CONTENT_URI);
        if (id == -1 && !isSyncCancelled()) {
            mCalendarSyncOperation.addFacebookAccount(account);
            id = mCalendarSyncOperation
                    .getCalendarId(CalendarContract.Calendars.CONTENT_URI);
        }
        return id;
    }

    /**
     * Lets other code use the same instance, and so the same id state, as doSync.
     */
    public CalendarSyncOperation getFbCalendarSyncOperation() {
        return mCalendarSyncOperation;
    }

}

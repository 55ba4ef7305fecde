/*
 * Drives one sync run around a FacebookSyncAdapter. The constructor checks its inputs, creates a
 * PeriodicSyncImpl as the scheduler, registers a CalendarSyncStatusObserver built on it for
 * sync-settings changes and keeps the returned handle. prepareForSync then schedules a periodic
 * sync if sync is enabled for the authority and runs doSync. Each checked failure becomes a log
 * entry and, for some types, a change to the shared SyncResult or an invalid-token broadcast, so
 * no checked exception reaches the caller.
 */
package com.sonyericsson.androidapp.fbcalendarsync.adapter;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.facebook.android.FacebookError;
import com.sonyericsson.androidapp.fbcalendarsync.periodicsync.PeriodicSyncImpl;
import com.sonyericsson.androidapp.fbcalendarsync.periodicsync.PeriodicSyncListener;
import com.sonyericsson.androidapp.fbcalendarsync.status.CalendarSyncStatusObserver;
import com.sonyericsson.androidapp.fbcalendarsync.util.CalendarSyncUtil;
import com.sonyericsson.androidapp.fbcalendarsync.util.ProxyUtil;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;

/**
 * Class that initializes the sync. If the sync is enabled, schedulePeriodicSync will be called
 * from here.
 */
public class SyncInitializer {

    private static final String FILE_TAG = "SyncInitializer";

    /**
     * Context for the service.
     */
    private Context mContext;

    /**
     * String with the authority for which the sync should be done.
     */
    private String mAuthority;

    /**
     * Account used for this sync.
     */
    private Account mAccount;

    /**
     * Bundled data required for this sync.
     */
    private Bundle mSyncExtras;

    /**
     * Sync result to put exceptions into.
     */
    private SyncResult mSyncResult;

    /**
     * The instance of this class will implement the scheduling.
     */
    private PeriodicSyncListener mFbPeriodicSyncListener;

    /**
     * A Sync adapter used to do the sync.
     */
    private FacebookSyncAdapter mFbSyncAdapter;

    /**
     * Handle to SyncStatusObserver.
     */
    private Object mHandleToObserver;

    /**
     * Constructor.
     *
     * @param context Context of service.
     * @param syncAdapter Sync adapter to use.
     * @param account Account for this sync.
     * @param authority Provider for which this sync is done.
     * @param syncExtras Bundle with extras.
     * @param syncResult Sync result to use.
     */
    public SyncInitializer(Context context, FacebookSyncAdapter syncAdapter,
            Account account, String authority, Bundle syncExtras, SyncResult syncResult) {
        // syncExtras is the only argument not checked, so it may be null and is passed as-is to
        // the scheduler.
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }
        if (syncAdapter == null) {
            throw new IllegalArgumentException("Sync adapter must not be null");
        }
        if (account == null) {
            throw new IllegalArgumentException("Account must not be null");
        }
        if (authority == null) {
            throw new IllegalArgumentException("Provider authority must not be null");
        }
        if (syncResult == null) {
            throw new IllegalArgumentException("Sync result must not be null");
        }

        mContext = context;
        mFbSyncAdapter = syncAdapter;
        mAccount = account;
        mAuthority = authority;
        mSyncExtras = syncExtras;
        mSyncResult = syncResult;
        // The observer below gets this same instance, so it sees whatever account, authority and
        // extras schedulePeriodicSync last stored in it.
        mFbPeriodicSyncListener = new PeriodicSyncImpl();
        CalendarSyncStatusObserver syncStatusObserver =
                new CalendarSyncStatusObserver(context, mFbPeriodicSyncListener);
        // A listener is registered on every construction and the handle is only kept here;
        // removing it requires getting the handle through getHandleToSyncStatusObserver and
        // passing it to ContentResolver.removeStatusChangeListener.
        mHandleToObserver = ContentResolver.addStatusChangeListener(ContentResolver.
                SYNC_OBSERVER_TYPE_SETTINGS, syncStatusObserver);
    }

    /**
     * Called before doing the actual synchronization.
     */
    public void prepareForSync(String authToken) {
        // Scheduling happens before the sync, so the periodic entry is in place even if doSync
        // fails; when sync is disabled nothing is scheduled, but the sync below still runs.
        if (CalendarSyncUtil.isSyncEnabled(mContext, mAuthority)) {
            mFbPeriodicSyncListener.schedulePeriodicSync(mAccount, mAuthority, mSyncExtras);
        }

        /**
         * Run the sync by calling the sync adapter.
         */
        try {
            sync(authToken);
        } catch (InterruptedException ie) {
            Log.w("FBCalendarSync", FILE_TAG + " : " + ie.toString(), ie);
        }
    }

    /**
     * @return The handle to the sync status observer.
     */
    public Object getHandleToSyncStatusObserver() {
        return mHandleToObserver;
    }

    /**
     * Perform sync with SyncAdapter.
     *
     * @param authToken The FB authentication token corresponding to the user's account.
     * @throws InterruptedException
     */
    private void sync(String authToken) throws InterruptedException {
        try {
            mFbSyncAdapter.doSync(authToken);
        } catch (MalformedURLException e) {
            Log.w("FBCalendarSync", FILE_TAG + " : " + e.toString(), e);
        } catch (IOException e) {
            Log.w("FBCalendarSync", FILE_TAG + " : " + e.toString(), e);
            mSyncResult.stats.numIoExceptions++;
        } catch (JSONException e) {
            Log.w("FBCalendarSync", FILE_TAG + " : " + e.toString(), e);
            // A reply that cannot be read counts as a parse exception. Only I/O and JSON failures
            // are recorded in the SyncResult; the other branches only log, so the result the
            // framework sees shows no error for them.
            mSyncResult.stats.numParseExceptions++;
        } catch (RemoteException e) {
            Log.w("FBCalendarSync", FILE_TAG + " : " + e.toString(), e);
        } catch (OperationApplicationException e) {
            Log.w("FBCalendarSync", FILE_TAG + " : " + e.toString(), e);
        } catch (FacebookError e) {
            Log.w("FBCalendarSync", FILE_TAG + " : " + e.toString(), e);
            // Graph errors are checked further to decide whether the token must be reported
            // invalid.
            validateFacebookError(e);
        }
    }

    /**
     * Validates if the error from facebook is due to invalid token
     * If so, it sends out an application specific broadcast.
     *
     * @param fbError Error from facebook sync service
     */
    private void validateFacebookError(FacebookError fbError) {
        // Both the type and the message must match: an OAuthException whose message contains
        // "Error validating access token" sends the broadcast, while other OAuth messages do not.
        if ("OAuthException".equals(fbError.getErrorType())
                && fbError.getMessage().contains("Error validating access token")) {
            ProxyUtil.sendInvalidTokenBroadcast(mContext);
        }
    }

}

/*
 * Base for the app's sync adapters. The platform calls onPerformSync on a sync thread, which
 * clears the cancel flag, and subclasses do the real work in doSync given an auth token. A
 * framework cancel sets the same flag through onSyncCanceled, so long-running work can poll
 * isSyncCancelled between steps. All three methods are synchronized on the adapter, so the flag is
 * always read and written under one lock. parseGraphResponse turns a Graph API reply into a
 * JSONObject after rejecting a missing reply or a missing body.
 */
package com.sonyericsson.androidapp.fbcalendarsync.adapter;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.sonyericsson.androidapp.fbcalendarsync.util.Config;
import com.sonyericsson.androidapp.fbcalendarsync.wrapper.ContentResolverWrapper;
import com.velnenor.facebook.proxy.api.FacebookProxy;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract sync adapter for facebook synchronization.
 */
public abstract class FacebookSyncAdapter extends AbstractThreadedSyncAdapter {

    private static final String FILE_TAG = "SyncAdapter";

    /**
     * Context for the service.
     */
    Context mContext;

    /**
     * String with the authority for which the sync should be done.
     */
    String mAuthority;

    /**
     * Account used for this sync.
     */
    Account mAccount;

    /**
     * Bundled data required for this sync.
     */
    Bundle mSyncExtras;

    /**
     * Used to modify content resolver functions
     */
    ContentResolverWrapper mContentResolverWrapper;

    /**
     * Flag whether sync should be cancelled or not.
     */
    private boolean mSyncCanceled;

    /**
     * Constructor.
     *
     * @param context The context for Sync Service
     * @param autoInitialize passed on to AbstractThreadedSyncAdapter
     * @param contentResolverWrapper used to modify content resolver functions
     */
    public FacebookSyncAdapter(Context context, boolean autoInitialize,
            ContentResolverWrapper contentResolverWrapper) {
        super(context, autoInitialize);
        mContext = context;
        // Starts as an empty Bundle rather than null, so code that reads the extras before
        // anything assigns them gets an empty set instead of a null.
        mSyncExtras = new Bundle();
        mContentResolverWrapper = contentResolverWrapper;
    }

    @Override
    public synchronized void onPerformSync(Account account, Bundle extras, String authority,
            ContentProviderClient provider, SyncResult syncResult) {
        // Reset at the start of each run so a cancel left over from an earlier sync does not stop
        // this one; this override does nothing else, so the account, extras and provider passed in
        // are not stored here.
        mSyncCanceled = false;
    }

    @Override
    public synchronized void onSyncCanceled() {
        if (Config.DEBUG) {
            Log.d("FBCalendarSync", FILE_TAG + " : onSyncCanceled() called.");
        }
        // Set before calling the superclass, which interrupts the sync thread, so code woken by
        // that interrupt already sees the flag as true.
        mSyncCanceled = true;
        super.onSyncCanceled();
    }

    /**
     * Use this method to check if sync has been canceled.
     *
     * @return True if sync is canceled.
     */
    public synchronized boolean isSyncCancelled() {
        return mSyncCanceled;
    }

    /**
     * Perform a sync for this account.
     *
     * @param authToken The FB authentication token corresponding to the user's account.
     * @throws MalformedURLException
     * @throws IOException
     * @throws JSONException
     * @throws RemoteException
     * @throws OperationApplicationException
     * @throws FacebookError
     */
    public abstract void doSync(String authToken) throws MalformedURLException, IOException,
            JSONException, RemoteException, OperationApplicationException, FacebookError;

    /**
     * Parses Graph API feed into a JSON object.
     *
     * @param context The application context
     * @param graphResponse The graph response containing a feed.
     * @return JSON object
     * @throws JSONException If parsing the response fails
     * @throws FacebookError If the response contains a Graph API error message
     */
    protected JSONObject parseGraphResponse(Context context,
            FacebookProxy.GraphResponse graphResponse) throws JSONException, FacebookError {
        // A null reply is treated as a caller error and throws an unchecked
        // IllegalArgumentException, while a reply with null content throws a JSONException, so
        // callers that handle parse failures also handle an empty body.
        if (graphResponse == null) {
            throw new IllegalArgumentException("Graph response is null!");
        } else if (graphResponse.content == null) {
            throw new JSONException("Graph response contains no content");
        }

        // Besides malformed JSON, this is where a Graph error object in the body becomes a
        // FacebookError, which is how doSync implementations come to throw it.
        return Util.parseJson(graphResponse.content);
    }
}

/*
 * Hosts the contacts sync adapter for the sync framework. onCreate builds one ContactsSyncAdapter
 * with the application's ContentResolverWrapper and autoInitialize set to false, and each bind
 * hands the framework that adapter's binder, which it uses to start and cancel contact syncs.
 */
package com.sonyericsson.androidapp.fbcalendarsync.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.sonyericsson.androidapp.fbcalendarsync.SyncApplication;
import com.sonyericsson.androidapp.fbcalendarsync.adapter.ContactsSyncAdapter;
import com.sonyericsson.androidapp.fbcalendarsync.util.Config;

/**
 * Service class for FB contacts sync
 */
public class ContactsSyncService extends Service {

    /**
     * The tag used in this file for logging.
     */
    private static final String FILE_TAG = "ContactsSyncService";

    /**
     * A Sync adapter for the service.
     */
    private ContactsSyncAdapter mSyncAdapter;

    @Override
    public void onCreate() {
        if (Config.DEBUG) {
            Log.d("FBCalendarSync", FILE_TAG + " : onCreate() called.");
        }

        /**
         * Create the Sync adapter.
         */
        if (mSyncAdapter == null) {
            SyncApplication syncApp = (SyncApplication) this.getApplication();
            mSyncAdapter = new ContactsSyncAdapter(this, false,
                    syncApp.getContentResolverWrapper());
        }
    }

    /**
     * Function called on bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (Config.DEBUG) {
            Log.d("FBCalendarSync", FILE_TAG + " : onBind() called.");
        }

        /*
         * Get the object that allows the remote caller to control this sync
         * adapter.
         */
        return mSyncAdapter.getSyncAdapterBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (Config.DEBUG) {
            Log.d("FBCalendarSync", FILE_TAG + " : onUnbind() called.");
        }

        // Returns the default result, so onRebind is not requested for later binds.
        return super.onUnbind(intent);
    }
}

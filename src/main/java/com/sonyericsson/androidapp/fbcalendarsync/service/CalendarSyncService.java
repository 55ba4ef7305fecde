/*
 * Hosts the calendar sync adapter for the sync framework. onCreate builds one CalendarSyncAdapter
 * with the application's ContentResolverWrapper, and every bind returns that adapter's binder,
 * through which the framework starts and cancels syncs.
 */
package com.sonyericsson.androidapp.fbcalendarsync.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.sonyericsson.androidapp.fbcalendarsync.SyncApplication;
import com.sonyericsson.androidapp.fbcalendarsync.adapter.CalendarSyncAdapter;
import com.sonyericsson.androidapp.fbcalendarsync.util.Config;

/**
 * Service class for FB calendar sync
 */
public class CalendarSyncService extends Service {

    private static final String FILE_TAG = "CalendarSyncService";

    private CalendarSyncAdapter mSyncAdapter;

    @Override
    public void onCreate() {
        if (Config.DEBUG) {
            Log.d("FBCalendarSync", FILE_TAG + " : onCreate() called.");
        }

        if (mSyncAdapter == null) {

            SyncApplication syncApp = (SyncApplication) this.getApplication();
            // false is the autoInitialize flag, so initialize requests reach onPerformSync instead
            // of being answered by the base class marking the account syncable.
            mSyncAdapter = new CalendarSyncAdapter(this, false,
                    syncApp.getContentResolverWrapper());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (Config.DEBUG) {
            Log.d("FBCalendarSync", FILE_TAG + " : onBind() called.");
        }

        return mSyncAdapter.getSyncAdapterBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (Config.DEBUG) {
            Log.d("FBCalendarSync", FILE_TAG + " : onUnbind() called.");
        }

        return super.onUnbind(intent);
    }
}

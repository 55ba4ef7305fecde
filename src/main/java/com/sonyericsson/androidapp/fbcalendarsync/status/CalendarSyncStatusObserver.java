/*
 * Keeps the account's periodic sync in step with the system sync settings: on every sync status
 * change it asks CalendarSyncUtil whether automatic sync is on for the listener's authority, then
 * either schedules or removes the listener's periodic sync. The account, authority and extras are
 * read back from the listener on each call, so the observer itself keeps no sync state. It only
 * acts once it is registered as a sync status listener.
 */
package com.sonyericsson.androidapp.fbcalendarsync.status;

import android.content.Context;
import android.content.SyncStatusObserver;
import android.util.Log;

import com.sonyericsson.androidapp.fbcalendarsync.periodicsync.PeriodicSyncListener;
import com.sonyericsson.androidapp.fbcalendarsync.util.CalendarSyncUtil;
import com.sonyericsson.androidapp.fbcalendarsync.util.Config;

/**
 * This is responsible for checking for settings changes in Calendar. If there's a change in the
 * settings the corresponding sync shall be enabled or disabled.
 */

public class CalendarSyncStatusObserver implements SyncStatusObserver {

    /**
     * Used only to look up accounts and resources in CalendarSyncUtil.isSyncEnabled.
     */
    private Context mContext;
    /**
     * Supplies the account, authority and extras and performs the actual scheduling or removal.
     */
    private PeriodicSyncListener mPeriodicSyncListener;
    private static final String FILE_TAG = "CalendarSyncStatusObserver";

    /**
     * Constructor to initialize the member variables.
     *
     * @param context The Context object, used to get sync adapter manager, etc.
     * @param fbPeriodicSyncListener The implementation of the periodic sync listener for
     * corresponding syncs which is to be enabled or disabled.
     */
    public CalendarSyncStatusObserver(final Context context,
            final PeriodicSyncListener fbPeriodicSyncListener) {
        mContext = context;
        mPeriodicSyncListener = fbPeriodicSyncListener;
    }

    /**
     * Runs for any sync status change, including changes to other authorities, so the same
     * schedule or removal can be requested many times in a row.
     */
    @Override
    public void onStatusChanged(final int which) {
        if (Config.DEBUG) {
            Log.d(Config.TAG, FILE_TAG + " : Change in sync settings." + which);
        }

        // True only when an account of the configured type exists, master sync is on and automatic
        // sync is on for this authority; any missing piece means removal.
        boolean isSyncEnabled = CalendarSyncUtil.isSyncEnabled(mContext,
                mPeriodicSyncListener.getAuthority());
        if (isSyncEnabled) {
            mPeriodicSyncListener.schedulePeriodicSync(mPeriodicSyncListener.getAccount(),
                    mPeriodicSyncListener.getAuthority(), mPeriodicSyncListener.getSyncExtras());
        } else {
            mPeriodicSyncListener.removeScheduledSync(mPeriodicSyncListener.getAccount(),
                    mPeriodicSyncListener.getAuthority(), mPeriodicSyncListener.getSyncExtras());
        }
    }
}

/*
 * Schedules and removes the periodic sync through ContentResolver, and remembers the account,
 * authority and extras of the last schedule so they can be read back through the getters; those
 * getters return null until schedulePeriodicSync has run once.
 */
package com.sonyericsson.androidapp.fbcalendarsync.periodicsync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.os.Bundle;
import android.util.Log;

import com.sonyericsson.androidapp.fbcalendarsync.util.Config;

/**
 * Implementation of PeriodicSyncListener.
 */
public class PeriodicSyncImpl implements PeriodicSyncListener {
    /**
     * The tag used in this file for logging.
     */
    private static final String FILE_TAG = "PeriodicSyncImpl";

    /**
     * Account used for this sync.
     */
    private Account mAccount;

    /**
     * String with the authority for which the sync should be done.
     */
    private String mAuthority;

    /**
     * Bundled data required for this sync.
     */
    private Bundle mSyncExtras;

    @Override
    public void schedulePeriodicSync(Account account, String authority,
            Bundle extras) {
        if (Config.DEBUG) {
            Log.d("FBCalendarSync", FILE_TAG + " : Scheduling periodic sync.");
        }
        mAccount = account;
        mAuthority = authority;
        mSyncExtras = extras;
        // Six hours, in seconds
        long pollFrequency = 21600L;
        ContentResolver.addPeriodicSync(account, authority, extras,
                pollFrequency);
    }

    @Override
    public void removeScheduledSync(Account account, String authority,
            Bundle extras) {
        // The stored fields are not cleared, so the getters still return the last scheduled values
        // after removal.
        ContentResolver.removePeriodicSync(account, authority, extras);
    }

    @Override
    public Account getAccount() {
        return mAccount;
    }

    @Override
    public String getAuthority() {
        return mAuthority;
    }

    @Override
    public Bundle getSyncExtras() {
        return mSyncExtras;
    }

}

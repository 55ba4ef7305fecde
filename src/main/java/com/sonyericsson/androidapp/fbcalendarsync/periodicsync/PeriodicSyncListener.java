package com.sonyericsson.androidapp.fbcalendarsync.periodicsync;

import android.accounts.Account;
import android.os.Bundle;

/**
 * Interface for scheduling a sync.
 * This interface contains methods that sync service is using.
 *
 */
public interface PeriodicSyncListener {

    /**
     * Schedule periodic sync for a given combination of account, authority and optional extra data.
     *
     * @param account the account to sync
     * @param authority the authority identifier of the content provider to sync
     * @param extras extra parameters to pass to the SyncAdapter onPerformSync()
     *            method
     */
    void schedulePeriodicSync(Account account, String authority,
            Bundle extras);

    /**
     * Removes scheduled sync corresponding to specified bundle for the
     * specified account, authority,
     *
     * @param account the account of the sync to remove
     * @param authority the authority of the sync to remove
     * @param extras extras of the sync to remove
     */
    void removeScheduledSync(Account account, String authority,
             Bundle extras);

    /**
     * Returns account used for sync.
     *
     * @return Account for sync.
     */
    Account getAccount();

    /**
     * Returns authority used for sync.
     *
     * @return Authority for sync.
     */
    String getAuthority();

    /**
     * Returns sync extras used for sync.
     *
     * @return Bundle containing extras for sync.
     */
    Bundle getSyncExtras();
}

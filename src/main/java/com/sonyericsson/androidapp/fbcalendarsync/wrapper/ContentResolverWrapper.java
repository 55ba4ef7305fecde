/*
 * Forwards each sync-settings call to the matching static ContentResolver method for the given
 * account and provider authority. It keeps no state, so calls can be made on any instance and in
 * any order, and callers that need these settings can work through an object instead of static
 * calls.
 */
package com.sonyericsson.androidapp.fbcalendarsync.wrapper;

import android.accounts.Account;
import android.content.ContentResolver;
import android.os.Bundle;

/**
 * Class wrapping the functionality of the ContentResolver
 */
public class ContentResolverWrapper {
    /**
     * Sets the syncable state for a specific ContentProvider.
     *
     * @param account the account which the provider's syncable state is
     * @param authority the authority string of a provider
     * @param syncable greater than 0 for syncable, 0 for not syncable
     */
    public void setIsSyncable(Account account, String authority, int syncable) {
        ContentResolver.setIsSyncable(account, authority, syncable);
    }

    /**
     * Adds a periodic sync.
     *
     * @param account the account to sync.
     * @param authority the authority to sync.
     * @param extras Extra parameters for the sync.
     * @param frequency The frequency of the sync.
     */
    public void addPeriodicSync(Account account, String authority, Bundle extras, long frequency){
        // The frequency goes straight to ContentResolver.addPeriodicSync, which reads it as
        // seconds between syncs, and the extras bundle goes with it as given.
        ContentResolver.addPeriodicSync(account, authority, extras, frequency);
    }

    /**
     * Enables or disables automatic synchronization of the provided parameters.
     *
     * @param account The account to enable/disable.
     * @param authority The provider's authority to enable/disable.
     * @param settingEnabled true to enable automatic sync, false to disable it.
     */
    public void setSyncAutomatically(Account account, String authority, boolean settingEnabled) {
        // This only turns automatic syncing on or off. The provider must also be syncable for the
        // account before any sync runs.
        ContentResolver.setSyncAutomatically(account, authority, settingEnabled);
    }


    /**
     * Retrieves whether or not the syncing of a provider, for a specific account, is enabled.
     *
     * @param account The account to retrieve the data for.
     * @param authority The provider's authority to retrieve the data for.
     * @return Returns true if the syncing is enabled, otherwise false.
     */
    public boolean getSyncAutomatically(Account account, String authority) {
        // This reads the same flag that setSyncAutomatically writes for this account and authority
        // pair, and makes no other check.
        return ContentResolver.getSyncAutomatically(account, authority);
    }

    /**
     * Cancels any active or pending syncs.
     * Invoking this method with non-null values for account and authority
     * will cancel all syncs that match those values.
     *
     * @param account The account to cancel syncs for.
     * @param authority The provider's authority to cancel syncs for.
     */
    public void cancelSync(Account account, String authority) {
        // Both arguments are passed through unchanged, so the narrowing of which syncs get
        // cancelled is left entirely to ContentResolver.
        ContentResolver.cancelSync(account, authority);
    }
}

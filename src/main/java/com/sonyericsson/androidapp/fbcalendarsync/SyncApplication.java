/*
 * Keeps the application-wide helpers used by the sync code: a lookup of the account whose type
 * matches the configured account-type string, and a factory for ContentResolverWrapper. onCreate
 * only adds debug logging before the normal startup.
 */
package com.sonyericsson.androidapp.fbcalendarsync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.util.Log;

import com.sonyericsson.androidapp.fbcalendarsync.util.Config;
import com.sonyericsson.androidapp.fbcalendarsync.wrapper.ContentResolverWrapper;

public class SyncApplication extends Application {

    private static final String FILE_TAG = "SyncApplication";

    @Override
    public void onCreate() {
        if (Config.DEBUG) {
            Log.d("FBCalendarSync", FILE_TAG + " : onCreate()");
        }
        super.onCreate();
    }

    /**
     * Returns the first account of the configured type, or null when none is registered; if
     * several exist, only index 0 from AccountManager is used.
     */
    public Account getFbiAccount() {
        final Account semcFacebookAccount;
        final String facebookAccountType = getResources().getString(
                R.string.cal_fbi_semc_fb_account_type_txt);

        AccountManager accountManager = AccountManager.get(this);
        Account[] semcFacebookAccounts = accountManager.getAccountsByType(facebookAccountType);

        if (semcFacebookAccounts.length > 0) {
            semcFacebookAccount = semcFacebookAccounts[0];
        } else {
            semcFacebookAccount = null;
        }
        return semcFacebookAccount;
    }

    public ContentResolverWrapper getContentResolverWrapper() {
        // A new wrapper is created on every call; nothing is cached or shared between callers.
        return new ContentResolverWrapper();
    }

}

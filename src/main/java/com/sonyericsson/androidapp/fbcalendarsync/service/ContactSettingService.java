/*
 * Reacts to app-setting-changed broadcasts for the FBContacts setting. It applies the new value as
 * the automatic-sync flag for the account's contacts authority and, when the value is false, also
 * cancels any running contact sync and clears that account's synced contact data. Intents without
 * an action, without an account from the application or without a setting id are ignored, and any
 * other setting id is only logged.
 */
package com.sonyericsson.androidapp.fbcalendarsync.service;

import android.accounts.Account;
import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.sonyericsson.androidapp.fbcalendarsync.SyncApplication;
import com.sonyericsson.androidapp.fbcalendarsync.adapter.ContactsSyncOperation;
import com.sonyericsson.androidapp.fbcalendarsync.wrapper.ContentResolverWrapper;

/**
 * Service for contact settings changes
 */
public class ContactSettingService extends IntentService {

    private static final String FILE_TAG = "ContactSettingService";

    /**
     * Constructor.
     */
    public ContactSettingService() {
        super("ContactSettingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        SyncApplication syncApp = (SyncApplication) getApplication();
        Account fbiAccount = syncApp.getFbiAccount();
        String contactAuthority = "com.android.contacts";
        if (action != null && fbiAccount != null
                && action.equals("com.sonyericsson.facebook.intent.action.FBI_APP_SETTING_CHANGED")) {
            String id = intent.getStringExtra("setting_id");
            if (id != null) {
                if (id.equals("FBContacts")) {
                    // A missing value extra reads as false, which turns sync off and clears the
                    // contact data.
                    boolean value = intent.getBooleanExtra("value", false);
                    ContentResolverWrapper contentResolverWrapper =
                            syncApp.getContentResolverWrapper();
                    contentResolverWrapper.setSyncAutomatically(fbiAccount, contactAuthority,
                            value);

                    /*
                     * If the new sync state changed to disabled, clear data
                     * and cancel syncing.
                     */
                    if (!value) {
                        // Automatic sync is turned off and any running contact sync cancelled
                        // before the account's contact data is cleared; clearData is limited to
                        // this account.
                        contentResolverWrapper.cancelSync(fbiAccount, contactAuthority);
                        ContactsSyncOperation contactsSyncOperation =
                                new ContactsSyncOperation(this);
                        contactsSyncOperation.clearData(fbiAccount);
                    }
                } else {
                    Log.w("FBCalendarSync",
                            FILE_TAG + " : Received setting id not handled in this service");
                }
            }
        }
    }

}

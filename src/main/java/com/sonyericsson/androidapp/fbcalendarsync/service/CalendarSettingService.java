/*
 * Reacts to app-setting-changed broadcasts for the FBCalendar setting. It applies the new value as
 * the automatic-sync flag for the account's calendar authority and, when the value is false, also
 * cancels any running calendar sync and clears the synced calendar data. Intents are handled one
 * at a time on the IntentService worker thread, so a clear never overlaps another setting change
 * handled by this service.
 */
package com.sonyericsson.androidapp.fbcalendarsync.service;

import android.accounts.Account;
import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.sonyericsson.androidapp.fbcalendarsync.SyncApplication;
import com.sonyericsson.androidapp.fbcalendarsync.adapter.CalendarSyncOperation;
import com.sonyericsson.androidapp.fbcalendarsync.wrapper.ContentResolverWrapper;

/**
 * Service for calendar settings changes
 */
public class CalendarSettingService extends IntentService {

    private static final String FILE_TAG = "CalendarSettingService";

    /**
     * Constructor.
     */
    public CalendarSettingService() {
        super("CalendarSettingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        SyncApplication syncApp = (SyncApplication) getApplication();
        Account fbiAccount = syncApp.getFbiAccount();
        String calendarAuthority = "com.android.calendar";
        // Without an account from the application nothing happens, so a change that arrives before
        // an account is known is dropped rather than queued.
        if (action != null && fbiAccount != null
                && action.equals("com.sonyericsson.facebook.intent.action.FBI_APP_SETTING_CHANGED")) {
            String id = intent.getStringExtra("setting_id");
            if (id != null) {
                if (id.equals("FBCalendar")) {
                    // A missing value extra reads as false, which disables sync and clears the
                    // calendar data.
                    boolean value = intent.getBooleanExtra("value", false);
                    ContentResolverWrapper contentResolverWrapper =
                            syncApp.getContentResolverWrapper();
                    contentResolverWrapper.setSyncAutomatically(fbiAccount, calendarAuthority,
                            value);

                    /*
                     * If the new sync state changed to disabled, clear data
                     * and cancel syncing.
                     */
                    if (!value) {
                        contentResolverWrapper.cancelSync(fbiAccount, calendarAuthority);
                        CalendarSyncOperation calendarSyncOperation =
                                new CalendarSyncOperation(this);
                        calendarSyncOperation.clearData();
                    }
                } else {
                    Log.w("FBCalendarSync",
                            FILE_TAG + " : Received setting id not handled in this service");
                }
            }
        }
    }

}

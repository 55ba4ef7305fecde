/*
 * For each intent, rewrites stored text that depends on the locale: birthday and relation entries
 * in contacts, then event strings in the calendar, one after another on the worker thread.
 */
package com.sonyericsson.androidapp.fbcalendarsync.service;

import android.app.IntentService;
import android.content.Intent;

import com.sonyericsson.androidapp.fbcalendarsync.adapter.CalendarSyncOperation;
import com.sonyericsson.androidapp.fbcalendarsync.adapter.ContactsSyncOperation;

/**
 * IntentService to react to locale change.
 */
public class LocaleChangeService extends IntentService {

    public LocaleChangeService() {
        super("FBLocaleChangeService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ContactsSyncOperation contactSyncOperation = new ContactsSyncOperation(this);
        contactSyncOperation.updateBirthdayInContacts();
        contactSyncOperation.updateRelationInContacts();

        // Calendar strings are updated only after both contact updates have returned.
        CalendarSyncOperation calendarSyncOperation =  new CalendarSyncOperation(this);
        calendarSyncOperation.updateEventStrings();
    }
}

/*
 * Forwards the locale-changed broadcast to LocaleChangeService, so the rewriting of
 * locale-dependent contact and calendar text runs in a service rather than in onReceive.
 */
package com.sonyericsson.androidapp.fbcalendarsync.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sonyericsson.androidapp.fbcalendarsync.service.LocaleChangeService;
import com.sonyericsson.androidapp.fbcalendarsync.util.Config;

/**
 * Broadcast receiver to receive locale changed event.
 */
public class LocaleChangeReceiver extends BroadcastReceiver {

    private static final String FILE_TAG = "LocaleChangeReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Config.DEBUG) {
            Log.d("FBCalendarSync", FILE_TAG + " : Received " + intent.getAction());
        }

        // Explicit intent with no action or extras, since the service does not read the intent's
        // contents.
        Intent localeChangeIntent = new Intent(context, LocaleChangeService.class);
        context.startService(localeChangeIntent);
    }
}

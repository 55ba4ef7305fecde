/*
 * Hands the proxy's app-setting-changed broadcast, with its extras, to both setting services, so
 * that each one can act on its own setting id.
 */
package com.sonyericsson.androidapp.fbcalendarsync.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sonyericsson.androidapp.fbcalendarsync.service.CalendarSettingService;
import com.sonyericsson.androidapp.fbcalendarsync.service.ContactSettingService;
import com.sonyericsson.androidapp.fbcalendarsync.util.Config;

/**
 * Broadcast receiver to receive app setting changed event.
 */
public class AppSettingChangeReceiver extends BroadcastReceiver {

    private static final String FILE_TAG = "AppSettingChangeReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Config.DEBUG) {
            Log.d("FBCalendarSync", FILE_TAG + " : Received " + intent.getAction());
        }

        // Copies keep the action and the setting_id and value extras that the services read.
        context.startService(new Intent(intent).setClass(context, CalendarSettingService.class));
        context.startService(new Intent(intent).setClass(context, ContactSettingService.class));
    }
}

package com.sonyericsson.androidapp.fbcalendarsync.util;

import android.os.Build;

/**
 * This is the config class which holds static variables by which the debug mode
 * can be turned on or turned off for logging.
 */
public class Config {
    /**
     * TAG, used for logging.
     */
    public static final String TAG = "FBCalendarSync";

    /**
     * Debug flag. 'true' if DEBUG enabled, otherwise 'false'.
     */
    public static final boolean DEBUG = Build.TYPE.contentEquals("userdebug")
            || Build.TYPE.contentEquals("eng");
}

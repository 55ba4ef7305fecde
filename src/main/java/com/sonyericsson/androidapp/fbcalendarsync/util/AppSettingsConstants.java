package com.sonyericsson.androidapp.fbcalendarsync.util;

import android.net.Uri;

/**
 * This interface holds various strings which are being used for reading the app setting value
 * from the content provider.
 */
public interface AppSettingsConstants {
    /**
     * The uri which points to the table App Settings within the database.
     */
    static final Uri CONTENT_URI =
            Uri.parse("content://com.sonyericsson.facebook.proxylogin.appsettingsprovider/app_setting");

    /**
     * Intent action used to signal a change in app settings.
     */
    static final String ACTION_APP_SETTING_CHANGED =
            "com.sonyericsson.facebook.intent.action.FBI_APP_SETTING_CHANGED";

    /**
     * This is the package name of each client accessing the app settings.
     */
    static final String KEY_PACKAGE_NAME = "package_name";

    /**
     * This is the ID of the setting to get its value.
     */
    static final String KEY_SETTING_ID = "setting_id";

    /**
     * This is the value of the setting.
     */
    static final String KEY_SETTING_VALUE = "value";

    /**
     * The value to specify for enabled.
     */
    static final int VALUE_ENABLED = 1;

    /**
     * The value to specify for disabled.
     */
    static final int VALUE_DISABLED = 0;
}

/*
 * Static helpers for the Facebook proxy: they fetch an auth token through AccountManager, read and
 * write this package's enabled flag in the proxy's app-settings content provider, broadcast that a
 * token is invalid, and hand out a proxy instance. Each helper first checks a static test hook.
 * When one has been injected, the helper returns or stores that value and never reaches
 * AccountManager or the provider. These statics last for the whole process until cleared, so a
 * test that injects must clear afterwards.
 */
package com.sonyericsson.androidapp.fbcalendarsync.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.velnenor.facebook.proxy.api.FacebookProxy;

import java.io.IOException;

/**
 * This class holds various proxy related utility methods.
 */

public class ProxyUtil {

    /**
     * Whether or not a test token has been injected, used for testing only.
     */
    private static boolean sTestTokenInjected = false;

    /**
     * The test token to be return, used for testing only.
     */
    private static String sTestToken;

    /**
     * Whether or not a test app setting has been injected, used for testing only.
     */
    private static boolean sTestAppEnabledSettingInjected = false;

    /**
     * The test app setting to be return, used for testing only.
     */
    private static boolean sTestAppEnabledSetting;

    /**
     * The test instance of proxy, used for testing only.
     */
    private static FacebookProxy sTestProxy;

    /**
     * Get a fresh authentication token. Note that this function may not be used in UI thread!
     *
     * @param context Context to be used.
     * @return String token if changed and proxy does not throw exception, otherwise null.
     */
    public static String getAccessToken(final Context context) {
        // Tested by flag, not by null, so an injected null token is still returned without calling
        // AccountManager.
        if (sTestTokenInjected) {
            return sTestToken;
        }
        try {
            AccountManager accountManager = AccountManager.get(context);
            Account account = new Account(".", "com.sonyericsson.facebook.account");
            // The call passes notifyAuthFailure false and no callback; getResult below blocks
            // until the authenticator answers, which is why this must stay off the UI thread.
            AccountManagerFuture<Bundle> future = accountManager
                    .getAuthToken(account, "ordinary", null, false, null, null);
            return future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
        } catch (UnsupportedOperationException e) {
            Log.w(Config.TAG, "Proxy does not support getAuthToken, must be old version");
        } catch (OperationCanceledException e) {
            if (Config.DEBUG) {
                Log.w(Config.TAG, e);
            }
        } catch (AuthenticatorException e) {
            if (Config.DEBUG) {
                Log.w(Config.TAG, e);
            }
        } catch (IOException e) {
            if (Config.DEBUG) {
                Log.w(Config.TAG, e);
            }
        }
        return null;
    }

    /**
     * @return test instance of proxy if it has been injected, otherwise new instance of proxy.
     */
    public static FacebookProxy getProxy() {
        // An injected proxy is shared by every caller, while without one each call builds a fresh
        // instance; injecting null restores the fresh-instance behavior.
        return sTestProxy != null ? sTestProxy : new FacebookProxy();
    }

    /**
     * Checks the app's setting.
     * @param context context to be used.
     * @param settingsId one of the settings/use cases in content provider
     * @return true is app is enabled, false otherwise.
     */
    public static boolean getAppEnabledSetting(final Context context, final String settingsId) {
        // The injected value is returned for every settingsId.
        if (sTestAppEnabledSettingInjected) {
            return sTestAppEnabledSetting;
        }

        Cursor cursor = null;
        boolean enabled = false;
        try {
            // Matches the row for this package and the requested setting id, both passed as bound
            // arguments.
            final String selection = AppSettingsConstants.KEY_PACKAGE_NAME + "=? AND "
                    + AppSettingsConstants.KEY_SETTING_ID + " =?";
            final String[] selectionArgs = {
                context.getPackageName(), settingsId
            };
            cursor = context.getContentResolver().query(AppSettingsConstants.CONTENT_URI,
                    null, selection, selectionArgs, null);
            // A null cursor or no matching row leaves enabled false, and only a stored value of
            // exactly 1 counts as enabled.
            if (cursor != null && cursor.moveToFirst()) {
                final int value = cursor.getInt(cursor
                        .getColumnIndex(AppSettingsConstants.KEY_SETTING_VALUE));
                if (value == AppSettingsConstants.VALUE_ENABLED) {
                    enabled = true;
                }
            } else {
                if (Config.DEBUG) {
                    Log.w(Config.TAG, "No app setting found");
                }
            }
        } finally {
            // The cursor is closed in finally so that a failure while reading the value does not
            // leak it.
            if (cursor != null) {
                cursor.close();
            }
        }
        return enabled;
    }

    /**
     * Sets the app's setting.
     *
     * @param context context to be used.
     * @param enable true to enable, false otherwise.
     */
    public static void setAppEnabledSetting(final Context context, final boolean enable) {
        // In test mode the value is kept in memory, so later getAppEnabledSetting calls return it
        // whatever settingsId they pass.
        if (sTestAppEnabledSettingInjected) {
            sTestAppEnabledSetting = enable;
            return;
        }

        // Maps the flag to the provider's 1/0 encoding.
        int value = AppSettingsConstants.VALUE_ENABLED;
        if (!enable) {
            value = AppSettingsConstants.VALUE_DISABLED;
        }

        final ContentValues values = new ContentValues();
        values.put(AppSettingsConstants.KEY_SETTING_VALUE, value);

        final String where = AppSettingsConstants.KEY_PACKAGE_NAME + "=? AND "
                + AppSettingsConstants.KEY_SETTING_ID + " =?";
        // The row written is always the one keyed by this package and CONTACTS_SETTINGS_ID. An
        // update only changes rows that already exist, so nothing is written when that row is
        // absent.
        final String[] selectionArgs = {
                context.getPackageName(), Constants.CONTACTS_SETTINGS_ID
        };

        context.getContentResolver()
                .update(AppSettingsConstants.CONTENT_URI,
                        values, where, selectionArgs);
    }

    /**
     * Sends the broadcast to the Proxy when the
     * access token is invalid.
     *
     * @param context Context to be used.
     */
    public static void sendInvalidTokenBroadcast(final Context context) {
        Intent intent = new Intent("com.sonyericsson.facebook.intent.action.INVALID_TOKEN");
        // Also reaches receivers in packages that are currently in the stopped state.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        // Only receivers holding this permission get the broadcast.
        context.sendBroadcast(intent, "com.sonyericsson.permission.FACEBOOK");
    }

    /**
     * Test only, used for injecting current app setting.
     *
     * @param value true to inject enabled, false otherwise.
     */
    public static void injectTestAppEnabledSetting(final boolean value) {
        // Once this is set, both get and set go through the in-memory value until
        // clearTestAppEnabledSetting is called.
        sTestAppEnabledSettingInjected = true;
        sTestAppEnabledSetting = value;
    }

    /**
     * Test only, used for removing the current app setting injected value.
     */
    public static void clearTestAppEnabledSetting() {
        // Only the flag is reset; the stored value stays but is ignored until the next injection.
        sTestAppEnabledSettingInjected = false;
    }

    /**
     * Test only, used for injecting a proxy.
     *
     * @param proxy the proxy to inject.
     */
    public static void injectTestProxy(final FacebookProxy proxy) {
        sTestProxy = proxy;
    }

    /**
     * Test only, used for injecting a token.
     *
     * @param token token to inject.
     */
    public static void injectTestToken(final String token) {
        sTestToken = token;
        // Setting the flag makes getAccessToken return the token, even when it is null.
        sTestTokenInjected = true;
    }

    /**
     * Test only, used for clearing the injected token value.
     */
    public static void clearTestToken() {
        sTestToken = null;
        // With the flag false, getAccessToken goes back to asking AccountManager.
        sTestTokenInjected = false;
    }
}

/*
 * Stand-in for the hosts of the app: it plays the Android sync framework and the Facebook proxy
 * app under Robolectric around the real app. It starts the Graph stand-in on a data file and
 * points FacebookProxy at it, registers the provider stand-ins, writes the proxy's app settings
 * FBCalendar and FBContacts (1), adds the Facebook account and its "ordinary" token to
 * Robolectric's AccountManager and turns master sync on. It builds the real sync services, binds
 * them and starts each sync through the service's binder, as the framework does, and waits for
 * it. The Start class and the tests drive it step by step; state() prints what the app left.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.PeriodicSync;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.Settings;

import com.sonyericsson.androidapp.fbcalendarsync.service.CalendarSyncService;
import com.sonyericsson.androidapp.fbcalendarsync.service.ContactsSyncService;
import com.sonyericsson.androidapp.fbcalendarsync.util.AppSettingsConstants;
import com.sonyericsson.androidapp.fbcalendarsync.util.Constants;
import com.velnenor.facebook.proxy.api.FacebookProxy;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class SyncHost implements AutoCloseable {

    public static final String CALENDAR = Constants.CALENDAR_AUTHORITY;
    public static final String CONTACTS = Constants.CONTACTS_AUTHORITY;

    public final Application app = RuntimeEnvironment.getApplication();
    public final ContentResolver resolver = app.getContentResolver();
    public final Account account = new Account(".",
            FacebookProxy.AccountInfo.ACCOUNT_TYPE);
    public final GraphServer graph;
    /** The result of each authority's last sync. */
    private final Map<String, SyncResult> mResults = new LinkedHashMap<String, SyncResult>();
    private final Map<String, ISyncAdapter> mAdapters = new LinkedHashMap<String, ISyncAdapter>();
    private final List<ContentProvider> mProviders = new ArrayList<ContentProvider>();
    /** Runs the app's AsyncTasks, so that the host can wait for them. */
    private final ExecutorService mBackground = Executors.newSingleThreadExecutor();

    public SyncHost(File data) throws Exception {
        graph = new GraphServer(data);
        System.setProperty("facebook.graph.uri", graph.baseUri());
        mProviders.add(Robolectric.setupContentProvider(CalendarProvider.class, CALENDAR));
        mProviders.add(Robolectric.setupContentProvider(ContactsProvider.class, CONTACTS));
        mProviders.add(Robolectric.setupContentProvider(AppSettingsProvider.class,
                AppSettingsConstants.CONTENT_URI.getAuthority()));
        for (String setting : new String[] {Constants.CALENDAR_SETTINGS_ID,
                Constants.CONTACTS_SETTINGS_ID}) {
            ContentValues values = new ContentValues();
            values.put(AppSettingsConstants.KEY_PACKAGE_NAME, app.getPackageName());
            values.put(AppSettingsConstants.KEY_SETTING_ID, setting);
            values.put(AppSettingsConstants.KEY_SETTING_VALUE,
                    AppSettingsConstants.VALUE_ENABLED);
            resolver.insert(AppSettingsConstants.CONTENT_URI, values);
        }
        shadowOf(AccountManager.get(app)).addAccount(account);
        setToken(graph.token());
        ContentResolver.setMasterSyncAutomatically(true);
        ShadowPausedAsyncTask.overrideExecutor(mBackground);
        mAdapters.put(CALENDAR, bind(CalendarSyncService.class));
        mAdapters.put(CONTACTS, bind(ContactsSyncService.class));
    }

    private ISyncAdapter bind(Class<? extends Service> serviceClass) {
        Service service = Robolectric.buildService(serviceClass).create().get();
        return ISyncAdapter.Stub.asInterface(
                service.onBind(new Intent("android.content.SyncAdapter")));
    }

    /** The proxy's app setting of this app. */
    public void setAppSetting(String setting, int value) {
        ContentValues values = new ContentValues();
        values.put(AppSettingsConstants.KEY_SETTING_VALUE, value);
        resolver.update(AppSettingsConstants.CONTENT_URI, values,
                "package_name=? AND setting_id=?", new String[] {app.getPackageName(), setting});
    }

    /** The account's "ordinary" token, as the proxy's authenticator hands it out. */
    public void setToken(String token) {
        AccountManager.get(app).setAuthToken(account, FacebookProxy.TokenType.ORDINARY, token);
    }

    /** Starts a sync, or an initialize request, through the adapter's binder and waits for it. */
    public SyncResult sync(String authority, boolean initialize) throws Exception {
        Bundle extras = new Bundle();
        if (initialize) {
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_INITIALIZE, true);
        }
        final CountDownLatch finished = new CountDownLatch(1);
        final SyncResult[] result = new SyncResult[1];
        final Thread[] syncThread = new Thread[1];
        ISyncContext syncContext = new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult syncResult) {
                result[0] = syncResult;
                syncThread[0] = Thread.currentThread();
                finished.countDown();
            }
        };
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        mAdapters.get(authority).startSync(syncContext, authority, account, extras);
        if (!finished.await(2, TimeUnit.MINUTES)) {
            throw new IllegalStateException("The " + authority + " sync did not finish");
        }
        // The adapter takes the next sync for the account only once this thread has ended.
        syncThread[0].join();
        shadowOf(app.getMainLooper()).idle();
        mResults.put(authority, result[0]);
        return result[0];
    }

    /** Runs one of the start's steps. */
    public void step(String step) throws Exception {
        String argument = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        switch (step.contains(":") ? step.substring(0, step.indexOf(':')) : step) {
            case "initialize":
            case "sync":
                for (String authority : mAdapters.keySet()) {
                    sync(authority, step.equals("initialize"));
                }
                break;
            case "graph":
                graph.load(new File(argument));
                break;
            case "token":
                setToken(argument);
                break;
            case "setting":
                setting(argument.split("=")[0], argument.endsWith("=1"));
                break;
            case "locale":
                locale(Locale.forLanguageTag(argument));
                break;
            case "date-format":
                dateFormat(argument);
                break;
            case "autosync":
                autoSync(argument.split("=")[0], argument.endsWith("=on"));
                break;
            default:
                throw new IllegalArgumentException("Unknown step: " + step);
        }
    }

    /** The proxy writes an app setting and broadcasts its change; the services it starts run. */
    public void setting(String setting, boolean value) throws Exception {
        setAppSetting(setting, value ? 1 : 0);
        app.sendBroadcast(new Intent(AppSettingsConstants.ACTION_APP_SETTING_CHANGED)
                .putExtra(AppSettingsConstants.KEY_SETTING_ID, setting)
                .putExtra(AppSettingsConstants.KEY_SETTING_VALUE, value));
        runStartedServices();
    }

    /** The device's locale changes and LOCALE_CHANGED is broadcast; the service it starts runs. */
    public void locale(Locale locale) throws Exception {
        Locale.setDefault(locale);
        RuntimeEnvironment.setQualifiers("+" + locale.getLanguage()
                + (locale.getCountry().isEmpty() ? "" : "-r" + locale.getCountry()));
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        runStartedServices();
    }

    /** The date format setting is written and its observers told; their work is awaited. */
    public void dateFormat(String pattern) throws Exception {
        Settings.System.putString(resolver, Settings.System.DATE_FORMAT, pattern);
        resolver.notifyChange(Settings.System.getUriFor(Settings.System.DATE_FORMAT), null);
        shadowOf(app.getMainLooper()).idle();
        mBackground.submit(() -> { }).get();
        shadowOf(app.getMainLooper()).idle();
    }

    /** Automatic sync is set; SyncStatusShadow tells the sync status listeners. */
    public void autoSync(String authority, boolean on) {
        ContentResolver.setSyncAutomatically(account, authority, on);
    }

    /** Creates and starts each service that the app started, and waits for its work. */
    private void runStartedServices() throws Exception {
        shadowOf(app.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            ServiceController<? extends Service> service = Robolectric.buildService(Class.forName(
                    intent.getComponent().getClassName()).asSubclass(Service.class), intent);
            service.create().startCommand(0, 1);
            // An IntentService handles the intent on a thread of its own, then stops itself.
            for (long waited = 0; shadowOf(service.get()).getStopSelfId() != 1; waited += 10) {
                if (waited > 120000) {
                    throw new IllegalStateException(intent + " did not finish");
                }
                Thread.sleep(10);
            }
            service.destroy();
            shadowOf(app.getMainLooper()).idle();
        }
    }

    /** What the app left: calendars, events, raw contacts, sync settings, results, broadcasts. */
    public String state() {
        StringBuilder out = new StringBuilder();
        out.append("calendars:\n").append(rows(CalendarContract.Calendars.CONTENT_URI, null,
                "_id", "account_name", "account_type", "calendar_displayName"));
        out.append("events (title, start, end, all-day, rrule, sync id):\n").append(rows(
                CalendarContract.Events.CONTENT_URI, "dtstart", "title", "dtstart", "dtend",
                "allDay", "rrule", "_sync_id"));
        out.append("raw contacts:\n");
        try (Cursor raw = resolver.query(ContactsContract.RawContacts.CONTENT_URI,
                new String[] {"_id", "sourceid", "account_name"}, null, null, "_id")) {
            while (raw.moveToNext()) {
                out.append("  #").append(raw.getLong(0)).append(" sourceid ")
                        .append(raw.getString(1)).append(" account ").append(raw.getString(2))
                        .append('\n');
                try (Cursor data = resolver.query(ContactsContract.Data.CONTENT_URI,
                        new String[] {"mimetype", "data1", "data2", "data3", "data4"},
                        "raw_contact_id=?", new String[] {raw.getString(0)}, "_id")) {
                    while (data.moveToNext()) {
                        out.append("    ").append(data.getString(0).replaceAll(".*/", ""));
                        for (int i = 1; i < 5; i++) {
                            out.append(i == 1 ? ": " : " | ").append(data.getString(i));
                        }
                        out.append('\n');
                    }
                }
            }
        }
        out.append("sync settings (master ").append(ContentResolver.getMasterSyncAutomatically())
                .append("):\n");
        for (String authority : mAdapters.keySet()) {
            out.append("  ").append(authority).append(": syncable ")
                    .append(ContentResolver.getIsSyncable(account, authority))
                    .append(", automatic ")
                    .append(ContentResolver.getSyncAutomatically(account, authority))
                    .append(", periodic");
            for (PeriodicSync sync : ContentResolver.getPeriodicSyncs(account, authority)) {
                out.append(" every ").append(sync.period).append(" s");
            }
            out.append(", last result ").append(mResults.get(authority)).append('\n');
        }
        out.append("broadcasts sent:\n");
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            out.append("  ").append(intent.getAction()).append('\n');
        }
        shadowOf(app).clearBroadcastIntents();
        return out.toString();
    }

    private String rows(Uri uri, String order, String... columns) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm 'UTC'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder out = new StringBuilder();
        try (Cursor cursor = resolver.query(uri, columns, null, null, order)) {
            while (cursor.moveToNext()) {
                out.append(" ");
                for (int i = 0; i < columns.length; i++) {
                    String value = cursor.getString(i);
                    if (value != null && columns[i].startsWith("dt")) {
                        value = format.format(cursor.getLong(i));
                    }
                    out.append(i == 0 ? " " : " | ").append(value);
                }
                out.append('\n');
            }
        }
        return out.toString();
    }

    @Override
    public void close() {
        graph.close();
        mBackground.shutdown();
        for (ContentProvider provider : mProviders) {
            provider.shutdown();
        }
    }
}

/*
 * Stand-in for the sync framework's list of sync status listeners. Robolectric's ContentResolver
 * keeps sync settings but has no content service to register a SyncStatusObserver with; this
 * shadow keeps them and tells them whenever automatic sync is set, by anyone, as the framework
 * does. robolectric.properties installs it.
 */
package stubs;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SyncStatusObserver;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContentResolver;

@Implements(ContentResolver.class)
public class SyncStatusShadow extends ShadowContentResolver {

    private static final List<SyncStatusObserver> LISTENERS =
            new CopyOnWriteArrayList<SyncStatusObserver>();

    @Implementation
    protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
        LISTENERS.add(callback);
        return callback;
    }

    @Implementation
    protected static void removeStatusChangeListener(Object handle) {
        LISTENERS.remove(handle);
    }

    @Implementation
    protected static void setSyncAutomatically(Account account, String authority, boolean sync) {
        ShadowContentResolver.setSyncAutomatically(account, authority, sync);
        notifyListeners(ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS);
    }

    /** Tells every listener, as the framework's one-way call does: a listener's failure is logged. */
    private static void notifyListeners(int which) {
        for (SyncStatusObserver listener : LISTENERS) {
            try {
                listener.onStatusChanged(which);
            } catch (RuntimeException e) {
                Log.w("SyncStatusShadow", "A sync status listener failed", e);
            }
        }
    }

    @Resetter
    public static void reset() {
        ShadowContentResolver.reset();
        LISTENERS.clear();
    }
}

/*
 * Stand-in for Android's contacts provider (com.android.contacts), which Robolectric lacks:
 * raw_contacts (narrowed by the account_name and account_type query parameters), data with
 * data1 to data4, and raw_contacts/#/entity with one row per data row (sourceid, data_id,
 * mimetype). Deleting a raw contact deletes its data.
 */
package stubs;

import android.net.Uri;

public class ContactsProvider extends SQLiteProvider {

    @Override
    String[] schema() {
        return new String[] {
            "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " account_name TEXT, account_type TEXT, sourceid TEXT, is_restricted INTEGER)",
            "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
                    + " mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT)",
            "CREATE VIEW entity AS SELECT raw_contacts._id AS _id, sourceid, data._id AS data_id,"
                    + " mimetype, data1, data2, data3, data4 FROM raw_contacts"
                    + " JOIN data ON raw_contact_id = raw_contacts._id"
        };
    }

    @Override
    String readTable(Uri uri) {
        return uri.getPathSegments().size() > 2 ? "entity" : uri.getPathSegments().get(0);
    }

    @Override
    Where where(Uri uri, String selection, String[] selectionArgs) {
        Where where = super.where(uri, selection, selectionArgs);
        if (uri.getQueryParameter("account_name") != null) {
            where.and("account_name", uri.getQueryParameter("account_name"));
            where.and("account_type", uri.getQueryParameter("account_type"));
        }
        return where;
    }

    @Override
    String[] cascade() {
        return new String[] {"raw_contacts", "data", "raw_contact_id"};
    }
}

/*
 * Part of the provider stand-ins (CalendarProvider, ContactsProvider, AppSettingsProvider): a
 * ContentProvider on an in-memory SQLite database. A URI's first path segment names its table and
 * a numeric second segment its row; subclasses give the schema, the table whose deletes reach
 * its child rows, and narrow what they must.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

abstract class SQLiteProvider extends ContentProvider {

    SQLiteDatabase mDb;

    abstract String[] schema();

    /** {parent table, child table, the child's column of the parent _id}, or null. */
    String[] cascade() {
        return null;
    }

    /** The table or view that a query of this URI reads. */
    String readTable(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    /** The caller's selection, narrowed to the URI's row when it names one. */
    Where where(Uri uri, String selection, String[] selectionArgs) {
        Where where = new Where(selection, selectionArgs);
        List<String> segments = uri.getPathSegments();
        if (segments.size() > 1 && segments.get(1).matches("\\d+")) {
            where.and("_id", segments.get(1));
        }
        return where;
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        for (String sql : schema()) {
            mDb.execSQL(sql);
        }
        return true;
    }

    @Override
    public void shutdown() {
        mDb.close();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Where where = where(uri, selection, selectionArgs);
        return mDb.query(readTable(uri), projection, where.selection, where.args(), null, null,
                sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mDb.insertOrThrow(uri.getPathSegments().get(0), null, values);
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Where where = where(uri, selection, selectionArgs);
        return mDb.update(uri.getPathSegments().get(0), values, where.selection, where.args());
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Where where = where(uri, selection, selectionArgs);
        String table = uri.getPathSegments().get(0);
        String[] cascade = cascade();
        if (cascade != null && cascade[0].equals(table)) {
            // The child rows of the parent rows that the selection matches go first.
            mDb.delete(cascade[1], cascade[2] + " IN (SELECT _id FROM " + table
                    + (where.selection == null ? "" : " WHERE " + where.selection) + ")",
                    where.args());
        }
        return mDb.delete(table, where.selection, where.args());
    }

    /** A selection and its arguments, to which column=? clauses are added. */
    static final class Where {
        String selection;
        final List<String> args = new ArrayList<String>();

        Where(String selection, String[] selectionArgs) {
            this.selection = selection;
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
        }

        void and(String column, String value) {
            selection = (selection == null ? "" : "(" + selection + ") AND ") + column + "=?";
            args.add(value);
        }

        String[] args() {
            return args.toArray(new String[0]);
        }
    }
}

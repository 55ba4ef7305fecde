/*
 * Performs all contacts-provider reads and writes for the Facebook account: listing its raw
 * contacts by source id, inserting a raw contact with name, birthday and relation rows, updating
 * or adding those rows on an existing raw contact, and deleting raw contacts. Birthday rows keep
 * the title in data1, the displayed date in data2 and the caller's label in data3. Relation rows
 * keep the title, localized text, partner and a string resource id in data1 to data4. Those stored
 * values let updateBirthdayInContacts and updateRelationInContacts rewrite the displayed text
 * later without another Facebook request. Provider errors in batch writes are logged and
 * swallowed, so callers get no failure signal.
 */
package com.sonyericsson.androidapp.fbcalendarsync.adapter;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.util.Log;

import com.sonyericsson.androidapp.fbcalendarsync.R;
import com.sonyericsson.androidapp.fbcalendarsync.util.Config;
import com.sonyericsson.androidapp.fbcalendarsync.util.Constants;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Class which contains all curd operations.
 */
public class ContactsSyncOperation {

    private static final String FILE_TAG = ContactsSyncOperation.class.getSimpleName();
    private Context mContext;
    private ContentResolver mContentResolver;
    /**
     * Set only at the start of updateBirthdayInContacts; the private getBirthdayString uses them
     * in its fallback, so it must not run before that method has set them.
     */
    private DateFormat mMonthDayDateFormat;
    private DateFormat mDayMonthDateFormat;

    /**
     * Constructor for the ContactsSyncOperation class.
     * Initializes required fields.
     */
    public ContactsSyncOperation(Context context) {
        mContext = context;
        mContentResolver = context.getContentResolver();
    }

    /**
     * Method for inserting Facebook contact to local account.
     * @param account
     * @param fullName
     * @param uid
     * @param rawBirthday
     * @param birthdayTitle
     * @param relationStatus
     * @param birthdayLabel
     */
    public void addFacebookContact(Account account, String fullName, String uid, String rawBirthday,
                                   String birthdayTitle, RelationStatus relationStatus, String birthdayLabel, boolean isRestricted) {
        // Builds one batch: the raw contact insert first, then the data rows that point to it.
        final ArrayList<ContentProviderOperation> operationList =
                new ArrayList<ContentProviderOperation>();
        // Create our RawContact
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI);
        builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, account.name);
        builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type);
        builder.withValue(ContactsContract.RawContacts.SOURCE_ID, uid);
        // The restriction flag is written to the "is_restricted" column as 1 or 0.
        if (isRestricted) {
            builder.withValue(Constants.RAW_CONTACTS_IS_RESTRICTED,
                    Constants.RAW_CONTACTS_VALUE_RESTRICTED);
        }
        else {
            builder.withValue(Constants.RAW_CONTACTS_IS_RESTRICTED,
                    Constants.RAW_CONTACTS_VALUE_NOT_RESTRICTED);
        }
        // Position of the raw contact insert in the batch; the data rows use it as a back
        // reference because the new raw contact id is known only once the batch runs.
        final int rawContactInsertIndex = operationList.size();
        operationList.add(builder.build());
        // Create a Data record of common type 'StructuredName' for our RawContact
        builder =
                ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        builder.withValueBackReference(
                ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                rawContactInsertIndex);
        builder.withValue(ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        builder.withValue(
                ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, fullName);
        operationList.add(builder.build());
        // Birthday row: title in data1, displayed birthday in data2, the caller's label in data3;
        // the adapter passes the Facebook date string as that label.
        if (rawBirthday != null) {
            if (Config.DEBUG) {
                Log.d("FBCalendarSync", FILE_TAG + " : Adding Birthday for " + uid);
            }
            builder =
                    ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
            builder.withValueBackReference(
                    ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                    rawContactInsertIndex);
            builder.withValue(ContactsContract.Data.MIMETYPE,
                    "vnd.android.cursor.item/vnd.semc.birthday.profile");
            builder.withValue(
                    "data1", birthdayTitle);
            builder.withValue(
                    "data2", rawBirthday);
            builder.withValue(
                    "data3", birthdayLabel);
            operationList.add(builder.build());
        }
        // Relation row: data1 title, data2 relation text, data3 partner (may be null), data4
        // resource id (0 for unrecognised statuses).
        if (relationStatus != null) {
            if (Config.DEBUG) {
                Log.d("FBCalendarSync", FILE_TAG + " : Adding Relation for " + uid);
            }
            builder =
                    ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
            builder.withValueBackReference(
                    ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                    rawContactInsertIndex);
            builder.withValue(ContactsContract.Data.MIMETYPE,
                    "vnd.android.cursor.item/vnd.semc.relation.profile");
            builder.withValue(
                    "data1",
                    relationStatus.relationTitle);
            builder.withValue(
                    "data2", relationStatus.relation);
            builder.withValue(
                    "data3", relationStatus.partner);
            builder.withValue(
                    "data4", relationStatus.resId);
            operationList.add(builder.build());
        }
        // Failures are only logged; on the next sync the friend is still missing from the local
        // contacts and is inserted again.
        try {
            mContentResolver.applyBatch(
                    ContactsContract.AUTHORITY, operationList);
        } catch (RemoteException e) {
            Log.w("FBCalendarSync", FILE_TAG + e.toString(), e);
        } catch (OperationApplicationException e) {
            Log.w("FBCalendarSync", FILE_TAG + e.toString(), e);
        }
    }

    /**
     * a method for inserting a Facebook contact to local account when there is no facebook
     * raw birthday.
     */
    public void addFacebookContact(Account account, String fullName, String uid, String rawBirthday,
                                   String birthdayTitle, RelationStatus relationStatus, boolean isRestricted) {
        // Same insert with a null label, so a birthday row gets a null data3.
        addFacebookContact(account, fullName, uid, rawBirthday, birthdayTitle, relationStatus, null, isRestricted);
    }

    /**
     * a method for update an existing Facebook contact in local account.
     * @param contactId
     * @param rawBirthday
     * @param birthdayTitle
     * @param relationStatus
     * @param birthdayLabel
     */
    public void updateFacebookContact(long contactId, String rawBirthday, String birthdayTitle,
                                      RelationStatus relationStatus, String birthdayLabel) {
        // Reads the raw contact's entity rows, one per data row, to find its existing birthday and
        // relation rows by MIME type.
        Uri uri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI,
                contactId);
        uri = Uri.withAppendedPath(uri, ContactsContract.RawContacts.Entity.CONTENT_DIRECTORY);
        final ArrayList<ContentProviderOperation> operationList =
                new ArrayList<ContentProviderOperation>();
        // Column 1 is the data row id and column 2 its MIME type, matching the indices read below.
        String [] projection = {ContactsContract.RawContacts.SOURCE_ID,
                ContactsContract.RawContacts.Entity.DATA_ID,
                ContactsContract.RawContacts.Entity.MIMETYPE};
        Cursor cursor = mContentResolver.query(uri, projection, null, null,
                null);
        // If the query returns null, nothing is read or written.
        if (cursor != null) {
            boolean isRawBirthdayUpdate = false;
            boolean isRelationUpdate = false;
            while (cursor.moveToNext()) {
                // A null data id marks an entity row with no data attached, which has no MIME type
                // to test.
                if (!cursor.isNull(1)) {
                    final String mimeType = cursor.getString(2);
                    // A null argument leaves that kind of row untouched, e.g.
                    // updateRelationInContacts passes a null birthday so only relation rows
                    // change; every matching row is updated, so two birthday rows on one raw
                    // contact both get the new values.
                    if (rawBirthday != null && mimeType.equals(
                            "vnd.android.cursor.item/vnd.semc.birthday.profile")) {
                        if (Config.DEBUG) {
                            Log.d("FBCalendarSync", FILE_TAG + " : Updating Birthday for " + contactId);
                        }
                        ContentProviderOperation.Builder builder;
                        builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
                        builder.withSelection(ContactsContract.Data._ID + " = '" +
                                cursor.getLong(1) + "'", null);
                        builder.withValue(
                                "data1", birthdayTitle);
                        builder.withValue(
                                "data2", rawBirthday);
                        builder.withValue(
                                "data3", birthdayLabel);
                        operationList.add(builder.build());
                        isRawBirthdayUpdate = true;
                    }
                    if (relationStatus != null && mimeType.equals(
                            "vnd.android.cursor.item/vnd.semc.relation.profile")) {
                        if (Config.DEBUG) {
                            Log.d("FBCalendarSync", FILE_TAG + " : Updating Relation for " + contactId);
                        }
                        ContentProviderOperation.Builder builder;
                        builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
                        builder.withSelection(ContactsContract.Data._ID + " = '" +
                                cursor.getLong(1) + "'", null);
                        builder.withValue(
                                "data1",
                                relationStatus.relationTitle);
                        builder.withValue("data2",
                                relationStatus.relation);
                        builder.withValue(
                                "data3",
                                relationStatus.partner);
                        builder.withValue(
                                "data4", relationStatus.resId);
                        operationList.add(builder.build());
                        isRelationUpdate = true;
                    }
                }
            }
            cursor.close();
            // When no birthday row existed, one is added with the raw contact id set directly,
            // since the raw contact already exists.
            if (!isRawBirthdayUpdate && rawBirthday != null) {
                if (Config.DEBUG) {
                    Log.d("FBCalendarSync", FILE_TAG + " : Adding Birthday for " + contactId);
                }
                ContentProviderOperation.Builder builder;
                builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                builder.withValue(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, contactId);
                builder.withValue(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/vnd.semc.birthday.profile");
                builder.withValue(
                        "data1", birthdayTitle);
                builder.withValue(
                        "data2", rawBirthday);
                builder.withValue(
                        "data3", birthdayLabel);
                operationList.add(builder.build());
            }
            // Same for the relation row: added only when none was found and a status was given.
            if (!isRelationUpdate && relationStatus != null) {
                if (Config.DEBUG) {
                    Log.d("FBCalendarSync", FILE_TAG + " : Adding Relation for " + contactId);
                }
                ContentProviderOperation.Builder builder;
                builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                builder.withValue(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, contactId);
                builder.withValue(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/vnd.semc.relation.profile");
                builder.withValue(
                        "data1",
                        relationStatus.relationTitle);
                builder.withValue("data2",
                        relationStatus.relation);
                builder.withValue(
                        "data3",
                        relationStatus.partner);
                builder.withValue(
                        "data4", relationStatus.resId);
                operationList.add(builder.build());
            }
        }
        try {
            // Skips the provider call when nothing matched and nothing needs inserting.
            if (!operationList.isEmpty()) {
                mContentResolver.applyBatch(ContactsContract.AUTHORITY, operationList);
            }
        } catch (RemoteException e) {
            Log.w("FBCalendarSync", FILE_TAG + e.toString(), e);
        } catch (OperationApplicationException e) {
            Log.w("FBCalendarSync", FILE_TAG + e.toString(), e);
        }
    }

    /**
     * a method for updating an existing Facebook contact in local account when there is
     * no raw birthday.
     */
    public void updateFacebookContact(long contactId, String rawBirthday, String birthdayTitle,
                                      RelationStatus relationStatus) {
        // Passes a null label, so any birthday row written through this overload gets data3 set to
        // null.
        updateFacebookContact(contactId, rawBirthday, birthdayTitle, relationStatus, null);
    }

    /**
     * Get the raw contacts of the account, mapped from source id to raw contact id.
     * @param account
     * @return HashMap
     */
    public HashMap<String, Long> getLocalContacts(Account account) {
        // Maps source id to raw contact id for the account; the adapter uses this map to choose
        // between add and update and removes matched entries from it.
        HashMap<String, Long> localContacts = new HashMap<String, Long>();
        final Uri rawContactUri = getRawContactUriForAccount(account);
        String[] projection = {ContactsContract.RawContacts._ID,
                ContactsContract.RawContacts.SOURCE_ID};
        Cursor cursor = mContentResolver.query(rawContactUri, projection, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                final long contactId = cursor.getLong(0);
                final String sourceId = cursor.getString(1);
                if (Config.DEBUG) {
                    Log.d("FBCalendarSync", FILE_TAG + " : LOCAL: source=" + sourceId
                            + " id=" + contactId);
                }
                // If two raw contacts share a source id, the one read last wins; raw contacts with
                // no source id are kept under a null key.
                localContacts.put(sourceId, contactId);
            }
            cursor.close();
        }
        return localContacts;
    }

    /**
     * Helper method for account specific uri.
     * @param account A valid Account object
     * @return Uri with query parameter
     */
    private Uri getRawContactUriForAccount(Account account) {
        // The account name and type query parameters restrict provider queries and deletes to this
        // account's raw contacts.
        final Uri.Builder builder = ContactsContract.RawContacts.CONTENT_URI.buildUpon();
        builder.appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, account.name);
        builder.appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type);
        return builder.build();
    }

    /**
     * Method for deleting contact from local account.
     * @param account
     * @param localContacts
     */
    void deleteUids(Account account, HashMap<String, Long> localContacts) {
        // An empty map means there is nothing to delete.
        if (!localContacts.isEmpty()) {
            Uri uri = getRawContactUriForAccount(account);
            Uri.Builder builder = uri.buildUpon();
            // Marks the caller as a sync adapter, so the provider removes the rows at once instead
            // of only flagging them as deleted for a later sync.
            builder.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true");
            uri = builder.build();
            Iterator<Map.Entry<String, Long>> entries = localContacts.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<String, Long> thisEntry = entries.next();
                // One delete per remaining entry, matched by raw contact id within the account.
                mContentResolver.delete(uri, ContactsContract.RawContacts._ID + "=" +
                        String.valueOf(thisEntry.getValue()), null);
            }
        }
    }

    /**
     * Update existing birthday in contact database when the date format setting changes.
     */
    public void updateBirthdayInContacts () {

        // Index 0 is the raw contact id and index 3 the stored Facebook date read below; data2,
        // the displayed value, is what gets replaced.
        String[] projection = {ContactsContract.Data.RAW_CONTACT_ID,
                "data2", ContactsContract.Data.MIMETYPE,
                "data3"};

        // The selection is only the MIME type, so birthday rows of every account are reformatted.
        Cursor cursor = mContentResolver.query(
                ContactsContract.Data.CONTENT_URI, projection,
                ContactsContract.Data.MIMETYPE + "='vnd.android.cursor.item/vnd.semc.birthday.profile'",
                null, null);
        String birthday = null;
        final DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(mContext);
        try {
            String birthdayTitle = mContext.getResources().getString(
                    R.string.cal_fbi_birthday_title_txt);
            // Created here so the getBirthdayString fallback has its month-day and day-month
            // formats.
            mMonthDayDateFormat = new SimpleDateFormat("MM/dd");
            mDayMonthDateFormat = new SimpleDateFormat("dd/MM");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    final Long contactId = cursor.getLong(0);
                    final String rawBirthday = cursor.getString(3);
                    // Rows with no stored Facebook date are skipped, e.g. birthday rows written
                    // through the overloads with no label.
                    if (rawBirthday != null) {
                        if (Config.DEBUG) {
                            Log.d("FBCalendarSync", FILE_TAG + " : rawContactId = "
                                    + contactId + " birthday = " + rawBirthday);
                        }
                        // Reformats from data3 rather than from the displayed value, so each
                        // change of the setting starts from the same source.
                        birthday = getBirthdayString(rawBirthday, dateFormat);
                        if (Config.DEBUG) {
                            Log.d("FBCalendarSync", FILE_TAG + " : " + " Formatted birthday = " + birthday);
                        }
                        // Passes rawBirthday again as label so data3 keeps the Facebook date, and
                        // a null relation so relation rows are left alone; each row costs one
                        // entity query and one batch.
                        updateFacebookContact(contactId, birthday, birthdayTitle, null, rawBirthday);
                    }
                }
            }
        } catch (Resources.NotFoundException e) {
            if (Config.DEBUG) {
                Log.d("FBCalendarSync", FILE_TAG + " : Resources not found");
            }
        } finally {
            // The cursor is closed on every path, including a missing string resource.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Update existing Relation Status in contact database.
     */
    public void updateRelationInContacts() {

        // Indices: 0 raw contact id, 1 relation text, 2 partner, 3 resource id.
        String[] projection = {ContactsContract.Data.RAW_CONTACT_ID,
                "data2",
                "data3",
                "data4", ContactsContract.Data.MIMETYPE};
        Cursor cursor = mContentResolver.query(
                ContactsContract.Data.CONTENT_URI, projection,
                ContactsContract.Data.MIMETYPE + "='vnd.android.cursor.item/vnd.semc.relation.profile'",
                null, null);
        try {
            String relationTitle = mContext.getResources().getString(
                    R.string.cal_fbi_relation_title_txt);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    final Long contactId = cursor.getLong(0);
                    final String relation = cursor.getString(1);
                    final String partner = cursor.getString(2);
                    final int resId = cursor.getInt(3);
                    if (Config.DEBUG) {
                        Log.d("FBCalendarSync", FILE_TAG + " : rawContactId = "
                                + contactId + " relation = " + relation);
                    }
                    // Rows with a nonzero resource id get their text in the current locale; rows
                    // with 0 keep the stored text, e.g. an unrecognised status stays as Facebook
                    // sent it.
                    final RelationStatus relationStatus = getRelationStatus(relation, resId, partner);
                    relationStatus.setRelationTitle(relationTitle);
                    if (Config.DEBUG) {
                        Log.d("FBCalendarSync", FILE_TAG + " : " + " changed relation = " + relation);
                    }
                    // A null birthday means this update touches only relation rows.
                    updateFacebookContact(contactId, null, null, relationStatus);
                }
            }
        } catch (Resources.NotFoundException e) {
            if (Config.DEBUG) {
                Log.d("FBCalendarSync", FILE_TAG + " : Resources not found");
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Method for converting facebook birthday to user defined date format.
     *
     * @param birthday
     * @param dateFormat
     * @return
     */
    private String getBirthdayString(String birthday, DateFormat dateFormat) {
        try {
            // The first parse uses the US short date format whatever the device locale; a value
            // that parses is reprinted in the device format.
            DateFormat fbDateFormat = DateFormat.getDateInstance(
                    DateFormat.SHORT, Locale.US);
            Date fbDatefromParser = fbDateFormat.parse(birthday);
            if (fbDatefromParser != null) {
                birthday =
                        dateFormat.format(fbDatefromParser);
            } else {
                birthday = null;
            }
        } catch (ParseException e) {
            // On failure only day-first devices get a second attempt; on month-first devices the
            // input is returned unchanged.
            if (android.text.format.DateFormat.getDateFormatOrder(mContext)[0] ==
                    'd') {
                if (Config.DEBUG) {
                    Log.d("FBCalendarSync", FILE_TAG + " : Converting to day first. ");
                }
                try {
                    // Reads the value as month/day and prints it as day/month, e.g. "12/25"
                    // becomes "25/12".
                    Date fbDatefromParser = mMonthDayDateFormat.parse(birthday);
                    if (fbDatefromParser != null) {
                        birthday =
                                mDayMonthDateFormat.format(fbDatefromParser);
                    } else {
                        birthday = null;
                    }
                } catch (ParseException ex) {
                    // If this parse also fails, the input is returned unchanged.
                    Log.w("FBCalendarSync", FILE_TAG + ex.toString(), e);
                }
            }
        }
        return birthday;
    }

    /**
     * Method for getting relationstatus object.
     *
     * @param relationStatus
     * @param resId
     * @param partner
     * @return
     */
    private RelationStatus getRelationStatus(String relationStatus, int resId,
                                             String partner) {
        String relation = relationStatus;
        // A nonzero id is read again from resources, so the text follows the current locale; 0
        // keeps the stored text.
        if (resId != 0) {
            relation = mContext.getResources().getString(resId);
        }
        return new RelationStatus(relation, partner, resId);
    }

    /**
     * Method called to clear the contact data of the account.
     *
     * @param account the account for which data should be cleared
     */
    public void clearData(Account account) {
        // A null account is ignored; otherwise every raw contact of the account is listed and then
        // deleted.
        if (account != null) {
            HashMap<String, Long> listOfContacts = getLocalContacts(account);
            deleteUids(account, listOfContacts);
        }
    }
}

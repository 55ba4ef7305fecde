/*
 * Keeps a Facebook account's contacts in step with the user's friends list. Each sync fetches the
 * friends' names, birthdays, relationship status and partner in one Graph request, then adds,
 * updates or deletes raw contacts through ContactsSyncOperation. The map of local contacts is the
 * shared state of one pass: every matched friend is removed from it, so whatever is left at the
 * end is deleted. Birthdays are shown in the device date format, and an observer on the system
 * date-format setting reformats the stored birthdays whenever that setting changes.
 */
package com.sonyericsson.androidapp.fbcalendarsync.adapter;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;

import com.facebook.android.FacebookError;
import com.sonyericsson.androidapp.fbcalendarsync.R;
import com.sonyericsson.androidapp.fbcalendarsync.util.CalendarSyncUtil;
import com.sonyericsson.androidapp.fbcalendarsync.util.Config;
import com.sonyericsson.androidapp.fbcalendarsync.util.ProxyUtil;
import com.sonyericsson.androidapp.fbcalendarsync.wrapper.ContentResolverWrapper;
import com.velnenor.facebook.proxy.api.FacebookProxy;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SyncAdapter that stores the birthdays and relationship status of Facebook
 * friends as contacts of the account.
 */
public class ContactsSyncAdapter extends FacebookSyncAdapter {

    private static final String FILE_TAG = "ContactsSyncAdapter";
    /**
     * Does every provider read and write for this adapter, both during a sync and when the date
     * format setting changes.
     */
    private ContactsSyncOperation mContactsSyncOperation;
    private static final String FIELDS = "fields";

    /**
     * Creates the adapter and registers an observer for the date format setting.
     * @param context
     * @param autoInitialize
     * @param contentResolverWrapper
     */
    public ContactsSyncAdapter(Context context, boolean autoInitialize,
            ContentResolverWrapper contentResolverWrapper) {
        super(context, autoInitialize, contentResolverWrapper);
        mContactsSyncOperation = new ContactsSyncOperation(context);
        // new Handler() binds to the looper of the thread that builds the adapter, so onChange
        // callbacks arrive on that thread.
        DateFormatSettingObserver dateFormatSettingObserver =
                new DateFormatSettingObserver(new Handler());
        // notifyForDescendants is false, so only the date-format setting URI itself is watched.
        mContext.getContentResolver().registerContentObserver(
                Settings.System
                        .getUriFor(Settings.System.DATE_FORMAT), false, dateFormatSettingObserver);
    }

    /**
     * Custom AbstractThreadedSyncAdapter method that specifies the sync
     * operations that must be performed by implementation.
     * @param account
     * @param extras
     * @param authority
     * @param provider
     * @param syncResult
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
            ContentProviderClient provider, SyncResult syncResult) {
        super.onPerformSync(account, extras, authority, provider, syncResult);
        // The account and authority are stored only the first time; later calls keep those first
        // values even if different ones are passed.
        if ( mAccount == null ) {
            mAccount = account;
        }
        if ( mAuthority == null ){
            mAuthority = authority;
        }
        String accessToken = ProxyUtil.getAccessToken(getContext());
        // An initialize request only marks the provider syncable, according to the stored enabled
        // setting for "FBContacts"; no Facebook data is fetched on that pass.
        if (extras.getBoolean(ContentResolver.SYNC_EXTRAS_INITIALIZE, false)) {
            boolean isAppEnabled = ProxyUtil.getAppEnabledSetting(mContext, "FBContacts");
            CalendarSyncUtil.makeProviderSyncable(mAccount, mAuthority, isAppEnabled,
                    mContentResolverWrapper);
        } else if (accessToken != null) {
            // With a token present, the app is recorded as enabled before the sync is handed to
            // SyncInitializer with that token; with no token the pass does nothing.
            ProxyUtil.setAppEnabledSetting(mContext, true);
            SyncInitializer syncInitializer = new SyncInitializer(mContext, this, mAccount,
                    mAuthority, mSyncExtras, syncResult);
            syncInitializer.prepareForSync(accessToken);
        }
    }

    /**
     * Do sync to local from server.
     * @param accessToken
     * @throws java.net.MalformedURLException
     * @throws java.io.IOException
     * @throws org.json.JSONException
     * @throws android.os.RemoteException
     * @throws android.content.OperationApplicationException
     */

    @Override
    public void doSync(String accessToken) throws MalformedURLException, IOException,
            JSONException, RemoteException, OperationApplicationException, FacebookError {
        //Get local contacts (uid, contact id) from database.
        final HashMap<String, Long> localContacts = mContactsSyncOperation.getLocalContacts(mAccount);
        //Sync contacts.
        syncWithFacebook(accessToken, mAccount, localContacts);
    }

    /**
     * Get Birthday in correct date format.
     * @param contact
     * @param dateFormat
     * @return
     * @throws java.net.MalformedURLException
     * @throws java.io.IOException
     * @throws org.json.JSONException
     * @throws android.os.RemoteException
     * @throws android.content.OperationApplicationException
     * @throws com.facebook.android.FacebookError
     */
    private String getBirthdayString(JSONObject contact, DateFormat dateFormat) throws MalformedURLException, IOException,
            JSONException, RemoteException, OperationApplicationException, FacebookError {
        // The Facebook value is also kept as rawBirthday so the method can fall back to it
        // whenever no formatted value is produced.
        String formattedBirthday = contact.getString("birthday");
        String rawBirthday = formattedBirthday;
        DateFormat shortFBDateFormat = CalendarSyncUtil.getShortDateFormat();
        shortFBDateFormat.setTimeZone(dateFormat.getTimeZone());
        try {
            // First attempt: parse with the short format from CalendarSyncUtil and reprint in the
            // device's date format, both in the device format's zone so the day stays.
            Date fbDatefromParser = shortFBDateFormat.parse(formattedBirthday);
            if (fbDatefromParser != null) {
                formattedBirthday =
                        dateFormat.format(fbDatefromParser);
            }
        } catch (ParseException e) {
            try {
                // If that parse fails and the device puts the day first, the value is reparsed
                // with CalendarSyncUtil's simple format and printed as "dd/MM", e.g. a date of 25
                // March becomes "25/03"; on a month-first device the Facebook text is kept as it
                // is.
                if (android.text.format.DateFormat.getDateFormatOrder(mContext)[0] == 'd') {
                    DateFormat fbDateFormat = CalendarSyncUtil.getSimpleDateFormat();
                    DateFormat deviceDateFormat = new SimpleDateFormat("dd/MM");
                    fbDateFormat.setTimeZone(deviceDateFormat.getTimeZone());
                    Date fbDatefromParser = fbDateFormat.parse(formattedBirthday);
                    if (fbDatefromParser != null) {
                        formattedBirthday =
                                deviceDateFormat.format(fbDatefromParser);
                    }
                }
            } catch (ParseException ex) {
                Log.w("FBCalendarSync", FILE_TAG + ex.toString(), ex);
                // Null here only marks that no conversion worked; the check below then returns the
                // unchanged Facebook string.
                formattedBirthday = null;
            }

        }
        // So the result is never null: it is the converted date when one of the parses succeeded,
        // otherwise the Facebook string.
        if (formattedBirthday != null) {
            rawBirthday = formattedBirthday;
        }
        return rawBirthday;
    }

    /**
     * Fetch the friends from Facebook and store their birthday and relation status.
     * @param account
     * @param localContacts
     * @throws JSONException
     * @throws IOException
     */
    private void syncWithFacebook(String accessToken, Account account,
            HashMap<String, Long> localContacts) throws MalformedURLException, IOException,
            JSONException, RemoteException, OperationApplicationException, FacebookError {

        //Make Graph query to return the friend list
        Map<String, String> params = new HashMap<String, String>();
        // Every per-friend field read in the loop below comes from this single request, so a new
        // field must be listed here too.
        params.put(FIELDS, "first_name,last_name,birthday,relationship_status,significant_other");
        FacebookProxy proxy = ProxyUtil.getProxy();
        FacebookProxy.GraphResponse contactResponse =
                proxy.getGraphRequest("me/friends", params, null, accessToken);
        // The request has already been sent; if the sync was cancelled meanwhile, the response is
        // dropped and no adds, updates or deletions happen.
        if (!isSyncCancelled()) {
            // Looked up once per sync so every birthday and title in this pass uses the same
            // device format and localized strings.
            final DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(mContext);
            String birthdayTitle = mContext.getResources().getString(
                    R.string.cal_fbi_birthday_title_txt);
            String relationTitle = mContext.getResources().getString(
                    R.string.cal_fbi_relation_title_txt);
            JSONArray contacts =
                    parseGraphResponse(mContext, contactResponse).getJSONArray(
                            "data");
            // Add Contacts to Account
            for (int j = 0; j < contacts.length(); j++) {
                // Null entries in the array are skipped.
                if (!contacts.isNull(j)) {
                    JSONObject contact = contacts.getJSONObject(j);
                    String birthday = null;
                    String rawBirthday = null;
                    RelationStatus relationStatus = null;
                    String partner = null;
                    // The converted birthday becomes the displayed value and the Facebook string
                    // is passed separately, so a later date-format change can reformat from the
                    // original.
                    if (contact.has("birthday")) {
                        birthday = getBirthdayString(contact, dateFormat);
                        rawBirthday = contact.getString("birthday");
                    }
                    // The partner name is read before the relation status so it can be stored with
                    // it; a significant_other object without "name" throws JSONException and ends
                    // the sync.
                    if (contact.has("significant_other")) {
                        partner = contact.getJSONObject("significant_other")
                                .getString("name");
                    }
                    if (contact.has("relationship_status")) {
                        relationStatus = getRelationStatus(contact, partner);
                        relationStatus.setRelationTitle(relationTitle);
                    }
                    // A friend with neither a birthday nor a relationship status is not written;
                    // if such a friend already had a local contact, it stays in localContacts and
                    // is deleted below.
                    if (birthday != null || relationStatus != null) {
                        final String uid = contact.getString("id");
                        // The first name is followed by a space only when present, e.g. "Ann" and
                        // "Lee" give "Ann Lee", while only a last name gives "Lee".
                        StringBuilder name = new StringBuilder();
                        if (contact.has("first_name")) {
                            name.append(contact.getString("first_name"))
                                    .append(" ");
                        }
                        if (contact.has("last_name")) {
                            name.append(contact.getString("last_name"));
                        }
                        final String fullName = name.toString();
                        // Friends with no local raw contact, keyed by their Facebook id stored as
                        // source id, are inserted as restricted contacts.
                        if (!localContacts.containsKey(uid)) {
                            mContactsSyncOperation.addFacebookContact(account, fullName, uid,
                                    birthday, birthdayTitle, relationStatus,
                                    rawBirthday, true);
                        } else {
                            mContactsSyncOperation.updateFacebookContact(localContacts.get(uid),
                                    birthday, birthdayTitle, relationStatus, rawBirthday);
                            // Removing the matched uid is what keeps this friend out of the
                            // deletion below.
                            localContacts.remove(uid);
                        }
                    }
                }
            }
            //Remove uids of deleted friends
            mContactsSyncOperation.deleteUids(mAccount, localContacts);
        }
    }

    /**
     * Get RelationStatus of friend.
     * @param contact
     * @param partner
     * @return
     * @throws JSONException
     */
    private RelationStatus getRelationStatus(JSONObject contact, String partner)
            throws JSONException {
        final String relationStatus = contact
                .getString("relationship_status");
        // Maps the English status strings to localized resources; resId stays 0 when no string
        // matches.
        int resId = 0;
        String relation = relationStatus;
        if (relationStatus.equals("Single")) {
            resId = R.string.cal_fbi_single_txt;
        } else if (relationStatus.equals("In a relationship")) {
            resId = R.string.cal_fbi_in_a_relationship_txt;
        } else if (relationStatus.equals("Married")) {
            resId = R.string.cal_fbi_married_txt;
        } else if (relationStatus.equals("Engaged")) {
            resId = R.string.cal_fbi_engaged_txt;
        } else if (relationStatus.equals("Widowed")) {
            resId = R.string.cal_fbi_widowed_txt;
        } else if (relationStatus.equals("Separated")) {
            resId = R.string.cal_fbi_separated_txt;
        } else if (relationStatus.equals("Divorced")) {
            resId = R.string.cal_fbi_divorced_txt;
        } else if (relationStatus.equals("In an open relationship")) {
            resId = R.string.cal_fbi_in_an_open_relationship_txt;
        } else if (relationStatus.equals("It's complicated")) {
            resId = R.string.cal_fbi_its_complicated_txt;
        }
        // Unmatched statuses keep the Facebook text with resId 0; matched ones such as "Married"
        // get the localized text plus their resource id, which lets updateRelationInContacts
        // relocalize them later.
        if (resId != 0) {
            relation = mContext.getResources().getString(resId);
        }
        return new RelationStatus(relation, partner, resId);
    }

    /**
     * Update data accordingly in Contacts Database when date format setting is changed.
     */
    private class DateFormatSettingObserver extends ContentObserver {
        public DateFormatSettingObserver(Handler handler) {
            super(handler);
        }
        @Override
        public void onChange(boolean selfChange) {
            if (Config.DEBUG) {
                Log.d("FBCalendarSync",
                        FILE_TAG + " : Date format setting is changed.");
            }
            super.onChange(selfChange);
            // The birthday rewrite queries and updates the contacts provider for every birthday
            // row, so it runs on a background thread rather than the handler's thread.
            new AsyncTask<ContactsSyncOperation, Void, Void>() {
                @Override
                protected Void doInBackground(ContactsSyncOperation... params) {
                    ContactsSyncOperation contactsSyncOperation = params[0];
                    contactsSyncOperation.updateBirthdayInContacts();
                    return null;
                }
            }.execute(mContactsSyncOperation);
        }
    }
}

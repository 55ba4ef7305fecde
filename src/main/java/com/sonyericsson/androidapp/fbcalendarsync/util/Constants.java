package com.sonyericsson.androidapp.fbcalendarsync.util;

/**
 * This class holds various static constants required by the other classes.
 */

public class Constants {

    /**
     * CALENDAR_AUTHORITY is the authority for the calendar provider.
     */
    public static final String CALENDAR_AUTHORITY = "com.android.calendar";

    /**
     * BIRTHDAY_MIME_TYPE the mime type used to obtain the birthday events.
     */
    public static final String BIRTHDAY_MIME_TYPE = "vnd.android.cursor.item/vnd.semc.birthday.profile";

    /**
     * CONTACTS_AUTHORITY is the authority for Contacts provider.
     */
    public static final String CONTACTS_AUTHORITY = "com.android.contacts";

    /**
     * The uri query parameter which marks the caller as a sync adapter.
     */
    public static final String CALLER_IS_SYNCADAPTER = "caller_is_syncadapter";

    /**
     * Calendar Settings contains the settings stored in app_setting table mapped to
     * key setting_id and specify the calendar settings for the app.
     */
    public static final String CALENDAR_SETTINGS_ID = "FBCalendar";

    /**
     * The Facebook Address book settings to obtain an app's setting.
     */
    public static final String CONTACTS_SETTINGS_ID = "FBContacts";

    /**
     * RELATION_MIME_TYPE the mime type used to obtain the relationship mime type.
     */
    public static final String RELATION_MIME_TYPE = "vnd.android.cursor.item/vnd.semc.relation.profile";

    /**
     * READ_ACCESS defines the read only access for Accounts.
     */
    public static final int READ_ACCESS = 200;

    /**
     * 0 represents the is_restricted value is not set on the RawContacts DB table.
     */
    public static final int RAW_CONTACTS_VALUE_NOT_RESTRICTED = 0;

    /**
     * 1 represents the is_restricted value is set to "true" on the RawContacts DB table.
     */
    public static final int RAW_CONTACTS_VALUE_RESTRICTED = 1;

    /**
     * Column "is_restricted" from RawContacts DB table.
     */
    public static final String RAW_CONTACTS_IS_RESTRICTED = "is_restricted";

    /**
     * The host time zone used by Facebook.
     */
    public static final String FACEBOOK_TIME_ZONE = "America/Los_Angeles";

    /**
     * The hours to be subtracted when it's in Daylight Saving Time.
     */
    public static final int HOURS_TO_SUBTRACT_DST = -7;

    /**
     * The hours to be subtracted when it's not in Daylight Saving Time.
     */
    public static final int HOURS_TO_SUBTRACT_NOT_DST = -8;

    /**
     * This class holds various elements required for parsing the Facebook responses.
     */
    public static final class FacebookData {

        /* Birthday event */

        /**
         * This specifies the birthday day tag.
         */
        public static final String BIRTHDAY_TAG = "birthday";

        /* Partner */

        /**
         * This specifies the partner id key.
         */
        public static final String PARTNER_TAG = "significant_other";

        /**
         * This specifies the partner name.
         */
        public static final String PARTNER_NAME = "name";

        /* Relationship */

        /**
         * This specifies the relationship key.
         */
        public static final String RELATION_TAG = "relationship_status";

        /**
         * Relationship status single.
         */
        public static final String RELATION_SINGLE = "Single";

        /**
         * Relationship status in a relationship.
         */
        public static final String RELATION_IN_A_RELATIONSHIP = "In a relationship";

        /**
         * Relationship status engaged.
         */
        public static final String RELATION_ENGAGED = "Engaged";

        /**
         * Relationship status married.
         */
        public static final String RELATION_MARRIED = "Married";

        /**
         * Relationship status it's complicated.
         */
        public static final String RELATION_ITS_COMPLICATED = "It's complicated";

        /**
         * Relationship status in an open relationship.
         */
        public static final String RELATION_IN_AN_OPEN_RELATIONSHIP = "In an open relationship";

        /**
         * Relationship status widowed.
         */
        public static final String RELATION_WIDOWED = "Widowed";

        /**
         * Relationship status separated.
         */
        public static final String RELATION_SEPARATED = "Separated";

        /**
         * Relationship status divorced.
         */
        public static final String RELATION_DIVORCED = "Divorced";

        /* Friend data */

        /**
         * FRIEND_ID is the id key for friend.
         */
        public static final String FRIEND_ID = "id";

        /**
         * FRIEND_FIRST_NAME is the first name key for friend.
         */
        public static final String FRIEND_FIRST_NAME = "first_name";

        /**
         * FRIEND_LAST_NAME is the last name key for friend.
         */
        public static final String FRIEND_LAST_NAME = "last_name";

        /* Event */

        /**
         * The EVENT_ID key listed under "data" in the JSON for GraphAPI results.
         */
        public static final String EVENT_ID = "id";

        /**
         * The EVENT_NAME key listed under "data" in the JSON for GraphAPI results.
         */
        public static final String EVENT_NAME = "name";

        /**
         * EVENT_LOCATION key listed under "data" in the JSON for GraphAPI results.
         */
        public static final String EVENT_LOCATION = "location";

        /**
         * The EVENT_START_TIME key listed under "data" in the JSON for GraphAPI results.
         */
        public static final String EVENT_START_TIME = "start_time";

        /**
         * The EVENT_END_TIME key listed under "data" in the JSON for GraphAPI results.
         */
        public static final String EVENT_END_TIME = "end_time";

        /**
         * The EVENT_DESCRIPTION key listed under "data" in the JSON for GraphAPI results.
         */
        public static final String EVENT_DESCRIPTION = "description";

        /**
         * The EVENT_STATUS key listed under "data" in the JSON for GraphAPI results.
         */
        public static final String EVENT_STATUS = "rsvp_status";
    }
}

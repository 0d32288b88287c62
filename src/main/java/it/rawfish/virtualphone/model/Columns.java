/*
 * Gathers the table and column names as string constants. The ActiveAndroid @Table and @Column
 * annotations in Contact and MessageGroup use these names, and so do the raw SQL strings those
 * classes build. Because both sides read the same constants, changing a value renames the mapped
 * column and the columns the queries refer to at the same time. Each group of constants follows
 * the table-name constant it belongs to.
 */
package it.rawfish.virtualphone.model;

/**

 Database columns

 */

public class Columns {
    /**
     * Generic id column name, declared once and not tied to any one table.
     */
    public static final String ID = "Id";

    // Name of table for time slots
    public static final String TABLE_TIME_SLOTS = "times_lots";
    // Slots columns
    public static final String SLOT_BEGIN = "slot_begin";
    /**
     * Pairs with SLOT_BEGIN to mark the end of a time slot.
     */
    public static final String SLOT_END = "slot_end";
    public static final String SLOT_DATE = "slot_date";
    public static final String SLOT_ENABLED = "slot_enabled";
    /**
     * SLOT_DAY1 to SLOT_DAY7 are seven separate columns, one per day, rather than a single packed
     * value.
     */
    public static final String SLOT_DAY1 = "slot_day1";
    public static final String SLOT_DAY2 = "slot_day2";
    public static final String SLOT_DAY3 = "slot_day3";
    public static final String SLOT_DAY4= "slot_day4";
    public static final String SLOT_DAY5 = "slot_day5";
    public static final String SLOT_DAY6 = "slot_day6";
    public static final String SLOT_DAY7 = "slot_day7";

    // Name of table for contact data
    public static final String TABLE_CONTACTS = "contacts";
    /**
     * These contact column names are the literal strings Contact's annotations map to. They are
     * also spliced into Contact's WHERE clauses, so both must keep agreeing.
     */
    public static final String CONTACT_NAME = "contact_name";
    public static final String CONTACT_NUMBER = "contact_number";
    public static final String CONTACT_ID = "contact_local_id";
    public static final String CONTACT_BLOCKED_STATUS = "contact_blocked_status";
    public static final String CONTACT_HAS_BLOCKED_NOTIFICATIONS = "contact_has_blocked_notifications";
    /**
     * Holds the contact's MessageGroup reference. Contact.cursorLoaderPersonsForGroup and
     * MessageGroup.loadNumbers compare it with a group's row id.
     */
    public static final String CONTACT_MESSAGE_GROUP = "contact_group";
    /**
     * Stored as a flag that Contact queries test with "> 0" and "= 0".
     */
    public static final String CONTACT_HAS_CUSTOM_MESSAGE = "contact_has_custom_message";

    // Name of table for message groups
    public static final String TABLE_MESSAGE_GROUPS = "message_groups";
    /**
     * GROUP_NAME is filtered with NOT NULL by MessageGroup's count and load helpers.
     */
    public static final String GROUP_NAME = "group_name";
    public static final String GROUP_REMOTE_ID = "group_remote_id";
    public static final String GROUP_MESSAGE = "group_message";
    public static final String GROUP_AUDIO_URL = "group_audio_url";
    public static final String GROUP_AUDIO_DATE = "group_audio_date";
    /**
     * The constant name differs from its stored value "group_audio_length", so code must refer to
     * the constant rather than the literal.
     */
    public static final String GROUP_AUDIO_DURATION = "group_audio_length";
    public static final String COUNT_FOR_USER = "count_for_user";

    // Name of table for IAFY notifications
    public static final String TABLE_NOTIFICATIONS = "notifications";
    /**
     * Column names for the notifications table, which none of the model classes here map.
     */
    public static final String NOTIFICATION_REMOTE_ID = "notification_remote_id";
    public static final String NOTIFICATION_MESSAGE = "notification_message";
    public static final String NOTIFICATION_AUDIO_URL = "notification_audio_url";
    public static final String NOTIFICATION_DATETIME = "notification_datetime";
    public static final String NOTIFICATION_REVEAL_DATETIME = "notification_reveal_datetime";
    /**
     * Together with NOTIFICATION_REVEAL_DATETIME, this column records whether and when a
     * notification was revealed.
     */
    public static final String NOTIFICATION_IS_REVEALED = "notification_is_revealed";
    public static final String NOTIFICATION_IS_PRIVATE = "notification_is_private";
    public static final String NOTIFICATION_IS_BLOCKED = "notification_is_blocked";
    public static final String NOTIFICATION_CALLER_NUMBER = "notification_caller_number";
    public static final String NOTIFICATION_CALLER_NAME = "notification_caller_name";
    public static final String NOTIFICATION_CONTACT_ID = "notification_contact_id";
    public static final String NOTIFICATION_IS_READ = "notification_is_read";
}

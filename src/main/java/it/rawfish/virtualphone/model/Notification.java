/*
 * Stores notifications pushed by the remote backend as ActiveAndroid rows in the "notifications"
 * table, and builds the SQL selections and loaders that the UI lists and counts use. Incoming JSON
 * becomes a row through fromJsonNotification. The mutating helpers write the row first, then call
 * the backend where needed, then broadcast the notifications update signal so observers reload.
 * Every list query filters out callers whose number appears in the contacts table with blocked
 * notifications, and can also drop private callers when the anonymous-blocking setting is on.
 * Caller names and contact ids are resolved through ContactCache before the contacts provider is
 * queried.
 */
package it.rawfish.virtualphone.model;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import androidx.loader.content.CursorLoader;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.content.ContentProvider;
import com.activeandroid.query.Select;

import it.rawfish.virtualphone.api.IAFYBackend;
import it.rawfish.virtualphone.api.JsonNotification;
import it.rawfish.virtualphone.settings.AppSettings;
import it.rawfish.virtualphone.utils.ContactCache;

import java.util.Collection;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@Table(name="notifications")
public class Notification extends Model {
    /**
     * Caller marker that hasNumber treats as "no real number"; nothing in this class assigns it.
     */
    public static final String NO_NUMBER = "no-number";
    /**
     * Stored as callerNumber for notifications with no caller ANI; isIAFY and hasNumber both
     * recognise it.
     */
    public static final String NO_NUMBER_IAFY_NUMBER = "Service";
    /**
     * Display name that getCallerName returns for any IAFY caller, empty or "Service".
     */
    public static final String NO_NUMBER_IAFY_NAME = "IAFY";
    private static final String SELECTION_NOT_READ = "notification_is_read=0";
    /**
     * Booleans are stored as 0 or 1, so ">=0" matches every row; it keeps the "X AND ..." shape of
     * the selection when no read filter is wanted.
     */
    private static final String SELECTION_READ_OR_NOT_READ = "notification_is_read>=0";
    /**
     * After String.format, each "%%" becomes a literal "%", so a filter of abc gives "(
     * notification_message LIKE '%abc%' )", a substring match.
     */
    private static final String SELECTION_FILTER = "( notification_message LIKE '%%%s%%' )";

    /**
     * Rows with a NULL reveal datetime sort as 0, which places them after rows with larger reveal
     * values under DESC; ties fall back to the newest notification_datetime.
     */
    private static final String ORDER_BY_REVEAL_DATETIME = String.format("CASE WHEN %s IS NULL THEN %d ELSE %s END DESC, %s DESC",
            "notification_reveal_datetime",
            0,
            "notification_reveal_datetime",
            "notification_datetime");
    private static final String ORDER_BY_DATETIME = String.format("%s DESC", "notification_datetime");

    /**
     * The first format fills in the column names and turns "%%s" into a plain "%s", so a second
     * format can insert epoch millis later; a value of 1000 gives "(notification_reveal_datetime
     * <= 1000 AND notification_is_revealed = 0)".
     */
    private static final String SELECTION_TO_REVEAL = String.format(
            "(%s <= %%s AND %s = 0)",
            "notification_reveal_datetime",
            "notification_is_revealed");

    /**
     * Returns false for null, for "no-number" and for the IAFY "Service" marker, so only genuine
     * caller numbers count.
     */
    public boolean hasNumber() {
        return (callerNumber != null) && !callerNumber.equals(NO_NUMBER) && !callerNumber.equals(NO_NUMBER_IAFY_NUMBER);
    }

    /**
     * The context argument is not read here; callerNumber, read state, timestamp and remote id all
     * come from the JSON, and isRevealed stays true from the default constructor.
     */
    public static Notification fromJsonNotification(Context context, JsonNotification jsonNotification) {
        Notification newNotification = new Notification();

        // An empty or null ANI becomes null, and that null is what marks the row as an IAFY
        // notification just below.
        newNotification.callerNumber = TextUtils.isEmpty(jsonNotification.Call.ANI) ? null : jsonNotification.Call.ANI;
        newNotification.message = jsonNotification.Text;
        newNotification.audioUrl = jsonNotification.AudioFile.getValidUrl();
        // Any positive AniPrivate counts as private, which the anonymous-blocking filters later
        // key on.
        newNotification.isPrivate = jsonNotification.Call.AniPrivate > 0;

        boolean isIafyNotification = (newNotification.callerNumber == null);
        if (isIafyNotification) {
            newNotification.callerNumber = NO_NUMBER_IAFY_NUMBER;
        } else {
            // Reduces the number to its national significant form so the same caller groups under
            // one string; if parsing fails, getLocalPhoneNumber returns null and callerNumber ends
            // up null.
            newNotification.callerNumber = PhoneNumbers.getLocalPhoneNumber(newNotification.callerNumber);
        }

        newNotification.read = (jsonNotification.Read > 0);
        // DatePushedLocal is read as seconds and multiplied by 1000L in long arithmetic to get
        // millis, interpreted in UTC; a value of 1 becomes 1970-01-01T00:00:01Z.
        newNotification.datetime = new DateTime(jsonNotification.DatePushedLocal * 1000L, DateTimeZone.UTC);
        newNotification.notificationRemoteId = jsonNotification.NotificationID;
        return newNotification;
    }

    @Column(name="notification_caller_number")
    public String callerNumber;

    @Column(name="notification_message")
    public String message;

    @Column(name="notification_audio_url")
    public String audioUrl;

    @Column(name="notification_datetime")
    public DateTime datetime;

    @Column(name="notification_reveal_datetime")
    public DateTime revealDatetime;

    @Column(name="notification_is_private")
    public boolean isPrivate;

    @Column(name="notification_is_blocked")
    public boolean isBlocked;

    @Column(name="notification_is_revealed")
    public boolean isRevealed;

    @Column(name="notification_is_read")
    public boolean read;

    @Column(name="notification_caller_name")
    public String callerName;

    @Column(name="notification_contact_id")
    public long contactId;

    @Column(name="notification_remote_id")
    public long notificationRemoteId;

    /**
     * Sets isRevealed to true so that a new row shows up in lists unless a reveal time is set and
     * isRevealed is cleared afterwards.
     */
    public Notification() {
        super();
        isRevealed = true;
    }

    public Notification(String callerNumber, DateTime datetime, String message) {
        super();

        this.callerNumber = callerNumber;
        this.datetime = datetime;
        this.message = message;
        isRevealed = true;
    }

    public Notification(String callerNumber, DateTime datetime, String message, boolean isRead, long notificationId) {
        super();

        this.callerNumber = callerNumber;
        this.datetime = datetime;
        this.message = message;
        this.read = isRead;
        this.notificationRemoteId = notificationId;
        isRevealed = true;
    }

    public String getCallerName(Context context) {
        return getCallerName(context, callerNumber);
    }

    /**
     * Null, empty and "Service" all count as the IAFY service sender.
     */
    public static boolean isIAFY(String callerNumber) {
        return TextUtils.isEmpty(callerNumber) || NO_NUMBER_IAFY_NUMBER.equals(callerNumber);
    }

    /**
     * Resolves in order: IAFY name, then the cached name, then a contacts lookup, and finally the
     * raw number. The result is written back to the cache, so later calls for the same number skip
     * the provider.
     */
    public static String getCallerName(Context context, String phoneNumber) {
        if (Notification.isIAFY(phoneNumber)) {
            return Notification.NO_NUMBER_IAFY_NAME;
        }

        ContactCache.ContactData contactData = ContactCache.instance().get(phoneNumber);
        // A cache entry with only an id and no name, as getContactId stores, falls through to a
        // full lookup.
        if (contactData != null && contactData.name != null) {
            return contactData.name;
        }

        long contactId = Contact.getContactIdFromNumber(context, phoneNumber);
        String contactName = null;

        // A contact id of -1 means no matching contact, so no name query is made.
        if (contactId != -1) {
            contactName = Contact.getContactName(context, Contact.getContactUri(contactId));
        }

        if (TextUtils.isEmpty(contactName)) {
            contactName = phoneNumber;
        }

        // Caches the fallback number as the name too, and a -1 id, so unknown numbers are not
        // looked up again.
        ContactCache.instance().put(phoneNumber, contactId, contactName);

        return contactName;
    }

    public long getContactId(Context context) {
        return getContactId(context, callerNumber);
    }

    /**
     * Unlike getCallerName, any cache entry counts as a hit here, even one without a name; on a
     * miss it caches only the id, which may be -1.
     */
    public static long getContactId(Context context, String phoneNumber) {
        ContactCache.ContactData contactData = ContactCache.instance().get(phoneNumber);
        if (contactData != null) {
            return contactData.id;
        }

        long contactId = Contact.getContactIdFromNumber(context, phoneNumber);
        ContactCache.instance().put(phoneNumber, contactId);
        return contactId;
    }

    /**
     * Persists right away and broadcasts, so callers must not rely on a later save() to apply this
     * change.
     */
    public void setRevealDatetime(Context context, DateTime revealDatetime) {
        this.revealDatetime = revealDatetime;
        save();
        UpdateHelper.sendUpdateSignal(context, "it.rawfish.virtualphone.iafy_updated_extra_notifications");
    }

    public void setIsRevealed(Context context, boolean isRevealed) {
        this.isRevealed = isRevealed;
        save();
        UpdateHelper.sendUpdateSignal(context, "it.rawfish.virtualphone.iafy_updated_extra_notifications");
    }

    /**
     * Raw delete on the whole table, so no per-row Model hooks run and no update signal is sent.
     */
    public static void deleteAll() {
        ActiveAndroid.getDatabase().delete("notifications", null,null);
    }

    /**
     * Returns null when no row carries that remote id.
     */
    public static Notification loadFromRemoteId(long remoteId){
        return new Select().
                from(Notification.class).
                where("notification_remote_id = " + remoteId).
                executeSingle();
    }

    /**
     * Local deletes run inside one ActiveAndroid transaction, committed only if the loop finishes;
     * endTransaction in finally rolls back when an exception escapes. The update signal is sent
     * after the transaction closes.
     */
    public static void deleteFromRemoteIdsCollection(Context context, Collection<Long> remoteIds){
        try {
            ActiveAndroid.beginTransaction();

            for (Long remoteId : remoteIds) {
                Notification notification = loadFromRemoteId(remoteId);
                if (notification != null) {
                    notification.delete();
                }

                IAFYBackend backend = IAFYBackend.instance(context);
                backend.notificationDelete(remoteIds);
            }

            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }

        UpdateHelper.sendUpdateSignal(context, "it.rawfish.virtualphone.iafy_updated_extra_notifications");
    }

    /**
     * A missing local row ends the call silently, and no backend delete is sent.
     */
    public static void deleteAndUpdate(Context context, long id) {
        Notification notification = Notification.load(Notification.class, id);
        if (notification == null) {
            return;
        }

        // The remote id has to be read before the row is deleted, because it is the only link the
        // backend uses.
        long remoteId = notification.notificationRemoteId;
        Notification.delete(Notification.class, id);

        IAFYBackend backend = IAFYBackend.instance(context);
        backend.notificationDelete(remoteId);

        UpdateHelper.sendUpdateSignal(context, "it.rawfish.virtualphone.iafy_updated_extra_notifications");
    }

    /**
     * Smallest remote id stored locally, computed by SQLite's MIN over notification_remote_id.
     */
    public static long queryMinRemoteNotificationId() {
        return DatabaseUtils.longForQuery(
                ActiveAndroid.getDatabase(),
                String.format("SELECT MIN(%s) FROM %s", "notification_remote_id", "notifications"),
                null);
    }

    /**
     * Counts rows with this remote id; 0 means the notification is not stored locally.
     */
    public static long queryRemoteNotification(long remoteId) {
        return DatabaseUtils.queryNumEntries(
                ActiveAndroid.getDatabase(),
                "notifications",
                "notification_remote_id = " + remoteId);
    }

    /**
     * Uses the same SELECTION_TO_REVEAL as updateToReveal, so the count is how many rows an update
     * at the same instant would change.
     */
    public static long countUpdateToReveal(Context context, DateTime dateTime) {
        return DatabaseUtils.queryNumEntries(
                ActiveAndroid.getDatabase(),
                "notifications",
                String.format(SELECTION_TO_REVEAL, dateTime.getMillis()));
    }

    /**
     * Each due row gets is_revealed set to 1 and is_read reset to 0, so a newly revealed
     * notification appears as unread.
     */
    public static void updateToReveal(Context context, DateTime dateTime) {
        final String sql = String.format("UPDATE %s SET %s = 1, %s = 0 WHERE %s",
                "notifications",
                "notification_is_revealed",
                "notification_is_read",
                String.format(SELECTION_TO_REVEAL, dateTime.getMillis()));

        ActiveAndroid.getDatabase().execSQL(sql);

        UpdateHelper.sendUpdateSignal(context, "it.rawfish.virtualphone.iafy_updated_extra_notifications");
    }

    /**
     * Returns early when the row is missing or already read, which avoids a repeat backend call.
     */
    public static void markAsReadAndUpdate(Context context, long id) {
        Notification notification = Notification.load(Notification.class, id);
        if (notification == null || notification.read) {
            return;
        }

        // Tell the backend the notification has been read
        IAFYBackend backend = IAFYBackend.instance(context);
        // The backend is told before the local flag changes; the row is then saved as read and
        // observers are signalled.
        backend.notificationMarkAsRead(notification.notificationRemoteId, true);

        notification.read = true;
        notification.save();

        UpdateHelper.sendUpdateSignal(context, "it.rawfish.virtualphone.iafy_updated_extra_notifications");
    }

    /**
     * Builds the same selection as cursorLoaderAll, so this count matches the number of rows that
     * list shows for the same unreadOnly and setting.
     */
    public static long queryNotificationsNum(Context context, boolean unreadOnly) {
        // Numbers of contacts flagged with blocked notifications; notifications from them are
        // excluded through NOT IN.
        String numbersSubQuery = String.format(
                "SELECT %s FROM %s WHERE %s > 0",
                "contact_number",
                "contacts",
                "contact_has_blocked_notifications");

        String privacySubQuery = String.format("(%s = 0)", "notification_is_private");
        // The setting is read on every call, so a change takes effect on the next query without
        // restarting anything.
        boolean anonymousBlocked = AppSettings.instance(context).anonymousNotificationsBlocked.get(false);

        return DatabaseUtils.queryNumEntries(ActiveAndroid.getDatabase(),
                "notifications",
                getSelectionNotRead(unreadOnly) +
                        " AND " + "notification_caller_number" + " NOT IN (" + numbersSubQuery + ")" +
                        (anonymousBlocked ? " AND " + privacySubQuery : ""));
    }

    public static CursorLoader cursorLoaderAll(Context context, boolean unreadOnly) {
        String numbersSubQuery = String.format(
                "SELECT %s FROM %s WHERE %s > 0",
                "contact_number",
                "contacts",
                "contact_has_blocked_notifications");

        String privacySubQuery = String.format("(%s = 0)", "notification_is_private");
        boolean anonymousBlocked = AppSettings.instance(context).anonymousNotificationsBlocked.get(false);

        // Unread view sorts by reveal time first, because revealed-later rows become newly
        // visible; the full view sorts only by notification datetime.
        return new CursorLoader(context,
                ContentProvider.createUri(Notification.class, null),
                null,
                getSelectionNotRead(unreadOnly) +
                        " AND " + "notification_caller_number" + " NOT IN (" + numbersSubQuery + ")" +
                        (anonymousBlocked ? " AND " + privacySubQuery : ""),
                null,
                unreadOnly ? ORDER_BY_REVEAL_DATETIME : ORDER_BY_DATETIME);
    }

    /**
     * Same as cursorLoaderAll plus a message substring filter; single quotes in the filter are
     * doubled so that the text stays inside the quoted literal.
     */
    public static CursorLoader cursorLoaderAllFilter(Context context, boolean unreadOnly, String filter) {
        String numbersSubQuery = String.format(
                "SELECT %s FROM %s WHERE %s > 0",
                "contact_number",
                "contacts",
                "contact_has_blocked_notifications");

        String privacySubQuery = String.format("(%s = 0)", "notification_is_private");
        boolean anonymousBlocked = AppSettings.instance(context).anonymousNotificationsBlocked.get(false);

        return new CursorLoader(context,
                ContentProvider.createUri(Notification.class, null),
                null,
                getSelectionNotRead(unreadOnly) +
                        " AND " + String.format(SELECTION_FILTER, escapeSqlString(filter)) +
                        " AND " + "notification_caller_number" + " NOT IN (" + numbersSubQuery + ")" +
                        (anonymousBlocked ? " AND " + privacySubQuery : ""),
                null,
                unreadOnly ? ORDER_BY_REVEAL_DATETIME : ORDER_BY_DATETIME);
    }

    /**
     * One row per caller number with its notification count; the number is also aliased as _id,
     * since Android cursor adapters require an _id column.
     */
    public static CursorLoader cursorLoaderPersonWithNotificationCount(Context context) {
        String rawQuery = String.format("SELECT %s as _id, %s, COUNT(%s) as %s from %s GROUP BY %s",
                "notification_caller_number",
                "notification_caller_number",
                "notification_caller_number",
                "count_for_user",
                "Notifications",
                "notification_caller_number");

        return new SuperCursorLoader(context, rawQuery, null);
    }

    /**
     * Delegates to the not-separated variant, so private and non-private notifications from one
     * number share a single row.
     */
    public static CursorLoader cursorLoaderBlockedPersonWithNotificationCount(Context context, String filter, boolean isBlocked) {
        return cursorLoaderBlockedPersonWithNotificationCountNotSeparated(context, filter, isBlocked);
    }

    /**
     * With isBlocked true, a caller counts when the number is in the blocked-contacts list OR any
     * notification row has is_blocked > 0. With isBlocked false, the number must be outside that
     * list AND is_blocked == 0. Rows group by caller and are ordered by each caller's latest
     * notification time.
     */
    public static CursorLoader cursorLoaderBlockedPersonWithNotificationCountNotSeparated(Context context, String filter, boolean isBlocked) {
        String rawQuery = String.format(
                "SELECT %s, %s as _id, %s, MAX(%s) as MAX_DATETIME, COUNT(%s) AS %s " +
                        "FROM %s " +
                        "WHERE %s LIKE '%%%s%%' AND (%s %s (%s) %s ) " +
                        "GROUP BY %s " +
                        "ORDER BY %s DESC",
                "notification_is_private",
                "notification_caller_number",
                "notification_caller_number",
                "notification_datetime",
                "notification_caller_number",
                "count_for_user",
                "notifications",
                "notification_message", escapeSqlString(filter),
                "notification_caller_number", (isBlocked ? "IN" : "NOT IN"),
                String.format("SELECT %s FROM %s WHERE %s > 0", "contact_number", "contacts", "contact_has_blocked_notifications"),
                String.format("%s %s %s 0", (isBlocked ? "OR" : "AND"), "notification_is_blocked", (isBlocked ? ">" : "==")),
                "notification_caller_number",
                "MAX_DATETIME");

        return new SuperCursorLoader(context, rawQuery, null);
    }

    /**
     * Groups by caller and privacy flag, so one number can yield two rows, one private and one
     * not. The block test runs in HAVING on the grouped rows.
     */
    public static CursorLoader cursorLoaderBlockedPersonWithNotificationCountSeparated(Context context, String filter, boolean isBlocked) {
        boolean anonymousBlocked = AppSettings.instance(context).anonymousNotificationsBlocked.get(false);

        String numbersSubQuery = String.format(
                "SELECT %s FROM %s WHERE %s > 0",
                "contact_number",
                "contacts",
                "contact_has_blocked_notifications");

        // Applied only when anonymous notifications are blocked. In the blocked view it adds "OR
        // notification_is_private = 1", pulling private groups in; in the other view it adds "AND
        // notification_is_private = 0", keeping them out.
        String privacySubQuery = String.format("%s %s = %s", (isBlocked ? "OR" : "AND"), "notification_is_private", (isBlocked ? "1" : "0"));

        String rawQuery = String.format(
                "SELECT %s, %s as _id, %s, MAX(%s) as MAX_DATETIME, COUNT(%s) AS %s " +
                        "FROM %s " +
                        "WHERE %s LIKE '%%%s%%' " +
                        "GROUP BY %s, %s " +
                        "HAVING (%s %s (%s) %s) " +
                        "ORDER BY %s DESC",
                "notification_is_private",
                "notification_caller_number",
                "notification_caller_number",
                "notification_datetime",
                "notification_caller_number",
                "count_for_user",
                "notifications",
                "notification_message", escapeSqlString(filter),
                "notification_caller_number",
                "notification_is_private",
                "notification_caller_number",
                (isBlocked ? "IN" : "NOT IN"),
                numbersSubQuery,
                anonymousBlocked ? privacySubQuery : "",
                "MAX_DATETIME");

        return new SuperCursorLoader(context, rawQuery, null);
    }

    /**
     * Returns every matching notification of one caller, newest first, with Id aliased to _id; the
     * cursor comes straight from the database, so the caller has to close it.
     */
    public static Cursor cursorNotificationsForUser(Context context, String userId, String filter, boolean isBlocked, boolean anonymousBlocked) {
        String rawQuery = String.format("SELECT %s as _id,* from %s WHERE %s = '%s' AND %s LIKE '%%%s%%' AND (%s %s (%s) %s )  ORDER BY %s DESC",
                "Id",
                "notifications",
                "notification_caller_number",
                escapeSqlString(userId),
                "notification_message", escapeSqlString(filter),
                "notification_caller_number", (isBlocked ? "IN" : "NOT IN"),
                String.format("SELECT %s FROM %s WHERE %s > 0", "contact_number", "contacts", "contact_has_blocked_notifications"),
                String.format("%s %s %s 0", (isBlocked ? "OR" : "AND"), "notification_is_blocked", (isBlocked ? ">" : "==")),
                "notification_datetime");

        return ActiveAndroid.getDatabase().rawQuery(rawQuery, null);
    }

    @Override
    public String toString() {
        return "Notification{" +
                "callerNumber='" + callerNumber + '\'' +
                ", message='" + message + '\'' +
                ", audioUrl='" + audioUrl + '\'' +
                ", datetime=" + datetime +
                ", revealDatetime=" + revealDatetime +
                ", isPrivate=" + isPrivate +
                ", isBlocked=" + isBlocked +
                ", isRevealed=" + isRevealed +
                ", read=" + read +
                ", contactId=" + contactId +
                ", notificationRemoteId=" + notificationRemoteId +
                '}';
    }

    /**
     * Selects SELECTION_NOT_READ when unreadOnly is true and SELECTION_READ_OR_NOT_READ otherwise.
     */
    private static String getSelectionNotRead(boolean unreadOnly) {
        return unreadOnly ? SELECTION_NOT_READ : SELECTION_READ_OR_NOT_READ;
    }

    // Doubles single quotes so the value can be embedded in a quoted SQL literal
    private static String escapeSqlString(String value) {
        return value == null ? null : value.replace("'", "''");
    }
}

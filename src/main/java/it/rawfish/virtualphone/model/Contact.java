/*
 * Maps one row of the contacts table through ActiveAndroid. A row holds a phone number, a display
 * name, the device contact id, a block status, and either a message group or a custom-message
 * flag. Instance setters change a field, save the row, then broadcast the contacts update signal
 * through UpdateHelper. Static helpers query the table with raw SQL or Select, build CursorLoaders
 * over ActiveAndroid's ContentProvider, and read the device's contacts through ContentResolver to
 * build Contact objects that are not yet saved. setHasCustomMessage and setMessageGroup keep the
 * group and the custom-message flag from being set together.
 */
package it.rawfish.virtualphone.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import androidx.loader.content.CursorLoader;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.content.ContentProvider;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = Columns.TABLE_CONTACTS)
public class Contact extends Model {

    /**
     * These codes are stored in CONTACT_BLOCKED_STATUS. The whitelist and blacklist checks match 1
     * and 2 respectively.
     */
    public static final int STATUS_NONE = 0, STATUS_WHITELIST = 1, STATUS_BLACKLIST = 2;

    @Column(name = Columns.CONTACT_BLOCKED_STATUS)
    public int status = STATUS_NONE;

    @Column(name = Columns.CONTACT_NUMBER)
    public String number;

    @Column(name = Columns.CONTACT_NAME)
    public String name;

    /**
     * The device contact's id from ContactsContract, which is separate from the row id returned by
     * Model.getId().
     */
    @Column(name = Columns.CONTACT_ID)
    public long contactId;

    @Column(name = Columns.CONTACT_HAS_BLOCKED_NOTIFICATIONS)
    public boolean blockedNotifications;

    /**
     * Stored as a reference to a MessageGroup row, which is why the group queries compare this
     * column with a group id.
     */
    @Column(name = Columns.CONTACT_MESSAGE_GROUP)
    public MessageGroup messageGroup;

    @Column(name = Columns.CONTACT_HAS_CUSTOM_MESSAGE)
    public boolean hasCustomMessage;

    /**
     * ActiveAndroid needs a no-argument constructor to build instances from rows.
     */
    public Contact() {
        super();
    }

    /**
     * Neither constructor writes to the database; the caller must call save() to persist the
     * contact.
     */
    public Contact(long contactId, String number, String name, MessageGroup group) {
        super();
        this.contactId = contactId;
        this.number = number;
        this.name = name;
        messageGroup = group;
    }

    public Contact(String number, String name, MessageGroup group) {
        super();
        this.number = number;
        this.name = name;
        messageGroup = group;
    }

    @Override
    public String toString() {
        return "Contact{" +
                "status=" + status +
                ", number='" + number + '\'' +
                ", name='" + name + '\'' +
                ", contactId=" + contactId +
                ", blockedNotifications=" + blockedNotifications +
                ", messageGroup=" + messageGroup +
                ", hasCustomMessage=" + hasCustomMessage +
                '}';
    }

    /**
     * Update contact status to notifications from this contact
     *
     * @param context The activity or application from which we want to update contact data
     * @param blocked Whether we want notifications from this contact blocked
     */
    public void setBlockedNotifications(Context context, boolean blocked) {
        // Saves and broadcasts on every call, even when the value is unchanged.
        blockedNotifications = blocked;
        save();
        UpdateHelper.sendUpdateSignal(context, "it.rawfish.virtualphone.iafy_updated_extra_contacts");
    }

    /**
     * Sets the Contact block status.
     * <p>
     *     If the status is set to STATUS_NONE, notifications are no longer blocked.
     * </p>
     * @param context
     * @param status
     */
    public void setStatus(Context context, int status) {
        // When the status is unchanged it returns early, so no save or broadcast happens.
        if (status != this.status) {
            this.status = status;
            // Returning a contact to STATUS_NONE also clears blockedNotifications. For example, a
            // blacklisted contact with blocked notifications set to STATUS_NONE ends up with both
            // cleared.
            if (status == Contact.STATUS_NONE) {
                blockedNotifications = false;
            }
            save();
            UpdateHelper.sendUpdateSignal(context, "it.rawfish.virtualphone.iafy_updated_extra_contacts");
        }
    }

    /**
     * Set whether contact has a custom message.
     *
     * @param context           The activity or application from which we want to update contact data
     * @param hasCustomMessage  Whether contact has a custom message
     */
    public void setHasCustomMessage(Context context, boolean hasCustomMessage) {
        this.hasCustomMessage = hasCustomMessage;
        // A custom message and a group are exclusive, so turning the flag on drops the group.
        // Turning it off leaves the group as it is.
        if (hasCustomMessage) messageGroup = null;
        save();
        UpdateHelper.sendUpdateSignal(context, "it.rawfish.virtualphone.iafy_updated_extra_contacts");
    }

    /**
     * Assign a custom message group to this contact. Set to null to remove the group from this contact
     *
     * @param context       The activity or application from which we want to update contact data
     * @param messageGroup  The contact group we want to assign to this contact
     */
    public void setMessageGroup(Context context, MessageGroup messageGroup) {
        this.messageGroup = messageGroup;
        // Assigning a group clears the custom-message flag. Passing null only removes the group.
        if (messageGroup != null) hasCustomMessage = false;
        save();
        UpdateHelper.sendUpdateSignal(context, "it.rawfish.virtualphone.iafy_updated_extra_contacts");
    }

    /**
     * Delete all contact data from database
     */
    public static void deleteAll() {
        // A null WHERE clause deletes every row in a single statement, without loading models and
        // without an update signal.
        ActiveAndroid.getDatabase().delete(Columns.TABLE_CONTACTS, null, null);
    }

    public void removeFromGroup(Context context, long groupId) {
        // Clears the group by delegating to setMessageGroup with null, which saves and broadcasts
        // but leaves hasCustomMessage as it is.
        setMessageGroup(context, null);
    }

    public static void removeAllHasCustomMessage() {
        // Has no WHERE clause, so it clears the flag and the group for every row at once, and it
        // sends no update signal.
        final String updateString = String.format(
                "UPDATE %s SET %s = 0, %s = NULL",
                Columns.TABLE_CONTACTS,
                Columns.CONTACT_HAS_CUSTOM_MESSAGE,
                Columns.CONTACT_MESSAGE_GROUP);
        ActiveAndroid.getDatabase().execSQL(updateString);
    }

    public static boolean isNumberInWhiteList(String phoneNumber) {
        // Returns false for a null or empty number without querying.
        if (TextUtils.isEmpty(phoneNumber)) return false;
        // The status code is written into the SQL and the number is bound to the ? placeholder.
        // Wrapping the number in % makes this a substring match, so "12345" matches a stored
        // "+3912345".
        String whereStr = Columns.CONTACT_BLOCKED_STATUS + " = " + STATUS_WHITELIST + " AND "
                + Columns.CONTACT_NUMBER + " LIKE ?";
        return DatabaseUtils.queryNumEntries(ActiveAndroid.getDatabase(),
                Columns.TABLE_CONTACTS, whereStr, new String[]{"%" + phoneNumber + "%"}) > 0;
    }

    public static boolean isNumberInBlackList(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) return false;
        // Same substring match as the whitelist check, but for status code 2.
        String whereStr = Columns.CONTACT_BLOCKED_STATUS + " = " + STATUS_BLACKLIST + " AND "
                + Columns.CONTACT_NUMBER + " LIKE ?";
        return DatabaseUtils.queryNumEntries(ActiveAndroid.getDatabase(),
                Columns.TABLE_CONTACTS, whereStr, new String[]{"%" + phoneNumber + "%"}) > 0;
    }

    public static String getContactName(Context context, Uri contactUri) {
        String[] projection = {ContactsContract.Data.DISPLAY_NAME};
        String name;

        Cursor cursor = context.getContentResolver().query(contactUri, projection, null, null, null);

        // Pull out the name.
        cursor.moveToFirst();
        int column = cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
        name = cursor.getString(column);
        cursor.close();

        return name;
    }

    public static Contact getContactForNumber(String phoneNumber) {
        // Normalises the number to its local form first, then matches it as a substring.
        // executeSingle gives the first match, or null when there is none.
        String phoneNumberLocal = PhoneNumbers.getLocalPhoneNumber(phoneNumber);

        return new Select().from(Contact.class)
                .where(Columns.CONTACT_NUMBER + " LIKE ?", "%" + phoneNumberLocal + "%")
                .executeSingle();
    }

    public static long countPersonsWithCustomMessage() {
        // Counts contacts whose flag is above zero, which is the same test
        // loadPersonsWithCustomMessage(true) uses.
        return DatabaseUtils.queryNumEntries(ActiveAndroid.getDatabase(),
                Columns.TABLE_CONTACTS, Columns.CONTACT_HAS_CUSTOM_MESSAGE + " > 0");
    }

    public static Contact getOrCreatePersonFromPickIntent(Activity activity, Intent intent, boolean handleAsLocal) {
        // Plain alias of getOrCreateFromPickIntent; the Activity is used only as a Context.
        return Contact.getOrCreateFromPickIntent(activity, intent, handleAsLocal);
    }

    public static List<Contact> loadPersonsWithCustomMessage(boolean hasCustomMessage) {
        // true builds "count > 0" to select flagged contacts, and false builds "= 0" to select the
        // rest.
        return new Select().from(Contact.class).where(Columns.CONTACT_HAS_CUSTOM_MESSAGE
                + (hasCustomMessage ? ">" : "=") + "0").execute();
    }

    /**
     * The status value is written into the selection, so passing STATUS_BLACKLIST (2) gives the
     * selection "contact_blocked_status=2".
     */
    public static CursorLoader cursorLoaderPersonsWithStatus(Context context, int status) {
        return new CursorLoader(context,
                ContentProvider.createUri(Contact.class, null),
                null,
                Columns.CONTACT_BLOCKED_STATUS + "=" + status,
                null,
                null);
    }

    /**
     * Passes no selection, so the loader returns every contact no matter what status is given.
     */
    public static CursorLoader cursorLoaderPersonsWithCustomGroup(Context context, int status) {
        return new CursorLoader(context,
                ContentProvider.createUri(Contact.class, null),
                null,
                null,
                null,
                null);
    }

    /**
     * Selects contacts whose group column equals the given group row id.
     */
    public static CursorLoader cursorLoaderPersonsForGroup(Context context, long groupIdentifier) {
        return new CursorLoader(context,
                ContentProvider.createUri(Contact.class, null),
                null,
                Columns.CONTACT_MESSAGE_GROUP + "=" + groupIdentifier,
                null,
                null);
    }

    public static void startPickActivityForResult(Activity activity, int pickCode) {
        Intent pickContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        // Restricts the picker to phone-number entries, so the result points at a phone data row
        // with a DATA1 number, which getFromPhoneContactUri reads.
        pickContactIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE); // filter if phone numbers only.
        activity.startActivityForResult(pickContactIntent, pickCode);
    }

    public static Contact getOrCreateFromPickIntent(Context context, Intent data, boolean handleAsLocal) {
        // The picked row's URI comes from the result intent's data.
        return getFromPhoneContactUri(context, data.getData(), handleAsLocal);
    }

    public static Contact getContactFromNumberInContacts(Context context, String phoneNumber) {
        String localNumber = PhoneNumbers.getLocalPhoneNumber(phoneNumber);
        long contactId = getContactIdFromNumber(context, localNumber);
        // -1 is getContactIdFromNumber's marker for no device match, and it becomes a null result
        // here.
        if (contactId == -1L) {
            return null;
        } else {
            String contactName = getContactName(context, getContactUri(contactId));
            // The contact built here is not saved and has no group. It keeps the local form of the
            // number.
            return new Contact(contactId, localNumber, contactName, null);
        }
    }

    public static Uri getContactUri(long id) {
        return Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(id));
    }

    public static Contact getFromPhoneContactUri(Context context, Uri contactUri, boolean handleAsLocal) {
        String[] projection = {
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.DATA1,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID
        };

        Cursor cursor = context.getContentResolver().query(contactUri, projection, null, null, null);

        // extract various information from the cursor
        cursor.moveToFirst();
        int nameColumn = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
        int numberColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1);
        int idColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds
                .Phone.CONTACT_ID);
        // Only the first row of the picked URI is read.
        long cId = cursor.getLong(idColumn);
        String name = cursor.getString (nameColumn);
        // handleAsLocal decides which form of the number goes into a new Contact: the local form
        // or the formatted one. The database lookup below always uses the local form.
        String phoneNumber = handleAsLocal ?
                PhoneNumbers.getLocalPhoneNumber(cursor.getString(numberColumn)) :
                PhoneNumbers.formatPhoneNumber(cursor.getString(numberColumn));

        // Fetch also local number for matching with database
        String phoneNumberLocal = PhoneNumbers.getLocalPhoneNumber(cursor.getString(numberColumn));
        // The cursor is closed before the lookup. The lookup matches the local number exactly with
        // "=", unlike the LIKE matches elsewhere. An existing row is returned unchanged; otherwise
        // a new unsaved Contact is returned.
        cursor.close();

        // look up pre-existing info for this phone number
        Contact existing = new Select()
                .from(Contact.class)
                .where(Columns.CONTACT_NUMBER + " = ?", phoneNumberLocal)
                .executeSingle();

        // retrieve existing contact or create one with basic info
        return existing == null ? new Contact(cId, phoneNumber, name, null) : existing;
    }

    public static long getContactIdFromNumber(Context context, String contactNumber) {
        // Encodes the number so characters such as "+" or spaces are safe inside the lookup URI's
        // path segment.
        String UriContactNumber = Uri.encode(contactNumber);
        long phoneContactID = -1;
        Uri phoneUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, UriContactNumber);
        Cursor contactLookupCursor = context.getContentResolver().
                query(phoneUri, new String[]{ContactsContract.PhoneLookup._ID}, null, null, null);
        // When the lookup finds nothing, the method returns -1.
        if(contactLookupCursor.getCount() == 0){
            phoneContactID = -1;
        } else {
            contactLookupCursor.moveToFirst();
            // When several device contacts match, the first row's id is used.
            phoneContactID = contactLookupCursor.getLong(contactLookupCursor.getColumnIndex(ContactsContract.PhoneLookup._ID));
        }
        contactLookupCursor.close();
        return phoneContactID;
    }
}

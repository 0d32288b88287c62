/*
 * Fills the local database with sample notifications. It walks the device's phone contacts by
 * primary sort key, and for up to four with a valid local number and a photo it saves five
 * notifications each. Then it adds five more for a fixed number not taken from contacts. Remote
 * ids run from 1 in save order, and each batch of five is saved in one ActiveAndroid transaction.
 */
package it.rawfish.virtualphone.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.provider.ContactsContract;

import com.activeandroid.ActiveAndroid;

import it.rawfish.virtualphone.model.Contact;
import it.rawfish.virtualphone.model.Notification;
import it.rawfish.virtualphone.model.PhoneNumbers;

import org.joda.time.DateTime;

public class RandomDataHelper {

    public static final String DUMMY_NOTIFICATION_TEXT = "Lorem ipsum dolor sit amet, consectetur adipiscing elit. Vivamus"
            + " scelerisque dui semper...";

    public static void addRandomNotificationsFromRandomContacts(Context context){

        int count = 0;
        // Shared by both loops, so with four matching contacts the ids are 1 to 20 and the
        // fixed-number ones 21 to 25.
        long index = 1;
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Contacts.PHOTO_URI}, null, null, ContactsContract.Contacts.SORT_KEY_PRIMARY);
        // An empty result leaves the cursor after last, so the loop is skipped.
        cursor.moveToFirst();
        int contactPhoneNumberColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
        int contactPhotoUriColumn = cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI);
        // Stops after four matches even if rows remain; rows without a photo or with a rejected
        // number are skipped uncounted.
        while(!cursor.isAfterLast() && count<4){
            String  phoneNumber = PhoneNumbers.formatPhoneNumber(cursor.getString(contactPhoneNumberColumn));
            phoneNumber = PhoneNumbers.getLocalPhoneNumber(phoneNumber);
            if(PhoneNumbers.isGoodPhoneNumber(phoneNumber) && !cursor.isNull(contactPhotoUriColumn)) {
                // Prints the matching row's columns to standard output.
                DatabaseUtils.dumpCurrentRow(cursor);
                long contactId = Contact.getContactIdFromNumber(context, phoneNumber);
                ActiveAndroid.beginTransaction();
                try {
                    for (int i = 0; i < 5; i++) {
                        Notification notification = new Notification(phoneNumber, new DateTime(), "[" + i + "] " + DUMMY_NOTIFICATION_TEXT, false,contactId);

                        // Even indices are private, so items 0, 2 and 4 of each five are private
                        // and 1 and 3 are not.
                        notification.isPrivate = i % 2 == 0;
                        notification.notificationRemoteId = index++;
                        notification.save();
                    }
                    // Without this call endTransaction rolls the batch back, so a save that throws
                    // leaves none of the five stored.
                    ActiveAndroid.setTransactionSuccessful();
                } finally {
                    ActiveAndroid.endTransaction();
                }
                count++;
            }
            cursor.moveToNext();
        }
        cursor.close();
        ActiveAndroid.beginTransaction();
        try {
            for (int i = 0; i < 5; i++) {
                try{
                    // Spaces the five creation times at least 10 ms apart.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Notification notification = new Notification("76523982", new DateTime(), "[" + i + "] " + DUMMY_NOTIFICATION_TEXT);
                 notification.notificationRemoteId = index++;
                notification.save();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

}

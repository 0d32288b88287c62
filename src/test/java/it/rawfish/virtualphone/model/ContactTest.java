/*
 * Checks Contact's stored state through its static queries on the Robolectric application's
 * database. Covered are status changes and black/white list lookup, the link between the
 * notification block and status, the switch between group membership and a custom message, and the
 * status cursor loader with its change notification. Each test builds contacts with setters that
 * take the context, then reloads or queries them to check what was saved.
 */
package it.rawfish.virtualphone.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import androidx.loader.content.CursorLoader;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ContactTest {
    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
    }

    @Test
    public void blacklistedContactIsFoundByNumber() {
        Contact contact = new Contact("3331234567", "Anna", null);
        // setStatus saves the contact; it was never saved explicitly before this call.
        contact.setStatus(mContext, Contact.STATUS_BLACKLIST);

        // The number was stored as 3331234567, yet a lookup with a +39 prefix and spaces finds it.
        assertEquals("Anna", Contact.getContactForNumber("+39 333 1234567").name);
        assertTrue(Contact.isNumberInBlackList("3331234567"));
        assertFalse(Contact.isNumberInWhiteList("3331234567"));
    }

    @Test
    public void statusNoneLiftsTheNotificationBlock() {
        Contact contact = new Contact("3331234567", "Anna", null);
        contact.setStatus(mContext, Contact.STATUS_BLACKLIST);
        contact.setBlockedNotifications(mContext, true);

        // Setting STATUS_NONE also clears the notification block, as the reloaded row shows.
        contact.setStatus(mContext, Contact.STATUS_NONE);

        Contact stored = Contact.load(Contact.class, contact.getId());
        assertEquals(Contact.STATUS_NONE, stored.status);
        assertFalse(stored.blockedNotifications);
    }

    @Test
    public void customMessageReplacesGroupMembership() {
        MessageGroup group = new MessageGroup("Family", 7, "Hello", null);
        group.save();
        Contact contact = new Contact("3331234567", "Anna", null);
        // Assigning the group persists the link, and the group's member numbers now include this
        // contact.
        contact.setMessageGroup(mContext, group);
        assertEquals("Family", Contact.load(Contact.class, contact.getId()).messageGroup.name);
        assertEquals(Collections.singletonList("3331234567"), group.loadNumbers());

        // Turning on a custom message drops the group link.
        contact.setHasCustomMessage(mContext, true);

        assertNull(Contact.load(Contact.class, contact.getId()).messageGroup);
        assertEquals(1, Contact.countPersonsWithCustomMessage());
        assertEquals(contact.getId(), Contact.loadPersonsWithCustomMessage(true).get(0).getId());
        // Clears the custom-message flag for all contacts, so the count returns to 0.
        Contact.removeAllHasCustomMessage();
        assertEquals(0, Contact.countPersonsWithCustomMessage());
    }

    @Test
    public void statusLoaderListsThatStatusAndSeesLaterSaves() {
        // One contact is whitelisted and one is saved with no status, so the loader should return
        // only the first.
        new Contact("3331111111", "White", null).setStatus(mContext, Contact.STATUS_WHITELIST);
        Contact other = new Contact("3332222222", "Other", null);
        other.save();

        CursorLoader loader = Contact.cursorLoaderPersonsWithStatus(mContext, Contact.STATUS_WHITELIST);
        // loadInBackground runs the query directly on the test thread.
        Cursor cursor = loader.loadInBackground();
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("White", cursor.getString(cursor.getColumnIndex(Columns.CONTACT_NAME)));

        // Whitelisting the second contact after the query, then idling, should flag the loader's
        // content as changed.
        other.setStatus(mContext, Contact.STATUS_WHITELIST);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(loader.takeContentChanged());
        cursor.close();
    }
}

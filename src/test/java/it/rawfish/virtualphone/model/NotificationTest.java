/*
 * Checks Notification storage and its queries. Stored rows come from a server JSON notification or
 * from the save helper, and blocked callers are made with blockNotificationsFrom. The test covers
 * lookup by remote id and the unread and all loaders with their filters. It also covers hiding
 * private notifications, revealing a postponed notification when it is due, and grouping callers
 * by block status. remoteIds reads a result cursor into an array and closes it.
 */
package it.rawfish.virtualphone.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import it.rawfish.virtualphone.api.AudioFile;
import it.rawfish.virtualphone.api.Call;
import it.rawfish.virtualphone.api.JsonNotification;
import it.rawfish.virtualphone.settings.AppSettings;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // AppSettings is a singleton that outlives each test's application.
        AppSettings.instance(mContext).anonymousNotificationsBlocked.set(false);
    }

    /**
     * Stores a notification with text "msg <remoteId>" at 10:<minute> on the same day, so the
     * minute sets its time. The remote id and read flag are set before the single save.
     */
    private static Notification save(String number, long remoteId, int minute, boolean read) {
        Notification notification = new Notification(number, new DateTime(2024, 1, 1, 10, minute), "msg " + remoteId);
        notification.notificationRemoteId = remoteId;
        notification.read = read;
        notification.save();
        return notification;
    }

    private static void blockNotificationsFrom(String number) {
        // A contact with blockedNotifications set marks its number as a blocked caller for the
        // queries.
        Contact contact = new Contact(number, "Blocked", null);
        contact.blockedNotifications = true;
        contact.save();
    }

    private static long[] remoteIds(Cursor cursor) {
        // Sized from the row count. Each row's position is used as its index, since the cursor
        // starts before the first row and moveToNext visits every row once.
        long[] ids = new long[cursor.getCount()];
        while (cursor.moveToNext()) {
            ids[cursor.getPosition()] = cursor.getLong(cursor.getColumnIndex(Columns.NOTIFICATION_REMOTE_ID));
        }
        cursor.close();
        return ids;
    }

    @Test
    public void serverNotificationIsStoredAndFoundByRemoteId() {
        JsonNotification json = new JsonNotification();
        json.NotificationID = 42;
        json.Text = "Call me";
        json.Call = new Call();
        // Stored below as 3331234567, without the prefix and spaces.
        json.Call.ANI = "+39 333 1234567";
        json.AudioFile = new AudioFile();
        json.AudioFile.Mp3 = "http://127.0.0.1/a.mp3";
        // Given in seconds and stored in milliseconds: 1700000000 becomes 1700000000000.
        json.DatePushedLocal = 1700000000L;
        Notification.fromJsonNotification(mContext, json).save();
        save("3339999999", 40, 0, true);

        Notification stored = Notification.loadFromRemoteId(42);
        assertEquals("3331234567", stored.callerNumber);
        assertEquals("http://127.0.0.1/a.mp3", stored.audioUrl);
        assertEquals(1700000000000L, stored.datetime.getMillis());
        // A notification from the server is stored revealed and unread.
        assertTrue(stored.isRevealed);
        assertFalse(stored.read);
        assertEquals(1, Notification.queryRemoteNotification(42));
        assertEquals(0, Notification.queryRemoteNotification(43));
        // The lowest remote id across both stored rows is 40.
        assertEquals(40, Notification.queryMinRemoteNotificationId());

        Notification.deleteAll();
        assertEquals(0, Notification.queryRemoteNotification(42));
    }

    @Test
    public void unreadLoaderSkipsReadAndBlockedCallersAndPutsRevealedFirst() {
        Notification revealed = save("3331111111", 1, 1, false);
        // The reveal time 11:00 is later than every other row here.
        revealed.setRevealDatetime(mContext, new DateTime(2024, 1, 1, 11, 0));
        save("3331111111", 2, 5, false);
        save("3331111111", 3, 6, true);
        save("3332222222", 4, 7, false);
        blockNotificationsFrom("3332222222");

        // true asks for unread notifications only. Row 3 is read and row 4's caller is blocked, so
        // rows 1 and 2 remain, with the revealed row 1 first.
        Cursor cursor = Notification.cursorLoaderAll(mContext, true).loadInBackground();

        assertEquals(2, Notification.queryNotificationsNum(mContext, true));
        // With false the read row 3 is counted too, but the blocked caller's row 4 is still left
        // out, giving 3.
        assertEquals(3, Notification.queryNotificationsNum(mContext, false));
        assertEquals("[1, 2]", Arrays.toString(remoteIds(cursor)));
    }

    @Test
    public void anonymousBlockingHidesPrivateNotifications() {
        save("3331111111", 1, 1, false);
        Notification anonymous = save("3332222222", 2, 2, false);
        // isPrivate is set after the first save, so the row is saved again.
        anonymous.isPrivate = true;
        anonymous.save();

        // The flag is read at query time, so it takes effect without re-saving any notification.
        AppSettings.instance(mContext).anonymousNotificationsBlocked.set(true);

        assertEquals(1, Notification.queryNotificationsNum(mContext, true));
        assertEquals("[1]", Arrays.toString(remoteIds(Notification.cursorLoaderAll(mContext, true).loadInBackground())));
    }

    @Test
    public void postponedNotificationReturnsUnreadWhenDue() {
        // The notification is saved as read. It is then postponed by giving it a reveal time and
        // marking it not revealed.
        Notification notification = save("3331111111", 1, 0, true);
        DateTime due = new DateTime(2024, 1, 1, 10, 30);
        notification.setRevealDatetime(mContext, due);
        notification.setIsRevealed(mContext, false);

        // The due time itself counts and one millisecond before does not, so the reveal boundary
        // is inclusive.
        assertEquals(0, Notification.countUpdateToReveal(mContext, due.minusMillis(1)));
        assertEquals(1, Notification.countUpdateToReveal(mContext, due));
        // Revealing flips the row back to revealed and unread and keeps the reveal time.
        Notification.updateToReveal(mContext, due);

        Notification stored = Notification.load(Notification.class, notification.getId());
        assertTrue(stored.isRevealed);
        assertFalse(stored.read);
        assertEquals(due.getMillis(), stored.revealDatetime.getMillis());
    }

    @Test
    public void callersAreGroupedByBlockStatusWithTheirCounts() {
        save("3331111111", 1, 1, false);
        save("3332222222", 2, 2, false);
        save("3332222222", 3, 3, true);
        blockNotificationsFrom("3332222222");

        // The empty filter string excludes no caller. true lists blocked callers and false lists
        // the others.
        Cursor blocked = Notification.cursorLoaderBlockedPersonWithNotificationCount(mContext, "", true).loadInBackground();
        Cursor allowed = Notification.cursorLoaderBlockedPersonWithNotificationCount(mContext, "", false).loadInBackground();

        assertEquals(1, blocked.getCount());
        blocked.moveToFirst();
        assertEquals("3332222222", blocked.getString(blocked.getColumnIndex("_id")));
        // Both of the blocked caller's notifications count, read and unread alike, giving 2. The
        // _id column holds the caller number.
        assertEquals(2, blocked.getInt(blocked.getColumnIndex(Columns.COUNT_FOR_USER)));
        assertEquals(1, allowed.getCount());
        allowed.moveToFirst();
        assertEquals("3331111111", allowed.getString(allowed.getColumnIndex("_id")));
        blocked.close();
        allowed.close();
    }
}

/*
 * Drives the home screen through Robolectric against the stub server. setUp registers and
 * activates a fresh number, records two calls a second apart, syncs notifications and waits until
 * the newer one is stored locally, so each test starts with both calls as unread notifications.
 * startFromLauncher requires the launcher to pick MainActivity; drag and binAndConfirm feed
 * touches and clicks to the dashboard's RecyclerView, then advance the looper so animations and
 * requests run. Assertions then poll the stub's notification list for the user, where index 0 is
 * the first call recorded.
 */
package it.rawfish.virtualphone.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.ActiveAndroid;

import it.rawfish.virtualphone.LoadingActivity;
import it.rawfish.virtualphone.R;
import it.rawfish.virtualphone.TestBackend;
import it.rawfish.virtualphone.api.IAFYBackend;
import it.rawfish.virtualphone.fragments.PersonsListFragment;
import it.rawfish.virtualphone.model.Contact;
import it.rawfish.virtualphone.model.Notification;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/**
 * Home: the launcher with a saved endpoint, the dashboard with the profile and the unread
 * notifications, swipes that mark read and delete, a tap that opens the detail, and the lists.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class MainActivityTest {
    private Context mContext;
    private StubServer mServer;
    private String mNumber;
    /**
     * Remote ids of the two recorded calls; mFirst is the older one.
     */
    private long mFirst, mSecond;

    @Before
    public void setUp() throws Exception {
        mContext = TestBackend.setUp();
        mServer = TestBackend.server();
        mNumber = TestBackend.newNumber();
        IAFYBackend backend = TestBackend.registerAndActivate(mContext, mNumber);
        mFirst = mServer.recordCall(mNumber, "3471112223", "First message", null, null);
        Thread.sleep(1100); // the stub dates calls in seconds
        mSecond = mServer.recordCall(mNumber, "3471112224", "Second message", null, null);
        backend.notificationsUpdate();
        // Waiting on the later call, with mFirst stored by the same sync.
        TestBackend.waitFor(() -> Notification.queryRemoteNotification(mSecond) == 1);
        TestBackend.hostService(mContext);
    }

    private MainActivity startFromLauncher() {
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        Intent next = shadowOf(loading).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** A horizontal drag across the row at the given list position, or a tap when fromX == toX. */
    private static void drag(RecyclerView list, int position, float fromX, float toX) {
        // findViewByPosition returns null for a row that is not laid out, so the position must be
        // on screen; the fixed screen qualifier keeps the rows visible.
        View row = list.getLayoutManager().findViewByPosition(position);
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        // For a tap only down and up are sent; a drag passes through the midpoint so the swipe
        // helper sees movement.
        if (fromX != toX) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, toX, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, toX, y, 0));

        // One second of simulated time lets the swipe animation and its callbacks finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void dashboardShowsProfileAndUnreadNotificationsAndTriagesThem() throws Exception {
        MainActivity activity = startFromLauncher();
        assertEquals("Mario", ((TextView) activity.findViewById(R.id.text_name)).getText().toString());
        assertEquals(mNumber, ((TextView) activity.findViewById(R.id.text_number)).getText().toString());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // header, the two notifications (newest first), footer
        assertEquals(4, list.getAdapter().getItemCount());
        // Swipe distances are fractions of the list's width, so they do not depend on the pixel
        // size.
        int width = list.getWidth();

        // towards the left edge: read; towards the right: deleted (from the row's middle, off its buttons)
        drag(list, 1, width * 0.55f, 0);
        TestBackend.waitFor(() -> mServer.user(mNumber).notifications.get(1).read == 1);
        shadowOf(Looper.getMainLooper()).idle();
        // With the newer call read, row 1 now holds the older one, and dragging it to the right
        // edge deletes it.
        drag(list, 1, width * 0.45f, width);
        TestBackend.waitFor(() -> mServer.user(mNumber).notifications.get(0).deleted == 1);
        // Deleting a notification does not mark it read.
        assertEquals(0, mServer.user(mNumber).notifications.get(0).read);
    }

    @Test
    public void latestRevealedComesFirstAndARowGoneMeanwhileIsNoCrash() throws Exception {
        // the older call was postponed and has just come back, the newer one an hour ago
        for (long remoteId : new long[]{mFirst, mSecond}) {
            Notification n = Notification.loadFromRemoteId(remoteId);
            n.revealDatetime = new DateTime().minusHours(remoteId == mFirst ? 0 : 1);
            n.save();
        }
        MainActivity activity = startFromLauncher();
        RecyclerView list = activity.findViewById(R.id.recycler);
        View row = list.getLayoutManager().findViewByPosition(1);
        assertEquals("First message", ((TextView) row.findViewById(R.id.text_message)).getText().toString());

        // gone from the database while still listed, then swiped read
        ActiveAndroid.getDatabase().delete("notifications", "Id = ?", new String[]{String.valueOf(Notification.loadFromRemoteId(mFirst).getId())});
        drag(list, 1, list.getWidth() * 0.55f, 0);
        // Swiping the removed row must not crash and sends no read flag to the stub.
        assertEquals(0, mServer.user(mNumber).notifications.get(0).read);
    }

    @Test
    public void aRowsBinDeletesThatRowOnceConfirmed() throws Exception {
        MainActivity activity = startFromLauncher();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // row 2 is the older call (the stub's first), row 1 the newer one
        binAndConfirm(list, 2);
        TestBackend.waitFor(() -> mServer.user(mNumber).notifications.get(0).deleted == 1);
        assertEquals(0, mServer.user(mNumber).notifications.get(1).deleted);
        binAndConfirm(list, 1);
        TestBackend.waitFor(() -> mServer.user(mNumber).notifications.get(1).deleted == 1);
    }

    /**
     * Idles first so the list has settled after the previous deletion, then clicks the row's bin
     * and the positive button of the confirmation dialog.
     */
    private static void binAndConfirm(RecyclerView list, int row) {
        shadowOf(Looper.getMainLooper()).idle();
        list.getLayoutManager().findViewByPosition(row).findViewById(R.id.button_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void homeAsksForTheDeclaredRunTimePermissionsNotYetGranted() throws Exception {
        // Only these four permissions are denied; home must request exactly them, in this order,
        // in one request.
        shadowOf((Application) mContext).denyPermissions(Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO);
        List<String> asked = Arrays.asList(shadowOf(startFromLauncher()).getLastRequestedPermission().requestedPermissions);
        assertEquals(Arrays.asList(Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO), asked);
        List<String> declared = Arrays.asList(mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        // Everything requested, plus CALL_PHONE, must be declared in the manifest.
        assertTrue(declared.containsAll(asked) && declared.contains(Manifest.permission.CALL_PHONE));
    }

    @Test
    public void tapOnANotificationOpensItsDetail() throws Exception {
        MainActivity activity = startFromLauncher();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // A tap at x=50 on row 2, the older call, must open its detail with the local id under
        // "extra_notification_id".
        drag(list, 2, 50, 50);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(NotificationDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(Notification.loadFromRemoteId(mFirst).getId().longValue(), detail.getLongExtra("extra_notification_id", -1));
    }

    @Test
    public void blacklistShortcutListsBlacklistedContactsAndRemovesThem() throws Exception {
        Contact blocked = new Contact("3471112223", "Luigi", null);
        // setStatus stores the blacklist status that the shortcut's list shows.
        blocked.setStatus(mContext, Contact.STATUS_BLACKLIST);
        MainActivity activity = startFromLauncher();
        activity.findViewById(R.id.button_service_blacklist).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PersonsListFragment);
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The list fills asynchronously, so the test waits for more than one item before reading
        // row 0.
        TestBackend.waitFor(() -> list.getAdapter().getItemCount() > 1);
        View row = list.getLayoutManager().findViewByPosition(0);
        assertEquals("Luigi", ((TextView) row.findViewById(R.id.text_name)).getText().toString());
        // The row's delete button puts the contact back to STATUS_NONE, which is read from the
        // database again.
        row.findViewById(R.id.button_delete).performClick();
        assertEquals(Contact.STATUS_NONE, Contact.load(Contact.class, blocked.getId()).status);
    }
}

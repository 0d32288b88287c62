/*
 * Tests the notifications screen, a ViewPager whose pages 0 and 1 hold recycler lists and pages 2
 * and 3 hold expandable lists grouped by caller. setUp records three calls on the stub, marks the
 * first read on the server, saves a local contact with blocked notifications for the third caller,
 * syncs, and opens the screen. Helpers find each page's fragment by the tag FragmentPagerAdapter
 * assigns, switch tabs by clicking, and step the main looper to let animations end. Tests check
 * per-tab counts and search filtering, swipe-to-read, per-row and multi-select delete, and the
 * home screen's entry points.
 */
package it.rawfish.virtualphone.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import it.rawfish.virtualphone.R;
import it.rawfish.virtualphone.TestBackend;
import it.rawfish.virtualphone.api.IAFYBackend;
import it.rawfish.virtualphone.model.Contact;
import it.rawfish.virtualphone.model.Notification;
import it.rawfish.virtualphone.utils.NotificationSelection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/**
 * The notifications screen over what the stub recorded: a read call, an anonymous one and one from
 * a caller whose notifications are blocked.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsActivityTest {
    private StubServer mServer;
    private String mNumber;
    /**
     * Server ids of the three recorded calls.
     */
    private long mNamed, mHidden, mBlocked;
    private NotificationsActivity mActivity;

    @Before
    public void setUp() throws Exception {
        Context context = TestBackend.setUp();
        // instance() returns state that outlives a single test, so a selection left by an earlier
        // test is cleared first.
        NotificationSelection.instance().clear();
        mServer = TestBackend.server();
        mNumber = TestBackend.newNumber();
        IAFYBackend backend = TestBackend.registerAndActivate(context, mNumber);
        mNamed = mServer.recordCall(mNumber, "3479876543", "Richiamami, è l'ultima volta", null, null);
        // An empty caller number makes this the anonymous call.
        mHidden = mServer.recordCall(mNumber, "", "Sono io", null, null);
        mBlocked = mServer.recordCall(mNumber, "3471112222", "Offerta imperdibile", "msg.mp3", new byte[]{1, 2, 3});
        // The first call is marked read on the server before the sync, so it arrives already read.
        mServer.user(mNumber).notifications.get(0).read = 1;
        // The contact is saved locally before the sync, so the blocked caller's call is treated as
        // blocked on arrival.
        Contact spam = new Contact("3471112222", "Spam", null);
        spam.blockedNotifications = true;
        spam.save();
        backend.notificationsGetForward(0);
        // Waits for the last of the three calls, which stands for the whole sync.
        TestBackend.waitFor(() -> Notification.queryRemoteNotification(mBlocked) == 1);
        mActivity = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
    }

    private View page(int position) {
        // FragmentPagerAdapter tags each page "android:switcher:" + pager id + ":" + position. The
        // fragment is missing until the pager creates that page, which is why tab() waits for it.
        return mActivity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
    }

    private RecyclerView list(int position) {
        return page(position).findViewById(R.id.recycler);
    }

    private ExpandableListView callers(int position) {
        return page(position).findViewById(R.id.expandable);
    }

    private void tab(int position) throws Exception {
        // The first child of the tabs view holds one child per tab, in page order.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) mActivity.findViewById(R.id.tabs)).getChildAt(0);
        tabs.getChildAt(position).performClick();
        // Polls until the pager has created the page's fragment, so list() and callers() find it.
        TestBackend.waitFor(() -> mActivity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position) != null);
    }

    private void animate() {
        // Five steps of 200 ms move the main looper clock one second, which lets swipe and removal
        // animations run to the end.
        for (int i = 0; i < 5; i++) ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    @Test
    public void tabsShowUnreadAllByCallerAndBlockedAndSearchFilters() throws Exception {
        ViewGroup tabs = (ViewGroup) ((ViewGroup) mActivity.findViewById(R.id.tabs)).getChildAt(0);
        assertEquals(mActivity.getString(R.string.title_section_notifications_users_blocked), ((TextView) tabs.getChildAt(3)).getText());
        // Of the three calls, the first arrives read. The blocked caller's call is marked read and
        // left out of both lists. So the unread list holds 1 (the anonymous call), and the all
        // list holds 2.
        TestBackend.waitFor(() -> list(0).getAdapter().getItemCount() == 1 && list(1).getAdapter().getItemCount() == 2);
        assertTrue(Notification.loadFromRemoteId(mBlocked).read);

        tab(2);
        // By caller there are 2 groups, the named caller and the anonymous one. The blocked tab
        // holds only the blocked caller.
        TestBackend.waitFor(() -> callers(2).getExpandableListAdapter().getGroupCount() == 2);
        tab(3);
        TestBackend.waitFor(() -> callers(3).getExpandableListAdapter().getGroupCount() == 1);

        mActivity.findViewById(R.id.button_search).performClick();
        ((EditText) mActivity.findViewById(R.id.edit_search)).setText("l'ultima");
        TestBackend.waitFor(() -> list(1).getAdapter().getItemCount() == 1 && callers(2).getExpandableListAdapter().getGroupCount() == 1
                && callers(3).getExpandableListAdapter().getGroupCount() == 0);
    }

    @Test
    public void searchReachesTheTabsOfARecreatedScreen() throws Exception {
        // recreate() rebuilds the activity as a configuration change would. The search box must
        // still filter the pages of the new instance.
        mActivity = Robolectric.buildActivity(NotificationsActivity.class).setup().recreate().get();
        TestBackend.waitFor(() -> list(1).getAdapter().getItemCount() == 2);
        mActivity.findViewById(R.id.button_search).performClick();
        ((EditText) mActivity.findViewById(R.id.edit_search)).setText("l'ultima");
        TestBackend.waitFor(() -> list(1).getAdapter().getItemCount() == 1);
    }

    @Test
    public void swipeReadsRowDeleteDeletesAndMultiSelectDeletesTheRest() throws Exception {
        // Stub list order is 0 named, 1 anonymous, 2 blocked, and 3 the call recorded on the next
        // line.
        List<StubServer.Notification> calls = mServer.user(mNumber).notifications;
        long again = mServer.recordCall(mNumber, "3479876543", "Ancora io", null, null);
        // Pulls the new call, so the unread list holds the anonymous call and the new one.
        IAFYBackend.instance(mActivity).notificationsUpdate();
        TestBackend.waitFor(() -> list(0).getAdapter().getItemCount() == 2);
        RecyclerView unread = list(0);

        // swipe the first row to the left: read
        View row = unread.getChildAt(0);
        // The events go down at x=200, move through 120 to 20, then up, at the row's vertical
        // middle: a left swipe.
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        unread.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, y, 0));
        unread.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 120, y, 0));
        unread.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 20, y, 0));
        unread.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 20, y, 0));
        animate();
        // Which of calls 1 and 3 is the first row depends on list order, so only the sum of their
        // read flags is fixed at 1.
        TestBackend.waitFor(() -> calls.get(1).read + calls.get(3).read == 1);

        // the other row's delete button, confirmed
        TestBackend.waitFor(() -> unread.getAdapter().getItemCount() == 1);
        // The remaining unread row is the other of calls 1 and 3, and its own delete button
        // removes it.
        unread.getChildAt(0).findViewById(R.id.button_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        animate();
        TestBackend.waitFor(() -> calls.get(1).deleted + calls.get(3).deleted == 1);

        // long press on the bin, select all on the "all" tab, confirm
        tab(1);
        TestBackend.waitFor(() -> list(1).getAdapter().getItemCount() == 2);
        // A long press on the bin enters multi-select. Select all then takes the all list's two
        // rows: call 0 and whichever of 1 and 3 was only read.
        mActivity.findViewById(R.id.button_delete).performLongClick();
        mActivity.findViewById(R.id.button_select_all).performClick();
        mActivity.findViewById(R.id.button_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With one of calls 1 and 3 deleted earlier, the other one and call 0 bring the sum to 3.
        // The blocked call 2 is not touched.
        TestBackend.waitFor(() -> calls.get(0).deleted + calls.get(1).deleted + calls.get(3).deleted == 3);
        // The new call's local row is gone after the delete.
        assertEquals(0, Notification.queryRemoteNotification(again));
        assertEquals(0, calls.get(2).deleted);
    }

    @Test
    public void selectAllOnTheBlockedTabDeletesOnlyTheBlockedCallersCalls() throws Exception {
        // Select all on the blocked tab takes only call 2. Calls 0 and 1 stay deleted neither on
        // the stub nor locally, so both local lookups return 1.
        tab(3);
        TestBackend.waitFor(() -> callers(3).getExpandableListAdapter().getGroupCount() == 1);
        mActivity.findViewById(R.id.button_delete).performLongClick();
        mActivity.findViewById(R.id.button_select_all).performClick();
        mActivity.findViewById(R.id.button_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        List<StubServer.Notification> calls = mServer.user(mNumber).notifications;
        TestBackend.waitFor(() -> calls.get(2).deleted == 1);
        assertEquals(0, calls.get(0).deleted + calls.get(1).deleted);
        assertEquals(2, Notification.queryRemoteNotification(mNamed) + Notification.queryRemoteNotification(mHidden));
    }

    @Test
    public void homeOpensItFromTheUnreadCountAndFromTheDrawer() throws Exception {
        TestBackend.hostService(mActivity);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestBackend.waitFor(() -> home.findViewById(R.id.text_notification_number) != null);
        // One unread call remains after setUp (the anonymous one), so the home badge reads "1".
        assertEquals("1", ((TextView) home.findViewById(R.id.text_notification_number)).getText().toString());

        // Both the notifications button and the drawer entry start NotificationsActivity.
        home.findViewById(R.id.button_notifications).performClick();
        assertEquals(NotificationsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.nav_notifications).performClick();
        assertEquals(NotificationsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}

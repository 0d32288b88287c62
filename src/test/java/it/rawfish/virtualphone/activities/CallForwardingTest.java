/*
 * Drives the forwarding section of the home and the time-slot screens for a registered, activated
 * user. Each test reads back what was dialled from the ACTION_CALL intents the app started, and
 * what was saved in AppSettings and the TimeSlot table. Call filtering is exercised by moving the
 * shadow TelephonyManager from ringing to idle and looking for the service's log entries. setUp
 * fetches the transfer codes and saves the SIM serial before the home is built, leaves the home on
 * the transfer section and switches debug logging on, which tearDown switches off again.
 */
package it.rawfish.virtualphone.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;

import it.rawfish.virtualphone.R;
import it.rawfish.virtualphone.TestBackend;
import it.rawfish.virtualphone.adapters.UsersAdapter;
import it.rawfish.virtualphone.api.IAFYBackend;
import it.rawfish.virtualphone.fragments.DatePickerFragment;
import it.rawfish.virtualphone.fragments.TimePickerFragment;
import it.rawfish.virtualphone.logging.Log;
import it.rawfish.virtualphone.model.Contact;
import it.rawfish.virtualphone.model.TimeSlot;
import it.rawfish.virtualphone.services.IAFYService;
import it.rawfish.virtualphone.settings.AppSettings;
import it.rawfish.virtualphone.utils.NotificationHelper;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotification;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Call forwarding from home with transfer codes from the stub: the transfer screen's MMI codes and
 * refusals, the time slots, and the bound IAFYService filtering calls rung through Robolectric's
 * telephony, with its ongoing notification.
 */
@RunWith(RobolectricTestRunner.class)
public class CallForwardingTest {
    /**
     * One hour in milliseconds. Slot begin and end are milliseconds from midnight, so 0 to HOUR is
     * the first hour of the day.
     */
    private static final long HOUR = 3600000L;
    /**
     * Rebuilt by setUp for each test. mHome always starts on the transfer section.
     */
    private Application mApp;
    private AppSettings mSettings;
    private IAFYService mService;
    private MainActivity mHome;

    @Before
    public void setUp() throws Exception {
        Context c = TestBackend.setUp();
        mApp = (Application) c;
        mSettings = AppSettings.instance(c);
        // A new number for each test keeps this user apart from other tests' users on the shared
        // stub.
        TestBackend.registerAndActivate(c, TestBackend.newNumber());
        TestBackend.Outcome codes = new TestBackend.Outcome();
        // await gives 1 only on success, so a failed fetch of the codes stops the test here rather
        // than in a later check of the boxes.
        IAFYBackend.instance(c).getTransferCodes(codes);
        assertEquals(1, codes.await());

        // Phone-state access is granted on top of TestBackend.setUp's grants before the service is
        // hosted.
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ANSWER_PHONE_CALLS);
        // the service as the first screen starts it, then the SIM serial LoginActivity saves on activation
        mService = TestBackend.hostService(c);
        mService.saveSIMSerial();
        mHome = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The forwarding boxes and the time-slot list button live in this section.
        click(mHome, R.id.nav_transfer);
        // ring() detects an ended call through the TELEPHONYSERVICE log, so logging is enabled for
        // the test.
        Log.DEBUG = true;
    }

    @After
    public void tearDown() {
        // Log.DEBUG is static and outlives the test, so it is put back here.
        Log.DEBUG = false;
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling runs whatever the click handler posted, so checks made right after a click see
        // its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean checked(int id) {
        return ((CheckBox) mHome.findViewById(id)).isChecked();
    }

    /** The codes dialled since the last call, as CallHelper's ACTION_CALL intents carry them. */
    private String dialled() {
        StringBuilder codes = new StringBuilder();
        Intent intent;
        // This drains every started activity, so each call returns only what was dialled since the
        // previous one. Intents that are not calls are dropped. Insertion at the front puts the
        // codes in dialling order, for example "**61*…# **62*…#" after ticking not responding and
        // then not available.
        while ((intent = shadowOf(mApp).getNextStartedActivity()) != null) {
            if (Intent.ACTION_CALL.equals(intent.getAction())) {
                // the newest comes first
                codes.insert(0, intent.getData().getSchemeSpecificPart() + (codes.length() > 0 ? " " : ""));
            }
        }
        // An empty string means nothing was dialled, which the refusal checks rely on.
        return codes.toString();
    }

    @Test
    public void forwardingBoxesDialTheOperatorCodesAndKeepTheFlags() {
        // A new user starts with forwarding disabled.
        assertTrue(checked(R.id.checkbox_disable_transfer));

        click(mHome, R.id.checkbox_always);
        // "always" dials no code of its own: it turns busy on, which does
        assertEquals("**67*0200000000#", dialled());
        assertTrue(mSettings.transferAlways.get(false) && mSettings.transferBusy.get(false));
        assertTrue(checked(R.id.checkbox_busy));
        assertFalse(mSettings.transferDisable.get(true) || checked(R.id.checkbox_disable_transfer));

        // Each box dials its own code, and the codes come back in the order the boxes were
        // clicked.
        click(mHome, R.id.checkbox_not_responding);
        click(mHome, R.id.checkbox_not_available);
        assertEquals("**61*0200000000# **62*0200000000#", dialled());
        // Unticking dials the deactivation form of that one code and clears its flag.
        click(mHome, R.id.checkbox_not_responding);
        assertEquals("##61#", dialled());
        assertFalse(mSettings.transferNotResponding.get(true));

        // busy can't go off under "always": it is put back, nothing dialled
        click(mHome, R.id.checkbox_busy);
        assertEquals(mApp.getString(R.string.error_no_disable_transfer_if_always), ShadowToast.getTextOfLatestToast());
        assertEquals("", dialled());
        assertTrue(mSettings.transferBusy.get(false) && checked(R.id.checkbox_busy));

        // The seven day flags come first and the last argument enables the slot. Disabling
        // forwarding below must also switch this slot off, as the final count shows.
        TimeSlot.create(mApp, 0, HOUR, true, true, true, true, true, true, true, true);
        click(mHome, R.id.checkbox_disable_transfer);
        // Disabling dials one cancel-all code rather than one code for each box, then clears the
        // boxes, their flags and the active slots.
        assertEquals("##002#", dialled());
        assertFalse(mSettings.transferAlways.get(false) || mSettings.transferBusy.get(false) || mSettings.transferNotAvailable.get(false));
        assertFalse(checked(R.id.checkbox_always) || checked(R.id.checkbox_busy) || checked(R.id.checkbox_not_available));
        assertEquals(0, TimeSlot.countActiveTimeSlots());
    }

    @Test
    public void busyStaysOnWhileATimeSlotIsActive() {
        // Busy is turned on and then a slot is activated. dialled() empties the intents those
        // steps started so that the later checks start clean.
        click(mHome, R.id.checkbox_busy);
        TimeSlot.create(mApp, 0, HOUR, true, true, true, true, true, true, true, true);
        dialled();

        click(mHome, R.id.checkbox_busy);
        assertEquals(mApp.getString(R.string.error_no_disable_transfer_if_time_slots), ShadowToast.getTextOfLatestToast());
        assertTrue(mSettings.transferBusy.get(false) && checked(R.id.checkbox_busy));

        // With no active slot left, busy can be turned off again and dials its own deactivation
        // code.
        TimeSlot.disableAllTimeSlots(mApp);
        dialled();
        click(mHome, R.id.checkbox_busy);
        assertEquals("##67#", dialled());
        assertFalse(mSettings.transferBusy.get(true) || checked(R.id.checkbox_busy));
    }

    @Test
    public void noCoverageOrNoCodesRefusesTheChange() {
        TelephonyManager telephony = (TelephonyManager) mService.getSystemService(Context.TELEPHONY_SERVICE);
        ServiceState outOfService = new ServiceState();
        outOfService.setState(ServiceState.STATE_OUT_OF_SERVICE);
        shadowOf(telephony).setServiceState(outOfService);
        // Out of service, the change is refused with a toast, nothing is saved and the box is left
        // unticked.
        click(mHome, R.id.checkbox_always);
        assertEquals(mApp.getString(R.string.error_impossible_to_change_transfer_mode), ShadowToast.getTextOfLatestToast());
        assertFalse(mSettings.transferAlways.get(false) || checked(R.id.checkbox_always));

        ServiceState inService = new ServiceState();
        inService.setState(ServiceState.STATE_IN_SERVICE);
        shadowOf(telephony).setServiceState(inService);
        // a user whose operator had no codes
        mSettings.transferCodesOk.set(false);
        // With the codes flag off, the change is refused with its own message before anything is
        // dialled.
        click(mHome, R.id.checkbox_busy);
        assertEquals(mApp.getString(R.string.error_no_valid_tranfer_codes), ShadowToast.getTextOfLatestToast());
        assertFalse(mSettings.transferBusy.get(false) || checked(R.id.checkbox_busy));
        assertEquals("", dialled());
    }

    private <T extends AppCompatActivity> T next(Class<T> type) {
        // Takes the activity the last click started, checks its class and builds it from that same
        // intent, so any extras reach it.
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static DialogFragment picker(AppCompatActivity activity, String tag) {
        // Picker dialogs are shown through a fragment transaction, so the looper runs before the
        // lookup by tag.
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void confirm(DialogFragment picker) {
        ((android.app.AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the screen apply the value the picker handed back.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void timeSlotsFromPresetsCustomTimesAndADate() {
        click(mHome, R.id.button_transfer_list);
        TimeSlotListActivity list = next(TimeSlotListActivity.class);

        click(list, R.id.button_add);
        NewTimeSlotActivity slot = next(NewTimeSlotActivity.class);
        // With no day ticked, saving is refused and the screen stays open.
        click(slot, R.id.button_confirm);
        assertEquals(mApp.getString(R.string.text_error_select_a_day_for_the_timeslot), ShadowToast.getTextOfLatestToast());
        assertFalse(slot.isFinishing());
        click(slot, R.id.checkbox_day_2);
        // The default preset with day 2 ticked is saved and the screen closes. The first row below
        // shows it as 12:30 to 14:30.
        click(slot, R.id.button_confirm);
        assertTrue(slot.isFinishing());

        click(list, R.id.button_add);
        slot = next(NewTimeSlotActivity.class);
        // Preset 2 runs across midnight: 17:30 to 08:30, so its end is smaller than its begin.
        click(slot, R.id.button_planning_2);
        click(slot, R.id.checkbox_day_7);
        click(slot, R.id.button_confirm);

        click(list, R.id.button_add);
        slot = next(NewTimeSlotActivity.class);
        // Preset 3 takes custom times, set here to 09:15 and 10:45, plus a custom date.
        click(slot, R.id.button_planning_3);
        click(slot, R.id.edit_planning_begin);
        DialogFragment time = picker(slot, TimePickerFragment.TAG_NAME);
        ((TimePickerDialog) time.getDialog()).updateTime(9, 15);
        confirm(time);
        click(slot, R.id.edit_planning_end);
        time = picker(slot, TimePickerFragment.TAG_NAME);
        ((TimePickerDialog) time.getDialog()).updateTime(10, 45);
        confirm(time);
        click(slot, R.id.checkbox_day_1);
        click(slot, R.id.checkbox_custom_date);
        // DatePickerDialog counts months from zero, so the 4 passed to updateDate is the fifth
        // month, matching the month 5 in the DateTime check below.
        DialogFragment date = picker(slot, DatePickerFragment.TAG_NAME);
        ((DatePickerDialog) date.getDialog()).updateDate(2030, 4, 20);
        confirm(date);
        click(slot, R.id.button_confirm);

        // The checks index the rows in the order the slots were saved.
        List<TimeSlot> slots = new Select().from(TimeSlot.class).execute();
        assertEquals(3, slots.size());
        // For example (12 × 60 + 30) × 60000 = 45,000,000 ms, which is 12:30 after midnight.
        assertEquals((12 * 60 + 30) * 60000L, slots.get(0).begin);
        assertEquals((14 * 60 + 30) * 60000L, slots.get(0).end);
        assertTrue(slots.get(0).day2 && !slots.get(0).day1);
        // 17.5 hours gives 63,000,000 ms for the begin, and 8.5 hours gives 30,600,000 ms for the
        // end, which is smaller.
        assertEquals(17 * HOUR + HOUR / 2, slots.get(1).begin);
        assertEquals(8 * HOUR + HOUR / 2, slots.get(1).end);
        assertTrue(slots.get(1).day7);
        // a date wins over the ticked weekday
        assertEquals((9 * 60 + 15) * 60000L, slots.get(2).begin);
        assertEquals((10 * 60 + 45) * 60000L, slots.get(2).end);
        assertEquals(new DateTime(2030, 5, 20, 0, 0), slots.get(2).date);
        assertFalse(slots.get(2).day1);
        assertTrue(TimeSlot.isInSomeTimeSlot(new DateTime(2030, 5, 20, 10, 0)));

        // the list follows: a row's box disables its slot, its delete button removes it
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler);
        // A RecyclerView creates no child views until it is measured and laid out. 800 px leaves
        // room for all three rows.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        assertEquals(3, rows.getAdapter().getItemCount());
        // The third row is the dated slot, the only one that puts that moment inside a slot.
        CheckBox enabled = rows.getChildAt(2).findViewById(R.id.checkbox);
        assertTrue(enabled.isChecked());
        enabled.performClick();
        assertFalse(TimeSlot.isInSomeTimeSlot(new DateTime(2030, 5, 20, 10, 0)));
        // With the dated slot off, two slots stay active: the day 2 and the day 7 ones.
        assertEquals(2, TimeSlot.countActiveTimeSlots());
        // Deleting the first row removes its slot, so there is one row fewer and one active slot
        // left.
        rows.getChildAt(0).findViewById(R.id.button_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals(1, TimeSlot.countActiveTimeSlots());
    }

    @Test
    public void scrollingTheSlotsSavesNoRowsBoxIntoAnotherSlot() {
        click(mHome, R.id.button_transfer_list);
        RecyclerView rows = next(TimeSlotListActivity.class).findViewById(R.id.recycler);
        // Eight slots, only the first enabled. A list 100 px tall shows few rows at a time, so
        // scrolling reuses row views. The active count must stay at 1, which means binding a
        // reused row's box never wrote a state into another slot.
        for (int i = 0; i < 8; i++) TimeSlot.create(mApp, 0, HOUR, true, true, true, true, true, true, true, i == 0);
        shadowOf(Looper.getMainLooper()).idle();
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 100);
        for (int i = 0; i < 8; i++) rows.scrollBy(0, 100);
        assertEquals(1, TimeSlot.countActiveTimeSlots());
    }

    /** Rings a call into the service; true if the service ended it through TelecomManager. */
    private boolean ring(String number) {
        TelephonyManager telephony = (TelephonyManager) mService.getSystemService(Context.TELEPHONY_SERVICE);
        // Cleared first so that only this call's log entries are counted.
        ShadowLog.clear();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, number);
        return ShadowLog.getLogsForTag("TELEPHONYSERVICE").size() > 0;
    }

    @Test
    public void ringingCallsAreEndedOrLetThroughByTheRules() {
        // One whitelisted and one blacklisted contact, saved locally through setStatus.
        new Contact("3334445555", "Wendy", null).setStatus(mApp, Contact.STATUS_WHITELIST);
        new Contact("3337778888", "Boris", null).setStatus(mApp, Contact.STATUS_BLACKLIST);
        mSettings.anonymousNotificationsBlocked.set(true);
        // With forwarding disabled, not even an unknown caller is ended.
        assertFalse(ring("3331112222"));

        // With "always" on, an unknown caller is ended and its number is kept for debugging, while
        // a whitelisted number still rings through.
        click(mHome, R.id.checkbox_always);
        assertTrue(ring("3331112222"));
        assertEquals("3331112222", mSettings.debugLastCall.get(null));
        assertFalse(ring("3334445555"));

        // busy alone ends the blacklisted and the anonymous
        click(mHome, R.id.checkbox_always);
        // Turning "always" off leaves busy on, as the first test showed.
        assertTrue(mSettings.transferBusy.get(false));
        assertFalse(ring("3331112222"));
        assertTrue(ring("3337778888"));
        assertTrue(ring(""));
        // Anonymous calls are ended only while anonymous blocking is on.
        mSettings.anonymousNotificationsBlocked.set(false);
        assertFalse(ring(""));

        // A slot running from a minute ago to a minute ahead on today's date puts the present
        // inside it, so under busy even an unknown caller is ended.
        long now = new DateTime().getMillisOfDay();
        TimeSlot.create(mApp, now - 60000, now + 60000, new DateTime(), true);
        assertTrue(ring("3331112222"));

        // Disabling forwarding also turns the slot off, so neither the blacklisted caller nor the
        // anonymous one is ended, even with blocking back on.
        click(mHome, R.id.checkbox_disable_transfer);
        mSettings.anonymousNotificationsBlocked.set(true);
        assertFalse(ring("3337778888"));
        assertFalse(ring(""));
    }

    /** The shown list's add button, then the contact picker's answer. */
    private void pick(int resultCode, Intent answer) {
        click(mHome, R.id.button_add_person);
        // The add button starts the picker for a result, and receiveResult hands over the answer
        // as the picker would.
        Intent picker = shadowOf(mHome).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        shadowOf(mHome).receiveResult(picker, resultCode, answer);
    }

    @Test
    public void contactsPickedOntoTheWhitelistAreListedAndLetThrough() throws Exception {
        click(mHome, R.id.nav_whitelist);
        // The picked numbers contain spaces, yet ring() later matches them by digits alone.
        pick(Activity.RESULT_OK, TestBackend.picked(mApp, 11, "Wendy", "333 444 5555"));
        pick(Activity.RESULT_OK, TestBackend.picked(mApp, 12, "Walter", "333 444 6666"));
        // A cancelled pick with no data adds nothing, so the list still ends at two rows.
        pick(Activity.RESULT_CANCELED, null);
        RecyclerView list = mHome.findViewById(R.id.recycler);
        // Polled because the list fills in only after the picks have been handled.
        TestBackend.waitFor(() -> ((UsersAdapter) list.getAdapter()).getRealItemCount() == 2);
        shadowOf(Looper.getMainLooper()).idle();
        // The second pick is the second row: rows keep the order in which they were added.
        assertEquals("Walter", ((TextView) list.getLayoutManager().findViewByPosition(1).findViewById(R.id.text_name)).getText().toString());

        click(mHome, R.id.nav_blacklist);
        pick(Activity.RESULT_OK, TestBackend.picked(mApp, 13, "Boris", "333 777 8888"));
        click(mHome, R.id.nav_transfer);
        // Busy alone is enough for the list check: the whitelisted number rings through and the
        // blacklisted one is ended.
        click(mHome, R.id.checkbox_busy);
        assertFalse(ring("3334445555"));
        assertTrue(ring("3337778888"));
    }

    @Test
    public void noCallIsEndedWithoutThePermission() {
        click(mHome, R.id.checkbox_always);
        // Forwarding is on, but without the permission the service must not end any call.
        shadowOf(mApp).denyPermissions(Manifest.permission.ANSWER_PHONE_CALLS);
        assertFalse(ring("3331112222"));
    }

    private String transferNotification() {
        NotificationManager manager = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(Looper.getMainLooper()).idle();
        // Null when no forwarding notification is posted. When one is posted, it must be ongoing,
        // and its text is returned.
        android.app.Notification n = shadowOf(manager).getNotification(NotificationHelper.NOTIFICATION_TRANSFER_ID_ACTIVE);
        if (n == null) return null;
        assertTrue((n.flags & android.app.Notification.FLAG_ONGOING_EVENT) != 0);
        return ((ShadowNotification) shadowOf(n)).getContentText().toString();
    }

    @Test
    public void forwardingNotificationFollowsAlwaysAndTheSlots() {
        assertNull(transferNotification());
        click(mHome, R.id.checkbox_always);
        // Its text names the "always" mode.
        assertTrue(transferNotification().contains("SEMPRE"));
        click(mHome, R.id.checkbox_disable_transfer);
        assertNull(transferNotification());

        long now = new DateTime().getMillisOfDay();
        // A slot around the present brings the notification back, this time naming the time slot.
        TimeSlot.create(mApp, now - 60000, now + 60000, new DateTime(), true);
        assertTrue(transferNotification().contains("fascia oraria"));
        TimeSlot slot = new Select().from(TimeSlot.class).executeSingle();
        // Disabling the only slot through setEnabled removes the notification.
        slot.setEnabled(mApp, false);
        assertNull(transferNotification());
    }
}

/*
 * Tests the postpone screen, reached the way the app reaches it: from the detail screen's postpone
 * button. setUp records a call without audio, syncs it, opens the detail, clicks postpone, builds
 * the postpone activity from the intent the detail started, and destroys the detail. One test
 * picks the 30-minute preset, checks the call is hidden, checks its reveal time and alarm, then
 * fires the alarm and checks the call returns with a status-bar notification. The other fixes
 * Joda's clock and checks that cancelling the time picker keeps the preset and that a confirmed
 * time is stored.
 */
package it.rawfish.virtualphone.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.RadioButton;

import it.rawfish.virtualphone.R;
import it.rawfish.virtualphone.TestBackend;
import it.rawfish.virtualphone.api.IAFYBackend;
import it.rawfish.virtualphone.model.Notification;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** A call, read in its detail, is postponed and comes back unread when its alarm goes off. */
@RunWith(RobolectricTestRunner.class)
public class NotificationPostponeActivityTest {
    private Context mContext;
    /**
     * Local database id of the call, not its server id.
     */
    private long mId;
    private NotificationPostponeActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mContext = TestBackend.setUp();
        String number = TestBackend.newNumber();
        IAFYBackend backend = TestBackend.registerAndActivate(mContext, number);
        // Null file name and bytes: a call with only a message, no recording.
        long remoteId = TestBackend.server().recordCall(number, "3479876543", "Richiamami", null, null);
        backend.notificationsGetForward(0);
        TestBackend.waitFor(() -> Notification.queryRemoteNotification(remoteId) == 1);
        mId = Notification.loadFromRemoteId(remoteId).getId();

        ActivityController<NotificationDetailActivity> detail = Robolectric.buildActivity(NotificationDetailActivity.class,
                new Intent().putExtra(NotificationDetailActivity.EXTRA_NOTIFICATION_ID, mId)).setup();
        detail.get().findViewById(R.id.button_bottom_bar_postpone).performClick();
        // The intent the detail screen started carries the same extras the postpone screen gets in
        // the app.
        mActivity = Robolectric.buildActivity(NotificationPostponeActivity.class, shadowOf(detail.get()).getNextStartedActivity()).setup().get();
        // the detail marks its call read at every refresh: it has been left when the alarm goes off
        detail.pause().stop().destroy();
    }

    /**
     * Loads the notification by its local id, so assertions see what the screen saved.
     */
    private Notification stored() {
        return Notification.load(Notification.class, mId);
    }

    @Test
    public void postponedCallIsHiddenAndItsAlarmRevealsItWithAStatusBarNotification() throws Exception {
        mActivity.findViewById(R.id.button_postpone_30).performClick();
        mActivity.findViewById(R.id.button_confirm).performClick();

        assertTrue(mActivity.isFinishing());
        assertFalse(stored().isRevealed);
        // The hidden call drops out of the count that queryNotificationsNum gives with true. That
        // count returns to 1 once the alarm reveals it.
        assertEquals(0, Notification.queryNotificationsNum(mContext, true));
        long due = stored().revealDatetime.getMillis();
        // Minutes from now to the due time, rounded. A few milliseconds pass after confirming, for
        // example 1 799 990 ms, which divided by 60000 is 29.9998 and rounds to 30.
        assertEquals(30, Math.round((due - System.currentTimeMillis()) / 60000.0));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The alarm is set one second after the reveal time.
        assertEquals(due + 1000, alarm.getTriggerAtMs());

        // Sending the alarm's PendingIntent stands in for the alarm going off. Idling lets the
        // work it triggers on the main looper finish.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        assertTrue(stored().isRevealed);
        assertEquals(1, Notification.queryNotificationsNum(mContext, true));
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The only active notification carries the postponed title.
        assertEquals(mContext.getString(R.string.label_notification_title_postponed),
                shadowOf(manager.getActiveNotifications()[0].getNotification()).getContentTitle());
    }

    @Test
    public void aChosenTimeIsKeptAndCancellingThePickerGoesBackToThePreset() throws Exception {
        // A morning of today, so that the time chosen below falls later the same day at any hour.
        DateTimeUtils.setCurrentMillisFixed(new DateTime().withTime(9, 0, 0, 0).getMillis());
        // finally restores the system clock even if an assertion fails, so later tests don't run
        // with a frozen time.
        try {
            chooseATimeAndCancelThePicker();
        } finally {
            DateTimeUtils.setCurrentMillisSystem();
        }
    }

    private void chooseATimeAndCancelThePicker() throws Exception {
        mActivity.findViewById(R.id.button_postpone_60).performClick();
        // The time button opens a picker. Cancelling it must leave the 60-minute preset checked.
        mActivity.findViewById(R.id.button_postpone_time).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(((RadioButton) mActivity.findViewById(R.id.button_postpone_60)).isChecked());

        mActivity.findViewById(R.id.button_postpone_time).performClick();
        ShadowLooper.idleMainLooper();
        // new DateTime() reads Joda's fixed clock, so with it set to 9:00 the chosen time is 12:00
        // the same day.
        DateTime chosen = new DateTime().plusHours(3);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(chosen.getHourOfDay(), chosen.getMinuteOfHour());
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        mActivity.findViewById(R.id.button_confirm).performClick();

        // Only hour and minute are compared, since those are all the picker sets.
        DateTime due = stored().revealDatetime;
        assertEquals(chosen.getHourOfDay(), due.getHourOfDay());
        assertEquals(chosen.getMinuteOfHour(), due.getMinuteOfHour());
    }
}

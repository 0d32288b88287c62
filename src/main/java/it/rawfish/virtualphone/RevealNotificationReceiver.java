package it.rawfish.virtualphone;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import it.rawfish.virtualphone.model.Notification;
import it.rawfish.virtualphone.utils.NotificationHelper;

import org.joda.time.DateTime;

public class RevealNotificationReceiver extends BroadcastReceiver {
    private static final String TAG = RevealNotificationReceiver.class.getSimpleName();
    /**
     * Only a carrier for the alarm time; each distinct path makes the broadcast intent distinct.
     */
    private static final Uri INTENT_DATA_PREFIX = Uri.parse("http://reveal.example/");

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri data = intent.getData();
        DateTime dateTimeSelected = new DateTime();
        if (data != null) {
            // contains the alarm time in milliseconds
            long updatedAt = Long.valueOf(data.getLastPathSegment());
            dateTimeSelected = new DateTime(updatedAt);
        }
        // The count is taken before updateToReveal runs, so it reflects the items about to be
        // revealed.
        long count = Notification.countUpdateToReveal(context, dateTimeSelected);
        String.format("onReceive: [%s][%d] %s", dateTimeSelected.toString(), Notification.countUpdateToReveal(context, dateTimeSelected), intent.getData());
        Notification.updateToReveal(context, dateTimeSelected);
        // A fixed id means each new postponed-reveal notification replaces the previous one.
        NotificationHelper.sendNotification(context,
                NotificationHelper.NOTIFICATION_REVEAL_ID,
                context.getString(R.string.label_notification_title_postponed),
                String.format(context.getString(R.string.label_notification_text_postponed), count),
                count);
    }

    /**
     * Schedules a one-shot broadcast that reveals updates due at scheduleAt.
     */
    public static void setAlarm(Context context, DateTime scheduleAt) {
        // the updatedAt coincide with the alarmTime
        long alarmTime = scheduleAt.getMillis() + 1000; // one second offset

        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent notificationIntent = new Intent(context, RevealNotificationReceiver.class);
        notificationIntent.setData(Uri.withAppendedPath(INTENT_DATA_PREFIX, String.valueOf(alarmTime)));
        // Request code 0 with no flags: the data makes each alarm time its own PendingIntent.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, 0);
        alarmMgr.set(AlarmManager.RTC, alarmTime, alarmIntent);
    }

    /**
     * Intent filtering ignores extras but not data, so the intent carries the same data as the one
     * that setAlarm scheduled for scheduleAt.
     */
    public static void cancelAlarm(Context context, DateTime scheduleAt) {
        // build the same broadcast intent
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, RevealNotificationReceiver.class)
                        .setData(Uri.withAppendedPath(INTENT_DATA_PREFIX, String.valueOf(scheduleAt.getMillis() + 1000))), 0);
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(alarmIntent);
    }
}

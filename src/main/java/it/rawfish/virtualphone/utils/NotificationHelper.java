/*
 * Builds, shows and cancels the app's status-bar notifications under fixed ids. sendNotification
 * posts an alert that disappears when tapped and opens the notifications screen with its parent
 * stack. showTransferNotification posts a silent, ongoing one under id 3 that opens the main
 * screen and stays until hideTransferNotification cancels it. On API 26 and up each post first
 * registers its channel.
 */
package it.rawfish.virtualphone.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import it.rawfish.virtualphone.R;
import it.rawfish.virtualphone.activities.MainActivity;
import it.rawfish.virtualphone.activities.NotificationsActivity;

public class NotificationHelper {


    /**
     * Posting again with an id already shown replaces that notification instead of adding a second
     * one.
     */
    public static final int NOTIFICATION_ID = 1;

    public static final int NOTIFICATION_REVEAL_ID = 2;

    /**
     * Only the transfer notification uses this id, so it can be removed without touching the
     * others.
     */
    public static final int NOTIFICATION_TRANSFER_ID_ACTIVE = 3;

    public static final String NOTIFICATION_CHANNEL_ID = "notificationChannel";

    /**
     * Removes the notifications under ids 1 and 2; the transfer notification under id 3 stays
     * visible.
     */
    public static void cancelNotifications(Context context) {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
        notificationManager.cancel(NOTIFICATION_REVEAL_ID);
    }

    /**
     * Cancels whatever was posted with this id; an id with nothing shown is a no-op.
     */
    public static void cancelNotification(Context context, int idNotification) {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(idNotification);
    }

    /**
     * The count is cast to int for the badge, so values above Integer.MAX_VALUE wrap around.
     */
    public static void sendNotification(Context context, int id, String title, String message, long count) {
        final String channelId = context.getString(R.string.default_notification_channel_id);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent resultIntent = new Intent(context, NotificationsActivity.class);
        // SINGLE_TOP reuses the notifications screen if it is already on top instead of stacking a
        // second copy.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Adds the activity's declared parents before it, so Back from the opened screen moves up
        // through the app.
        stackBuilder.addNextIntentWithParentStack(resultIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one matching PendingIntent and refreshes
        // its extras on each post.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Tapping removes it; BigTextStyle shows the whole message when expanded, setContentText
        // the collapsed line, and setNumber feeds the badge.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context,channelId)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.notification)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon))
                .setContentTitle(title)
                .setColor(context.getResources().getColor(R.color.st_tropaz))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setSound(ringtoneUri)
                .setNumber((int) count)
                .setContentText(message);
        mBuilder.setContentIntent(resultPendingIntent);
         /*
            Dalla versione Oreo versione 8.0 (API level 26)
            in poi bisogna creare in maniera esplicita i canali per le notifiche
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists keeps its importance and sound, so changes
            // here reach only devices without the channel.
            int importance = NotificationManager.IMPORTANCE_DEFAULT; //Set the importance level
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "Notifiche di chiamate ricevute",importance);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        Log.i("TransferNotification","Notifica Arrivata:"+title);
        notificationManager.notify(id, mBuilder.build());
    }

    public static void showTransferNotification(Context context, String contentTitle, String contentText) {
        // Separate channel so this one's low importance and silence stay apart from the call
        // notifications.
        final String channelId = context.getString(R.string.transfer_notification_channel_id);
        Log.d("TransferNotification","showTransferNotification");
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntentWithParentStack(resultIntent);

        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        // No auto-cancel plus ongoing keeps it through taps and swipes; the builder sound is
        // cleared for devices below API 26, where no channel is used.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context,channelId).setAutoCancel(false)
                .setSmallIcon(R.drawable.transfert_active)
                .setContentTitle(contentTitle)
                .setColor(context.getResources().getColor(R.color.st_tropaz))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                .setSound(null)
                .setOngoing(true)
                .setContentText(contentText);

        mBuilder.setContentIntent(resultPendingIntent);

        android.app.Notification notification = mBuilder.build();
        // Flags are OR-ed onto the built object: NO_CLEAR makes "clear all" skip it, and
        // ONLY_ALERT_ONCE keeps repeat posts under id 3 from alerting again.
        notification.flags |= android.app.Notification.FLAG_ONGOING_EVENT
                | android.app.Notification.FLAG_ONLY_ALERT_ONCE
                | android.app.Notification.FLAG_NO_CLEAR;
        /*
            Dalla versione Oreo versione 8.0 (API level 26)
            in poi bisogna creare in maniera esplicita i canali per le notifiche
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance shows it without sound or heads-up; the channel sound is also nulled
            // because on API 26 and up the channel, not the builder, decides the sound.
            int importance =  NotificationManager.IMPORTANCE_LOW; //Set the importance level
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "Notifiche di trasferimento attivo/disattivo",importance);
            notificationChannel.setSound(null,null);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        notificationManager.notify(NOTIFICATION_TRANSFER_ID_ACTIVE, notification);
    }

    /**
     * The flags that block user dismissal do not stop the app's own cancel.
     */
    public static void hideTransferNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancella la notifica Android preesistente con l'id 3 (transfer notification)
        notificationManager.cancel(NOTIFICATION_TRANSFER_ID_ACTIVE);
    }
}

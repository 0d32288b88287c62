/*
 * Refreshes the badge count only when a broadcast flags that notifications changed.
 */
package it.rawfish.virtualphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import it.rawfish.virtualphone.model.Notification;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Updates the launcher icon badge with the number of unread notifications.
 */
public class NotificationBadgeReceiver extends BroadcastReceiver {
    public NotificationBadgeReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra reads as false, so broadcasts without it change nothing.
        boolean updated = intent.getBooleanExtra(
                "it.rawfish.virtualphone.iafy_updated_extra_notifications", false);
        if (updated) {
            int unreadCount = (int) Notification.queryNotificationsNum(context, true);

            // The count is read from storage at this moment, so the badge matches the stored
            // notifications.
            ShortcutBadger.applyCount(context, unreadCount);

        }

    }



}

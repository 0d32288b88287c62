/*
 * Process-wide selection state for notifications: the chosen notification ids and contact ids plus
 * a selection-mode flag, shared through one lazily created instance.
 */
package it.rawfish.virtualphone.utils;

import java.util.HashSet;

public class NotificationSelection {

    public HashSet<Long> notificationIds = new HashSet<>();
    public HashSet<String> notificationContactIds = new HashSet<>();

    public boolean selectionEnabled;

    private static NotificationSelection sNotificationSelection;

    public static NotificationSelection instance(){
        if(sNotificationSelection==null)
            sNotificationSelection = new NotificationSelection();
        return sNotificationSelection;
    }

    /**
     * Empties both sets and turns selection mode off while keeping the same instance.
     */
    public void clear(){
        notificationIds.clear();
        notificationContactIds.clear();
        selectionEnabled = false;
    }

}

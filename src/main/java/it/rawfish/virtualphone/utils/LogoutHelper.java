/*
 * Wipes local user state on logout: all app settings, then every stored notification, contact and
 * message group record.
 */
package it.rawfish.virtualphone.utils;

import android.content.Context;

import it.rawfish.virtualphone.model.Contact;
import it.rawfish.virtualphone.model.MessageGroup;
import it.rawfish.virtualphone.model.Notification;
import it.rawfish.virtualphone.settings.AppSettings;

public class LogoutHelper {


    public static void clearAllData(Context context){
        AppSettings.instance(context).clearAll();
        Notification.deleteAll();
        Contact.deleteAll();
        MessageGroup.deleteAll();
    }

}

/*
 * Handles Firebase Cloud Messaging callbacks for the app. When a data message arrives, it reads
 * the "notificationID" value, stores one less than it (never below zero) as the last saved
 * maximum, and passes that ID to the backend's notificationsGetForward. When the token is
 * refreshed, it records the token in Preferenze and re-sends it to the backend if the user is
 * valid and any part of the stored registration state differs. When the user is not valid, it
 * clears the registration data and broadcasts an update signal instead.
 */
package it.rawfish.virtualphone.gcm;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import it.rawfish.virtualphone.Preferenze;
import it.rawfish.virtualphone.api.IAFYBackend;
import it.rawfish.virtualphone.model.UpdateHelper;
import it.rawfish.virtualphone.settings.AppSettings;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            Map messages = remoteMessage.getData();
            // Takes the value's string form, parses it and subtracts one, so "42" becomes 41. If
            // the key is absent, or the value is not numeric, this line throws before anything is
            // saved or sent.
            long notificationID = Long.valueOf(messages.get("notificationID").toString()) - 1; // get last notification ID received
            // Clamps the result at zero, so a received "0" gives -1 and is stored and sent as 0.
            notificationID = Math.max(notificationID, 0);

            long notificationIDLastMax = AppSettings.instance(getApplicationContext()).notificationsLastMaxSaved.get(0);

            Log.d(TAG, "Firebase notifications: " + messages.toString());

            // update last notification ID
            AppSettings.instance(this).notificationsLastMaxSaved.set((int) notificationID);

            // just call forward API
            IAFYBackend.instance(this).notificationsGetForward(notificationID);
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Called when the FCM token is refreshed or first generated.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);

        Preferenze prefs = new Preferenze(this);
        String deviceTokenSaved = prefs.getStringByLabel("DeviceToken");
        // Starts as true, so the first token ever saved (when the stored value is empty) also
        // counts as a change.
        boolean deviceTokenChanged = true;

        // An empty stored label means no token has been saved yet, so the new one is written
        // straight away.
        if(deviceTokenSaved.equals("")){
            prefs.putStringByLabel("DeviceToken", token);
        }else{
            if(deviceTokenSaved.equals(token)){
                // nothing to do
                deviceTokenChanged = false;
            }else{
                // token changed
                prefs.putStringByLabel("DeviceToken", token);
            }
        }

        Log.i(TAG, "GCM Registration Token: " + token);

        boolean isValidUser = AppSettings.instance(this).isValidUser();
        // Compares the stored version against the fixed threshold 2320. A value below it forces
        // the token to be re-sent.
        boolean isUptodate = 2320 <= AppSettings.instance(this).iafyVersion.get(0);
        boolean registrationOn = AppSettings.instance(this).registrationOn.get(false);
        String savedToken = AppSettings.instance(this).registrationId.get(null);

        // The token is sent only for a valid user, and then when any one of these holds:
        // registration is off, no registrationId is saved, the version is below 2320, the token
        // differs from registrationId, or the Preferenze copy changed. Example: the same token in
        // both stores, registrationOn true and version 2320 means nothing is sent.
        if( isValidUser && (!registrationOn || savedToken == null || !isUptodate || !token.equals(savedToken) || deviceTokenChanged)){
            // something changed
            sendRegistrationToServer(token);
        }

        // For an invalid user no token is sent. The saved registration is reset so the next valid
        // refresh registers again.
        if(!isValidUser){
            // not a valid user at this moment
            AppSettings.instance(this).resetRegistrationData();
            // Lets listeners of the token-registration extra refresh after the reset.
            UpdateHelper.sendUpdateSignal(this, "it.rawfish.virtualphone.iafy_updated_extra_token_registration");
        }
    }

    private void scheduleJob() {
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    /**
     * Sends the token to the backend.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        // The backend call receives the token as is; whether it is stored locally after sending is
        // decided there.
        IAFYBackend.instance(this).setDeviceToken(token);
    }

    private void sendNotification(String messageBody) {
    }

}

/*
 * A debug screen for running backend requests by hand. onCreate reads stored account, registration
 * and call-forwarding values from the AppSettings singleton, logs three of them and prints all of
 * them into one TextView. Each options-menu item then sends one IAFYBackend request or places one
 * CallHelper call with fixed arguments. No result is shown on this screen, so any effect has to be
 * checked somewhere else. The Play Services check is a separate helper that can close the activity
 * when the device cannot run those services.
 */
package it.rawfish.virtualphone.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import it.rawfish.virtualphone.R;
import it.rawfish.virtualphone.api.IAFYBackend;
import it.rawfish.virtualphone.api.PostUserProfile;
import it.rawfish.virtualphone.logging.Log;
import it.rawfish.virtualphone.settings.AppSettings;
import it.rawfish.virtualphone.utils.CallHelper;

import java.util.ArrayList;
import java.util.List;

public class TestApiActivity extends AppCompatActivity {

    // This is the project number from the API console
    private static final String SENDER_ID = "YOUR_SENDER_ID";

    /**
     * Built from the class name, so the logging tag follows a rename of the class.
     */
    public static final String TAG = TestApiActivity.class.getSimpleName();

    /**
     * Passed to the Play Services error dialog; the dialog's result comes back to onActivityResult
     * under this request code.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    TextView mTextView;

    /**
     * Builds an explicit intent for this screen. No new-task flag is added, so the context passed
     * in should be an Activity.
     */
    public static void startActivity(Context context) {
        Intent intent = new Intent(context, TestApiActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_test_api);
        mTextView = (TextView) findViewById(R.id.text);

        // Only the agent id, auth key and IVR code are logged; the other values appear only in the
        // on-screen text below.
        Log.d(TAG, "" + AppSettings.instance(TestApiActivity.this).apiAgentId.get(0));
        Log.d(TAG, "" + AppSettings.instance(TestApiActivity.this).apiPersonalAuthKey.get(null));
        Log.d(TAG, "" + AppSettings.instance(TestApiActivity.this).apiIVRCode.get(null));

        // Every value is read once, here, so the text does not change if settings are updated
        // while the screen stays open. The agent id is the only value read with 0 rather than null
        // as the argument to get.
        String text = "AgentID: " + AppSettings.instance(TestApiActivity.this).apiAgentId.get(0) + "\n" +
                "AuthKey: " + AppSettings.instance(TestApiActivity.this).apiPersonalAuthKey.get(null) + "\n" +
                "IVRCODE: " + AppSettings.instance(TestApiActivity.this).apiIVRCode.get(null) + "\n" +
                "SIM: " + AppSettings.instance(TestApiActivity.this).registrationSIMSerial.get(null) + "\n" +
                "Last number: " + AppSettings.instance(TestApiActivity.this).debugLastCall.get(null) + "\n" +
                "FriendCode: " + AppSettings.instance(TestApiActivity.this).profileFriendCode.get(null) + "\n" +
                "File Avatar: " + AppSettings.instance(TestApiActivity.this).profileAvatar.get(null) + "\n" +
                "\n" +
                "codeNoReplyEnable: " + AppSettings.instance(TestApiActivity.this).codeNoReplyEnable.get(null) + "\n" +
                "codeAnywayEnable: " + AppSettings.instance(TestApiActivity.this).codeAnywayEnable.get(null) + "\n" +
                "codeBusyEnable: " + AppSettings.instance(TestApiActivity.this).codeBusyEnable.get(null) + "\n" +
                "codeUnreachableEnable: " + AppSettings.instance(TestApiActivity.this).codeUnreachableEnable.get(null) + "\n" +
                "codeAllDisable: " + AppSettings.instance(TestApiActivity.this).codeAllDisable.get(null) + "\n" +
                "deviceToken:\n" + AppSettings.instance(TestApiActivity.this).registrationId.get(null) + "\n";


        mTextView.setText(text);

    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        // Returns true only when the check reports SUCCESS. Any other code takes one of two paths,
        // and both return false. A user-recoverable error shows the platform's dialog and keeps
        // the activity open. Anything else logs and finishes the activity, so after a false result
        // the activity may already be finishing.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                // The dialog is shown but not waited for; the method still returns false at once.
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_test_api, menu);
        // Returning true lets the inflated menu be displayed.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The same two notification ids are built on every call, whatever item was picked; only
        // the two mark cases use them.
        List<Long> markIds = new ArrayList<>();
        markIds.add(3L);
        markIds.add(4L);

        // Cases that return true consume the click. Cases that end in break still send their
        // request and then fall through to super.onOptionsItemSelected, as ids not listed here do.
        switch (id) {
            // These registration items, and the backward-notifications item further down, return
            // true without sending any request.
            case R.id.action_registration:
                return true;
            case R.id.action_registration_gp:
                return true;
            case R.id.action_registration_fb:
                return true;
            case R.id.action_mark_read:
                // Both mark items send the same id list; only the boolean argument differs, true
                // for read and false for unread.
                IAFYBackend.instance(TestApiActivity.this).notificationMarkAsRead(
                        markIds, true
                );
                break;
            case R.id.action_mark_not_read:
                IAFYBackend.instance(TestApiActivity.this).notificationMarkAsRead(
                        markIds, false
                );
                break;
            case R.id.action_notifications_forward:
                IAFYBackend.instance(TestApiActivity.this).notificationsGetForward(
                        0L
                );
                return true;
            case R.id.action_notifications_back:
                return true;
            case R.id.action_notifications_delete:
                IAFYBackend.instance(TestApiActivity.this).notificationDelete(
                        2L
                );
                return true;
            case R.id.action_notification_postpone:
                IAFYBackend.instance(TestApiActivity.this).notificationPostponement(
                        3L,
                        1454416200L
                );
                break;
            case R.id.action_notifications_delete_multiple:
                // Multi-delete uses the list form of notificationDelete, unlike the single-id call
                // above; the ids are added in the order 6, then 5.
                final List<Long> IDs = new ArrayList<>();
                IDs.add(6L);
                IDs.add(5L);
                IAFYBackend.instance(TestApiActivity.this).notificationDelete(
                        IDs
                );
                return true;
            case R.id.action_activate:
                // Places a phone call to the activation number stored in settings, through
                // CallHelper, rather than calling the backend.
                CallHelper.callNumberFromNotification(this, AppSettings.instance(this).apiPhoneActivation.get(null));
                break;
            case R.id.action_get_profile:
                IAFYBackend.instance(TestApiActivity.this).getUserProfile();
                return true;
            case R.id.action_update_profile:
                // Only name, gender and job are set on the new PostUserProfile; the other fields
                // keep whatever the class gives them, and putUserProfile receives null as its
                // second argument.
                PostUserProfile userProfile = new PostUserProfile();
                userProfile.name = "Nuovo nome";
                userProfile.gender = "M";
                userProfile.job = "Software Developer";
                IAFYBackend.instance(TestApiActivity.this).putUserProfile(
                        userProfile,
                        null
                );
                return true;
            case R.id.action_set_social_gp:
                // The two social items send the same id and token strings and differ only in the
                // network key, "gp" or "fb"; the delete item then removes only the "gp" entry.
                IAFYBackend.instance(TestApiActivity.this).profileSetSocialNetwork(
                        "gp",
                        "223112",
                        "jcwheuiwuiceuw", null
                );
                break;
            case R.id.action_set_social_fb:
                IAFYBackend.instance(TestApiActivity.this).profileSetSocialNetwork(
                        "fb",
                        "223112",
                        "jcwheuiwuiceuw", null
                );
                break;
            case R.id.action_delete_social:
                IAFYBackend.instance(TestApiActivity.this).profileDeleteSocialNetwork(
                        "gp"
                );
                break;
            case R.id.action_get_subscriptions:
                IAFYBackend.instance(TestApiActivity.this).getSubscriptions();
                return true;
            case R.id.action_get_transfer_codes:
                IAFYBackend.instance(TestApiActivity.this).getTransferCodes(
                        null
                );
                return true;
            case R.id.action_get_groups:
                IAFYBackend.instance(TestApiActivity.this).getGroups();
                return true;
            case R.id.action_create_group_group:
                // The group and user items differ only in the first argument to groupCreate, the
                // group type; both use the name "Test" and a null last argument.
                IAFYBackend.instance(TestApiActivity.this).groupCreate(
                        IAFYBackend.GROUP_TYPE_GROUP,
                        "Test", null
                );
                return true;
            case R.id.action_create_group_user:
                IAFYBackend.instance(TestApiActivity.this).groupCreate(
                        IAFYBackend.GROUP_TYPE_USER,
                        "Test", null
                );
                return true;
            case R.id.action_create_update_group:
                // updateGroup takes its members as text in the shape of a JSON array of numbers,
                // not as a List. The name argument may be null, as here, or a group name, as in
                // the next case.
                IAFYBackend.instance(TestApiActivity.this).updateGroup(
                        129,
                        null,
                        "[3000000001, 3000000002]"
                );
                return true;
            case R.id.action_create_update_group_with_name:
                IAFYBackend.instance(TestApiActivity.this).updateGroup(
                        124,
                        "Nome del gruppo",
                        "[0000000001]"
                );
                return true;
            case R.id.action_delete_group:
                // Deleting groups takes a list even when there is only one id.
                List<Long> groups = new ArrayList<>();
                groups.add(125L);
                IAFYBackend.instance(TestApiActivity.this).groupDelete(
                        groups
                );
                return true;
            case R.id.action_transfer:
                // Both transfer items dial a code read from settings through CallHelper instead of
                // calling the backend: the enable item dials codeBusyEnable and the disable item
                // dials codeAllDisable.
                CallHelper.callNumberFromNotification(this, AppSettings.instance(this).codeBusyEnable.get(null));
                break;
            case R.id.action_transfer_disable:
                CallHelper.callNumberFromNotification(this, AppSettings.instance(this).codeAllDisable.get(null));
                break;
            case R.id.action_push_message_to_default:
                // Sends a fixed text message to group 282, with null as the third argument.
                IAFYBackend.instance(TestApiActivity.this).updateGroupMessage(
                        282,
                        "Salve! Io sono IAFY! Mario Bianchi ora pu\u00F2 rispondere solo a chi mi lascia un messaggio. Cosa riferisco?", null
                );
                return true;
            case R.id.action_push_audio_message_to_default:
                // The audio path is the root of external storage plus a fixed file name; nothing
                // here checks that the file exists before it is handed to the backend.
                String audioPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                audioPath += "/audiorecordtest.3gp";
                IAFYBackend.instance(TestApiActivity.this).updateGroupMessageAudio(
                        224,
                        audioPath,
                        null
                );
                return true;
            case R.id.action_get_authcode:
                // Requests the IVR code again; the value printed in onCreate is not refreshed
                // afterwards.
                IAFYBackend.instance(TestApiActivity.this).getIVRCode();
                return true;
        }

        // Reached by every case that ends in break and by any item id not handled above.
        return super.onOptionsItemSelected(item);
    }
}

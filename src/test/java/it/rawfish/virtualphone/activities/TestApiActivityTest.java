/*
 * Drives the debug API screen, reached from the main screen's drawer, against the stub backend.
 * The test first makes a registered and activated user whose transfer codes are stored, then opens
 * the screen and checks the header text built from the stored settings. It then selects every
 * options-menu entry in turn. Finally it checks which HTTP paths reached the stub and which
 * entries started ACTION_CALL intents instead. Server paths are compared as sorted lists because
 * the requests complete on other threads, so their arrival order is not fixed.
 */
package it.rawfish.virtualphone.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.TextView;

import it.rawfish.virtualphone.R;
import it.rawfish.virtualphone.TestBackend;
import it.rawfish.virtualphone.settings.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubserver.StubServer;

/** The drawer's debug screen shows the stored ids and keys, and its menu calls the endpoints. */
@RunWith(RobolectricTestRunner.class)
public class TestApiActivityTest {

    @Test
    public void menuCallsEachEndpoint() throws Exception {
        Context c = TestBackend.setUp();
        TestBackend.hostService(c);
        AppSettings settings = AppSettings.instance(c);
        // Without this flag MainActivity starts the tutorial first, as TutorialActivityTest shows,
        // and the next started intent would be the tutorial rather than this screen.
        settings.tutorialAlreadyShown.set(true);
        String number = TestBackend.newNumber();
        // Fetching the transfer codes stores codeBusyEnable and codeAllDisable, which the dialled
        // intents are checked against at the end. The wait that follows holds the test until the
        // asynchronous reply is saved.
        TestBackend.registerAndActivate(c, number).getTransferCodes(null);
        TestBackend.waitFor(() -> settings.codeBusyEnable.get(null) != null);
        // The recording that the audio entry sends.
        Files.write(new File(Environment.getExternalStorageDirectory(), "audiorecordtest.3gp").toPath(), new byte[]{1, 2});
        StubServer.User user = TestBackend.server().user(number);
        // Registration and the transfer-code fetch have already been recorded for this user, so
        // clearing the list leaves only the requests made by the menu.
        user.calls.clear();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.nav_test_api).performClick();
        // The drawer click only records the intent under Robolectric, so the test builds
        // TestApiActivity from that intent itself.
        Intent intent = shadowOf(main).getNextStartedActivity();
        TestApiActivity api = Robolectric.buildActivity(TestApiActivity.class, intent).setup().get();
        // startsWith is used because the text goes on after the IVR code line. The agent id reads
        // with default 0 and the other values with default null.
        assertTrue(((TextView) api.findViewById(R.id.text)).getText().toString().startsWith(
                "AgentID: " + settings.apiAgentId.get(0) + "\nAuthKey: " + settings.apiPersonalAuthKey.get(null)
                        + "\nIVRCODE: " + settings.apiIVRCode.get(null) + "\n"));

        // The PopupMenu supplies an empty Menu for the activity to fill. Each item is then
        // selected in menu order.
        Menu menu = new PopupMenu(api, api.findViewById(R.id.text)).getMenu();
        api.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            api.onOptionsItemSelected(menu.getItem(i));
        }
        // The list holds 22 paths with duplicates: setDeletedNotifications and createGroup each
        // appear twice. Sorting both sides therefore compares the calls as counts per path, not as
        // a set.
        List<String> expected = new ArrayList<>(Arrays.asList("/setReadNotifications", "/setNotReadNotifications",
                "/getNotificationsForward", "/setDeletedNotifications", "/setNotificationPostponement",
                "/setDeletedNotifications", "/getUserProfile", "/updateUserProfile", "/setSocialNetwork/gp",
                "/setSocialNetwork/fb", "/deleteSocialNetwork", "/getSubscriptionTypes", "/getTransferCodes",
                "/getGroups", "/createGroup", "/createGroup", "/updateGroup/129", "/updateGroup/124", "/deleteGroups",
                "/updateGroupMessage/282", "/updateGroupMessage/224", "/getIVRCode"));
        // Waits for at least the expected number of calls. An extra call would then show up as a
        // mismatch in the equality check.
        TestBackend.waitFor(() -> user.calls.size() >= expected.size());
        // Copies the stub's list before sorting so the live list is not reordered.
        List<String> calls = new ArrayList<>(user.calls);
        Collections.sort(calls);
        Collections.sort(expected);
        assertEquals(expected, calls);

        // Activation and the two transfer entries dial through the phone instead (latest first).
        List<String> dialled = new ArrayList<>();
        // Drains the recorded start intents, which come back most recent first, until none are
        // left.
        for (Intent next; (next = shadowOf(api).getNextStartedActivity()) != null; ) {
            // For a call URI, the scheme-specific part is the dialled code.
            dialled.add(next.getAction() + " " + next.getData().getSchemeSpecificPart());
        }
        assertEquals(Arrays.asList(Intent.ACTION_CALL + " " + settings.codeAllDisable.get(null),
                Intent.ACTION_CALL + " " + settings.codeBusyEnable.get(null),
                Intent.ACTION_CALL + " " + settings.apiPhoneActivation.get(null)), dialled);
    }
}

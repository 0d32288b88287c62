/*
 * Exercises the greetings end to end against the stub: the home's expandable sections, the
 * greeting screen, the text editor and the recorder. Each change is checked both in AppSettings
 * and in the stub user's groups. Groups are told apart by type number as the assertions use them:
 * 0 is the standard greeting, 2 the foreign one, 3 a single contact's greeting and 4 a named
 * group. Most tests first make the user premium on the stub and fetch the profile, because other
 * users see the section only behind an overlay.
 */
package it.rawfish.virtualphone.activities;

import static it.rawfish.virtualphone.adapters.MessageSectionsAdapter.GROUP_GROUPS;
import static it.rawfish.virtualphone.adapters.MessageSectionsAdapter.GROUP_USERS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import it.rawfish.virtualphone.R;
import it.rawfish.virtualphone.TestBackend;
import it.rawfish.virtualphone.adapters.UsersAdapter;
import it.rawfish.virtualphone.api.IAFYBackend;
import it.rawfish.virtualphone.api.IAFYBackendTest;
import it.rawfish.virtualphone.model.Contact;
import it.rawfish.virtualphone.model.MessageGroup;
import it.rawfish.virtualphone.settings.AppSettings;
import it.rawfish.virtualphone.utils.SubscriptionHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import stubserver.StubServer;

/**
 * Greetings and groups (jobs 17-23) from the home screen's greetings section and the greeting
 * screen, against the stub backend, for a user the stub has made premium.
 */
@RunWith(RobolectricTestRunner.class)
public class GreetingsTest {
    /**
     * Rebuilt for each test. Because the number is new every time, mServer.user(mNumber) refers
     * only to this test's user.
     */
    private Context mContext;
    private String mNumber;
    private IAFYBackend mBackend;
    private AppSettings mSettings;
    private StubServer mServer;

    @Before
    public void setUp() throws Exception {
        mContext = TestBackend.setUp();
        mNumber = TestBackend.newNumber();
        mBackend = TestBackend.registerAndActivate(mContext, mNumber);
        mSettings = AppSettings.instance(mContext);
        // Marked as seen so that the homes built below open straight into their content.
        mSettings.tutorialAlreadyShown.set(true);
        mServer = TestBackend.server();
        // Hosted after registration and before any home is built.
        TestBackend.hostService(mContext);
    }

    /** Test code alone makes the user premium, on the stub; the profile brings it down. */
    private void premium() throws Exception {
        // The licence type changes only on the stub's copy of the user. The profile fetch carries
        // it to the app, and the wait ends once SubscriptionHelper reports custom messages as
        // enabled.
        mServer.user(mNumber).licenceType = 4;
        mBackend.getUserProfile();
        TestBackend.waitFor(() -> SubscriptionHelper.isCustomMessagesEnabled(mContext));
    }

    private StubServer.Group serverGroup(int type) {
        // A linear search by type in which the first match wins. Null means the stub holds no such
        // group, which the removal tests check.
        for (StubServer.Group g : mServer.user(mNumber).groups) {
            if (g.type == type) return g;
        }
        return null;
    }

    /** Home, then the drawer's greetings item. */
    private MainActivity openGreetings() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.nav_messages).performClick();
        // Done once the section is inflated and the groups reply has stored the standard group's
        // id; -1 is the unset default.
        TestBackend.waitFor(() -> main.findViewById(R.id.expandable) != null && mSettings.groupStandardId.get(-1) != -1);
        return main;
    }

    /** A premium user whose server holds the group Amici of these numbers, in the greetings section. */
    private MainActivity openGreetingsWithFriends(String numbers) throws Exception {
        premium();
        // Created straight through the API, not through the screens. The numbers are passed as one
        // bracketed list string.
        mBackend.getApi().createGroup(4, "Amici", numbers);
        MainActivity main = openGreetings();
        // Two children: the add-group row at 0 and the new group at 1.
        TestBackend.waitFor(() -> sections(main).getChildrenCount(GROUP_GROUPS) == 2);
        return main;
    }

    private static ExpandableListAdapter sections(Activity main) {
        return ((ExpandableListView) main.findViewById(R.id.expandable)).getExpandableListAdapter();
    }

    private static View row(Activity main, int section, int child) {
        // Asks the adapter for a fresh child view rather than a laid-out one, so no measure or
        // layout pass is needed.
        return sections(main).getChildView(section, child, false, null, main.findViewById(R.id.expandable));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The greeting screen that a tap in the greetings section started. */
    private static UserGroupActivity opened(MainActivity main) {
        return Robolectric.buildActivity(UserGroupActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private UserGroupActivity openStandardGreeting() throws Exception {
        premium();
        // The flat list position 0 is tapped, which opens the standard greeting.
        MainActivity main = openGreetings();
        ((ExpandableListView) main.findViewById(R.id.expandable)).performItemClick(null, 0, 0);
        return opened(main);
    }

    @Test
    public void sectionsListSystemGreetingsAndTheServersContactsAndGroups() throws Exception {
        // A contact greeting created before the home opens, so the users section lists it at row
        // 1.
        mBackend.getApi().createGroup(3, "3471112222", "[3471112222]");
        MainActivity main = openGreetingsWithFriends("[3472223333]");
        // For a premium user the overlay is gone.
        assertEquals(View.GONE, main.findViewById(R.id.only_premium).getVisibility());
        assertEquals(serverGroup(0).id, mSettings.groupStandardId.get(-1));
        assertEquals(serverGroup(2).id, mSettings.groupForeignId.get(-1));
        assertEquals(mContext.getString(R.string.entry_message_anonymous),
                text(sections(main).getGroupView(1, false, null, null), R.id.text_name));
        // The users header shows "1", the number of contact greetings.
        assertEquals("1", text(sections(main).getGroupView(GROUP_USERS, false, null, null), R.id.text_number));
        // Row 0 of the users section is the add row, which is why the contact sits at row 1.
        assertEquals("3471112222", text(row(main, GROUP_USERS, 1), R.id.text_number));
        assertEquals("Amici", text(row(main, GROUP_GROUPS, 1), R.id.text_group_name));
    }

    @Test
    public void basicUserSeesTheSectionBehindTheOverlayUntilPremium() throws Exception {
        // No premium() call here: the user is still basic.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.button_service_message).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View overlay = main.findViewById(R.id.only_premium);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Clickable, so taps land on the overlay rather than on the section beneath it.
        assertTrue(overlay.isClickable());

        premium();
        // Premium arriving through the profile hides the overlay without the home being rebuilt.
        TestBackend.waitFor(() -> overlay.getVisibility() == View.GONE);
    }

    @Test
    public void pickedGroupMemberLeavesTheGroupForItsOwnGreeting() throws Exception {
        MainActivity main = openGreetingsWithFriends("[3472223333, 3473334444]");

        // Users row 0 starts the contact picker.
        row(main, GROUP_USERS, 0).performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Picking a number that belongs to the group moves it out into its own contact greeting.
        // The type-4 group keeps the other number and a type-3 group holds the picked one.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, TestBackend.picked(mContext, 7, "Lucia", "347 333 4444"));

        TestBackend.waitFor(() -> sections(main).getChildrenCount(GROUP_USERS) == 2);
        assertEquals(Arrays.asList("3472223333"), serverGroup(4).numbers);
        assertEquals(Arrays.asList("3473334444"), serverGroup(3).numbers);
        assertEquals("3473334444", text(row(main, GROUP_USERS, 1), R.id.text_number));
    }

    @Test
    public void addGroupRowCreatesANamedGroup() throws Exception {
        premium();
        MainActivity main = openGreetings();

        // The add-group row creates a group at once with a prefixed default name, on the stub and
        // in the list.
        row(main, GROUP_GROUPS, 0).performClick();
        TestBackend.waitFor(() -> sections(main).getChildrenCount(GROUP_GROUPS) == 2);
        String name = text(row(main, GROUP_GROUPS, 1), R.id.text_group_name);
        assertTrue(name.startsWith(mContext.getString(R.string.text_new_group_prefix) + " "));
        assertEquals(name, serverGroup(4).name);
    }

    @Test
    public void groupScreenAddsPickedContactsToANewGroup() throws Exception {
        premium();
        MainActivity main = openGreetings();
        row(main, GROUP_GROUPS, 0).performClick();
        TestBackend.waitFor(() -> sections(main).getChildrenCount(GROUP_GROUPS) == 2);
        row(main, GROUP_GROUPS, 1).performClick();
        UserGroupActivity screen = opened(main);
        UsersAdapter adapter = (UsersAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();

        String[] numbers = {"3475556666", "3475557777"};
        // Each pick waits for the member count to grow before the next one. members is copied into
        // a final local so the lambda can capture it.
        for (int i = 0; i < numbers.length; i++) {
            screen.findViewById(R.id.button_add_person).performClick();
            Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
            shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, TestBackend.picked(mContext, 20 + i, "Friend", numbers[i]));
            int members = i + 1;
            TestBackend.waitFor(() -> adapter.getRealItemCount() == members);
        }
        // Members keep the pick order, both on the stub and in the local MessageGroup.
        assertEquals(Arrays.asList(numbers), serverGroup(4).numbers);
        assertEquals(Arrays.asList(numbers), MessageGroup.loadFromRemoteId(serverGroup(4).id).loadNumbers());
    }

    @Test
    public void groupScreenRemovesAMemberAndListsTheRest() throws Exception {
        MainActivity main = openGreetingsWithFriends("[3472223333, 3473334444]");

        row(main, GROUP_GROUPS, 1).performClick();
        UserGroupActivity screen = opened(main);
        assertEquals("Amici", text(screen.getWindow().getDecorView(), R.id.text_name));
        // A named group's screen hides the remove-group button.
        assertEquals(View.GONE, screen.findViewById(R.id.button_remove_group).getVisibility());
        RecyclerView members = screen.findViewById(R.id.recycler);
        UsersAdapter adapter = (UsersAdapter) members.getAdapter();
        TestBackend.waitFor(() -> adapter.getRealItemCount() == 2);

        // A holder is bound by hand, without laying out the RecyclerView, to reach row 0's number
        // and delete button.
        RecyclerView.ViewHolder first = adapter.onCreateViewHolder(members, adapter.getItemViewType(0));
        adapter.onBindViewHolder(first, 0);
        String removed = text(first.itemView, R.id.text_number);
        first.itemView.findViewById(R.id.button_delete).performClick();
        TestBackend.waitFor(() -> serverGroup(4).numbers.size() == 1);
        assertFalse(serverGroup(4).numbers.contains(removed));
        // the list follows the groups reply, which gives the group a new local id
        TestBackend.waitFor(() -> adapter.getRealItemCount() == 1);
    }

    @Test
    public void textGreetingOf11To150CharactersReachesTheServerAndComesBack() throws Exception {
        UserGroupActivity screen = openStandardGreeting();

        screen.findViewById(R.id.button_edit_message).performClick();
        Intent edit = shadowOf(screen).getNextStartedActivity();
        EditMessageActivity editor = Robolectric.buildActivity(EditMessageActivity.class, edit).setup().get();
        EditText field = editor.findViewById(R.id.edit_message);
        // Ten characters is one too few and 151 one too many. Each refusal shows its own toast and
        // keeps the editor open.
        String[] tries = {"Ten chars.", new String(new char[151]).replace('\0', 'a')};
        int[] refusals = {R.string.error_text_message_too_short, R.string.error_text_message_too_long};
        for (int i = 0; i < tries.length; i++) {
            field.setText(tries[i]);
            editor.findViewById(R.id.button_confirm).performClick();
            assertEquals(editor.getString(refusals[i]), ShadowToast.getTextOfLatestToast());
            assertFalse(editor.isFinishing());
        }
        // Exactly eleven characters, the shortest text that is accepted.
        String greeting = "Eleven char";
        field.setText(greeting);
        editor.findViewById(R.id.button_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        // Robolectric does not pass results between activities, so the editor's result is
        // delivered to the greeting screen by hand.
        shadowOf(screen).receiveResult(edit, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        // The stored text changes only after the server's reply, so the test waits for it and then
        // checks the stub's copy.
        TestBackend.waitFor(() -> greeting.equals(mSettings.groupStandardMessage.get(null)));
        assertEquals(greeting, serverGroup(0).text);
    }

    @Test
    public void recordingAndAudioFileBecomeTheGreeting() throws Exception {
        UserGroupActivity screen = openStandardGreeting();

        screen.findViewById(R.id.button_new_recording).performClick();
        Intent record = shadowOf(screen).getNextStartedActivity();
        NewRecording recorder = Robolectric.buildActivity(NewRecording.class, record).setup().get();
        recorder.findViewById(R.id.button_record).performClick();
        // Two seconds of looper time pass between starting and stopping the recording.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        recorder.findViewById(R.id.button_record).performClick();
        recorder.findViewById(R.id.button_confirm).performClick();
        Intent recorded = shadowOf(recorder).getResultIntent();
        // Robolectric's MediaRecorder writes nothing: the server refuses an empty recording
        shadowOf(screen).receiveResult(record, Activity.RESULT_OK, recorded);
        String refused = mContext.getString(R.string.error_loading_file);
        TestBackend.waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        // then the microphone's part
        Files.write(new File(recorded.getData().getPath()).toPath(), IAFYBackendTest.wav(2));
        // The same result again, now with a two-second WAV in the file. The stored duration
        // becomes 2.
        shadowOf(screen).receiveResult(record, Activity.RESULT_OK, recorded);
        TestBackend.waitFor(() -> mSettings.groupStandardDuration.get(0) == 2);
        // A recording is uploaded in the Threegp audio field.
        assertEquals("Threegp", serverGroup(0).audioField);

        screen.findViewById(R.id.button_pick_from_library).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        // The library picker asks for MP3 audio.
        assertEquals("audio/mpeg", pick.getType());
        Uri song = Uri.parse("content://media/external/audio/media/12");
        // The shadow resolver serves a three-second WAV for the chosen Uri. The stored URL ends in
        // .mp3 all the same.
        shadowOf(mContext.getContentResolver()).registerInputStream(song, new ByteArrayInputStream(IAFYBackendTest.wav(3)));
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(song));
        TestBackend.waitFor(() -> mSettings.groupStandardDuration.get(0) == 3);
        assertTrue(mSettings.groupStandardUrl.get(null).endsWith(".mp3"));
        // the track fragment, registered through onFragmentAvailable, follows the groups reply
        assertTrue(text(screen.getWindow().getDecorView(), R.id.text_track_name_duration).endsWith(".mp3 (00:03)"));
    }

    @Test
    public void recorderLeftAndConfirmedUnrecordedReturnsNothing() {
        ActivityController<NewRecording> recorder = Robolectric.buildActivity(NewRecording.class).setup();
        // The recorder is paused and resumed without ever recording, and confirming it then gives
        // RESULT_CANCELED.
        recorder.pause().resume();
        recorder.get().findViewById(R.id.button_confirm).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(recorder.get()).getResultCode());
    }

    @Test
    public void contactGreetingPlaysDownloadsAndIsRemoved() throws Exception {
        premium();
        // The contact greeting is created and given a one-second WAV through the API before the
        // home opens, so the screen has audio to play and save.
        long id = mBackend.getApi().createGroup(3, "3471112222", "[3471112222]").groups[3].GroupID;
        File file = new File(mContext.getCacheDir(), "hello.wav");
        Files.write(file.toPath(), IAFYBackendTest.wav(1));
        TestBackend.Outcome outcome = new TestBackend.Outcome();
        mBackend.updateGroupMessageAudio((int) id, file.getPath(), outcome);
        assertEquals(1, outcome.await());
        MainActivity main = openGreetings();
        TestBackend.waitFor(() -> sections(main).getChildrenCount(GROUP_USERS) == 2);
        row(main, GROUP_USERS, 1).performClick();
        UserGroupActivity screen = opened(main);
        // The full URL that both playing and saving use, built from the contact's stored audio
        // path.
        String url = mBackend.getAudioUrl(Contact.getContactForNumber("3471112222").messageGroup.audioUrl);

        // Registers a 1000 ms media entry for that URL, without which the shadow MediaPlayer
        // cannot prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ImageView play = screen.findViewById(R.id.button_play);
        play.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Playing switches the button to the pause image.
        assertEquals(R.drawable.button_pause, shadowOf(play.getDrawable()).getCreatedFromResId());

        // Saving queues exactly one download whose URI is that same URL.
        screen.findViewById(R.id.button_save).performClick();
        DownloadManager downloads = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor queued = downloads.query(new DownloadManager.Query());
        assertTrue(queued.getCount() == 1 && queued.moveToFirst());
        assertEquals(url, queued.getString(queued.getColumnIndex(DownloadManager.COLUMN_URI)));

        // Removal asks for confirmation first. After the positive button the screen closes, no
        // contact keeps a custom message and the stub has no type-3 group left.
        screen.findViewById(R.id.button_remove_group).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestBackend.waitFor(() -> screen.isFinishing() && Contact.countPersonsWithCustomMessage() == 0);
        assertEquals(null, serverGroup(3));
    }

    @Test
    public void contactGreetingRemovedElsewhereLeavesNothingToDelete() throws Exception {
        premium();
        long id = mBackend.getApi().createGroup(3, "3471112222", "[3471112222]").groups[3].GroupID;
        MainActivity main = openGreetings();
        TestBackend.waitFor(() -> sections(main).getChildrenCount(GROUP_USERS) == 2);
        row(main, GROUP_USERS, 1).performClick();
        UserGroupActivity screen = opened(main);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.button_remove_group).getVisibility());

        // Deleted through the backend while the screen is open. The screen then has to hide its
        // remove button once the group is gone.
        mBackend.groupDelete(Arrays.asList(id));
        TestBackend.waitFor(() -> screen.findViewById(R.id.button_remove_group).getVisibility() == View.GONE);
    }
}

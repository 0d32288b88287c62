/*
 * Robolectric tests that drive the notification detail screen against the stub server. setUp
 * records one call with a message and an audio file, pulls it into the local store and opens the
 * detail screen on its local id. Each test then clicks the screen's controls and checks the
 * effect, either through Robolectric shadows (started intents, media player, download manager,
 * dialogs) or through the stub's own record of the call in mCall.
 */
package it.rawfish.virtualphone.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import it.rawfish.virtualphone.R;
import it.rawfish.virtualphone.TestBackend;
import it.rawfish.virtualphone.api.IAFYBackend;
import it.rawfish.virtualphone.model.Contact;
import it.rawfish.virtualphone.model.Notification;
import it.rawfish.virtualphone.model.UpdateHelper;
import it.rawfish.virtualphone.settings.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;

import stubserver.StubServer;

/** The detail of a call left with a message and a recording. */
@RunWith(RobolectricTestRunner.class)
public class NotificationDetailActivityTest {
    /**
     * The stub server's record of the call; its read and deleted fields show which requests
     * reached the server.
     */
    private StubServer.Notification mCall;
    private NotificationDetailActivity mActivity;

    @Before
    public void setUp() throws Exception {
        Context context = TestBackend.setUp();
        StubServer server = TestBackend.server();
        String number = TestBackend.newNumber();
        IAFYBackend backend = TestBackend.registerAndActivate(context, number);
        // The last two arguments give the audio file name and its bytes. The returned id is the
        // server-side id, used below to find the local copy.
        long id = server.recordCall(number, "3471112222", "Ascolta il messaggio", "msg.mp3", new byte[]{1, 2, 3});
        // The number was just created by newNumber, so this call is the only entry in its list and
        // index 0 finds it.
        mCall = server.user(number).notifications.get(0);
        // The fetch completes asynchronously, so the next line polls until a local row exists for
        // the remote id.
        backend.notificationsGetForward(0);
        TestBackend.waitFor(() -> Notification.queryRemoteNotification(id) == 1);
        // The activity expects the local database id, not the remote one, so the local id is
        // looked up from the remote id.
        Intent intent = new Intent(context, NotificationDetailActivity.class)
                .putExtra(NotificationDetailActivity.EXTRA_NOTIFICATION_ID, Notification.loadFromRemoteId(id).getId());
        // setup() takes the activity through create, start and resume, so the views are filled
        // before any test reads them.
        mActivity = Robolectric.buildActivity(NotificationDetailActivity.class, intent).setup().get();
    }

    /**
     * Each call takes the next started intent off the shadow's queue, so the checks must follow
     * the order of the clicks.
     */
    private Intent started() {
        return shadowOf(mActivity).getNextStartedActivity();
    }

    @Test
    public void showsTheCallPlaysSavesSharesAndReachesTheCaller() throws Exception {
        assertEquals("3471112222", ((TextView) mActivity.findViewById(R.id.text_name)).getText().toString());
        assertEquals("Ascolta il messaggio", ((TextView) mActivity.findViewById(R.id.text_message)).getText().toString());
        assertTrue(((TextView) mActivity.findViewById(R.id.text_notification_received)).getText().length() > 0);
        // Opening the detail marks the call read on the server. That request finishes off the test
        // thread, hence the polling.
        TestBackend.waitFor(() -> mCall.read == 1);

        // The audio URL is the configured audio base URL plus the stored file name. Registering
        // media info for exactly that data source gives the shadow player a 3000 ms track with no
        // preparation delay.
        String audio = AppSettings.instance(mActivity).wsDataAudioURL.get(null) + mCall.audioName;
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ImageView play = mActivity.findViewById(R.id.button_play);
        play.performClick();
        // Idling runs the queued player callbacks, after which the button shows the pause
        // drawable.
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.button_pause, shadowOf(play.getDrawable()).getCreatedFromResId());

        // Save enqueues a download of the same audio URL. getRequest(0) is the first request the
        // shadow DownloadManager recorded.
        mActivity.findViewById(R.id.button_save).performClick();
        DownloadManager downloads = (DownloadManager) mActivity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(audio, shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());

        // Share opens a popup menu, and its listener is invoked directly with the "all" item. The
        // started intent is a chooser that wraps the real share intent in EXTRA_INTENT. Its text
        // is the message, a newline, then the audio URL.
        mActivity.findViewById(R.id.button_bottom_bar_share).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_all));
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Ascolta il messaggio\n" + audio, share.getStringExtra(Intent.EXTRA_TEXT));

        // Respond is also wrapped in a chooser, around an smsto: intent. Call starts the tel:
        // intent directly. A long press on the number starts an intent carrying the number as the
        // contact phone to insert.
        mActivity.findViewById(R.id.button_bottom_bar_respond).performClick();
        assertEquals("smsto:3471112222", ((Intent) started().getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
        mActivity.findViewById(R.id.button_bottom_bar_call).performClick();
        assertEquals("tel:3471112222", started().getDataString());
        mActivity.findViewById(R.id.text_number).performLongClick();
        assertEquals("3471112222", started().getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }

    /**
     * Starts playback, sends a contacts update broadcast that refreshes the screen, then clicks
     * play again. The play drawable coming back shows that the button still controls the running
     * player.
     */
    @Test
    public void anUpdateWhilePlayingLeavesThePlayButtonAbleToStopIt() throws Exception {
        String audio = AppSettings.instance(mActivity).wsDataAudioURL.get(null) + mCall.audioName;
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ImageView play = mActivity.findViewById(R.id.button_play);
        play.performClick();
        ShadowLooper.idleMainLooper();
        UpdateHelper.sendUpdateSignal(mActivity, "it.rawfish.virtualphone.iafy_updated_extra_contacts");
        ShadowLooper.idleMainLooper();
        play.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.button_play, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    /**
     * The first blacklist click gives the caller's contact status 2, and the second sets it back
     * to 0. Delete asks for confirmation, and the positive button finishes the activity.
     */
    @Test
    public void blacklistTogglesAndDeleteReachesTheServer() throws Exception {
        mActivity.findViewById(R.id.button_bottom_bar_blacklist).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, Contact.getContactForNumber("3471112222").status);
        mActivity.findViewById(R.id.button_bottom_bar_blacklist).performClick();
        assertEquals(0, Contact.getContactForNumber("3471112222").status);

        mActivity.findViewById(R.id.button_bottom_bar_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(mActivity.isFinishing());
        // The delete request reaches the stub asynchronously, so its deleted flag is polled.
        TestBackend.waitFor(() -> mCall.deleted == 1);
    }
}

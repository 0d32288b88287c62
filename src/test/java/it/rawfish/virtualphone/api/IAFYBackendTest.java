/*
 * Exercises the app's IAFYBackend end to end against the stub server. Each test starts with a
 * fresh context, the shared stub and a new phone number. Most tests first register and often
 * activate through the helpers, which leave agent id, auth key and IVR code in AppSettings. The
 * tests then call a backend method and wait on AppSettings, the local Notification, MessageGroup
 * and Contact tables, or the stub's per-user records until the asynchronous reply has been
 * applied. TestBackend.Outcome collects the 0 or 1 result that callback-taking methods report.
 */
package it.rawfish.virtualphone.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import it.rawfish.virtualphone.Global;
import it.rawfish.virtualphone.Preferenze;
import it.rawfish.virtualphone.TestBackend;
import it.rawfish.virtualphone.logging.Log;
import it.rawfish.virtualphone.model.Contact;
import it.rawfish.virtualphone.model.MessageGroup;
import it.rawfish.virtualphone.model.Notification;
import it.rawfish.virtualphone.settings.AppSettings;
import it.rawfish.virtualphone.utils.SubscriptionHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Locale;

import stubserver.StubServer;

/**
 * The app's IAFYBackend against the stub backend on 127.0.0.1: the endpoint is set as the lookup
 * screen sets it, and the phone network's part (IVR call, forwarded call) is played by the stub.
 */
@RunWith(RobolectricTestRunner.class)
public class IAFYBackendTest {
    /**
     * Stub backend whose per-user records the tests inspect and change, for example recording
     * calls or activating a number.
     */
    private StubServer mServer;
    private Context mContext;
    /**
     * A number from TestBackend.newNumber, so each test gets its own stub user.
     */
    private String mNumber;

    @Before
    public void setUp() throws Exception {
        mContext = TestBackend.setUp();
        mServer = TestBackend.server();
        mNumber = TestBackend.newNumber();
    }

    /**
     * Registers mNumber through the app. This stores the agent id, auth key, IVR code and
     * activation number in AppSettings.
     */
    private IAFYBackend register() throws Exception {
        return TestBackend.register(mContext, mNumber);
    }

    /**
     * Plays the IVR call on the stub using the IVR code the app stored. A null result from
     * activateNumber is asserted as success.
     */
    private IAFYBackend registerAndActivate() throws Exception {
        IAFYBackend backend = register();
        assertNull(mServer.activateNumber(mNumber, AppSettings.instance(mContext).apiIVRCode.get(null)));
        return backend;
    }

    @Test
    public void registrationKeepsAgentAndKeyAndSendsThemOnNextRequest() throws Exception {
        // Debug logging stays on only for the registration and is reset in finally so other tests
        // keep the default. The log scan below then proves the auth key is not printed even with
        // debug logging on.
        Log.DEBUG = true; // as a debug build logs
        IAFYBackend backend;
        try {
            backend = register();
        } finally {
            Log.DEBUG = false;
        }

        StubServer.User user = mServer.user(mNumber);
        AppSettings settings = AppSettings.instance(mContext);
        assertEquals(user.agentID, settings.apiAgentId.get(-1));
        assertEquals(user.authKey, settings.apiPersonalAuthKey.get(null));
        assertEquals(user.ivrCode, settings.apiIVRCode.get(null));
        assertEquals("0200000001", settings.apiPhoneActivation.get(null)); // the IVR number to call
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains(user.authKey));
        }

        // only a request carrying agentID and personalAuthKey gets the profile
        backend.getUserProfile();
        // getUserProfile answers asynchronously, so the test waits until the raw profile reply is
        // stored before reading its fields.
        TestBackend.waitFor(() -> settings.profileResp.get(null) != null);
        assertEquals(mNumber, settings.profileNumber.get(null));
        assertEquals("Mario", settings.profileName.get(null));
    }

    @Test
    public void ivrCallActivatesTheNumberOnBasicLicence() throws Exception {
        IAFYBackend backend = register();
        AppSettings settings = AppSettings.instance(mContext);
        backend.getUserProfile();
        TestBackend.waitFor(() -> settings.profileResp.get(null) != null);
        // Before the IVR call the profile reports the number as not activated (0). The same
        // request after activation reports 1.
        assertEquals(0, settings.profileActivated.get(-1));

        assertNull(mServer.activateNumber(mNumber, settings.apiIVRCode.get(null)));
        backend.getUserProfile();
        TestBackend.waitFor(() -> settings.profileActivated.get(-1) == 1);
        // After activation the licence type is 3, and custom messages stay disabled.
        assertEquals(3, settings.profileLicenceType.get(-1));
        assertFalse(SubscriptionHelper.isCustomMessagesEnabled(mContext));
    }

    @Test
    public void groupsFillSystemGreetingsAndLocalGroups() throws Exception {
        // the phone's contact book, empty
        shadowOf(mContext.getContentResolver()).setCursor(new RoboCursor());
        IAFYBackend backend = registerAndActivate();
        TestBackend.Outcome outcome = new TestBackend.Outcome();
        // Creates one group through the app's callback method. Its outcome is awaited before the
        // next step, and the same Outcome is reused afterwards.
        backend.groupCreate(4, "Amici", outcome);
        assertEquals(1, outcome.await());
        // The raw API call returns the whole group list. The test relies on the stub's order:
        // indices 0 to 2 are the standard, anonymous and foreign groups, 3 is the group made
        // above, and 4 is this single-number group.
        RespGroups groups = backend.getApi().createGroup(3, "3471112222", "[3471112222]");
        long friends = groups.groups[3].GroupID;
        long standard = groups.groups[0].GroupID;
        // Gives the named group two members, so one of those numbers later resolves to that
        // group's remote id.
        backend.getApi().updateGroup((int) friends, "Amici", "[3472223333, 3473334444]");
        backend.updateGroupMessage((int) standard, "Risponde IAFY, lasciate un messaggio", outcome);
        assertEquals(1, outcome.await());

        // One getGroups call fills the system group ids and the standard message in AppSettings,
        // and the named group and member contacts locally. The contact book is empty, so those
        // contacts can only come from the groups.
        backend.getGroups();
        AppSettings settings = AppSettings.instance(mContext);
        TestBackend.waitFor(() -> settings.groupStandardMessage.get(null) != null);
        assertEquals((int) standard, settings.groupStandardId.get(-1));
        assertEquals((int) groups.groups[1].GroupID, settings.groupAnonymousId.get(-1));
        assertEquals((int) groups.groups[2].GroupID, settings.groupForeignId.get(-1));
        assertEquals("Risponde IAFY, lasciate un messaggio", settings.groupStandardMessage.get(null));
        assertEquals("Amici", MessageGroup.loadFromRemoteId(friends).name);
        assertEquals(friends, Contact.getContactForNumber("3473334444").messageGroup.remoteId);
        Contact single = Contact.getContactForNumber("3471112222");
        // The number from the single-number group is marked with a custom message and linked to
        // that group's remote id.
        assertTrue(single.hasCustomMessage);
        assertEquals(groups.groups[4].GroupID, single.messageGroup.remoteId);
    }

    @Test
    public void recordedGreetingIsServedUnderTheProfileAudioAddress() throws Exception {
        IAFYBackend backend = registerAndActivate();
        AppSettings settings = AppSettings.instance(mContext);
        backend.getUserProfile();
        backend.getGroups();
        // The profile request supplies the audio URL and getGroups supplies the anonymous group
        // id. The two replies arrive independently, so the wait covers both.
        TestBackend.waitFor(() -> settings.wsDataAudioURL.get(null) != null && settings.groupAnonymousId.get(-1) != -1);
        int anonymous = settings.groupAnonymousId.get(-1);

        byte[] wav = wav(3);
        File file = new File(mContext.getCacheDir(), "greeting.wav");
        Files.write(file.toPath(), wav);
        TestBackend.Outcome outcome = new TestBackend.Outcome();
        // Uploads the 3-second file from wav to the anonymous group. The stored duration is then
        // checked against the 3 seconds in the header.
        backend.updateGroupMessageAudio(anonymous, file.getPath(), outcome);
        assertEquals(1, outcome.await());

        assertEquals(3, settings.groupAnonymousDuration.get(0));
        // Builds the download address from the stored group URL and checks that the stub serves
        // back exactly the uploaded bytes.
        try (InputStream in = new URL(backend.getAudioUrl(settings.groupAnonymousUrl.get(null))).openStream()) {
            assertArrayEquals(wav, in.readAllBytes());
        }
    }

    /** A mono 8 kHz 8-bit WAV file of the given seconds. */
    public static byte[] wav(int seconds) {
        // A 44-byte header plus 8000 bytes per second, since 8000 samples per second at one byte
        // each. For 3 seconds that is 24044 bytes. The sample bytes are left as the zeros from
        // allocate.
        ByteBuffer b = ByteBuffer.allocate(44 + 8000 * seconds).order(ByteOrder.LITTLE_ENDIAN);
        // Standard RIFF/WAVE header in little-endian order. The RIFF size is the file length minus
        // 8, so 36 plus the data (24036 for 3 seconds). The fmt chunk is 16 bytes: format 1, 1
        // channel, rate 8000, byte rate 8000, block align 1, 8 bits. The data chunk size is 8000
        // times the seconds.
        b.put("RIFF".getBytes()).putInt(36 + 8000 * seconds).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(8000 * seconds);
        return b.array();
    }

    @Test
    public void forwardedCallsComeDownAndReadAndDeleteGoBack() throws Exception {
        IAFYBackend backend = registerAndActivate();
        // Plays two forwarded calls on the stub: one with a caller number and one with an empty
        // caller, which comes down as private.
        long named = mServer.recordCall(mNumber, "3479876543", "Richiamami", null, null);
        long hidden = mServer.recordCall(mNumber, "", "Sono io", null, null);

        // Fetches forwarded notifications from id 0. Waiting for the later one ensures both are
        // stored.
        backend.notificationsGetForward(0);
        TestBackend.waitFor(() -> Notification.queryRemoteNotification(hidden) == 1);
        Notification first = Notification.loadFromRemoteId(named);
        assertEquals("Richiamami", first.message);
        assertEquals("3479876543", first.callerNumber);
        assertFalse(first.isPrivate);
        assertTrue(Notification.loadFromRemoteId(hidden).isPrivate);
        // The last-saved marker becomes the highest stored remote id, the hidden call's.
        assertEquals((int) hidden, AppSettings.instance(mContext).notificationsLastMaxSaved.get(0));

        Notification.markAsReadAndUpdate(mContext, first.getId());
        // The stub keeps notifications in recording order, so index 0 is the named call and index
        // 1 is the hidden one.
        TestBackend.waitFor(() -> mServer.user(mNumber).notifications.get(0).read == 1);
        Notification.deleteAndUpdate(mContext, Notification.loadFromRemoteId(hidden).getId());
        TestBackend.waitFor(() -> mServer.user(mNumber).notifications.get(1).deleted == 1);

        // after a login the old ones come down again, but not the deleted one
        long later = mServer.recordCall(mNumber, "3479876543", "Ancora io", null, null);
        // Clearing the local table stands for a new login. The old-notifications request then
        // brings back the named call with its read flag and the new call, but not the one deleted
        // on the server.
        Notification.deleteAll();
        backend.notificationsGetOldNotifications();
        TestBackend.waitFor(() -> Notification.queryRemoteNotification(later) == 1);
        assertTrue(Notification.loadFromRemoteId(named).read);
        assertEquals(0, Notification.queryRemoteNotification(hidden));
    }

    @Test
    public void premiumDaysNeedABadgeAndEachBadgeCountsOnce() throws Exception {
        IAFYBackend backend = registerAndActivate();
        TestBackend.Outcome outcome = new TestBackend.Outcome();
        // With no badge earned, asking for premium days reports 0.
        backend.activatesPremiumDays(outcome);
        assertEquals(0, outcome.await());

        backend.setLikeFB(outcome);
        assertEquals(1, outcome.await());
        // A second like of the same network reports 0, so the badge counts once. The premium-days
        // request that follows then succeeds.
        backend.setLikeFB(outcome);
        assertEquals(0, outcome.await());
        backend.activatesPremiumDays(outcome);
        assertEquals(1, outcome.await());

        AppSettings settings = AppSettings.instance(mContext);
        // Once the licence type reaches 6, the days left read 7. The premium-day counter is 0, and
        // the stock-type flag is set.
        TestBackend.waitFor(() -> settings.profileLicenceType.get(-1) == 6);
        assertEquals(7, settings.getDaysLeft());
        assertEquals(0, (int) settings.profilePremiumDays.get(-1));
        assertTrue(settings.profileHasStockType.get(false));
    }

    @Test
    public void paymentsThatCannotBeVerifiedGrantNothing() throws Exception {
        IAFYBackend backend = registerAndActivate();
        TestBackend.Outcome outcome = new TestBackend.Outcome();
        // A card payment the backend cannot verify reports 0.
        backend.purchaseCCOK(5, "pi_made_up_secret", outcome);
        assertEquals(0, outcome.await());

        backend.purchaseBankTransferTRN("CRO1234567890", outcome);
        // The bank transfer reference is accepted (1) and recorded. The purchase status becomes 1,
        // but the licence type stays 3 and custom messages stay disabled, so nothing is granted
        // yet.
        assertEquals(1, outcome.await());
        AppSettings settings = AppSettings.instance(mContext);
        TestBackend.waitFor(() -> settings.profileHasCro.get(false));
        assertEquals(1, settings.profilePurchaseStatus.get(-1));
        assertEquals(3, settings.profileLicenceType.get(-1));
        assertFalse(SubscriptionHelper.isCustomMessagesEnabled(mContext));
    }

    @Test
    public void aSecureEndpointIsSpokenToOverTls() throws Exception {
        // Port 0 takes a free loopback port with a backlog of one. The ten-second timeout makes
        // accept fail instead of hanging if the app never connects.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            listener.setSoTimeout(10000);
            // Stores an https endpoint on that port the way the lookup screen stores it. The
            // registration below is therefore sent to the listener.
            new Preferenze(mContext).putStringByLabel(Global.ENDPOINT_GIVE, "https://127.0.0.1:" + listener.getLocalPort() + "/u/x");
            IAFYBackend.instance(mContext, true).registration("YOUR_APP_ID", "Mario", "mario@example.com", "");
            // The listener never answers, so only the first byte the client sends is read.
            try (Socket client = listener.accept()) {
                assertEquals(0x16, client.getInputStream().read()); // a TLS handshake record, not "GET"
            }
        }
    }

    @Test
    public void aLocaleWithoutCountryAndARefusedInvoiceCrashNothing() throws Exception {
        // Saves the default locale so it can be restored in finally. Locale.ENGLISH has a language
        // but no country.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.ENGLISH);
        // Debug logging is on so the refused invoice leaves a log line. The wait ends when the
        // IAFYBackend tag logs the message "null", which shows the failure was handled without a
        // crash.
        Log.DEBUG = true;
        try {
            registerAndActivate().sendInvoiceData("Rossi srl", "01234567890", "", "Via Roma", "1", "00100", "Roma", "RM", "", "");
            // the stub takes invoices as a JSON body, so it refuses this one
            TestBackend.waitFor(() -> ShadowLog.getLogsForTag("IAFYBackend").stream().anyMatch(item -> item.msg.equals("null")));
        } finally {
            Locale.setDefault(locale);
            Log.DEBUG = false;
        }
    }
}

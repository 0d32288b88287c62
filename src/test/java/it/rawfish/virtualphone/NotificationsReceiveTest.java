/*
 * Robolectric tests against the stub server from TestBackend: setUp gives each test a fresh number
 * that is registered and activated. Each test records calls or tokens on the server, drives the
 * push service or the host service, and then checks local notifications, settings or the server's
 * user record. Where the result arrives later, the tests wait on a condition with
 * TestBackend.waitFor; where they check that something did not happen, they idle loopers and sleep
 * a fixed 300 ms first. One test clears a static field by reflection so the service is created as
 * it would be in a fresh process.
 */
package it.rawfish.virtualphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import it.rawfish.virtualphone.gcm.MyFirebaseMessagingService;
import it.rawfish.virtualphone.model.Notification;
import it.rawfish.virtualphone.services.IAFYService;
import it.rawfish.virtualphone.settings.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/**
 * New notifications reach the phone by push and by the service's poll; the push token is
 * registered with the server.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsReceiveTest {
    private Context mContext;
    private StubServer mServer;
    private String mNumber;

    @Before
    public void setUp() throws Exception {
        mContext = TestBackend.setUp();
        mServer = TestBackend.server();
        mNumber = TestBackend.newNumber();
        TestBackend.registerAndActivate(mContext, mNumber);
    }

    @Test
    public void pushBringsTheNewCallsDownAndCountsThemOnTheLauncherBadge() throws Exception {
        // a launcher that takes the standard badge broadcast
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.launcher";
        // Without this entry Robolectric's package manager resolves nothing for the badge action.
        shadowOf(mContext.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), launcher);
        long first = mServer.recordCall(mNumber, "3479876543", "Richiamami", null, null);
        long second = mServer.recordCall(mNumber, "", "Sono io", null, null);

        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // The push names only the first call, yet the test also waits for the second: a single
        // push is expected to bring down every new call.
        service.onMessageReceived(new RemoteMessage.Builder("iafy@fcm").addData("notificationID", String.valueOf(first)).build());

        TestBackend.waitFor(() -> Notification.queryRemoteNotification(second) == 1);
        assertEquals(1, Notification.queryRemoteNotification(first));
        Intent badge = null;
        // The last badge broadcast found is the one kept, so the count checked is the one sent
        // after both calls arrived, 2.
        for (Intent sent : shadowOf((Application) mContext).getBroadcastIntents()) {
            if (sent.getAction().equals("android.intent.action.BADGE_COUNT_UPDATE")) badge = sent;
        }
        assertEquals(2, badge.getIntExtra("badge_count", -1));
    }

    @Test
    public void theServicePollsEveryFiveMinutes() throws Exception {
        shadowOf((Application) mContext).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        AppSettings.instance(mContext).registrationSIMSerial.set(mNumber);
        IAFYService service = TestBackend.hostService(mContext);
        long call = mServer.recordCall(mNumber, "3479876543", "Richiamami", null, null);

        // At four minutes of main-looper time the poll must not have run: every looper is idled
        // and background work gets 300 ms, and the call is still not stored.
        ShadowLooper.idleMainLooper(4, TimeUnit.MINUTES);
        for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        Thread.sleep(300);
        assertEquals(0, Notification.queryRemoteNotification(call));

        // One more minute makes five, after which the call must arrive.
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        TestBackend.waitFor(() -> Notification.queryRemoteNotification(call) == 1);
        service.onDestroy();
    }

    @Test
    public void theServiceRecreatedInANewProcessChecksTheSim() throws Exception {
        Field pref = IAFYService.class.getDeclaredField("mPref");
        pref.setAccessible(true);
        pref.set(null, null); // a new process: startService has not run in it
        AppSettings.instance(mContext).registrationSIMSerial.set(mNumber);
        // The service is created directly, without the usual start path, and must still find the
        // stored serial for hasValidSIMSerial to be true.
        IAFYService service = Robolectric.buildService(IAFYService.class).create().get();
        assertTrue(service.hasValidSIMSerial());
        service.onDestroy();
    }

    @Test
    public void aNewTokenIsRegisteredAndTheSameOneIsNotSentAgain() throws Exception {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onNewToken("token-1");
        // The first token must reach both the local settings and the server.
        TestBackend.waitFor(() -> "token-1".equals(AppSettings.instance(mContext).registrationId.get(null)));
        assertEquals("token-1", mServer.user(mNumber).deviceToken);

        // Clearing the server's copy shows whether a resend happens: after the same token is sent
        // again, the field must still be null after 300 ms and a main-looper idle.
        mServer.user(mNumber).deviceToken = null;
        service.onNewToken("token-1");
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(mServer.user(mNumber).deviceToken);

        // A different token is sent on to the server again.
        service.onNewToken("token-2");
        TestBackend.waitFor(() -> "token-2".equals(mServer.user(mNumber).deviceToken));
    }
}

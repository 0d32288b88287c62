/*
 * Drives sign-up and login through Robolectric against the stub server that TestBackend provides,
 * from the launcher to the point where the launcher leads home. Each test builds activities,
 * clicks their views and idles the main looper, then polls with TestBackend.waitFor until the stub
 * or AppSettings reach the expected state. The helpers chain together: startFromLauncher checks
 * the launcher's choice and keeps its controller in mLauncher, lookUp submits the number and waits
 * for the lookup screen to give way, shown reads the fragment on top, and activate completes the
 * IVR step on the stub and waits for the login to finish.
 */
package it.rawfish.virtualphone.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.FacebookActivity;

import it.rawfish.virtualphone.LoadingActivity;
import it.rawfish.virtualphone.MySingleton;
import it.rawfish.virtualphone.R;
import it.rawfish.virtualphone.TestBackend;
import it.rawfish.virtualphone.fragments.ActivateNumberFragment;
import it.rawfish.virtualphone.fragments.RegistrationFragment;
import it.rawfish.virtualphone.gcm.MyFirebaseMessagingService;
import it.rawfish.virtualphone.model.Notification;
import it.rawfish.virtualphone.settings.AppSettings;
import it.rawfish.virtualphone.utils.LogoutHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import stubserver.StubServer;

/**
 * Sign-up as the user takes it: the launcher, the number lookup, the registration form, the
 * activation step with the stub's IVR call, access login and account recovery.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private Context mContext;
    private StubServer mServer;
    /**
     * A fresh number per test, so the stub has no user for it until a flow registers one, as the
     * first test asserts before it starts.
     */
    private String mNumber;

    @Before
    public void setUp() throws Exception {
        mContext = TestBackend.setUp();
        mServer = TestBackend.server();
        mNumber = TestBackend.newNumber();
        TestBackend.hostService(mContext);
        // With this permission already granted, activation can close without a prompt; the
        // phone-state test denies it to cover the prompt path instead.
        shadowOf((Application) mContext).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Set only by startFromLauncher, so it stays null in tests that build LoginActivity directly;
     * the recovery test restarts it to see where the launcher goes after the login.
     */
    private ActivityController<LoadingActivity> mLauncher;

    /**
     * With no saved session, the launcher must hand over to LoginActivity; the login is built from
     * that very intent, so it gets whatever extras the launcher put on it.
     */
    private LoginActivity startFromLauncher() {
        mLauncher = Robolectric.buildActivity(LoadingActivity.class).setup();
        Intent next = shadowOf(mLauncher.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, next).setup().get();
    }

    private Fragment shown(LoginActivity activity) {
        // Idling first lets pending fragment transactions commit; the last fragment in the
        // manager's list is taken as the visible screen, and an empty list would throw.
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1);
    }

    /**
     * The button is either the registration or the login button; the wait ends once the lookup
     * fragment is no longer on top, meaning the server's answer has moved the activity on.
     */
    private void lookUp(LoginActivity activity, int button) throws Exception {
        ((EditText) activity.findViewById(R.id.edit_telefono)).setText(mNumber);
        activity.findViewById(button).performClick();
        TestBackend.waitFor(() -> !(shown(activity) instanceof it.rawfish.virtualphone.fragments.LoginRegistrationFragment));
    }

    /** The IVR call on the stub, then the activation step's next profile poll closes the login. */
    private void activate(LoginActivity activity) throws Exception {
        // The cast fails unless the previous step has led to the activation fragment.
        ActivateNumberFragment fragment = (ActivateNumberFragment) shown(activity);
        // The IVR code reaches AppSettings asynchronously, and the fragment must show exactly the
        // stored code.
        TestBackend.waitFor(() -> AppSettings.instance(mContext).apiIVRCode.get(null) != null);
        TextView code = fragment.getView().findViewById(R.id.text_code);
        assertEquals(AppSettings.instance(mContext).apiIVRCode.get(null), code.getText().toString());
        // the number to call is the service's IVR, not the user's own
        assertEquals("0200000001", ((TextView) fragment.getView().findViewById(R.id.text_number)).getText().toString());
        // The stub returns null when activation succeeds; this plays the user's call with the code
        // on screen.
        assertEquals(null, mServer.activateNumber(mNumber, code.getText().toString()));
        // Advancing simulated time by five seconds runs any delayed tasks due in that window, such
        // as the fragment's scheduled poll, without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        TestBackend.waitFor(activity::isFinishing);
    }

    /** The launcher, back from the login or started anew, opens home. */
    private static void assertLauncherLeadsHome(LoadingActivity loading) {
        // Throws a NullPointerException if the launcher started nothing at all.
        assertEquals(MainActivity.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newNumberRegistersActivatesAndReachesHome() throws Exception {
        // Firebase's first token comes before there is a user to send it for
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("first-token");
        assertEquals(null, mServer.user(mNumber));
        LoginActivity activity = startFromLauncher();
        lookUp(activity, R.id.button_registration);
        RegistrationFragment form = (RegistrationFragment) shown(activity);

        EditText name = form.getView().findViewById(R.id.edit_name);
        EditText email = form.getView().findViewById(R.id.edit_email);
        email.setText("mario@example.com");
        // A valid email with an empty name must flag the name field.
        form.getView().findViewById(R.id.button_confirm).performClick();
        assertNotNull(name.getError());
        name.setText("Mario");
        email.setText("mario@");
        // A name with a malformed email must flag the email field.
        form.getView().findViewById(R.id.button_confirm).performClick();
        assertNotNull(email.getError());
        // Neither rejected submission may reach the server.
        assertEquals(null, mServer.user(mNumber));

        email.setText("mario@example.com");
        form.getView().findViewById(R.id.button_confirm).performClick();
        TestBackend.waitFor(() -> shown(activity) instanceof ActivateNumberFragment);
        assertEquals("mario@example.com", mServer.user(mNumber).eMail);

        activate(activity);
        AppSettings settings = AppSettings.instance(mContext);
        // After activation the app stores both transfer codes and subscriptions; the wait needs
        // both of them.
        TestBackend.waitFor(() -> settings.transferCodesOk.get(false) && settings.subscriptions.get(null) != null);
        // The saved SIM-serial setting holds the test number.
        assertEquals(mNumber, settings.registrationSIMSerial.get(null));
        TestBackend.waitFor(() -> "first-token".equals(mServer.user(mNumber).deviceToken));

        // back on the launcher, the saved endpoint leads home
        assertLauncherLeadsHome(Robolectric.buildActivity(LoadingActivity.class).setup().get());
    }

    @Test
    public void socialSignInFillsTheFormAndRegistersWithTheSocialId() throws Exception {
        LoginActivity activity = startFromLauncher();
        lookUp(activity, R.id.button_registration);
        RegistrationFragment form = (RegistrationFragment) shown(activity);

        // Facebook hands over to its own screen; its servers are out of reach from here
        TestBackend.install(IAFYSocialActivity.APP_FB);
        form.getView().findViewById(R.id.button_fb).performClick();
        assertEquals(FacebookActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Twitter's sign-in (the stand-in) answers with the user's name, id and token
        TestBackend.install(IAFYSocialActivity.APP_TW);
        // Called directly; after idling, the sign-in's answer has filled the form's name field.
        activity.doTwitterLogin();
        shadowOf(Looper.getMainLooper()).idle();
        EditText name = form.getView().findViewById(R.id.edit_name);
        assertTrue(name.getText().length() > 0);
        ((EditText) form.getView().findViewById(R.id.edit_email)).setText("mario@example.com");
        form.getView().findViewById(R.id.button_confirm).performClick();
        TestBackend.waitFor(() -> shown(activity) instanceof ActivateNumberFragment);
        assertEquals(name.getText().toString(), mServer.user(mNumber).name);
        // The registration the stub received carries the social id under the "tw" key.
        assertNotNull(mServer.user(mNumber).socials.get("tw"));
    }

    @Test
    public void knownNumberLogsInByAccessAndGetsOldNotifications() throws Exception {
        // The number is registered and activated, then local data and this preferences file are
        // wiped, so the app sees a known number with no local session.
        TestBackend.registerAndActivate(mContext, mNumber);
        // recordCall returns the remote id that the final wait looks up locally.
        long old = mServer.recordCall(mNumber, "3471112223", "Call me back", null, null);
        LogoutHelper.clearAllData(mContext);
        mContext.getSharedPreferences("impostazioni_2019", 0).edit().clear().commit();

        LoginActivity activity = startFromLauncher();
        // For a known number the login button leads straight to activation, with no form.
        lookUp(activity, R.id.button_login);
        assertTrue(shown(activity) instanceof ActivateNumberFragment);
        activate(activity);
        // Once activated, the app has fetched the call recorded before the wipe.
        TestBackend.waitFor(() -> Notification.queryRemoteNotification(old) == 1);
    }

    @Test
    public void emptyNumberIsRefusedWithADialog() {
        LoginActivity activity = startFromLauncher();
        // No number was typed: a dialog is shown and the lookup screen stays on top.
        activity.findViewById(R.id.button_login).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shown(activity) instanceof it.rawfish.virtualphone.fragments.LoginRegistrationFragment);
    }

    @Test
    public void lookupAnsweredAfterTheScreenIsGoneIsDropped() throws Exception {
        // Built directly rather than through the launcher, so mLauncher is not involved.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        boolean[] answered = {false};
        // A one-element array lets the lambda set the flag, because captured locals must be
        // effectively final.
        MySingleton.getInstance(mContext).getRequestQueue().addRequestFinishedListener(request -> answered[0] = true);
        ((EditText) login.get().findViewById(R.id.edit_telefono)).setText(mNumber);
        login.get().findViewById(R.id.button_registration).performClick();
        // The activity is destroyed before the reply arrives; the test passes if the reply still
        // completes without a crash.
        login.pause().stop().destroy();
        TestBackend.waitFor(() -> answered[0]);
    }

    @Test
    public void recoveryMailThenLastDigitsAndPasswordRecoverTheAccount() throws Exception {
        TestBackend.registerAndActivate(mContext, mNumber);
        LogoutHelper.clearAllData(mContext);
        mContext.getSharedPreferences("impostazioni_2019", 0).edit().clear().commit();
        // The last five digits of the number are what the recovery screen asks for.
        String last5 = mNumber.substring(mNumber.length() - 5);

        LoginActivity login = startFromLauncher();
        login.findViewById(R.id.text_click_here).performClick();
        // Started for a result, so the result is handed back to the login by hand further down.
        Intent verifyIntent = shadowOf(login).getNextStartedActivityForResult().intent;
        ActivityController<VerifyAccountActivity> controller = Robolectric.buildActivity(VerifyAccountActivity.class, verifyIntent).setup();
        VerifyAccountActivity verify = controller.get();

        // the password comes by mail
        ((EditText) verify.findViewById(R.id.edit_number)).setText(last5);
        verify.findViewById(R.id.text_send_password).performClick();
        EditText email = verify.findViewById(R.id.edit_email_recovery);
        // A malformed address is refused with a field error before anything is sent.
        email.setText("not-an-email");
        verify.findViewById(R.id.button_send_email).performClick();
        assertNotNull(email.getError());
        email.setText("mario@example.com");
        // Taking the count before sending means the new mail sits at index mails.
        int mails = mServer.mails().size();
        verify.findViewById(R.id.button_send_email).performClick();
        TestBackend.waitFor(() -> mServer.mails().size() > mails);
        String mail = mServer.mails().get(mails);
        // The password is the text after "password is " (12 characters) up to the first
        // whitespace.
        String password = mail.substring(mail.indexOf("password is ") + 12).split("\\s")[0];

        verify.findViewById(R.id.button_confirm).performClick();
        ((EditText) verify.findViewById(R.id.edit_password)).setText(password);
        verify.findViewById(R.id.button_confirm).performClick();
        assertTrue(verify.isFinishing());

        // Robolectric does not route results between activities, so the verify screen's code and
        // intent are delivered to the login here.
        shadowOf(login).receiveResult(verifyIntent, shadowOf(verify).getResultCode(), shadowOf(verify).getResultIntent());
        TestBackend.waitFor(() -> shown(login) instanceof ActivateNumberFragment);
        assertFalse(login.isFinishing());
        // Recovery leaves the login open on activation, with the account's auth key stored
        // locally.
        assertEquals(mServer.user(mNumber).authKey, AppSettings.instance(mContext).apiPersonalAuthKey.get(null));

        // activated, the login closes onto home, the filter registers the number, and a new start goes home
        activate(login);
        // Stopping and restarting the original launcher stands for returning to it once the login
        // has closed.
        mLauncher.stop().restart();
        assertLauncherLeadsHome(mLauncher.get());
        assertEquals(mNumber, AppSettings.instance(mContext).registrationSIMSerial.get(null));
        assertLauncherLeadsHome(Robolectric.buildActivity(LoadingActivity.class).setup().get());
    }

    @Test
    public void activationWaitsForThePhoneStateAnswerBeforeClosing() throws Exception {
        // With the permission denied, the login has to ask for it after activation and wait for
        // the answer.
        shadowOf((Application) mContext).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        TestBackend.register(mContext, mNumber);
        // The number is activated on the stub before the login exists, so the activity only lacks
        // the permission answer.
        assertEquals(null, mServer.activateNumber(mNumber, AppSettings.instance(mContext).apiIVRCode.get(null)));
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestBackend.waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        assertFalse(activity.isFinishing());
        // Granting the permission saves the number as the SIM-serial setting and lets the login
        // finish.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(mNumber, AppSettings.instance(mContext).registrationSIMSerial.get(null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void registrationReplyWhileStoppedClosesTheDialogOntoActivation() throws Exception {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = controller.get();
        lookUp(activity, R.id.button_registration);
        RegistrationFragment form = (RegistrationFragment) shown(activity);
        ((EditText) form.getView().findViewById(R.id.edit_name)).setText("Mario");
        ((EditText) form.getView().findViewById(R.id.edit_email)).setText("mario@example.com");
        // Holding the server's monitor keeps the stub from replying until the activity has been
        // paused and stopped, so the reply lands while it is stopped.
        synchronized (mServer) { // the reply waits until the user has left
            form.getView().findViewById(R.id.button_confirm).performClick();
            controller.pause().stop();
        }
        TestBackend.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // After restarting, the activation fragment must already be on top, with the progress
        // dialog closed while the activity was stopped.
        controller.restart();
        assertTrue(shown(activity) instanceof ActivateNumberFragment);
    }

    @Test
    public void activatedUsersFormIsNotDoubledByARotation() throws Exception {
        TestBackend.registerAndActivate(mContext, mNumber);
        // recreate() plays a rotation; afterwards exactly one RegistrationFragment may remain in
        // the manager.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream().filter(RegistrationFragment.class::isInstance).count());
    }
}

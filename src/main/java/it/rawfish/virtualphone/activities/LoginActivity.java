/*
 * Hosts the sign-up and login steps as fragments in R.id.fragment, and onCreate picks the first
 * step from the stored user: the login-or-registration choice, number activation, or the
 * registration form. Every registration request (plain, social, by verified number, or by access)
 * goes to IAFYBackend and shows a progress dialog the user cannot cancel. The backend's broadcast
 * then reaches mReceiver, which closes the dialog and moves on to activation or shows an error. A
 * profile-info broadcast for an activated profile saves the SIM serial, asking for
 * READ_PHONE_STATE if needed, starts several backend fetches and finishes the activity. Social
 * credentials come from the inherited Facebook or Twitter flow and are kept in fields for
 * toActivateNumber.
 */
package it.rawfish.virtualphone.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import it.rawfish.virtualphone.Global;
import it.rawfish.virtualphone.Preferenze;
import it.rawfish.virtualphone.R;
import it.rawfish.virtualphone.api.IAFYBackend;
import it.rawfish.virtualphone.fragments.ActivateNumberFragment;
import it.rawfish.virtualphone.fragments.LoginRegistrationFragment;
import it.rawfish.virtualphone.fragments.RegistrationFragment;
import it.rawfish.virtualphone.logging.Log;
import it.rawfish.virtualphone.model.UpdateHelper;
import it.rawfish.virtualphone.settings.AppSettings;

public class LoginActivity extends IAFYSocialActivity {

    private static final int REQUEST_VERIFY_ACTIVITY = 101;
    private static final int REQUEST_READ_PHONE_STATE = 102;
    private static final String TAG = LoginActivity.class.getSimpleName();

    private ProgressDialog mDialogRegistration;
    private boolean mIsLogin;

    public void onGoogleSignInClicked() {

    }

    public void onFacebookSignInClicked() {
        doFacebookLogin();
    }

    public static void startActivity(Context context) {
        Intent startIntent = new Intent(context, LoginActivity.class);
        context.startActivity(startIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        // Listens until destroyed, so a registration reply that comes while stopped still closes
        // the progress dialog.
        registerReceiver(mReceiver, UpdateHelper.sIntentFilter);

        // A valid user that is not yet activated resumes at number activation, and an activated
        // one goes to the registration form.
        if (AppSettings.instance(this).isValidUser()) {
            if (!AppSettings.instance(this).isActivatedUser()) {
                switchToActivateNumber();
            } else {
                switchToRegistrationActivity();
            }
        } else {
            backToLoginOrRegistration();
        }
    }

    @Override
    protected void onDestroy() {
        // Must match the registerReceiver in onCreate. Unregistering a receiver that was never
        // registered throws.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_VERIFY_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    // Assumes that a RESULT_OK reply always carries its data Intent. The licence
                    // duration defaults to -1 when the extra is missing and is only logged.
                    final String last5 = data.getStringExtra("extra_last5");
                    final String password = data.getStringExtra("extra_password");
                    final int licenceDuration = data.getIntExtra("extra_licence_duration", -1);
                    Log.d(getClass().getSimpleName(), String.format("verify: %s %d", last5, licenceDuration));

                    // If the lookup of this app's own package fails, the version stays at its
                    // initial value and registration still goes ahead.
                    String strVersionAPP = "";
                    try {
                        PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        strVersionAPP = packageInfo.versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    IAFYBackend.instance(this).registrationByNumber("YOUR_APP_ID", last5, password, strVersionAPP);

                    // Only mReceiver closes this dialog, when a registration broadcast arrives, so
                    // the user is blocked until then.
                    mDialogRegistration = ProgressDialog.show(this, null,
                            getString(R.string.label_wait_user_registration), true);
                    mDialogRegistration.setIndeterminate(true);
                    mDialogRegistration.setCancelable(false);
                }
                break;
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LoginActivity self = LoginActivity.this;
            // A null intent counts as both a registration update and a profile update. The two
            // blocks check their own extras separately, so one broadcast can run both.
            if (intent == null ||
                    intent.getBooleanExtra("it.rawfish.virtualphone.iafy_updated_extra_registration", false)) {
                if (mDialogRegistration != null) {
                    mDialogRegistration.cancel();
                }
                // The next step depends on the stored settings, not on anything carried in the
                // broadcast.
                if (AppSettings.instance(LoginActivity.this).isValidUser()) {
                    switchToActivateNumber();
                } else {
                    Toast.makeText(self, getString(R.string.error_in_user_registration), Toast.LENGTH_LONG).show();
                }
            }
            if (intent == null ||
                    intent.getBooleanExtra("it.rawfish.virtualphone.iafy_updated_extra_profile_info", false)) {
                // Only the first entry of profileActivated is checked; a value above zero counts
                // as activated.
                if (AppSettings.instance(self).profileActivated.get(0) > 0) {

                    // With no service bound, the SIM serial step is skipped, but the backend
                    // fetches still run and the activity still finishes.
                    if (getService() != null) {
                        if (ActivityCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_READ_PHONE_STATE);
                        } else {
                            getService().saveSIMSerial();
                        }
                    }

                    IAFYBackend.instance(self).getTransferCodes(new IAFYBackend.OnSuccessFailure() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onFailure(int error) {

                        }
                    });

                    IAFYBackend.instance(self).getSubscriptions();
                    IAFYBackend.instance(self).notificationsGetOldNotifications();
                    // the push token that Firebase gave before sign-up, when there was no user to send it for
                    IAFYBackend.instance(self).setDeviceToken(new Preferenze(self).getStringByLabel(Global.DEVICE_TOKEN));
                    // Finishes right after starting the backend calls and does not wait for their
                    // replies; while READ_PHONE_STATE is asked for, the answer finishes it instead.
                    if (getService() == null || ActivityCompat.checkSelfPermission(self, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        finish();
                    }
                }
            }
        }
    };

    @Override
    public void setSocialRegistrationCredentials(String social, String name, String email, String id, String token) {
        super.setSocialRegistrationCredentials(social, name, email, id, token);
        // These fields are never cleared, so once a social login has set them, every later
        // toActivateNumber call takes the social registration path.
        mSocial = social;
        mSocialId = id;
        mSocialAuthToken = token;

        // The name and email reach the form only while RegistrationFragment is showing; the social
        // id and token are kept either way.
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (currentFragment != null && (currentFragment instanceof RegistrationFragment)) {
            RegistrationFragment registrationFragment = (RegistrationFragment) currentFragment;
            registrationFragment.setName(name);
            registrationFragment.setEmail(email);
        }
    }

    private String mSocial;
    private String mSocialId;
    private String mSocialAuthToken;

    public void switchToRegistrationActivity() {
        // a recreated screen already has the restored form
        if (!(getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof RegistrationFragment)) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment, new RegistrationFragment())
                    .commit();
        }
    }

    public void toActivateNumber(String name, String email, String password) {
        // An empty or null network code means a plain registration. Name and email are trimmed,
        // but the password is sent as typed.
        if (TextUtils.isEmpty(mSocial)) {
            IAFYBackend.instance(this).registration("YOUR_APP_ID", name.trim(), email.trim(), password);
        } else {
            IAFYBackend.instance(this).registrationSocial(mSocial, "YOUR_APP_ID", name.trim(), email.trim(), password, mSocialId, mSocialAuthToken);
        }

        mDialogRegistration = ProgressDialog.show(this, null,
                getString(R.string.label_wait_user_registration), true);
        mDialogRegistration.setIndeterminate(true);
        mDialogRegistration.setCancelable(false);
    }

    public void toActivateNumberLogin() {
        mIsLogin = true;

        String strVersionAPP = "";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            strVersionAPP = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The reply comes back through the same registration broadcast and dialog as the other
        // registration paths.
        IAFYBackend.instance(this).registrationByAccess("YOUR_APP_ID", strVersionAPP);

        mDialogRegistration = ProgressDialog.show(this, null,
                getString(R.string.label_wait_user_registration), true);
        mDialogRegistration.setIndeterminate(true);
        mDialogRegistration.setCancelable(false);
    }

    /**
     * Adds the fragment only when a different one is showing, so repeated broadcasts do not stack
     * duplicates. Fragments are added rather than replaced, so earlier ones remain in the
     * container. The registration reply may come while stopped, after the state is saved; a
     * recreated screen picks its step from the stored user in onCreate anyway.
     */
    protected void switchToActivateNumber() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment);

        if (currentFragment == null || !(currentFragment instanceof ActivateNumberFragment)) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment, new ActivateNumberFragment())
                    .commitAllowingStateLoss();
        }
    }

    public void backFromActivation() {
        backToLoginOrRegistration();
    }

    /**
     * Uses commit, so it must be called before the state is saved; after that, commit throws.
     */
    public void backToRegistration() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment);

        if (currentFragment == null || !(currentFragment instanceof RegistrationFragment)) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment, new RegistrationFragment())
                    .commit();
        }
    }

    public void backToLoginOrRegistration() {
        // Also called from onCreate and from Back. If the choice fragment is already showing,
        // nothing changes.
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment);

        if (currentFragment == null || !(currentFragment instanceof LoginRegistrationFragment)) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment, new LoginRegistrationFragment())
                    .commit();
        }
    }

    public void openVerifyActivity() {
        // The result comes back to onActivityResult under REQUEST_VERIFY_ACTIVITY and starts
        // registration by number.
        VerifyAccountActivity.startActivityForResult(this, REQUEST_VERIFY_ACTIVITY);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back is always consumed, so it never closes this activity and only returns to the
            // login-or-registration choice.
            case KeyEvent.KEYCODE_BACK:
                backToLoginOrRegistration();
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The service is not null-checked here; this request is only made when getService() was
        // non-null at the time.
        if (requestCode == REQUEST_READ_PHONE_STATE) {
            // an interrupted permission request delivers empty results
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getService().saveSIMSerial();
            }
            // Finishes after any real answer, whether granted or denied, but the SIM serial is
            // saved only when access was granted.
            if (grantResults.length > 0) {
                finish();
            }
        }
    }
}

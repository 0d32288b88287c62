/*
 * Main screen. The drawer's section items replace the fragment in the container, while its other
 * items and the dashboard shortcuts start separate activities. onCreate wires the drawer, may open
 * the tutorial and the update screen, and asks in one request for every listed permission not yet
 * granted. Contact picks come back through onActivityResult, which either starts adding a custom
 * message or passes the result on to a shown person list.
 */
package it.rawfish.virtualphone.activities;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import it.rawfish.virtualphone.FAQWebActivity;
import it.rawfish.virtualphone.R;
import it.rawfish.virtualphone.UpdateAppActivity;
import it.rawfish.virtualphone.adapters.MessageSectionsAdapter;
import it.rawfish.virtualphone.api.IAFYBackend;
import it.rawfish.virtualphone.fragments.MessageFragment;
import it.rawfish.virtualphone.fragments.NavigationDrawerFragment;
import it.rawfish.virtualphone.fragments.PersonsListFragment;
import it.rawfish.virtualphone.fragments.TransferFragment;
import it.rawfish.virtualphone.fragments.Updatable;
import it.rawfish.virtualphone.fragments.WelcomeFragment;
import it.rawfish.virtualphone.model.Contact;
import it.rawfish.virtualphone.model.UpdateHelper;
import it.rawfish.virtualphone.settings.AppSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Home: a navigation drawer over the dashboard, the sections shown in place and the other screens
 * started from the drawer and the dashboard's shortcuts. Update broadcasts go to the section shown.
 */
public class MainActivity extends IAFYServiceActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks,
        WelcomeFragment.WelcomeCallbacks, MessageSectionsAdapter.MessageSectionsCallbacks {

    /**
     * Request code of the contact pick started for a custom message; onActivityResult tells it
     * apart by this value, and the same result is also forwarded to a shown person list.
     */
    private static final int REQUEST_PICK_CONTACT = 41;
    private static final int REQUEST_PERMISSIONS = 43;

    /**
     * What the app needs at run time and nothing else asks for (the login asks for READ_PHONE_STATE):
     * dialling, ending rejected calls, the caller's number, contacts and recording greetings.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CALL_PHONE, Manifest.permission.ANSWER_PHONE_CALLS,
            Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO};

    private NavigationDrawerFragment mNavigationDrawerFragment;

    /**
     * Registered only between onStart and onStop, so sections get no updates while the screen is
     * hidden.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
            if (fragment instanceof Updatable) {
                ((Updatable) fragment).updateContent(intent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));

        // The tutorial starts until tutorialAlreadyShown is stored as true; a missing flag counts
        // as false.
        if (!AppSettings.instance(this).tutorialAlreadyShown.get(false)) {
            TutorialActivity.startActivity(this);
        }
        UpdateAppActivity.startIfNewer(this);

        // Only permissions not yet granted are asked for; when all five are granted no dialog
        // appears.
        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_PERMISSIONS);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Pairs with the unregister in onStop; unregistering a receiver that is not registered
        // throws, so the two calls must stay balanced.
        registerReceiver(mReceiver, UpdateHelper.sIntentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(mReceiver);
    }

    /**
     * Section items replace the container; the remaining items start an activity and leave the
     * shown section unchanged. An id matching no branch does nothing.
     */
    @Override
    public void onNavigationDrawerItemSelected(int itemId) {
        if (itemId == R.id.nav_home) {
            showSection(new WelcomeFragment());
        } else if (itemId == R.id.nav_whitelist) {
            showSection(PersonsListFragment.newInstanceForStatus(Contact.STATUS_WHITELIST));
        } else if (itemId == R.id.nav_blacklist) {
            showSection(PersonsListFragment.newInstanceForStatus(Contact.STATUS_BLACKLIST));
        } else if (itemId == R.id.nav_transfer) {
            showSection(new TransferFragment());
        } else if (itemId == R.id.nav_messages) {
            // The greetings and groups come down from the server each time the section shows.
            IAFYBackend.instance(this).getGroups();
            showSection(MessageFragment.newInstance());
        } else if (itemId == R.id.nav_notifications) {
            NotificationsActivity.startActivity(this);
        } else if (itemId == R.id.nav_profile) {
            ProfileActivity.startActivity(this);
        } else if (itemId == R.id.nav_buy) {
            BuyNewActivity.startActivity(this);
        } else if (itemId == R.id.nav_rewards) {
            RewardsActivity.startActivity(this);
        } else if (itemId == R.id.nav_tutorial) {
            TutorialActivity.startActivity(this);
        } else if (itemId == R.id.nav_faq) {
            FAQWebActivity.startActivity(this);
        } else if (itemId == R.id.nav_test_api) {
            TestApiActivity.startActivity(this);
        }
    }

    private void showSection(Fragment fragment) {
        // Each call brings a new fragment instance, so reselecting a section rebuilds it. A commit
        // after the state has been saved throws IllegalStateException.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    /**
     * Lets dashboard shortcuts act like drawer taps: the drawer highlights the item, then the same
     * handler switches the section.
     */
    private void selectDrawerItem(int itemId) {
        mNavigationDrawerFragment.makeSelected(itemId);
        onNavigationDrawerItemSelected(itemId);
    }

    @Override
    public void goToBuy() {
        // Starts the purchase screen directly, without the drawer highlight that selectDrawerItem
        // would add.
        BuyNewActivity.startActivity(this);
    }

    @Override
    public void goToWhitelist() {
        selectDrawerItem(R.id.nav_whitelist);
    }

    @Override
    public void goToBlacklist() {
        selectDrawerItem(R.id.nav_blacklist);
    }

    @Override
    public void goToTransfer() {
        selectDrawerItem(R.id.nav_transfer);
    }

    @Override
    public void goToMessage() {
        selectDrawerItem(R.id.nav_messages);
    }

    @Override
    public void addContactWithCustomMessage() {
        Contact.startPickActivityForResult(this, REQUEST_PICK_CONTACT);
    }

    @Override
    public void addGroupWithCustomMessage(String name) {
        // Asks the backend to create a group of the plain group type with the given name; nothing
        // changes on screen here.
        IAFYBackend.instance(this).groupCreate(IAFYBackend.GROUP_TYPE_GROUP, name, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick with this request code starts the custom-message task; cancelled
        // picks are ignored.
        if (requestCode == REQUEST_PICK_CONTACT && resultCode == Activity.RESULT_OK) {
            new AddCustomMessageForUserAsyncTask(this).execute(data);
        }
        // The whitelist and blacklist pick their contacts through this activity.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        // This runs for every result, so any request code the list uses must differ from 41, or
        // the custom-message task would also run.
        if (fragment instanceof PersonsListFragment) fragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void goToProfile() {
        ProfileActivity.startActivity(this);
    }
}

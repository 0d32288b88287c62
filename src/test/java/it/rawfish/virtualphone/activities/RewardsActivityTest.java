/*
 * Robolectric tests for the rewards screen, each run against a freshly registered and activated
 * number on the stub backend, whose server-side user record the tests read to check effects and
 * write to set up state. open() reaches the screen the way a user does, through the main
 * activity's drawer item, and returns only once both share texts are stored in settings, so every
 * test calls it before reading rows or shared text. The static helpers find a page fragment's item
 * list by fragment class, read a badge's percentage or a view's text, and unwrap a chooser to its
 * shared text. friendSignsUp calls the stub's HTTP endpoints directly to create a friend who signs
 * up with a given code.
 */
package it.rawfish.virtualphone.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.FacebookActivity;

import it.rawfish.virtualphone.Global;
import it.rawfish.virtualphone.R;
import it.rawfish.virtualphone.TestBackend;
import it.rawfish.virtualphone.settings.AppSettings;
import it.rawfish.virtualphone.views.BadgeIconView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RewardsActivityTest {
    /**
     * Set fresh by setUp before every test; mUser is the stub's live record for mNumber, so
     * assertions on it see what the app sent to the server.
     */
    private Context mContext;
    private String mNumber;
    private StubServer.User mUser;

    @Before
    public void setUp() throws Exception {
        mContext = TestBackend.setUp();
        mNumber = TestBackend.newNumber();
        TestBackend.registerAndActivate(mContext, mNumber);
        mUser = TestBackend.server().user(mNumber);
    }

    /** The screen as the drawer's Rewards item opens it, once the share texts have come. */
    private ActivityController<RewardsActivity> open() throws Exception {
        TestBackend.hostService(mContext);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.nav_rewards).performClick();
        // The click only records the intent on the main activity's shadow; the rewards activity is
        // built from that recorded intent so it gets the same extras the drawer sends.
        ActivityController<RewardsActivity> controller = Robolectric.buildActivity(RewardsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        AppSettings settings = AppSettings.instance(mContext);
        // get(null) returns null until a text is stored, so the wait ends only when both texts
        // have arrived.
        TestBackend.waitFor(() -> settings.v2_text_friend.get(null) != null && settings.v2_text_share.get(null) != null);
        return controller;
    }

    /**
     * Returns the group_items container of the first attached fragment of the given class, or null
     * when no such fragment is attached.
     */
    private static ViewGroup rows(RewardsActivity activity, Class<? extends Fragment> page) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(f)) {
                return f.getView().findViewById(R.id.group_items);
            }
        }
        return null;
    }

    /**
     * Badge percentage of row i; the tests use rows 1 to 5 for the five clickable rewards and rows
     * 6 and 8 for the Facebook and Twitter connections.
     */
    private static int icon(ViewGroup rows, int i) {
        return ((BadgeIconView) rows.getChildAt(i).findViewById(R.id.view_badge_icon)).getPercentage();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Fails unless the intent is a chooser, then returns the EXTRA_TEXT of the intent it wraps
     * under EXTRA_INTENT.
     */
    private static String sharedText(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    /** A friend signs up with the code on their own phone and calls in. */
    private static void friendSignsUp(String code) throws Exception {
        // A second number, separate from the one setUp registered.
        String friend = TestBackend.newNumber();
        String endPoint;
        try (InputStream in = new URL(Global.URL_GETENDPOINT + friend).openStream()) {
            // The endpoint lookup answers with JSON whose result.endPoint holds the base URL for
            // the friend's registration call.
            endPoint = new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONObject("result").getString("endPoint");
        }
        // The response body is not read; only the registration request with the friend code
        // matters.
        new URL(endPoint + "/registration/ns?registrationAuthKey=k&name=Luigi&email=luigi@example.com&friendCode=" + code).openStream().close();
        // activateNumber returning null counts as success; the friend activates with the IVR code
        // the stub generated for them.
        assertNull(TestBackend.server().activateNumber(friend, TestBackend.server().user(friend).ivrCode));
    }

    @Test
    public void pagesRestoredAfterARotationStillGetTheProfile() throws Exception {
        // recreate() rebuilds the activity as a rotation does, so the pages come back from saved
        // state; the wait checks that they still fill in all nine badge rows.
        ActivityController<RewardsActivity> controller = open().recreate();
        TestBackend.waitFor(() -> rows(controller.get(), RewardsActivity.BadgeFragment.class).getChildCount() == 9);
    }

    @Test
    public void openBadgesOpenTheirTargetReachTheServerAndShowEarnedOnReturn() throws Exception {
        ActivityController<RewardsActivity> controller = open();
        RewardsActivity activity = controller.get();
        // keys and targets are parallel: entry i belongs to badge row i + 1, and a null target
        // marks the share badge, which opens a chooser rather than a URL.
        String[] keys = {"LikeFB", "PlusoneGP", "FollowTW", "SharedOnSocial", "AppRated"};
        String[] targets = {"https://m.facebook.com/pages/ExampleApp/100000000000000", "https://plus.google.com/+ExampleApp",
                "https://twitter.com/ExampleApp", null, "market://details?id=it.rawfish.virtualphone"};
        ViewGroup badges = rows(activity, RewardsActivity.BadgeFragment.class);
        assertEquals(9, badges.getChildCount());
        for (int i = 0; i < keys.length; i++) {
            assertEquals(0, icon(badges, i + 1));
            badges.getChildAt(i + 1).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (targets[i] == null) {
                assertEquals("IAFY turns my missed calls into messages. Try it!", sharedText(started));
            } else {
                assertEquals(targets[i], started.getDataString());
            }
            String key = keys[i];
            // Waits for each reward report before the next click, so every key is checked against
            // its own badge.
            TestBackend.waitFor(() -> mUser.rewards.containsKey(key));
        }

        // Pausing and resuming stands in for returning from the opened target; the earned state
        // only shows after this refresh.
        controller.pause().resume();
        TestBackend.waitFor(() -> icon(rows(activity, RewardsActivity.BadgeFragment.class), 1) == 100);
        // Looked up again rather than reusing the earlier group, so the check reads the list as it
        // is after the refresh.
        badges = rows(activity, RewardsActivity.BadgeFragment.class);
        for (int i = 1; i <= keys.length; i++) {
            assertEquals(100, icon(badges, i));
            assertFalse(badges.getChildAt(i).hasOnClickListeners());
        }
        // The Twitter connection row stays at 0 since only the five clicked rewards were earned,
        // and those five add up to 35 days.
        assertEquals(0, icon(badges, 8));
        assertEquals("35 Premium days earned", ((TextView) activity.findViewById(R.id.text_premium_days)).getText().toString());
    }

    @Test
    public void connectingTwitterNeedsItsAppAndReachesSetSocialNetwork() throws Exception {
        RewardsActivity activity = open().get();
        ViewGroup badges = rows(activity, RewardsActivity.BadgeFragment.class);
        // Without the Twitter app installed the click only shows a toast.
        badges.getChildAt(8).performClick();
        assertEquals(activity.getString(R.string.toast_error_twitter_not_installed), ShadowToast.getTextOfLatestToast());

        TestBackend.install(IAFYSocialActivity.APP_TW);
        badges.getChildAt(8).performClick();
        // Once the app is installed, the same click links the account on the server and grants
        // ConnectedTW exactly once.
        TestBackend.waitFor(() -> mUser.socials.containsKey("tw"));
        assertEquals(1, (int) mUser.rewards.get("ConnectedTW"));

        // Facebook's SDK hands the login over to its own screen
        TestBackend.install(IAFYSocialActivity.APP_FB);
        badges.getChildAt(6).performClick();
        assertEquals(FacebookActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void inviteTabShowsTheCodeAndTheFriendsAndSharesTheCode() throws Exception {
        // The friend signs up before the screen opens, so the first profile fetch already counts
        // them.
        friendSignsUp(mUser.friendCode);
        RewardsActivity activity = open().get();
        ViewGroup prizes = rows(activity, RewardsActivity.InviteFragment.class);
        TestBackend.waitFor(() -> "x1".equals(text(prizes.getChildAt(0), R.id.text_prize_number)));
        assertEquals("x0", text(prizes.getChildAt(1), R.id.text_prize_number));
        // The prize list's parent is the invite page, which holds the code and the share button.
        View invite = (View) prizes.getParent();
        assertEquals(mUser.friendCode, text(invite, R.id.text_friend_code));
        invite.findViewById(R.id.button_share_friend_code).performClick();
        assertEquals("Sign up to IAFY with my friend code and get a premium day: " + mUser.friendCode,
                sharedText(shadowOf(activity).getNextStartedActivity()));
    }

    @Test
    public void rewardDaysAreRedeemedAndRefusedWithNone() throws Exception {
        ActivityController<RewardsActivity> controller = open();
        RewardsActivity activity = controller.get();
        // With no reward days the activate button opens no dialog at all.
        activity.findViewById(R.id.button_activate).performClick();
        assertNull(ShadowDialog.getLatestDialog());

        // A friend signing up with this user's code earns one day, shown after the pause and
        // resume refresh.
        friendSignsUp(mUser.friendCode);
        controller.pause().resume();
        TextView days = activity.findViewById(R.id.text_premium_days);
        TestBackend.waitFor(() -> days.getText().toString().equals("1 Premium days earned"));
        activity.findViewById(R.id.button_activate).performClick();
        // Redeeming brings the count back to 0, sets licence type 6 on the stub and leaves the
        // latest dialog closed.
        TestBackend.waitFor(() -> days.getText().toString().equals("0 Premium days earned"));
        assertEquals(activity.getString(R.string.toast_request_premium_days_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(6, mUser.licenceType);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}

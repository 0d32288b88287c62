/*
 * Shows the user's reward state in a two-page pager: a page of badges earned through profile or
 * social actions, and a page with the friend code and invite prize counts, plus a button that asks
 * the backend to turn collected reward days into premium days. The profile travels as a JSON
 * string stored in AppSettings; updateContent parses it, writes the day count, and hands it to
 * AwardsPagerAdapter.update, which passes it to every fragment created so far, and each fragment
 * rebuilds its rows. updateContent runs once in onCreate and again for each broadcast matching
 * UpdateHelper.sIntentFilter while the activity is started. onResume asks the backend for a fresh
 * profile, and the screen shows it only once updateContent reloads from settings. Fragments
 * created later receive the last profile through setProfile before their views exist.
 */
package it.rawfish.virtualphone.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import it.rawfish.virtualphone.PagerSlidingTabStrip;
import it.rawfish.virtualphone.R;
import it.rawfish.virtualphone.api.IAFYBackend;
import it.rawfish.virtualphone.api.RespUserProfile;
import it.rawfish.virtualphone.fragments.Updatable;
import it.rawfish.virtualphone.logging.Log;
import it.rawfish.virtualphone.model.UpdateHelper;
import it.rawfish.virtualphone.settings.AppSettings;
import it.rawfish.virtualphone.utils.PlaystoreUtils;
import it.rawfish.virtualphone.utils.ShareUtils;
import it.rawfish.virtualphone.views.BadgeIconView;

import java.util.ArrayList;

public class RewardsActivity extends IAFYSocialActivity implements View.OnClickListener, Updatable {

    public static final String TAG = RewardsActivity.class.getSimpleName();

    /**
     * Boolean intent extra; when true, onCreate opens the pager on the invite page. If the extra
     * is missing it counts as false.
     */
    public static final String EXTRA_GIVE = "extra_give";

    ViewPager mPager;
    PagerSlidingTabStrip mTabStrip;
    TextView mTextPremiumDays;
    View mButtonActivate;

    /**
     * Last parsed profile. It stays null until settings hold a profile response, and onClick
     * ignores the activate button while it is null.
     */
    RespUserProfile mProfile;

    AwardsPagerAdapter mAdapter;

    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, RewardsActivity.class));
    }

    /**
     * Same as the one-argument version, but sets EXTRA_GIVE so the screen can open on the invite
     * page.
     */
    public static void startActivity(Context context, boolean give) {
        Intent intent = new Intent(context, RewardsActivity.class);
        intent.putExtra(EXTRA_GIVE, give);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rewards);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mPager = (ViewPager) findViewById(R.id.pager);
        mTabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        mTextPremiumDays = (TextView) findViewById(R.id.text_premium_days);
        mButtonActivate = findViewById(R.id.button_activate);

        // The adapter is also registered as the page-change listener through the tab strip, so
        // selecting a page pushes the latest profile into that page's fragment again.
        mAdapter = new AwardsPagerAdapter(this, getSupportFragmentManager());
        mPager.setAdapter(mAdapter);
        mTabStrip.setViewPager(mPager);
        mTabStrip.setOnPageChangeListener(mAdapter);

        // open directly on the invite page when asked to
        Intent intent = getIntent();
        if (intent.getBooleanExtra(EXTRA_GIVE, false)) {
            mPager.setCurrentItem(AwardsPagerAdapter.POSITION_INVITE);
        }

        mButtonActivate.setOnClickListener(this);

        // A null intent forces a reload from stored settings whatever the broadcast flags, so the
        // cached profile is shown before any network reply.
        updateContent(null);
        // the share texts that ShareUtils reads from settings
        IAFYBackend.instance(this).getTextMessages();
    }

    @Override
    public void setSocialRegistrationCredentials(String regType, String nickName, String email, String socialId, String socialToken) {
        super.setSocialRegistrationCredentials(regType, nickName, email, socialId, socialToken);
        // After the superclass handles the credentials, the social account is linked to the
        // backend profile; neither callback acts on the result.
        IAFYBackend.instance(this).profileSetSocialNetwork(regType, socialId, socialToken, new IAFYBackend.OnSuccessFailure() {

            @Override
            public void onFailure(int error) {
            }

            @Override
            public void onSuccess() {
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop. Broadcasts sent while the activity is stopped are
        // not received here, and onResume then requests the profile again.
        registerReceiver(mReceiver, UpdateHelper.sIntentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(mReceiver);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateContent(intent);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The reply is not read here; the views change only when updateContent later reloads the
        // stored profile.
        IAFYBackend.instance(this).getUserProfile();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View v) {
        // Nothing happens, with no feedback, when the profile is missing or has zero reward days.
        // Otherwise a progress dialog stays up until one of the two callbacks dismisses it and
        // shows a toast.
        if (mButtonActivate == v) {
            if (null == mProfile) {
                return;
            }
            if (mProfile.totalRewardDays == 0) {
                return;
            }
            showProgressDialog(R.string.dialog_send_request);
            IAFYBackend.instance(this).activatesPremiumDays(new IAFYBackend.OnSuccessFailure() {
                @Override
                public void onFailure(int error) {
                    dismissProgressDialog();
                    Toast.makeText(RewardsActivity.this, R.string.progress_error_generic, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess() {
                    dismissProgressDialog();
                    Toast.makeText(RewardsActivity.this, R.string.toast_request_premium_days_ok, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void updateContent(Intent intent) {
        // A null intent (the first call, or a page selection) always reloads. A broadcast reloads
        // only when it carries the profile-info flag set to true, so other update broadcasts leave
        // the views as they are.
        if ((null == intent) || intent.getBooleanExtra("it.rawfish.virtualphone.iafy_updated_extra_profile_info", false)) {
            // Cleared first so that a missing stored string leaves mProfile null. The views keep
            // their old text, because they are written only for a non-null profile.
            mProfile = null;
            String respJson = AppSettings.instance(this).profileResp.get(null);
            if (respJson != null) {
                mProfile = IAFYBackend.instance(this).getGson().fromJson(respJson, RespUserProfile.class);
            }
            if (mProfile != null) {
                // The day count fills the placeholder of the string resource; with totalRewardDays
                // of 7, the formatted text gets 7.
                mTextPremiumDays.setText(String.format(getString(R.string.text_x_premium_days), mProfile.totalRewardDays));
                mAdapter.update(mProfile);
            }
        }
    }

    /**
     * Base for both pages. mProfile holds a profile handed over before the view exists and is read
     * in onCreateView; update rebuilds the view from a newer profile.
     */
    public static abstract class RewardsFragment extends Fragment {
        RespUserProfile mProfile;

        public RespUserProfile getProfile() {
            return mProfile;
        }

        public void setProfile(RespUserProfile profile) {
            mProfile = profile;
        }

        /**
         * Called by the adapter with each new profile and by the fragment itself from
         * onCreateView. In both implementations a null profile leaves the view unchanged.
         */
        abstract void update(RespUserProfile profile);
    }

    /**
     * Describes one row. badgeKey is looked up in profile.rewards, and description and prize are
     * string resource ids for the row's two text fields. percentageOrNumber is 0 in every entry
     * created here and is not read in this class.
     */
    public static class BadgeOrPrize {
        public String badgeKey;
        public int description;
        public int prize;
        public int percentageOrNumber;

        public BadgeOrPrize(String badgeKey, final int description, final int prize, final int percentageOrNumber) {
            this.badgeKey = badgeKey;
            this.description = description;
            this.prize = prize;
            this.percentageOrNumber = percentageOrNumber;
        }
    }

    public static class BadgeFragment extends RewardsFragment {

        /**
         * Static list shared by every instance and filled once when the class loads; its order is
         * the order of the rows on screen.
         */
        private static ArrayList<BadgeOrPrize> sBadges = new ArrayList<BadgeOrPrize>();

        static {
            sBadges.add(new BadgeOrPrize("ProfileCompletion", R.string.text_badge_complete_profile, R.string.text_badge_prize_plus_one_week, 0));
            sBadges.add(new BadgeOrPrize("LikeFB", R.string.text_badge_like_fb, R.string.text_badge_prize_plus_one_week, 0));
            sBadges.add(new BadgeOrPrize("PlusoneGP", R.string.text_badge_like_gp, R.string.text_badge_prize_plus_one_week, 0));
            sBadges.add(new BadgeOrPrize("FollowTW", R.string.text_badge_follow_tw, R.string.text_badge_prize_plus_one_week, 0));
            sBadges.add(new BadgeOrPrize("SharedOnSocial", R.string.text_badge_share_on_social, R.string.text_badge_prize_plus_one_week, 0));
            sBadges.add(new BadgeOrPrize("AppRated", R.string.text_badge_rate, R.string.text_badge_prize_plus_one_week, 0));
            sBadges.add(new BadgeOrPrize("ConnectedFB", R.string.text_badge_connect_fb, R.string.text_badge_prize_plus_one_week, 0));
            sBadges.add(new BadgeOrPrize("ConnectedGP", R.string.text_badge_connect_gp, R.string.text_badge_prize_plus_one_week, 0));
            sBadges.add(new BadgeOrPrize("ConnectedTW", R.string.text_badge_connect_tw, R.string.text_badge_prize_plus_one_week, 0));
        }

        ViewGroup mGroupBadges;

        public static BadgeFragment newInstance() {
            return new BadgeFragment();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_badges, container, false);
            ((TextView) view.findViewById(R.id.text_service_header_title)).setText(getResources().getString(R.string.label_badges_title));
            ((TextView) view.findViewById(R.id.text_service_header_subtitle)).setText(getResources().getString(R.string.label_badges_subtitle));
            mGroupBadges = (ViewGroup) view.findViewById(R.id.group_items);
            // Uses the profile given through setProfile. If that is still null, the list stays
            // empty until the adapter pushes a profile.
            update(getProfile());
            return view;
        }

        private void inflateBadges(ViewGroup container, RespUserProfile profile) {
            Log.d(TAG, "inflateBadges " + profile);
            // Cleared so that repeated updates replace the rows instead of adding duplicates.
            container.removeAllViews();
            for (BadgeOrPrize badge : sBadges) {
                inflateBadgeItem(container, badge, profile);
            }
        }

        private void inflateBadgeItem(ViewGroup container, BadgeOrPrize badge, RespUserProfile profile) {
            LayoutInflater inflater = LayoutInflater.from(container.getContext());
            View view = inflater.inflate(R.layout.layout_badge_item, container, false);
            ((TextView) view.findViewById(R.id.text_name)).setText(badge.description);
            ((TextView) view.findViewById(R.id.text_number)).setText(badge.prize);
            BadgeIconView badgeIconView = (BadgeIconView) view.findViewById(R.id.view_badge_icon);
            // The count comes from the rewards JSON object, and a missing key counts as 0. The
            // icon has only two states: any positive count shows 100, so a value of 3 gives 100
            // and 0 gives 0.
            int number = 0;
            if (profile.rewards.has(badge.badgeKey)) {
                number = profile.rewards.get(badge.badgeKey).getAsInt();
            }
            Log.d(TAG, "inflateBadgeItem " + number);
            badgeIconView.setPercentage((number > 0) ? 100 : 0);
            badgeIconView.setVisibility(View.VISIBLE);

            // One shared callback that does nothing, so the backend result of every flag call
            // below is ignored. The flag is sent at the moment of the tap, not after the action is
            // confirmed.
            final IAFYBackend.OnSuccessFailure nullWaitingResult = new IAFYBackend.OnSuccessFailure() {

                @Override
                public void onFailure(int errorCode) {
                }

                @Override
                public void onSuccess() {
                }
            };

            // Connect-account rows can start a login only when the host activity is an
            // IAFYSocialActivity; otherwise their taps do nothing.
            final IAFYSocialActivity socialActivity;
            if (getActivity() instanceof IAFYSocialActivity) {
                socialActivity = (IAFYSocialActivity) getActivity();
            } else {
                socialActivity = null;
            }

            // only badges not yet earned get an action
            if (number == 0) {
                // Only rows with a count of 0 reach this switch, so earned badges get no click
                // listener. A key without a case keeps its row but gets no listener.
                switch (badge.badgeKey) {
                    case "ProfileCompletion":
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ProfileActivity.startActivity(getActivity());
                            }
                        });
                        break;
                    // Opens a fixed web page in a browser and reports the action to the backend in
                    // the same tap; the next three cases work the same way with other pages and
                    // flags.
                    case "LikeFB":
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.facebook.com/pages/ExampleApp/100000000000000"));
                                startActivity(browserIntent);
                                IAFYBackend.instance(getActivity()).setLikeFB(nullWaitingResult);
                            }
                        });
                        break;
                    case "PlusoneGP":
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.google.com/+ExampleApp"));
                                startActivity(browserIntent);
                                IAFYBackend.instance(getActivity()).setPlusoneGP(nullWaitingResult);
                            }
                        });
                        break;
                    case "FollowTW":
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/ExampleApp"));
                                startActivity(browserIntent);
                                IAFYBackend.instance(getActivity()).setFollowTW(nullWaitingResult);
                            }
                        });
                        break;
                    // Starts the share flow with texts that ShareUtils reads from settings, loaded
                    // by getTextMessages in onCreate, and reports the share at once.
                    case "SharedOnSocial":
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ShareUtils.shareText(getActivity());
                                IAFYBackend.instance(getActivity()).setSharedOnSocial(nullWaitingResult);
                            }
                        });
                        break;
                    case "AppRated":
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Opens the store rating page and marks the app as rated at the
                                // same moment.
                                PlaystoreUtils.startRateActivity(getActivity());
                                IAFYBackend.instance(getActivity()).setAppRated(nullWaitingResult);
                            }
                        });
                        break;
                    case "ConnectedFB":
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (socialActivity != null) {
                                    socialActivity.doFacebookLogin();
                                }
                            }
                        });
                        break;
                    case "ConnectedGP":
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        });
                        break;
                    case "ConnectedTW":
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (socialActivity != null) {
                                    socialActivity.doTwitterLogin();
                                }
                            }
                        });
                        break;
                }
            }

            // Every row is added, with or without a listener, so the row count always matches
            // sBadges.
            container.addView(view);
        }

        @Override
        void update(RespUserProfile profile) {
            if (null != profile) {
                inflateBadges(mGroupBadges, profile);
            }
        }

    }

    public static class InviteFragment extends RewardsFragment {

        /**
         * Two invite prizes. Their counts come from profile.rewards under these keys, in the same
         * way as the badges.
         */
        private static ArrayList<BadgeOrPrize> sPrizes = new ArrayList<BadgeOrPrize>();

        static {
            sPrizes.add(new BadgeOrPrize("FriendRegistered", R.string.text_invite_registration_from_friend, R.string.text_invite_prize_one_day_for_friend, 0));
            sPrizes.add(new BadgeOrPrize("FriendPurchased", R.string.text_invite_purchase_from_friend, R.string.text_invite_one_week_for_friend, 0));
        }

        TextView mTextFriendCode;
        View mButtonShareFriendCode;
        ViewGroup mGroupPrizes;

        public static InviteFragment newInstance() {
            return new InviteFragment();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_invite, container, false);
            ((TextView) view.findViewById(R.id.text_service_header_title)).setText(getResources().getString(R.string.label_invite_title));
            ((TextView) view.findViewById(R.id.text_service_header_subtitle)).setText(getResources().getString(R.string.label_invite_subtitle));
            mGroupPrizes = (ViewGroup) view.findViewById(R.id.group_items);
            mTextFriendCode = (TextView) view.findViewById(R.id.text_friend_code);
            mButtonShareFriendCode = view.findViewById(R.id.button_share_friend_code);
            update(getProfile());
            return view;
        }

        private void inflatePrizes(ViewGroup container, RespUserProfile profile) {
            Log.d(TAG, "inflatePrizes " + profile);
            container.removeAllViews();
            for (BadgeOrPrize prize : sPrizes) {
                inflatePrizeItem(container, prize, profile);
            }
        }

        private void inflatePrizeItem(ViewGroup container, BadgeOrPrize prize, RespUserProfile profile) {
            LayoutInflater inflater = LayoutInflater.from(container.getContext());
            View view = inflater.inflate(R.layout.layout_badge_item, container, false);
            ((TextView) view.findViewById(R.id.text_name)).setText(prize.description);
            ((TextView) view.findViewById(R.id.text_number)).setText(prize.prize);
            // Unlike badge rows, prize rows show the raw count with an "x" in front, so 2 gives
            // "x2", and hide the detail image because they have no action.
            TextView numberView = (TextView) view.findViewById(R.id.text_prize_number);
            int number = 0;
            if (profile.rewards.has(prize.badgeKey)) {
                number = profile.rewards.get(prize.badgeKey).getAsInt();
            }
            Log.d(TAG, "inflatePrizeItem " + number);
            numberView.setText("x" + number);
            numberView.setVisibility(View.VISIBLE);
            view.findViewById(R.id.image_detail).setVisibility(View.GONE);
            container.addView(view);
        }

        @Override
        void update(final RespUserProfile profile) {
            if (null != profile) {
                // The listener is set again on each update, and the closure captures this profile,
                // so sharing always uses the newest friend code.
                mTextFriendCode.setText(profile.friendCode);
                mButtonShareFriendCode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ShareUtils.shareFriendCode(getActivity(), profile.friendCode);
                    }
                });
                inflatePrizes(mGroupPrizes, profile);
            }
        }
    }

    /**
     * Keeps its own references to the two page fragments so that profile updates and page
     * selections can reach them directly.
     */
    private static class AwardsPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

        public static final int POSITION_BADGES = 0;
        public static final int POSITION_INVITE = 1;

        private Context mContext;
        /**
         * Indexed by page position. An entry stays null until its page is created through getItem
         * or instantiateItem.
         */
        private RewardsFragment[] mFragments = new RewardsFragment[2];
        /**
         * Last profile received, handed to fragments created after the update.
         */
        private RespUserProfile mProfile;

        public AwardsPagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            mContext = context;
        }

        /**
         * Stores the profile first, so pages created later also get it, and then updates every
         * page that already exists.
         */
        public void update(RespUserProfile profile) {
            mProfile = profile;
            for (RewardsFragment fragment : mFragments) {
                if (fragment != null) {
                    fragment.update(profile);
                }
            }
        }

        @Override
        public Fragment getItem(int i) {
            // Reuses a cached fragment, so each position is built at most once for this adapter.
            if (mFragments[i] != null) {
                return mFragments[i];
            } else {
                RewardsFragment frag;
                // Any index other than 0 gets an InviteFragment; getCount keeps the index to 0 or
                // 1.
                if (i == POSITION_BADGES) {
                    frag = BadgeFragment.newInstance();
                } else {
                    frag = InviteFragment.newInstance();
                }
                mFragments[i] = frag;
                frag.setProfile(mProfile);
                return frag;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // after a rotation the pager reuses the restored fragment without calling getItem
            mFragments[position] = (RewardsFragment) super.instantiateItem(container, position);
            return mFragments[position];
        }

        @Override
        public int getCount() {
            // Fixed at 2 by the array length, one entry per page position.
            return mFragments.length;
        }

        @Override
        public void onPageScrolled(int i, float v, int i2) {
        }

        @Override
        public void onPageSelected(int i) {
            // Only pages already created are refreshed. mProfile may still be null, and update
            // then leaves the page as it is.
            RewardsFragment fragment = mFragments[i];
            if (fragment != null) {
                if (fragment instanceof Updatable) {
                    ((Updatable) fragment).updateContent(null);
                }
                fragment.update(mProfile);
            }
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Fixed titles for the two known positions; any other position gets an empty title.
            switch (position) {
                case POSITION_BADGES:
                    return "I tuoi badge";
                case POSITION_INVITE:
                    return "Invita amici";
            }
            return "";
        }
    }
}

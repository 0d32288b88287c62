/*
 * Hosts a four-tab pager of notification lists that share one search box, which drives text
 * filtering and a multi-select delete mode. Search box callbacks arrive on the activity, which
 * forwards them through the pager adapter to those created fragments that implement Searchable,
 * Selectable or Updatable. Selection state lives in the NotificationSelection singleton:
 * onDeleteStart sets its flag, and the back key, page switches and a confirmed delete all call
 * mSearchBoxView.cancelDelete. onCreate also empties the contact cache and calls
 * NotificationHelper.cancelNotifications after wiring the views.
 */
package it.rawfish.virtualphone.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import it.rawfish.virtualphone.PagerSlidingTabStrip;
import it.rawfish.virtualphone.R;
import it.rawfish.virtualphone.fragments.NotificationsListFragment;
import it.rawfish.virtualphone.fragments.PersonsNotificationsListFragment;
import it.rawfish.virtualphone.fragments.Searchable;
import it.rawfish.virtualphone.fragments.Selectable;
import it.rawfish.virtualphone.fragments.Updatable;
import it.rawfish.virtualphone.model.Notification;
import it.rawfish.virtualphone.utils.ContactCache;
import it.rawfish.virtualphone.utils.NotificationHelper;
import it.rawfish.virtualphone.utils.NotificationSelection;
import it.rawfish.virtualphone.views.SearchBoxView;

public class NotificationsActivity extends AppCompatActivity implements SearchBoxView.SearchBoxCallbacks {

    NotificationPagerAdapter mAdapter;

    ViewPager mPager;

    PagerSlidingTabStrip mTabStrip;

    SearchBoxView mSearchBoxView;

    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, NotificationsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        // Empties the shared contact cache each time the activity is created, including recreation
        // after a configuration change.
        ContactCache.instance().clear();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mPager = (ViewPager) findViewById(R.id.pager);

        mTabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);

        mSearchBoxView = (SearchBoxView) findViewById(R.id.search_box);

        mAdapter = new NotificationPagerAdapter(this, getSupportFragmentManager());

        mPager.setAdapter(mAdapter);
        mTabStrip.setViewPager(mPager);
        // The adapter is also the page-change listener, so switching tabs refreshes the newly
        // shown page and ends delete mode.
        mTabStrip.setOnPageChangeListener(mAdapter);

        mSearchBoxView.setCallbacks(this);

        NotificationHelper.cancelNotifications(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Selection state sits in a singleton reached through instance(), so delete mode is ended
        // here as the activity goes away.
        mSearchBoxView.cancelDelete();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the first back press, not auto-repeats, is intercepted, and only while selection is
        // enabled; returning true consumes it so the activity stays open and just leaves delete
        // mode.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && NotificationSelection.instance().selectionEnabled) {
            mSearchBoxView.cancelDelete();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public void startDelete() {
        mSearchBoxView.startDelete();
    }

    /**
     * Search Box Listeners
     */

    @Override
    public void onSearchChange(String searchValue) {
        mAdapter.notifySearch(searchValue);
    }

    @Override
    public void onSearchCancel() {
        // Cancelling the search sends an empty query to every searchable page.
        mAdapter.notifySearch("");
    }

    @Override
    public void onDeleteCancel() {

        // The selection is cleared before the refresh so that the redrawn pages see it already
        // empty.
        NotificationSelection.instance().clear();
        mAdapter.notifyUpdate();
    }

    @Override
    public void onDeleteConfirmation() {

        // With nothing selected, a toast is shown instead of the confirmation dialog.
        if (NotificationSelection.instance().notificationIds.size() > 0) {

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setPositiveButton(getString(R.string.label_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Deletes by the ids held in the selection singleton, then leaves delete mode;
                    // nothing happens until the user presses OK.
                    Notification.deleteFromRemoteIdsCollection(NotificationsActivity.this, NotificationSelection.instance().notificationIds);
                    mSearchBoxView.cancelDelete();
                }
            });

            alertDialog.setNegativeButton(getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
                // Empty handler: the button only dismisses the dialog.
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            // The selected count is the format argument, so with 3 ids selected the message is
            // built with 3.
            alertDialog.setMessage(String.format(getString(R.string.want_to_delete_notifications), NotificationSelection.instance().notificationIds.size()));
            alertDialog.create().show();

        } else {
            Toast.makeText(this, R.string.no_notification_selected, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDeleteStart() {
        // The flag is set before the refresh so that each page redraws already in selection mode.
        NotificationSelection.instance().selectionEnabled = true;
        mAdapter.notifyUpdate();
    }

    @Override
    public void onSelectAll() {
        // Select-all acts only on the page currently shown, unlike search and refresh, which reach
        // every created page.
        mAdapter.notifySelectAll();
    }

    /**
     * Keeps its own array of the fragments the pager shows, created or restored, so search,
     * select-all and refresh can reach them; slots stay null until the pager first asks for that
     * position.
     */
    private class NotificationPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

        /**
         * Positions index mFragments and choose each page's fragment type and title.
         */
        public static final int POSITION_UNREAD = 0;
        public static final int POSITION_ALL = 1;
        public static final int POSITION_USERS = 2;
        public static final int POSITION_USERS_BLACKLIST = 3;

        /**
         * Its length of 4 is also the page count returned by getCount.
         */
        private Fragment[] mFragments = new Fragment[4];

        private Context mContext;

        public NotificationPagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            this.mContext = context;
        }

        /**
         * Filters every created page, not just the visible one, so a tab swiped to later already
         * matches the query.
         */
        public void notifySearch(String searchValue) {

            for (Fragment fragment : mFragments) {
                if (fragment != null && fragment instanceof Searchable) {
                    ((Searchable) fragment).filterOnSearch(searchValue);
                }
            }
        }

        public void notifySelectAll() {

            // The current index can point at a slot that is still null if that page was never
            // created, in which case nothing happens.
            Fragment fragment = mFragments[mPager.getCurrentItem()];

            if (fragment != null && fragment instanceof Selectable) {
                ((Selectable) fragment).selectAll();
            }
        }

        /**
         * Refreshes each created Updatable page with a null argument.
         */
        public void notifyUpdate() {
            for (Fragment fragment : mFragments) {
                if (fragment != null && fragment instanceof Updatable) {
                    ((Updatable) fragment).updateContent(null);
                }
            }
        }

        @Override
        public Fragment getItem(int position) {

            // Returns the cached fragment, so repeated calls for one position never build a second
            // instance.
            if (mFragments[position] != null)
                return mFragments[position];

            Fragment object;
            switch (position) {

                case POSITION_USERS:
                case POSITION_USERS_BLACKLIST:

                    // Both people tabs share one fragment type; the flag is true only for the
                    // blocked list.
                    object = PersonsNotificationsListFragment.newInstance(position == POSITION_USERS_BLACKLIST);

                    break;
                case POSITION_UNREAD:
                case POSITION_ALL:
                default:

                    // Position 0 gives newInstance(true) for unread and position 1 gives
                    // newInstance(false); indexes above 3 already fail on the array access, so
                    // default is only reached for 0 and 1.
                    object = NotificationsListFragment.newInstance(position == POSITION_UNREAD);

                    break;
            }

            mFragments[position] = object;

            return object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Also called for the fragments a recreated activity restores, which skip getItem.
            mFragments[position] = (Fragment) super.instantiateItem(container, position);
            return mFragments[position];
        }

        @Override
        public int getCount() {
            return mFragments.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case POSITION_UNREAD:
                    return mContext.getString(R.string.title_section_notifications_unread);
                case POSITION_ALL:
                    return mContext.getString(R.string.title_section_notifications_all);
                case POSITION_USERS:
                    return mContext.getString(R.string.title_section_notifications_users);
                case POSITION_USERS_BLACKLIST:
                    return mContext.getString(R.string.title_section_notifications_users_blocked);
            }

            // Positions outside 0 to 3 get an empty title.
            return "";
        }

        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageSelected(int i) {

            // Refreshes the page just selected if it was created, then ends delete mode on every
            // page switch.
            Fragment fragment = mFragments[i];
            if (fragment != null && fragment instanceof Updatable) {
                ((Updatable) fragment).updateContent(null);
            }

            mSearchBoxView.cancelDelete();
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    }
}

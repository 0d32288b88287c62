/*
 * Shows people with their notification counts in an expandable list, either the blocked set or the
 * non-blocked set, as fixed by the newInstance argument. updateContent turns that flag into a
 * loader id, and onCreateLoader turns the id back into the query's blocked flag, together with the
 * search text held in mFilter. Search and select-all update the adapter and reload the list.
 * Tapping a child opens its notification detail. Deleting asks for confirmation, collapses the
 * row, then deletes and reloads.
 */
package it.rawfish.virtualphone.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import it.rawfish.virtualphone.R;
import it.rawfish.virtualphone.activities.NotificationDetailActivity;
import it.rawfish.virtualphone.adapters.UserNotificationsExpandableCursorAdapter;
import it.rawfish.virtualphone.model.Notification;
import it.rawfish.virtualphone.views.ViewAnimatorCollapseHelper;

public class PersonsNotificationsListFragment extends Fragment
        implements Updatable, Searchable, Selectable, LoaderManager.LoaderCallbacks<Cursor>, UserNotificationsExpandableCursorAdapter.NotificationCallbacks {

    /**
     * Read with a default of false, so arguments without this key show the non-blocked list.
     */
    private static final String ARG_BLOCKED_NOTIFICATIONS = "arg_blocked_notifications";

    private View mViewEmpty;

    private ExpandableListView mExpandableListView;

    private UserNotificationsExpandableCursorAdapter mUsersAdapter;

    /**
     * Each mode has its own loader id. One instance only ever starts the id that matches its
     * argument.
     */
    private static final int LOADER_NON_BLOCKED = 0;
    private static final int LOADER_BLOCKED = 1;

    /**
     * onCreateLoader reads this field, so it must be set before the loader is restarted.
     */
    private String mFilter = "";

    public static PersonsNotificationsListFragment newInstance(boolean blockedNotifications) {
        PersonsNotificationsListFragment fragment = new PersonsNotificationsListFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_BLOCKED_NOTIFICATIONS, blockedNotifications);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onPostpone(long id) {

    }

    @Override
    public void onDelete(final View view, final long id) {

        // The notification is removed only after OK is pressed and the collapse animation ends.
        // Cancel closes the dialog and changes nothing.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(getString(R.string.label_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ViewAnimatorCollapseHelper.collapseView(view, new UserNotificationCollapseListener(getActivity(), id));
            }
        });
        builder.setNegativeButton(getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {}
        });
        builder.setMessage(getString(R.string.label_do_you_want_delete_notification));
        builder.create().show();
    }

    @Override
    public void filterOnSearch(String text) {
        // Stored first because the restart below builds the new query from mFilter. The adapter
        // gets the same text.
        mFilter = text;
        mUsersAdapter.setFilter(text);
        updateContent(null);
    }

    @Override
    public void selectAll() {
        // Reloads after selecting, so the rows are bound again with the adapter's new selection.
        mUsersAdapter.selectAll();
        updateContent(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_notification_grouped_list, container, false);
        mViewEmpty = view.findViewById(R.id.empty);
        mExpandableListView = (ExpandableListView) view.findViewById(R.id.expandable);
        // Removes the default expand arrow and the dividers from the list.
        mExpandableListView.setGroupIndicator(null);
        mExpandableListView.setBackgroundResource(R.color.concrete_1);
        mExpandableListView.setDivider(null);

        boolean blockedNotifications = getArguments().getBoolean(ARG_BLOCKED_NOTIFICATIONS, false);
        // Starts without a cursor. The loader supplies one in onLoadFinished.
        mUsersAdapter = new UserNotificationsExpandableCursorAdapter(getActivity(), null, PersonsNotificationsListFragment.this);
        mUsersAdapter.setBlocked(blockedNotifications);

        mExpandableListView.setAdapter(mUsersAdapter);
        mExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupId, int childId, long id) {
                // The child id from the adapter is passed as the notification id. Returning true
                // marks the click as handled.
                NotificationDetailActivity.startActivity(getActivity(), id);
                return true;
            }
        });
        return view;
    }

    @Override public void onStart() {
        super.onStart();
        updateContent(null);
    }

    @Override public void updateContent(Intent syncData) {
        // Skipped while detached, since the loader manager and context come from the activity.
        if (getActivity() == null) return;

        boolean blockedNotifications = getArguments().getBoolean(ARG_BLOCKED_NOTIFICATIONS, false);

        if (!blockedNotifications) {
            getLoaderManager().restartLoader(LOADER_NON_BLOCKED, null, this);
        }

        else {
            getLoaderManager().restartLoader(LOADER_BLOCKED, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Id 1 queries blocked people and id 0 non-blocked people, both filtered by mFilter. Any
        // other id gets no loader.
        switch (id) {

            case LOADER_BLOCKED:
                return Notification.cursorLoaderBlockedPersonWithNotificationCount(getActivity(), mFilter, true);

            case LOADER_NON_BLOCKED:
                return Notification.cursorLoaderBlockedPersonWithNotificationCount(getActivity(), mFilter, false);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The empty view shows only when the query returns no rows, for example a filter that
        // matches nobody.
        mViewEmpty.setVisibility(data.getCount() == 0 ? View.VISIBLE : View.GONE);
        mUsersAdapter.changeCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mUsersAdapter.changeCursor(null);
    }

    public interface PersonListCallbacks {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * An inner class, not static, so onCollapsed can reload this fragment's list after the delete.
     */
    private class UserNotificationCollapseListener implements ViewAnimatorCollapseHelper.CollapseListener {

        private long mId;
        private Context mContext;

        private UserNotificationCollapseListener(Context context, long id) {
            mId = id;
            mContext = context;
        }

        @Override public void onCollapsed() {

            // Runs after the row has finished collapsing. It then restarts the loader so the list
            // drops the deleted entry.
            Notification.deleteAndUpdate(mContext, mId);
            updateContent(null);
        }
    }
}

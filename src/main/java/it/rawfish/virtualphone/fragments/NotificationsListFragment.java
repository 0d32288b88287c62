/*
 * Lists notifications from a cursor loader in a swipe-to-dismiss RecyclerView, showing either all
 * of them or only unread ones as chosen by the argument from newInstance. Every reload goes
 * through restartLoader, which builds a new loader from the current unread flag and text filter.
 * onLoadFinished then hands the cursor to NotificationsAdapter and toggles the empty view. Swipes
 * mark rows read or delete them, taps open a notification, and long presses ask a hosting
 * NotificationsActivity to enter delete mode. Search text is stored and triggers a reload, while
 * select-all is passed on to the adapter.
 */
package it.rawfish.virtualphone.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.rawfish.virtualphone.R;
import it.rawfish.virtualphone.activities.NotificationsActivity;
import it.rawfish.virtualphone.adapters.NotificationsAdapter;
import it.rawfish.virtualphone.model.Notification;
import it.rawfish.virtualphone.swipedismiss.SwipeDismissRecyclerViewTouchListener;
import it.rawfish.virtualphone.views.SwipeDismissRecyclerView;

public class NotificationsListFragment extends Fragment implements Updatable, Searchable, Selectable, LoaderManager.LoaderCallbacks<Cursor>, NotificationsAdapter.NotificationCallbacks {

    private static final String ARG_ONLY_NOT_READ = "arg_only_not_read";

    SwipeDismissRecyclerView mRecyclerView;
    View mViewEmpty;
    NotificationsAdapter mNotificationsAdapter;

    private boolean mOnlyNotRead;
    /**
     * Holds the latest text from filterOnSearch; each value reaches the query only on the next
     * loader restart.
     */
    private String mTextFilter = "";

    public static NotificationsListFragment newInstance(boolean onlyNotRead) {
        NotificationsListFragment notificationsListFragment = new NotificationsListFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_ONLY_NOT_READ, onlyNotRead);
        notificationsListFragment.setArguments(args);
        return notificationsListFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments mOnlyNotRead stays false, so all notifications are listed and swipe
        // dismissal is off.
        if (getArguments() != null) {
            mOnlyNotRead = getArguments().getBoolean(ARG_ONLY_NOT_READ);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification_list, container, false);

        mViewEmpty = view.findViewById(R.id.empty);
        mRecyclerView = (SwipeDismissRecyclerView) view.findViewById(R.id.recycler);

        mNotificationsAdapter = new NotificationsAdapter(getActivity(), this, mOnlyNotRead);
        mRecyclerView.setAdapter(mNotificationsAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setBackgroundResource(R.color.concrete_1);
        mRecyclerView.setDismissCallbacks(new SwipeDismissRecyclerViewTouchListener.DismissCallbacks() {
            @Override
            public boolean canDismiss(int position) {
                // Swipe dismissal depends only on the list mode, never on the row: every row can
                // be dismissed in the unread-only list, none in the full list.
                return mOnlyNotRead;
            }

            @Override
            public void onDismiss(RecyclerView recyclerView, int[] reverseSortedPositions, boolean toLeft) {
                // Handles each dismissed position in the order given: a left swipe marks it read,
                // a right swipe deletes it.
                for (int position : reverseSortedPositions) {
                    if (toLeft) {
                        mNotificationsAdapter.markAsRead(position);
                    } else {
                        mNotificationsAdapter.delete(position);
                    }
                }
                // One full refresh after the loop redraws the rows; the adapter is not told which
                // rows changed.
                mNotificationsAdapter.notifyDataSetChanged();
            }

            @Override
            public void onClick(int position) {
                mNotificationsAdapter.open(position);
            }

            @Override
            public void onLongClick(int position) {
                startDelete();
            }

        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads each time the fragment starts, so the list picks up changes made while it was
        // stopped.
        updateContent(null);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Called through restartLoader with id 0; the query uses the unread flag and filter as
        // they are at that moment.
        return Notification.cursorLoaderAllFilter(getActivity(), mOnlyNotRead, mTextFilter);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null cursor leaves the empty view unchanged, but the adapter still receives it.
        if (data != null) mViewEmpty.setVisibility(data.getCount() == 0 ? View.VISIBLE : View.GONE);
        mNotificationsAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clears the adapter's cursor when the loader's data is being released.
        mNotificationsAdapter.swapCursor(null);
    }

    @Override
    public void updateContent(Intent intent) {
        // Does nothing while detached; otherwise the old loader is replaced and the query runs
        // again with the current filter.
        if (getActivity() != null) {
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override
    public void onDelete(final View v, final int position) {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setPositiveButton(getString(R.string.label_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only confirming with OK dismisses the row; Cancel leaves it in place.
                mRecyclerView.performDismiss(v, position);
            }
        });
        b.setNegativeButton(getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        b.setMessage(getString(R.string.label_do_you_want_delete_notification));
        b.create().show();
    }

    @Override
    public void onPostpone(View view, int position) {

    }

    @Override
    public void onClick(int position) {
        // Same action as a tap reported by the swipe view's own callbacks.
        mNotificationsAdapter.open(position);
    }

    @Override
    public void onLongClick(int position) {
        startDelete();
    }

    private void startDelete() {
        // Under any host other than NotificationsActivity the long press does nothing.
        if (getActivity() instanceof NotificationsActivity) ((NotificationsActivity) getActivity()).startDelete();
    }

    @Override
    public void filterOnSearch(String textFilter) {
        // Stores the filter and reloads straight away, so every search change starts a new query.
        mTextFilter = textFilter;
        updateContent(null);
    }

    @Override
    public void selectAll() {
        mNotificationsAdapter.selectAll();
    }
}

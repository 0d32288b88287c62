/*
 * Shows the home screen: a swipe-dismiss list of notifications with a header holding the profile
 * name, number and shortcut buttons. Rows come from cursor loader 0, which updateContent restarts;
 * onLoadFinished hands the cursor to the adapter. Swiping right marks an item read, and swiping
 * left or confirming the delete dialog deletes it, both through the dismiss callbacks set in
 * onCreateView. onAttach runs before onCreateView, so the adapter receives the host as
 * WelcomeCallbacks when it implements them; otherwise the header buttons do nothing.
 */
package it.rawfish.virtualphone.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.rawfish.virtualphone.R;
import it.rawfish.virtualphone.adapters.NotificationsAdapter;
import it.rawfish.virtualphone.model.Notification;
import it.rawfish.virtualphone.settings.AppSettings;
import it.rawfish.virtualphone.swipedismiss.SwipeDismissRecyclerViewTouchListener;
import it.rawfish.virtualphone.utils.ContactCache;
import it.rawfish.virtualphone.views.SwipeDismissRecyclerView;

import java.lang.ref.WeakReference;

public class WelcomeFragment extends Fragment implements View.OnClickListener, Updatable, LoaderManager.LoaderCallbacks<Cursor>, NotificationsAdapter.NotificationCallbacks {
    private SwipeDismissRecyclerView mRecyclerView;
    private NotificationsAdapterWithHeader mNotificationsAdapter;
    private NotificationScrollListener mScrollListener;
    /**
     * Host activity if it implements WelcomeCallbacks. onDetach clears this field, but the adapter
     * and the header holder keep the value they were given when they were created.
     */
    private WelcomeCallbacks mCallbacks;

    public WelcomeFragment() { }

    @Override public void onClick(int position) {
        // The position is passed on unchanged, unlike the dismiss callback's onClick below, which
        // subtracts one for the header.
        mNotificationsAdapter.open(position);
    }

    @Override public void onLongClick(int position) { }

    @Override public void onDelete(final View view, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The position argument is not used: the view's current adapter position is looked up only
        // when OK is pressed.
        builder.setPositiveButton(getString(R.string.label_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dismiss only runs after the user confirms. Cancelling leaves the item
                // untouched. onDismiss takes list positions (header included), as swipes hand them.
                mRecyclerView.performDismiss(view, mRecyclerView.getChildAdapterPosition(view));
            }
        });
        builder.setNegativeButton(getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { }
        });
        builder.setMessage(getString(R.string.label_do_you_want_delete_notification));
        builder.create().show();
    }

    @Override
    public void onPostpone(View view, int position) {
    }

    public static WelcomeFragment newInstance() {
        return new WelcomeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_welcome, container, false);

        // contact cache eventually changed
        ContactCache.instance().clear();

        mRecyclerView = (SwipeDismissRecyclerView)v.findViewById(R.id.recycler);
        mRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // One listener instance goes both to the adapter, which points it at the header view on
        // each bind, and to the RecyclerView itself.
        mScrollListener = new NotificationScrollListener();
        mNotificationsAdapter = new NotificationsAdapterWithHeader(getActivity(), mCallbacks, this, mScrollListener);
        mRecyclerView.setAdapter(mNotificationsAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setDismissCallbacks(new SwipeDismissRecyclerViewTouchListener.DismissCallbacks() {
            @Override
            public void onDismiss(RecyclerView view, int[] reverseSortedPositions, boolean wasSwipeToRight) {
                // Each list position is converted to an item index with getRealItemPosition before
                // it is marked read or deleted; the whole list is refreshed once after the loop,
                // not once per item.
                for (int position : reverseSortedPositions) {
                    if (wasSwipeToRight) { // mark as read
                        // Both convert from a list position that includes the header.
                        mNotificationsAdapter.markAsRead(mNotificationsAdapter.getRealItemPosition(position));
                    }
                    else { // swipe to left deletes the notification
                        mNotificationsAdapter.delete(mNotificationsAdapter.getRealItemPosition(position));
                    }
                }

                mNotificationsAdapter.notifyDataSetChanged();
            }

            @Override
            public boolean canDismiss(int position) {
                // The header sits at list position 0, so only notification rows can be swiped
                // away.
                return (position > 0); // do not dismiss the header
            }

            @Override
            public void onClick(int position) {
                // List positions include the header, so, for example, tapping list position 3
                // opens item 2.
                mNotificationsAdapter.open(position - 1);
            }

            @Override
            public void onLongClick(int position) {

            }
        });
        mRecyclerView.setOnScrollListener(mScrollListener);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Every start refreshes the list and restarts loader 0, so the list reloads each time the
        // screen is shown.
        updateContent(null);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Both loader arguments are ignored; the loader always comes from
        // Notification.cursorLoaderAll.
        return Notification.cursorLoaderAll(getActivity(), true);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        mNotificationsAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Passing null makes the adapter drop the cursor the loader is about to release.
        mNotificationsAdapter.swapCursor(null);
    }

    @Override
    public void updateContent(Intent intent) {
        // Refreshing first rebinds the header, which queries the notification count again, before
        // the new cursor arrives.
        mNotificationsAdapter.notifyDataSetChanged();

        // Without an attached activity only the refresh runs; restartLoader with the same id
        // replaces any load already in progress.
        if (getActivity() != null) {
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override
    public void onClick(View v) {
        if (mCallbacks == null) return;
    }

    /**
     * Wraps the notification rows with a header from layout_welcome_header and a footer holder
     * that binds nothing; the header bind is where the count, profile data and scroll target are
     * set.
     */
    private static class NotificationsAdapterWithHeader extends NotificationsAdapter {
        private WelcomeCallbacks mCallbacks;
        private NotificationScrollListener mScrollListener;
        private Context mContext;

        public NotificationsAdapterWithHeader(Context context, WelcomeCallbacks callbacks, NotificationCallbacks notificationCallbacks, NotificationScrollListener scrollListener) {
            super(context, notificationCallbacks, true, true);
            mContext = context;
            mCallbacks = callbacks;
            mScrollListener = scrollListener;
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            View v = LayoutInflater.from(getContext()).inflate(R.layout.layout_welcome_header, parent, false);
            return new WelcomeHeaderHolder(v, mCallbacks);
        }

        @Override
        public RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent) {
            View v = LayoutInflater.from(getContext())
                    .inflate(R.layout.layout_footer_empty_space_hack_super, parent, false);
            return new FooterViewHolder(v);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder) {
            // Queried again on every header bind, so the empty-list message follows each
            // notifyDataSetChanged.
            long notificationCount = Notification.queryNotificationsNum(getContext(), true);

            // WelcomeHeaderHolder stuff
            WelcomeHeaderHolder realViewHolder = (WelcomeHeaderHolder)viewHolder;
            // The listener keeps only a weak reference, so pointing it at the view on each bind
            // follows the current header without holding on to a recycled one.
            mScrollListener.setViewToMove(realViewHolder.view);
            if (notificationCount < 1) mScrollListener.resetView();

            // With no stored profile name the unknown-contact string is used, and the same name is
            // put into the empty-list message through String.format.
            String name = AppSettings.instance(getContext()).profileName.get(getContext().getString(R.string.unknown_contact));

            realViewHolder.textNoNotifications.setVisibility(notificationCount == 0 ? View.VISIBLE : View.GONE);
            realViewHolder.textNoNotifications.setText(String.format(mContext.getString(R.string.text_no_notifications), name));

            // set the name
            realViewHolder.textName.setText(name);

            // Shows the literal "no-number" when no profile number is stored.
            String number = AppSettings.instance(getContext()).profileNumber.get("no-number");
            realViewHolder.textNumber.setText(number);

            // always visible
            realViewHolder.buttonBuy.setVisibility(View.VISIBLE);
        }

        /**
         * Wires six views to one onClick that checks which view was clicked and calls the matching
         * WelcomeCallbacks method.
         */
        public static class WelcomeHeaderHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public View view;
            public View viewProfile;
            public TextView textNoNotifications;
            public View buttonMessage;
            public View buttonWhitelist;
            public View buttonBlacklist;
            public View buttonTransfer;
            public View buttonBuy;
            public TextView textName;
            public TextView textNumber;
            public WelcomeCallbacks callbacks;

            public WelcomeHeaderHolder(View v, WelcomeCallbacks cb) {
                super(v);
                view = v;
                callbacks = cb;
                buttonMessage = view.findViewById(R.id.button_service_message);
                buttonBlacklist = view.findViewById(R.id.button_service_blacklist);
                buttonWhitelist = view.findViewById(R.id.button_service_whitelist);
                buttonTransfer = view.findViewById(R.id.button_service_transfer);
                buttonBuy = view.findViewById(R.id.button_buy);
                textNoNotifications = (TextView)view.findViewById(R.id.text_no_notifications);
                textName = (TextView)view.findViewById(R.id.text_name);
                textNumber = (TextView)view.findViewById(R.id.text_number);
                viewProfile = view.findViewById(R.id.view_profile_image);

                buttonMessage.setOnClickListener(this);
                buttonWhitelist.setOnClickListener(this);
                buttonBlacklist.setOnClickListener(this);
                buttonTransfer.setOnClickListener(this);
                buttonBuy.setOnClickListener(this);
                viewProfile.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // Null when the host did not implement WelcomeCallbacks, in which case every
                // header click is ignored.
                if (callbacks == null) return;

                if (v == buttonMessage) callbacks.goToMessage();
                else if(v == buttonTransfer) callbacks.goToTransfer();
                else if(v == buttonBlacklist) callbacks.goToBlacklist();
                else if(v == buttonWhitelist) callbacks.goToWhitelist();
                else if(v == buttonBuy) callbacks.goToBuy();
                else if(v == viewProfile) callbacks.goToProfile();
            }
        }

        public static class FooterViewHolder extends RecyclerView.ViewHolder {
            public FooterViewHolder(View v) {
                super(v);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host that does not implement WelcomeCallbacks leaves mCallbacks null, and the adapter
        // created afterwards receives null.
        if (activity instanceof WelcomeCallbacks) {
            mCallbacks = (WelcomeCallbacks)activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only this field is cleared; header holders built earlier still hold their own reference.
        mCallbacks = null;
    }

    /**
     * Navigation targets for the header, one method for each clickable header view.
     */
    public interface WelcomeCallbacks {
        // set new view
        void goToBuy();
        void goToWhitelist();
        void goToBlacklist();
        void goToTransfer();
        void goToMessage();
        void goToProfile();
    }

    /**
     * Holds the header view handed over by the adapter's header bind.
     */
    private class NotificationScrollListener extends RecyclerView.OnScrollListener {
        private WeakReference<View> mWeakView;
        private int mScrollY;
        private float mAlpha;

        public NotificationScrollListener() { }

        public void setViewToMove(View target) {
            // A WeakReference, so this listener never keeps a detached header view alive.
            mWeakView = new WeakReference<View>(target);
        }

        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

        }

        private void updateView() {
        }

        public void resetView() {
        }
    }
}

/*
 * Shows notifications grouped by caller in an expandable list. The group cursor holds one row per
 * caller with a count, and getChildrenCursor queries that caller's notifications using the current
 * filter, the blocked flag and the row's private flag. The column arrays map cursor columns onto
 * layout views, and setViewValue takes over binding for names, avatars, dates, postpone icons,
 * anonymous markers and checkboxes. Selection lives in the shared NotificationSelection singleton:
 * group checkboxes, child checkboxes and selectAll all change its caller-number and
 * notification-id collections. Replace the group cursor through changeCursor so the cached column
 * indexes follow it.
 */
package it.rawfish.virtualphone.adapters;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import it.rawfish.virtualphone.R;
import it.rawfish.virtualphone.activities.NotificationPostponeActivity;
import it.rawfish.virtualphone.model.Contact;
import it.rawfish.virtualphone.model.Notification;
import it.rawfish.virtualphone.utils.NotificationSelection;

public class UserNotificationsExpandableCursorAdapter extends SimpleCursorTreeAdapter implements ChangeCursor, SimpleCursorTreeAdapter.ViewBinder {

    /**
     * Alpha given to a group's data view while the group is expanded; collapsed groups use 1.
     */
    public static final float EXPANDED_ALPHA = .3f;

    /**
     * Group row sources, matched by position to the group view ids in the constructor. The caller
     * number feeds the name, number and avatar views. setViewValue reformats the name and avatar,
     * while text_number gets the raw text.
     */
    private static final String[] GROUP_COLUMNS = new String[]{
            "notification_caller_number",
            "notification_caller_number",
            "count_for_user",
            "notification_caller_number",
            "notification_is_private"
    };

    /**
     * Child row sources, matched by position to the child view ids. For example,
     * notification_is_revealed drives the postpone button icon and notification_remote_id drives
     * the checkbox.
     */
    private static final String[] CHILD_COLUMNS = new String[]{
            "notification_caller_number",
            "notification_message",
            "notification_datetime",
            "notification_caller_number",
            "notification_is_revealed",
            "notification_is_private",
            "notification_remote_id"
        };

    private final Context mContext;
    private final NotificationCallbacks mCallbacks;
    /**
     * Current group cursor, kept for selectAll and set only through updateColumns.
     */
    private Cursor mCursor;
    /**
     * Indexes into the group cursor, refreshed by updateColumns and -1 while there is no cursor.
     */
    private int mColumnNotifications;
    private int mColumnNumber;
    private int mColumnIsPrivate;
    /**
     * Message filter passed to every children query and selection lookup; starts empty.
     */
    private String mFilter = "";
    /**
     * Passed as the blocked flag to every children query and selection lookup.
     */
    private boolean mBlocked;

    /**
     * Receives delete requests from child rows; when the adapter is given null, delete clicks do
     * nothing.
     */
    public interface NotificationCallbacks {
        void onPostpone(long notificationId);
        void onDelete(View view, long notificationId);
    }

    /**
     * @param context    Context to use to create views.
     * @param cursor     Query containing the users with their notification count
     */
    public UserNotificationsExpandableCursorAdapter(Context context, Cursor cursor, NotificationCallbacks callbacks) {
        super(context, cursor,
                R.layout.layout_person_item,
                GROUP_COLUMNS,
                new int[]{
                    R.id.text_name,
                    R.id.text_number,
                    R.id.text_notifications,
                    R.id.image_profile,
                    R.id.image_anonymous
                },
                R.layout.layout_notification_item,
                CHILD_COLUMNS,
                new int[]{
                        R.id.text_name,
                        R.id.text_message,
                        R.id.text_datetime,
                        R.id.image_profile,
                        R.id.button_postpone,
                        R.id.image_anonymous,
                        R.id.checkbox
                });
        mContext = context;
        mCallbacks = callbacks;
        // The adapter is its own binder, so setViewValue sees every mapped view first and the
        // default binding applies only where it returns false.
        setViewBinder(this);
        // Caches the group column indexes that getChildrenCursor and bindGroupView read.
        updateColumns(cursor);
    }

    /**
     * Redraws the list so children are fetched again with the new filter.
     */
    public void setFilter(String filter) {
        mFilter = filter;
        notifyDataSetChanged();
    }

    /**
     * Only stored; the next children query or selection lookup picks it up.
     */
    public void setBlocked(boolean blocked) {
        mBlocked = blocked;
    }

    /**
     * The tree adapter calls this with groupCursor positioned on the group, so the caller number
     * and private flag come from that row. A private value above 0 counts as true.
     */
    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {
        return Notification.cursorNotificationsForUser(mContext, groupCursor.getString(mColumnNumber), mFilter, mBlocked,
                groupCursor.getInt(mColumnIsPrivate) > 0);
    }

    @Override
    protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
        super.bindGroupView(view, context, cursor, isExpanded);
        final String number = cursor.getString(mColumnNumber);
        final boolean anonymous = cursor.getInt(mColumnIsPrivate) > 0;
        // Handle checkbox
        CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox);
        checkbox.setVisibility(!NotificationSelection.instance().selectionEnabled ? View.GONE : View.VISIBLE);
        // The listener is cleared before setChecked so that restoring a recycled view's state does
        // not fire the previous row's listener and alter the selection.
        checkbox.setOnCheckedChangeListener(null);
        checkbox.setChecked(NotificationSelection.instance().notificationContactIds.contains(number));
        if (NotificationSelection.instance().selectionEnabled) {
            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checking a caller selects the number and every notification id its children
                    // query returns; unchecking removes both.
                    if (isChecked) {
                        NotificationSelection.instance().notificationContactIds.add(number);
                        addUserNotificationIds(number, anonymous);
                    } else {
                        NotificationSelection.instance().notificationContactIds.remove(number);
                        removeUserNotificationIds(number, anonymous);
                    }
                    // Redraws so the child checkboxes, which read notificationIds, show the
                    // change.
                    notifyDataSetChanged();
                }
            });
        } else {
            checkbox.setOnCheckedChangeListener(null);
        }
        // Handle expanded alpha
        view.findViewById(R.id.text_notifications).setVisibility(View.VISIBLE);
        // For example, an expanded group gets 0.3 and a collapsed one gets 1.
        view.findViewById(R.id.group_data).setAlpha(isExpanded ? EXPANDED_ALPHA : 1f);
        view.requestLayout();
    }

    /**
     * Runs the same query as getChildrenCursor, so the added ids match the children shown under
     * the current filter and blocked flag. An empty cursor is after-last at once, so nothing is
     * added. The cursor is closed here.
     */
    private void addUserNotificationIds(String number, boolean anonymous) {
        Cursor cursor = Notification.cursorNotificationsForUser(mContext, number, mFilter, mBlocked, anonymous);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            NotificationSelection.instance().notificationIds.add(cursor.getLong(cursor.getColumnIndex("notification_remote_id")));
            cursor.moveToNext();
        }
        cursor.close();
    }

    /**
     * Mirror of addUserNotificationIds: removes the ids that the same query returns.
     */
    private void removeUserNotificationIds(String number, boolean anonymous) {
        Cursor cursor = Notification.cursorNotificationsForUser(mContext, number, mFilter, mBlocked, anonymous);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            NotificationSelection.instance().notificationIds.remove(cursor.getLong(cursor.getColumnIndex("notification_remote_id")));
            cursor.moveToNext();
        }
        cursor.close();
    }

    @Override
    protected void bindChildView(final View view, Context context, Cursor cursor, boolean isLastChild) {
        super.bindChildView(view, context, cursor, isLastChild);
        // The row's "Id" is used for postpone and delete, unlike the checkbox, which selects by
        // notification_remote_id.
        final long id = cursor.getLong(cursor.getColumnIndex("Id"));
        // Postpone callback
        view.findViewById(R.id.button_postpone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Postponing opens the postpone screen directly instead of going through
                // mCallbacks.
                NotificationPostponeActivity.startActivity(mContext, id);
            }
        });
        view.findViewById(R.id.button_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete is ignored when no callbacks were given.
                if (mCallbacks != null)
                    mCallbacks.onDelete(view, id);
            }
        });
    }

    @Override
    public void changeCursor(Cursor cursor) {
        // Runs before updateColumns so the column indexes match the new group cursor; a null
        // cursor sets them to -1.
        super.changeCursor(cursor);
        updateColumns(cursor);
    }

    private void updateColumns(Cursor cursor) {
        mCursor = cursor;
        if (cursor != null) {
            mColumnNumber = cursor.getColumnIndex("notification_caller_number");
            mColumnNotifications = cursor.getColumnIndex("count_for_user");
            mColumnIsPrivate = cursor.getColumnIndex("notification_is_private");
        } else {
            mColumnNumber = mColumnNotifications = mColumnIsPrivate = -1;
        }
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        if (view.getId() == R.id.text_datetime) {
            ((TextView)view).setText(DateUtils.formatDateTime(mContext, cursor.getLong(columnIndex), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH));
            return true;
        }
        if (view.getId() == R.id.image_profile) {
            String number = cursor.getString(columnIndex);
            // A null number or the literal "Service" shows the bundled avatar. Any other number is
            // resolved to a contact id whose photo is loaded, with no_avatar as placeholder.
            if (number == null || TextUtils.equals(number, "Service")) {
                // Iafy user
                Picasso.with(mContext).load(R.drawable.iafy_avatar).placeholder(R.drawable.no_avatar).into((ImageView)view);
            } else {
                Uri contactUri = Contact.getContactUri(Notification.getContactId(mContext, number));
                Picasso.with(mContext).load(contactUri).placeholder(R.drawable.no_avatar).into((ImageView)view);
            }
            return true;
        }
        if (view.getId() == R.id.button_postpone) {
            // A revealed value above 0 counts as snoozed and shows the off icon.
            boolean snoozed = cursor.getInt(columnIndex) > 0;
            ((ImageView)view).setImageResource(snoozed ? R.drawable.posponi_off : R.drawable.posponi_on);
            return true;
        }
        // A null or empty message is replaced by a fallback string chosen by sender.
        if (view.getId() == R.id.text_message) {
            String number = cursor.getString(cursor.getColumnIndex("notification_caller_number"));
            String message = cursor.getString(columnIndex);
            // As in the avatar branch, a null number counts as the service's.
            int resMessage = number == null || number.equals("Service") ? R.string.text_notification_no_message_iafy : R.string.text_notification_no_message;
            ((TextView)view).setText(TextUtils.isEmpty(message) ? mContext.getString(resMessage) : message);
            return true;
        }
        if (view.getId() == R.id.image_anonymous) {
            // Shown only for private rows, where the value is above 0.
            boolean visibile = cursor.getInt(columnIndex) > 0;
            view.setVisibility(visibile ? View.VISIBLE : View.GONE);
            return true;
        }
        if (view.getId() == R.id.checkbox) {
            final String number = cursor.getString(cursor.getColumnIndex("notification_caller_number"));
            final long remoteId = cursor.getLong(columnIndex);
            CheckBox checkbox = (CheckBox) view;
            checkbox.setVisibility(!NotificationSelection.instance().selectionEnabled ? View.GONE : View.VISIBLE);
            // Cleared before setChecked for the same recycling reason as in bindGroupView; the
            // checked state comes from notificationIds, keyed by remote id.
            checkbox.setOnCheckedChangeListener(null);
            checkbox.setChecked(NotificationSelection.instance().notificationIds.contains(remoteId));
            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checking adds both the id and its caller; unchecking removes only the id, so
                    // the caller stays in notificationContactIds.
                    if (isChecked) {
                        NotificationSelection.instance().notificationIds.add(remoteId);
                        NotificationSelection.instance().notificationContactIds.add(number);
                    } else {
                        NotificationSelection.instance().notificationIds.remove(remoteId);
                    }
                }
            });
            return true;
        }
        // Shows the name looked up for the caller number, falling back to the number itself when
        // the name is empty.
        if (view.getId() == R.id.text_name) {
            String number = cursor.getString(cursor.getColumnIndex("notification_caller_number"));
            String name = Notification.getCallerName(mContext, number);
            ((TextView) view).setText(TextUtils.isEmpty(name) ? number : name);
            return true;
        }
        return false;
    }

    /**
     * Walks every group row of mCursor, so it needs a non-null cursor. For each caller it adds the
     * number and every notification id from the same query the children use. Nothing is removed,
     * so earlier selections stay, and mCursor is left after its last row.
     */
    public void selectAll() {
        mCursor.moveToFirst();
        while(!mCursor.isAfterLast()) {
            NotificationSelection.instance().notificationContactIds.add(mCursor.getString(mColumnNumber));
            Cursor cursor = Notification.cursorNotificationsForUser(mContext, mCursor.getString(mColumnNumber), mFilter, mBlocked, mCursor.getInt(mColumnIsPrivate) > 0);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                NotificationSelection.instance().notificationIds.add(cursor.getLong(cursor.getColumnIndex("notification_remote_id")));
                cursor.moveToNext();
            }
            cursor.close();
            mCursor.moveToNext();
        }
    }
}

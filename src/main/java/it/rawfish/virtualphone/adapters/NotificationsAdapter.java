/*
 * Shows notification rows from a database Cursor inside the header and footer aware RecyclerView
 * adapter. swapCursor stores the cursor and resolves its column indexes once; every bind and
 * action then moves that one shared cursor to a real item position and reads through the cached
 * indexes, so a new cursor has to come in through swapCursor. Row buttons and clicks go either to
 * NotificationCallbacks or straight to activities. The selection checkbox reads and writes the
 * shared NotificationSelection ids keyed by remote id, and open, markAsRead and delete drop a row
 * from that selection before acting.
 */
package it.rawfish.virtualphone.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import it.rawfish.virtualphone.R;
import it.rawfish.virtualphone.activities.NotificationDetailActivity;
import it.rawfish.virtualphone.activities.NotificationPostponeActivity;
import it.rawfish.virtualphone.model.Contact;
import it.rawfish.virtualphone.model.Notification;
import it.rawfish.virtualphone.utils.NotificationSelection;

public class NotificationsAdapter extends AdapterWithHeaderFooter {

    /**
     * Positions passed here are real cursor positions with the header offset already removed,
     * since they are captured in onBindItemViewHolder.
     */
    public interface NotificationCallbacks {
        void onDelete(View view, int position);
        void onPostpone(View view, int position);
        void onClick(int position);
        void onLongClick(int position);
    }

    /**
     * Looks each child view up once per inflated row so binds avoid searching the view tree.
     */
    public static class NotificationViewHolder extends RecyclerView.ViewHolder {
        public TextView textName;
        public TextView textDatetime;
        public TextView textMessage;
        public ImageView buttonDelete;
        public ImageView buttonPostpone;
        public View viewForClick;
        public CircleImageView imageContact;
        public ImageView imagePrivate;
        public CheckBox checkbox;

        public NotificationViewHolder(View itemView) {
            super(itemView);
            this.textName = (TextView) itemView.findViewById(R.id.text_name);
            this.textDatetime = (TextView) itemView.findViewById(R.id.text_datetime);
            this.textMessage = (TextView) itemView.findViewById(R.id.text_message);
            this.buttonDelete = (ImageView) itemView.findViewById(R.id.button_delete);
            this.buttonPostpone = (ImageView) itemView.findViewById(R.id.button_postpone);
            this.viewForClick = itemView.findViewById(R.id.group_for_click);
            this.imageContact = (CircleImageView) itemView.findViewById(R.id.image_profile);
            this.imagePrivate = (ImageView) itemView.findViewById(R.id.image_anonymous);
            this.checkbox = (CheckBox) itemView.findViewById(R.id.checkbox);
        }
    }

    NotificationCallbacks mNotificationCallbacks;

    /**
     * One cursor shared by binds and actions; each moves it, so its position means nothing between
     * calls.
     */
    Cursor mCursor;

    /**
     * Column indexes cached by swapCursor for the cursor it stored.
     */
    int mColumnId;
    int mColumnNumber;
    int mColumnDatetime;
    int mColumnIsRevealed;
    int mColumnMessage;
    int mColumnRead;
    int mColumnIsPrivate;
    int mColumnRemoteId;

    /**
     * When false, the row's click area forwards click and long click to the callbacks; the second
     * constructor always sets true.
     */
    final boolean mCanDismiss;

    /**
     * Uses the base constructor that leaves header and footer off.
     */
    public NotificationsAdapter(Context context, NotificationCallbacks callbacks, boolean canDismiss) {
        super(context);
        mNotificationCallbacks = callbacks;
        mCanDismiss = canDismiss;
    }

    public NotificationsAdapter(Context context, NotificationCallbacks callbacks, boolean hasHeader, boolean hasFooter) {
        super(context, hasHeader, hasFooter);
        mNotificationCallbacks = callbacks;
        mCanDismiss =  true;
    }

    public Cursor getCursor() {
        return mCursor;
    }

    @Override
    public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        // Every item row uses one layout and viewType is not consulted; header and footer holders
        // come from the base class.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_notification_item, parent, false);
        return new NotificationViewHolder(view);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // An absent or empty cursor binds nothing and leaves the holder as it was.
        if (mCursor == null || mCursor.getCount() == 0) {
            return;
        }

        // move to the correct position
        mCursor.moveToPosition(position);

        // position is already real, e.g. with a header adapter position 3 arrives here as 2 and
        // reads cursor row 2.
        final long id = mCursor.getLong(mColumnId);

        final NotificationViewHolder h = (NotificationViewHolder) holder;

        String number = mCursor.getString(mColumnNumber);
        String caller_name = Notification.getCallerName(getContext(), number);
        // A number equal to "Service" selects the alternate empty-message text and the bundled
        // avatar below.
        boolean isIafy = number.equals("Service");

        // Falls back to the raw number when no caller name is found.
        h.textName.setText(TextUtils.isEmpty(caller_name) ? number : caller_name);
        // Passes the stored value to DateUtils as epoch milliseconds, showing date, year, time and
        // abbreviated month.
        h.textDatetime.setText(DateUtils.formatDateTime(getContext(),
                mCursor.getLong(mColumnDatetime),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR |
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH));

        String message = mCursor.getString(mColumnMessage);
        int resId = isIafy ? R.string.text_notification_no_message_iafy : R.string.text_notification_no_message;
        // A null or empty message is replaced by the placeholder chosen through resId.
        h.textMessage.setText(TextUtils.isEmpty(message) ? getContext().getString(resId) : message);
        h.buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mNotificationCallbacks != null) {
                    mNotificationCallbacks.onDelete(h.itemView, position);
                }
            }
        });
        // Postpone opens its activity directly with the local row id instead of going through the
        // callbacks.
        h.buttonPostpone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NotificationPostponeActivity.startActivity(getContext(), id);
            }
        });

        // Stored integer flags count as true when positive, so 0 means false.
        boolean isPrivate = mCursor.getInt(mColumnIsPrivate) > 0;
        boolean isRevealed = mCursor.getInt(mColumnIsRevealed) > 0;
        boolean read = mCursor.getInt(mColumnRead) > 0;

        // Read rows take normal weight and the first colour of each pair; unread rows take bold
        // and the second.
        Typeface tf = read ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD;

        int message_color = getContext().getResources().getColor(read ? R.color.gray_nickel : R.color.masala);
        int name_color = getContext().getResources().getColor(read ? R.color.hippie_blue : R.color.st_tropaz);

        h.textMessage.setTypeface(tf);
        h.textDatetime.setTypeface(tf);

        h.textName.setTextColor(name_color);
        h.textMessage.setTextColor(message_color);
        h.textDatetime.setTextColor(message_color);
        h.buttonDelete.setColorFilter(message_color);

        // Revealed rows get posponi_off, the rest posponi_on.
        h.buttonPostpone.setImageResource(isRevealed ? R.drawable.posponi_off : R.drawable.posponi_on);

        if (!mCanDismiss) {
            h.viewForClick.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mNotificationCallbacks != null) {
                        mNotificationCallbacks.onClick(position);
                    }
                }
            });

            h.viewForClick.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (mNotificationCallbacks != null) {
                        mNotificationCallbacks.onLongClick(position);
                    }

                    // Returning true consumes the long press, so no ordinary click follows it.
                    return true;
                }
            });
        }

        // Both branches show no_avatar while Picasso loads; other numbers load the photo of the
        // contact found for the number.
        if (isIafy) {
            Picasso.with(getContext())
                    .load(R.drawable.iafy_avatar)
                    .placeholder(R.drawable.no_avatar)
                    .into(h.imageContact);
        } else {
            Picasso.with(getContext())
                    .load(Contact.getContactUri(Notification.getContactId(getContext(), number)))
                    .placeholder(R.drawable.no_avatar)
                    .into(h.imageContact);
        }

        h.imagePrivate.setVisibility(isPrivate ? View.VISIBLE : View.GONE);

        // Selection is keyed by remote id, not by the local id used for opening and deleting.
        final long remoteId = mCursor.getLong(mColumnRemoteId);

        h.checkbox.setVisibility(NotificationSelection.instance().selectionEnabled ? View.VISIBLE : View.GONE);
        // Detaching first keeps setChecked on a recycled row from firing the previous row's
        // listener and altering the shared selection.
        h.checkbox.setOnCheckedChangeListener(null);
        h.checkbox.setChecked(NotificationSelection.instance().notificationIds.contains(remoteId));
        h.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    NotificationSelection.instance().notificationIds.add(remoteId);
                } else {
                    NotificationSelection.instance().notificationIds.remove(remoteId);
                }
            }
        });
    }

    /**
     * Walks the cursor from first to last adding every remote id, then notifies so each checkbox
     * rebinds as checked; the cursor is left past the end, which is harmless since each bind
     * repositions it.
     */
    public void selectAll() {
        mCursor.moveToFirst();

        while (!mCursor.isAfterLast()) {
            NotificationSelection.instance().notificationIds.add(mCursor.getLong(mColumnRemoteId));
            mCursor.moveToNext();
        }

        notifyDataSetChanged();
    }

    @Override
    public int getRealItemCount() {
        // A null cursor counts as zero rows; the base class adds header and footer on top.
        return mCursor != null ? mCursor.getCount() : 0;
    }

    @Override
    public boolean hasMoreItems() {
        return false;
    }

    /**
     * Expects a real cursor position, as passed to the callbacks; removes the row from the
     * selection, then opens its detail by local id.
     */
    public void open(int position) {
        if (mCursor != null) {
            mCursor.moveToPosition(position);

            // remove from selection
            NotificationSelection.instance().notificationIds.remove(mCursor.getLong(mColumnRemoteId));

            NotificationDetailActivity.startActivity(getContext(), mCursor.getLong(mColumnId));
        }
    }

    /**
     * Same lookup as open, but marks the notification read through the model.
     */
    public void markAsRead(int position) {
        if (mCursor != null) {
            mCursor.moveToPosition(position);

            // remove from selection
            NotificationSelection.instance().notificationIds.remove(mCursor.getLong(mColumnRemoteId));

            Notification.markAsReadAndUpdate(getContext(), mCursor.getLong(mColumnId));
        }
    }

    /**
     * Does not notify; the shown rows change only once a new cursor arrives through swapCursor.
     */
    public void delete(int position) {
        if (mCursor != null) {
            mCursor.moveToPosition(position);

            // remove from selection
            NotificationSelection.instance().notificationIds.remove(mCursor.getLong(mColumnRemoteId));

            Notification.deleteAndUpdate(getContext(), mCursor.getLong(mColumnId));
        }
    }

    /**
     * Resolves each column by name; getColumnIndex gives -1 for a missing one. A null cursor
     * empties the list but keeps the old indexes.
     */
    public void swapCursor(Cursor cursor) {
        mCursor = cursor;

        if (mCursor != null) {
            mColumnId = mCursor.getColumnIndex("Id");
            mColumnNumber = mCursor.getColumnIndex("notification_caller_number");
            mColumnDatetime = mCursor.getColumnIndex("notification_datetime");
            mColumnIsRevealed = mCursor.getColumnIndex("notification_is_revealed");
            mColumnMessage = mCursor.getColumnIndex("notification_message");
            mColumnRead = mCursor.getColumnIndex("notification_is_read");
            mColumnIsPrivate = mCursor.getColumnIndex("notification_is_private");
            mColumnRemoteId = mCursor.getColumnIndex("notification_remote_id");
        }

        notifyDataSetChanged();
    }
}

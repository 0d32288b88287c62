/*
 * Lists people in a RecyclerView from a cursor, one row each with name, number, avatar, an
 * optional notification count, and optional block and delete controls. swapCursor, which
 * changeCursor forwards to, stores the cursor and resolves column indexes by name.
 * onBindItemViewHolder reads the row at the requested position through those indexes. Block and
 * delete clicks report the row's Id through UserCallbacks. Footer views are inflated from an
 * empty-space layout, and item rows use the person layout.
 */
package it.rawfish.virtualphone.adapters;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import it.rawfish.virtualphone.R;
import it.rawfish.virtualphone.model.Contact;

public class UsersAdapter extends AdapterWithHeaderFooter implements ChangeCursor {

    /**
     * Current data; null means zero rows.
     */
    Cursor mCursor;
    /**
     * Fixed at construction; these flags decide whether the block checkbox and the delete button
     * show and get listeners.
     */
    boolean mEnableBlock;
    boolean mEnableDelete;
    /**
     * Column indexes resolved by swapCursor; a column the cursor lacks gets -1.
     */
    int mColumnId;
    int mColumnName;
    int mColumnNumber;
    int mColumnStatus;
    int mColumnNotifications;
    int mColumnBlockNotifications;
    int mColumnContactId;
    /**
     * May be null, in which case clicks do nothing.
     */
    UserCallbacks mUserCallbacks;

    public interface UserCallbacks {
        void onUserDeleteButton(long id);
        void onUserBlockButton(long id);
    }

    public static class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Looks up each row's views once, when the holder is created, so binding only sets values.
     */
    public static class PersonViewHolder extends RecyclerView.ViewHolder {
        public TextView textName;
        public TextView textNumber;
        public TextView textNotifications;
        public ImageView imageAvatar;
        public CheckBox imageBlockNotifications;
        public View buttonDelete;
        public PersonViewHolder(View itemView) {
            super(itemView);
            textName = (TextView) itemView.findViewById(R.id.text_name);
            textNumber = (TextView) itemView.findViewById(R.id.text_number);
            textNotifications = (TextView) itemView.findViewById(R.id.text_notifications);
            imageAvatar = (ImageView) itemView.findViewById(R.id.image_profile);
            imageBlockNotifications = (CheckBox) itemView.findViewById(R.id.checkbox_notifications_blocked);
            buttonDelete = itemView.findViewById(R.id.button_delete);
        }
    }

    public UsersAdapter(Context context, boolean enableBlock, boolean enableDelete, UserCallbacks callbacks) {
        super(context, false, true);
        mEnableBlock = enableBlock;
        mEnableDelete = enableDelete;
        mUserCallbacks = callbacks;
    }

    @Override
    public RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_footer_empty_space_hack, parent, false);
        return new FooterViewHolder(view);
    }

    @Override
    public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_person_item, viewGroup, false);
        return new PersonViewHolder(view);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Nothing is bound when the cursor is absent or empty; otherwise the position is used
        // directly as the cursor row.
        if (mCursor == null || mCursor.getCount() == 0) {
            // No rows
        } else {
            mCursor.moveToPosition(position);
            // Captured on each bind so a recycled holder's listeners report the row it now shows.
            final long id = mCursor.getLong(mColumnId);
            PersonViewHolder personViewHolder = (PersonViewHolder) holder;
            personViewHolder.textName.setText(mCursor.getString(mColumnName));
            personViewHolder.textNumber.setText(mCursor.getString(mColumnNumber));
            personViewHolder.imageBlockNotifications.setVisibility(mEnableBlock ? View.VISIBLE : View.GONE);
            // The state is set with setChecked, which does not trigger the click listener, so only
            // a user click calls onUserBlockButton.
            personViewHolder.imageBlockNotifications.setChecked(mCursor.getInt(mColumnBlockNotifications) > 0);
            // Listeners are attached only when the matching control is enabled.
            if (mEnableBlock) personViewHolder.imageBlockNotifications.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mUserCallbacks != null)
                        mUserCallbacks.onUserBlockButton(id);
                }
            });
            personViewHolder.buttonDelete.setVisibility(mEnableDelete ? View.VISIBLE : View.GONE);
            if (mEnableDelete) personViewHolder.buttonDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mUserCallbacks != null)
                        mUserCallbacks.onUserDeleteButton(id);
                }
            });
            // The avatar is loaded from the local contact id, with no_avatar as placeholder.
            long contactId = mCursor.getLong(mColumnContactId);
            Uri uri = Contact.getContactUri(contactId);
            Picasso.with(getContext()).load(uri).placeholder(R.drawable.no_avatar).into(personViewHolder.imageAvatar);
            // Only some cursors have the count column; without it the text is left unchanged.
            if (mColumnNotifications != -1) {
                personViewHolder.textNotifications.setText(String.valueOf(mCursor.getInt(mColumnNotifications)));
            }
        }
    }

    @Override
    public int getRealItemCount() {
        return mCursor != null ? mCursor.getCount() : 0;
    }

    /**
     * A null cursor empties the list by count but keeps the old indexes.
     */
    public void swapCursor(Cursor cursor) {
        mCursor = cursor;
        if (mCursor == null) {
            notifyDataSetChanged();
            return;
        }
        // getColumnIndex gives -1 for a column the cursor does not have.
        mColumnId = mCursor.getColumnIndex("Id");
        mColumnName = mCursor.getColumnIndex("contact_name");
        mColumnNumber = mCursor.getColumnIndex("contact_number");
        // Falls back to the notification caller number when there is no contact number, so cursors
        // built from notifications also fill the number text.
        if (mColumnNumber == -1) {
            mColumnNumber = mCursor.getColumnIndex("notification_caller_number");
        }
        mColumnStatus = mCursor.getColumnIndex("contact_blocked_status");
        mColumnContactId = mCursor.getColumnIndex("contact_local_id");
        mColumnBlockNotifications = mCursor.getColumnIndex("contact_has_blocked_notifications");
        mColumnNotifications = mCursor.getColumnIndex("count_for_user");
        notifyDataSetChanged();
    }

    @Override
    public void changeCursor(Cursor cursor) {
        swapCursor(cursor);
    }

    @Override
    public boolean hasMoreItems() {
        return false;
    }
}

/*
 * Drives an expandable list with five fixed sections: three plain titles and two expandable ones
 * listing contacts and message groups that have custom messages. loadTheStuff reads both lists
 * from the model and refreshes the view. getChildrenCount and getChildView share one convention:
 * child 0 of each expandable section is an "add" row, so a data index is childPosition minus one.
 * Clicks on the add rows go to the supplied callbacks, while clicks on entries open
 * UserGroupActivity directly. Section rows show a count that is queried from the model on every
 * bind.
 */
package it.rawfish.virtualphone.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import it.rawfish.virtualphone.R;
import it.rawfish.virtualphone.activities.UserGroupActivity;
import it.rawfish.virtualphone.model.Contact;
import it.rawfish.virtualphone.model.MessageGroup;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class MessageSectionsAdapter extends BaseExpandableListAdapter {

    /**
     * Group positions double as these constants, and their order matters: getGroupView treats
     * every position below GROUP_USERS as a plain section with an icon and no counter or arrow.
     */
    public static final int GROUP_DEFAULT = 0;
    public static final int GROUP_ANONYMOUS = 1;
    public static final int GROUP_FOREIGN = 2;
    public static final int GROUP_USERS = 3;
    public static final int GROUP_GROUPS = 4;

    /**
     * Host hooks for the two add rows; mCallbacks may be null, since every click handler checks it
     * first.
     */
    public interface MessageSectionsCallbacks {
        void addGroupWithCustomMessage(String name);
        void addContactWithCustomMessage();
    }

    private Context mContext;
    private MessageSectionsCallbacks mCallbacks;

    /**
     * Snapshots filled by loadTheStuff; getChildrenCount treats a null list as empty.
     */
    private List<MessageGroup> mMessageGroups;
    private List<Contact> mMessageContacts;

    /**
     * Reloads both lists on the calling thread and notifies the list; call it again after contacts
     * or groups change, because getChildView indexes straight into these snapshots.
     */
    public void loadTheStuff () {
        mMessageGroups = MessageGroup.loadAll();
        mMessageContacts = Contact.loadPersonsWithCustomMessage(true);
        notifyDataSetChanged();
    }

    public MessageSectionsAdapter(Context context, MessageSectionsCallbacks callbacks) {
        mContext = context;
        mCallbacks = callbacks;
        // Loading in the constructor makes the lists ready before the first layout pass.
        loadTheStuff();
    }

    @Override
    public int getGroupCount() {
        // Fixed at five, one per constant from GROUP_DEFAULT to GROUP_GROUPS.
        return 5;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The three plain sections keep zero children; each list section reports its data size
        // plus the add row, e.g. three groups give four children and a null list still gives one.
        int realCount = 0;

        switch (groupPosition) {
            case GROUP_DEFAULT:
            case GROUP_ANONYMOUS:
            case GROUP_FOREIGN:
                break;
            case GROUP_USERS:
                if (mMessageContacts != null) {
                    realCount = mMessageContacts.size();
                }

                // plus one because of add
                realCount += 1;
                break;
            case GROUP_GROUPS:
                if (mMessageGroups != null) {
                    realCount = mMessageGroups.size();
                }

                // plus one because of add
                realCount += 1;
                break;
        }

        return realCount;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Each known position maps to a localized section title; a position outside 0 to 4 falls
        // through and yields null.
        Object object = null;
        switch (groupPosition) {
            case GROUP_DEFAULT:
                object = mContext.getString(R.string.entry_message_standard);
                break;
            case GROUP_ANONYMOUS:
                object = mContext.getString(R.string.entry_message_anonymous);
                break;
            case GROUP_FOREIGN:
                object = mContext.getString(R.string.entry_message_foreign);
                break;
            case GROUP_USERS:
                object = mContext.getString(R.string.entry_message_user);
                break;
            case GROUP_GROUPS:
                object = mContext.getString(R.string.entry_message_group);
                break;
        }

        return object;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, which is why hasStableIds reports false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        // Reuses the recycled row when one is offered; otherwise inflates without attaching, as
        // adapter rows must be.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_message_section_item, parent, false);
        }

        TextView textName = (TextView) convertView.findViewById(R.id.text_name);
        TextView textNumber = (TextView) convertView.findViewById(R.id.text_number);

        View viewIcon = convertView.findViewById(R.id.view_icon);

        ImageView imageArrow = (ImageView) convertView.findViewById(R.id.image_open_close);

        String name = (String) getGroup(groupPosition);

        textName.setText(name);

        // Plain sections show only their icon; the two list sections show a count and an expand
        // arrow instead.
        viewIcon.setVisibility(groupPosition < GROUP_USERS ? View.VISIBLE : View.GONE);
        textNumber.setVisibility(groupPosition < GROUP_USERS ? View.GONE : View.VISIBLE);
        imageArrow.setVisibility(groupPosition < GROUP_USERS ? View.GONE : View.VISIBLE);
        // arrow_close is shown while expanded and arrow_open while collapsed.
        imageArrow.setImageResource(isExpanded ? R.drawable.arrow_close : R.drawable.arrow_open);
        // Queries the model on every bind: the group count for GROUP_GROUPS, the custom-message
        // person count for any other section, including plain ones whose counter is hidden. The
        // result is cast to int before display.
        textNumber.setText(String.valueOf((int) (groupPosition == GROUP_GROUPS ? MessageGroup.countMessageGroups() :
                Contact.countPersonsWithCustomMessage())));

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_person_in_group_item, parent, false);
        }

        // Clearing first stops a recycled row from keeping its earlier click action when this bind
        // sets none, as for children of the plain sections.
        convertView.setOnClickListener(null);

        TextView textPersonName = (TextView) convertView.findViewById(R.id.text_name);
        TextView textGroupName = (TextView) convertView.findViewById(R.id.text_group_name);
        TextView textNumber = (TextView) convertView.findViewById(R.id.text_number);
        TextView textAdd = (TextView) convertView.findViewById(R.id.text_add);
        ImageView imageProfile = (ImageView) convertView.findViewById(R.id.image_profile);

        if (groupPosition == GROUP_USERS) {
            // Child 0 is the add row, so child 3 shows mMessageContacts.get(2).
            final int person_position = childPosition - 1;
            if (childPosition == 0) { // first element of the group is add
                textAdd.setText(mContext.getString(R.string.label_add_contact));

                // Each row shows exactly one of the add, person and group sub-layouts; every
                // branch sets all three because rows are recycled across kinds.
                convertView.findViewById(R.id.group_add).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.group_person).setVisibility(View.GONE);
                convertView.findViewById(R.id.group_group).setVisibility(View.GONE);

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mCallbacks != null) {
                            mCallbacks.addContactWithCustomMessage();
                        }
                    }
                });
            } else {
                convertView.findViewById(R.id.group_add).setVisibility(View.GONE);
                convertView.findViewById(R.id.group_group).setVisibility(View.GONE);
                convertView.findViewById(R.id.group_person).setVisibility(View.VISIBLE);

                final Contact c = mMessageContacts.get(person_position);

                textPersonName.setText(c.name);
                textNumber.setText(c.number);

                // Resetting to the default avatar before Picasso loads keeps a recycled row from
                // showing the previous contact's photo.
                imageProfile.setImageResource(R.drawable.no_avatar);

                Picasso.with(mContext)
                        .load(Contact.getContactUri(c.contactId))
                        .placeholder(R.drawable.no_avatar)
                        .into(imageProfile);

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The contact captured at bind time is the one opened, even if the lists
                        // reload later.
                        UserGroupActivity.startActivity(mContext, c.getId());
                    }
                });
            }
        } else if (groupPosition == GROUP_GROUPS) {
            final int group_position = childPosition - 1;
            if (childPosition == 0) { // first element of the group is add
                textAdd.setText(mContext.getString(R.string.label_add_group));

                convertView.findViewById(R.id.group_add).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.group_group).setVisibility(View.GONE);
                convertView.findViewById(R.id.group_person).setVisibility(View.GONE);

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mCallbacks != null) {
                            // generate a name for the group
                            DateTime now = new DateTime();
                            // The name is the localized prefix, a space, and the current time in
                            // the locale's medium time format.
                            String name = mContext.getString(R.string.text_new_group_prefix) + " " +
                                    now.toString(DateTimeFormat.mediumTime());

                            mCallbacks.addGroupWithCustomMessage(name);
                        }
                    }
                });
            } else {
                convertView.findViewById(R.id.group_add).setVisibility(View.GONE);
                convertView.findViewById(R.id.group_person).setVisibility(View.GONE);
                convertView.findViewById(R.id.group_group).setVisibility(View.VISIBLE);

                // Same offset as the contacts branch: child 1 shows mMessageGroups.get(0).
                MessageGroup g = mMessageGroups.get(group_position);

                textGroupName.setText(g.name);

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Unlike the contact row, the group is looked up again at click time, so
                        // after a reload this resolves to whatever group now sits at that index.
                        UserGroupActivity.startActivityForGroup(mContext, mMessageGroups.get(group_position).remoteId);
                    }
                });
            }
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // No child is selectable; rows respond only through the click listeners set in
        // getChildView.
        return false;
    }
}

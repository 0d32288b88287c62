/*
 * Shows message categories in an expandable list backed by MessageSectionsAdapter and opens
 * UserGroupActivity for the tapped category. The host activity is cast to
 * MessageSectionsAdapter.MessageSectionsCallbacks, so it must implement that interface.
 * updateContent reloads the list on a null intent or when the intent flags changed groups or
 * contacts. It refreshes the premium-only block on a null intent or a profile change. onStart
 * calls it with null, so both refreshes run each time the fragment starts.
 */
package it.rawfish.virtualphone.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import it.rawfish.virtualphone.R;
import it.rawfish.virtualphone.activities.UserGroupActivity;
import it.rawfish.virtualphone.adapters.MessageSectionsAdapter;
import it.rawfish.virtualphone.utils.SubscriptionHelper;

public class MessageFragment extends Fragment implements Updatable, ExpandableListView.OnGroupClickListener {

    ExpandableListView mExpandableListView;
    MessageSectionsAdapter mMessageSectionsAdapter;
    View mOnlyPremium;

    public static Fragment newInstance() {
        return new MessageFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with the container's context, so this needs a non-null container.
        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.fragment_messages, container, false);

        mExpandableListView = (ExpandableListView) view.findViewById(R.id.expandable);
        mOnlyPremium = view.findViewById(R.id.only_premium);
        // ALWAYS_SCROLL keeps the list at its end whenever the data changes.
        mExpandableListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        mExpandableListView.setDivider(null);
        mExpandableListView.setBackgroundResource(R.color.concrete_1);

        mMessageSectionsAdapter = new MessageSectionsAdapter(getActivity(), (MessageSectionsAdapter.MessageSectionsCallbacks) getActivity());
        mExpandableListView.setGroupIndicator(null);
        mExpandableListView.setAdapter(mMessageSectionsAdapter);
        mExpandableListView.setOnGroupClickListener(this);

        // Sets the premium block as soon as the views exist; onStart repeats it through
        // updateContent(null).
        updateMessagesBlock();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        updateContent(null);
    }

    private void updateMessagesBlock() {
        // Hides the premium-only block when custom messages are enabled and shows it otherwise.
        mOnlyPremium.setVisibility(SubscriptionHelper.isCustomMessagesEnabled(getActivity()) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void updateContent(Intent intent) {
        if (intent == null || intent.getBooleanExtra("it.rawfish.virtualphone.iafy_updated_extra_groups", false) || intent.getBooleanExtra("it.rawfish.virtualphone.iafy_updated_extra_contacts", false)) {
            mMessageSectionsAdapter.loadTheStuff();
            // After a reload, scrolls to the last row.
            mExpandableListView.smoothScrollToPosition(mExpandableListView.getCount() - 1);
        }

        if (intent == null || intent.getBooleanExtra("it.rawfish.virtualphone.iafy_updated_extra_profile_info", false)) {
            updateMessagesBlock();
        }
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // For the three known groups this opens the category and returns true, which stops the
        // list from expanding the group; any other position returns false and expands as usual.
        switch (groupPosition) {
            case MessageSectionsAdapter.GROUP_DEFAULT: {
                UserGroupActivity.startActivityForCategory(getActivity(), UserGroupActivity.MESSAGE_STANDARD_ID);
                return true;
            }

            case MessageSectionsAdapter.GROUP_ANONYMOUS: {
                UserGroupActivity.startActivityForCategory(getActivity(), UserGroupActivity.MESSAGE_ANONYMOUS_ID);
                return true;
            }

            case MessageSectionsAdapter.GROUP_FOREIGN: {
                UserGroupActivity.startActivityForCategory(getActivity(), UserGroupActivity.MESSAGE_FOREIGN_ID);
                return true;
            }
        }
        return false;
    }
}

/*
 * Lists contacts in a RecyclerView from a cursor loader and edits them in one of two modes set by
 * the arguments. Group mode, built by newInstance, shows one message group's members. Status mode,
 * built by newInstanceForStatus, shows the contacts that have a given status. onStart and
 * updateContent restart the loader, onCreateLoader picks the query for the mode, and
 * onLoadFinished puts the cursor into the adapter and shows or hides the empty view. In group
 * mode, removing a member or adding a picked contact sends the group's full new number list to the
 * backend instead of changing the shown rows directly.
 */
package it.rawfish.virtualphone.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.rawfish.virtualphone.R;
import it.rawfish.virtualphone.adapters.UsersAdapter;
import it.rawfish.virtualphone.api.IAFYBackend;
import it.rawfish.virtualphone.model.Contact;
import it.rawfish.virtualphone.model.MessageGroup;

import java.util.List;

/**
 * Shows the members of one message group, given by its remote id, and lets the user remove a
 * member from it or add a picked contact.
 */
public class PersonsListFragment extends Fragment
        implements Updatable, LoaderManager.LoaderCallbacks<Cursor>, UsersAdapter.UserCallbacks {

    /**
     * Each method below chooses status mode by whether this key is present instead of
     * ARG_GROUP_REMOTE_ID. Each factory sets only one of the two keys.
     */
    private static final String ARG_GROUP_REMOTE_ID = "arg_group_remote_id";
    private static final String ARG_STATUS = "arg_status";
    /**
     * onActivityResult checks this code so it accepts only results from the contact picker started
     * by the add button.
     */
    private static final int REQUEST_PICK_PERSON = 42;

    View mViewEmpty;

    RecyclerView mRecyclerView;

    UsersAdapter mUsersAdapter;

    /**
     * Set only when the host activity implements PersonListCallbacks, and cleared again in
     * onDetach.
     */
    private PersonListCallbacks mCallbacks;

    public static PersonsListFragment newInstance(long groupRemoteId) {
        PersonsListFragment fragment = new PersonsListFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_GROUP_REMOTE_ID, groupRemoteId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The contacts with a whitelist or blacklist status instead of a group's members; removing one
     * clears its status.
     */
    public static PersonsListFragment newInstanceForStatus(int status) {
        PersonsListFragment fragment = new PersonsListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_STATUS, status);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_person_list, container, false);
        mViewEmpty = view.findViewById(R.id.empty);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        mRecyclerView.setBackgroundResource(R.color.concrete_1);
        mUsersAdapter = new UsersAdapter(getActivity(), false, true, this);
        mRecyclerView.setAdapter(mUsersAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        view.findViewById(R.id.button_add_person).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host activity receives the result and hands it on to onActivityResult here.
                Contact.startPickActivityForResult(getActivity(), REQUEST_PICK_PERSON);
            }
        });
        return view;
    }

    @Override public void onStart() {
        super.onStart();
        // Reloads on every start, so the list shows changes made while the fragment was stopped.
        updateContent(null);
    }

    @Override
    public void updateContent(Intent syncData) {
        // Skips the reload while detached, because the loader manager and context come from the
        // activity.
        if (getActivity() == null) return;
        // Always uses loader id 0. Restarting drops the previous loader, so the query is built
        // again from the current arguments.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof PersonListCallbacks) {
            mCallbacks = (PersonListCallbacks) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    public interface PersonListCallbacks {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Status mode queries by status alone. Otherwise the remote id is turned into the local
        // group, whose local id keys the member query.
        if (getArguments().containsKey(ARG_STATUS)) {
            return Contact.cursorLoaderPersonsWithStatus(getActivity(), getArguments().getInt(ARG_STATUS));
        }
        MessageGroup messageGroup = MessageGroup.loadFromRemoteId(getArguments().getLong(ARG_GROUP_REMOTE_ID));
        return Contact.cursorLoaderPersonsForGroup(getActivity(), messageGroup.getId());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The empty view shows only when the cursor has no rows, for example a group with no
        // members.
        mViewEmpty.setVisibility(data.getCount() == 0 ? View.VISIBLE : View.GONE);
        mUsersAdapter.changeCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Takes the old cursor away from the adapter when the loader is reset.
        mUsersAdapter.changeCursor(null);
    }

    @Override
    public void onUserBlockButton(long contactId) {

    }

    @Override
    public void onUserDeleteButton(long contactId) {

        Contact contact = Contact.load(Contact.class, contactId);
        // In status mode, removing a contact only sets its status to STATUS_NONE and makes no
        // backend call.
        if (getArguments().containsKey(ARG_STATUS)) {
            contact.setStatus(getActivity(), Contact.STATUS_NONE);
            return;
        }
        // The group is read from the contact before the local removal. The backend then gets the
        // group's stored numbers without this contact's number.
        MessageGroup group = contact.messageGroup;

        contact.removeFromGroup(getActivity(), -1L);

        List<String> userNumbers = group.loadNumbers();
        // List.remove drops only the first matching entry and leaves the list unchanged when the
        // number is not in it.
        userNumbers.remove(contact.number);

        // The remote id is cast to int, and the numbers are sent as the list's toString text.
        IAFYBackend.instance(getActivity()).updateGroup((int) group.remoteId, group.name, userNumbers.toString());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignores other request codes and cancelled picks.
        if (requestCode != REQUEST_PICK_PERSON || resultCode != Activity.RESULT_OK) return;
        // Finds or creates the contact for the picked entry. In status mode the contact just gets
        // this fragment's status and nothing is sent.
        Contact contact = Contact.getOrCreatePersonFromPickIntent(getActivity(), data, false);
        if (getArguments().containsKey(ARG_STATUS)) {
            contact.setStatus(getActivity(), getArguments().getInt(ARG_STATUS));
            return;
        }
        // Sent as onUserDeleteButton sends it; the groups reply brings the new member into the list.
        MessageGroup group = MessageGroup.loadFromRemoteId(getArguments().getLong(ARG_GROUP_REMOTE_ID));
        List<String> userNumbers = group.loadNumbers();
        userNumbers.add(contact.number);
        IAFYBackend.instance(getActivity()).updateGroup((int) group.remoteId, group.name, userNumbers.toString());
    }
}

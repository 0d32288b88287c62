/*
 * Shows five call-forwarding checkboxes (always, busy, no reply, unreachable, disable), saves each
 * change to AppSettings and dials the matching enable or disable code through CallHelper. A user
 * toggle goes to onCheckedChanged, which checks the hosting service and then calls
 * onCheckedChangedSave. That method writes the flags, clears conflicting ones and sends an update
 * signal, and afterwards updateContent(null) re-reads every checkbox from settings. updateContent
 * detaches the listeners while it sets the states, so a reload never saves or dials, and then
 * reattaches them. Ticking a box from code while the listeners are attached re-enters
 * onCheckedChanged, which is how 'always' and active time slots force 'busy' on.
 */
package it.rawfish.virtualphone.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import it.rawfish.virtualphone.R;
import it.rawfish.virtualphone.activities.IAFYServiceActivity;
import it.rawfish.virtualphone.activities.TimeSlotListActivity;
import it.rawfish.virtualphone.model.TimeSlot;
import it.rawfish.virtualphone.model.UpdateHelper;
import it.rawfish.virtualphone.settings.AppSettings;
import it.rawfish.virtualphone.utils.CallHelper;

public class TransferFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, Updatable {
    private ImageView mButtonPlanningList;
    /**
     * Listeners are attached only by updateContent, not in onCreateView, so the boxes do nothing
     * until onStart has run.
     */
    private CheckBox mCheckBoxAlways, mCheckBoxBusy, mCheckBoxNotResponding, mCheckBoxNotAvailable, mCheckBoxDisable;

    public static Fragment newInstance() {
        return new TransferFragment();
    }

    public TransferFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_transfer, container, false);
        ((TextView)v.findViewById(R.id.text_service_header_title)).setText(getString(R.string.label_service_transfer));
        ((TextView)v.findViewById(R.id.text_service_header_subtitle)).setText(getString(R.string.label_service_transfer_subtitle));
        mCheckBoxAlways = (CheckBox)v.findViewById(R.id.checkbox_always);
        mCheckBoxBusy = (CheckBox)v.findViewById(R.id.checkbox_busy);
        mCheckBoxNotResponding = (CheckBox)v.findViewById(R.id.checkbox_not_responding);
        mCheckBoxNotAvailable = (CheckBox)v.findViewById(R.id.checkbox_not_available);
        mCheckBoxDisable = (CheckBox)v.findViewById(R.id.checkbox_disable_transfer);
        mButtonPlanningList = (ImageView)v.findViewById(R.id.button_transfer_list);
        mButtonPlanningList.setOnClickListener(this);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loads the stored states and attaches the change listeners; it runs on every start, so
        // settings changed elsewhere show up when the screen returns.
        updateContent(null);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        if (v == mButtonPlanningList) {
            TimeSlotListActivity.startActivity(getActivity());
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Outside an IAFYServiceActivity the change is neither saved nor reported, and the reload
        // below puts the box back to its stored value.
        if (getActivity() instanceof IAFYServiceActivity) {
            IAFYServiceActivity serviceActivity = (IAFYServiceActivity)getActivity();
            if (serviceActivity.getService() != null && serviceActivity.getService().isServiceStateGood()) {
                onCheckedChangedSave(getActivity(), buttonView.getId(), isChecked);
            }
            else {
                // Nothing was written, so the updateContent call that follows unticks or reticks
                // the box to match settings.
                Toast.makeText(getActivity(), getActivity().getString(R.string.error_impossible_to_change_transfer_mode), Toast.LENGTH_LONG).show();
            }
        }

        // update
        updateContent(null);
    }

    /**
     * Runs in this order: guard on valid codes, write the toggled flag and pick its enable code,
     * reconcile the other flags, dial the enable code when checking, then send the time-slot
     * update signal. Unchecking dials a disable code instead: no reply and unreachable dial theirs
     * directly, while busy's disable code is dialed only when neither 'always' nor an active time
     * slot still needs forwarding.
     */
    private void onCheckedChangedSave(Context context, int checkBoxId, boolean isChecked) {
        String codeToCall = null;

        // transfer check is very important (settings should be ok), if error quit immediately
        // remember a check status could change another check status, only exception is transfer always and transfer disable.
        if (!AppSettings.instance(context).transferCodesOk.get(false)) {
            // Returning here leaves every flag untouched, so the reload in onCheckedChanged
            // reverts the box the user just toggled.
            Toast.makeText(context, context.getString(R.string.error_no_valid_tranfer_codes), Toast.LENGTH_LONG).show();
            return;
        }

        switch (checkBoxId) {
            // 'always' has no code of its own, so codeToCall stays null. Checking it while busy is
            // off ticks the busy box; that re-enters onCheckedChanged as a busy check, which saves
            // busy and dials the busy enable code before this call goes on.
            case R.id.checkbox_always:
                AppSettings.instance(context).transferAlways.set(isChecked);
                if (isChecked) Toast.makeText(getActivity(), getString(R.string.label_transfer_always_activated), Toast.LENGTH_LONG).show();
                if (isChecked && !AppSettings.instance(context).transferBusy.get(false)) mCheckBoxBusy.setChecked(true);
                break;
            case R.id.checkbox_busy:
                AppSettings.instance(context).transferBusy.set(isChecked);
                codeToCall = AppSettings.instance(context).codeBusyEnable.get(null);
                break;
            case R.id.checkbox_not_responding:
                AppSettings.instance(context).transferNotResponding.set(isChecked);
                codeToCall = AppSettings.instance(context).codeNoReplyEnable.get(null);
                break;
            case R.id.checkbox_not_available:
                AppSettings.instance(context).transferNotAvailable.set(isChecked);
                codeToCall = AppSettings.instance(context).codeUnreachableEnable.get(null);
                break;
            case R.id.checkbox_disable_transfer:
                AppSettings.instance(context).transferDisable.set(isChecked);
                codeToCall = AppSettings.instance(context).codeAllDisable.get(null);
                break;
        }

        // Disable and the four forwarding modes exclude each other: checking disable clears all
        // four flags and every time slot, and checking any other box clears disable.
        if (isChecked) {
            if (checkBoxId == R.id.checkbox_disable_transfer) {
                AppSettings.instance(context).transferAlways.set(false);
                AppSettings.instance(context).transferBusy.set(false);
                AppSettings.instance(context).transferNotAvailable.set(false);
                AppSettings.instance(context).transferNotResponding.set(false);

                // disable all time slots
                TimeSlot.disableAllTimeSlots(context);
            }
            else {
                AppSettings.instance(context).transferDisable.set(false);
            }
        }
        else {
            // disable
            switch (checkBoxId) {
                // 'always' and 'disable' have no disable code to dial, and busy is handled by the
                // check further down.
                case R.id.checkbox_always:
                    // nothing
                    break;
                case R.id.checkbox_busy:
                    break;
                case R.id.checkbox_not_responding:
                    CallHelper.callNumberFromNotification(context, AppSettings.instance(context).codeNoReplyDisable.get(null));
                    break;
                case R.id.checkbox_not_available:
                    CallHelper.callNumberFromNotification(context, AppSettings.instance(context).codeUnreachableDisable.get(null));
                    break;
                case R.id.checkbox_disable_transfer:
                    // nothing
                    break;
            }

            // Runs only when 'always' or 'busy' is unchecked. The flag cleared above already reads
            // false here. For example, unchecking busy with 'always' set and one active slot gives
            // transferedFlags, tranferedAlways and tranferedTimeSlots all true, so the combined
            // message is shown.
            if (checkBoxId != R.id.checkbox_disable_transfer
                    && checkBoxId != R.id.checkbox_not_responding
                    && checkBoxId != R.id.checkbox_not_available) {
                boolean transferedFlags = false;
                boolean tranferedAlways = false;
                boolean tranferedTimeSlots = false;
                if (AppSettings.instance(context).transferAlways.get(false)) {
                    transferedFlags = true;
                    tranferedAlways = true;
                }
                if (AppSettings.instance(context).transferBusy.get(false)) {
                    transferedFlags = true;
                }
                // Any active time slot counts as forwarding still in use, the same as the 'always'
                // flag.
                if (TimeSlot.countActiveTimeSlots() > 0) {
                    transferedFlags = true;
                    tranferedTimeSlots = true;
                }

                // don't allow to disable transfer if always flag, busy flag or time slot is still active
                if (!transferedFlags) {
                    // no problem if no flag is checked
                    CallHelper.callNumberFromNotification(context, AppSettings.instance(context).codeBusyDisable.get(null));
                    // disable all time slots if any
                    TimeSlot.disableAllTimeSlots(context);
                }
                else {
                    // alert only for always flag and time slots
                    if (tranferedAlways && !tranferedTimeSlots)
                        Toast.makeText(context, context.getString(R.string.error_no_disable_transfer_if_always), Toast.LENGTH_LONG).show();
                    if (!tranferedAlways && tranferedTimeSlots)
                        Toast.makeText(context, context.getString(R.string.error_no_disable_transfer_if_time_slots), Toast.LENGTH_LONG).show();
                    if (tranferedAlways && tranferedTimeSlots)
                        Toast.makeText(context, context.getString(R.string.error_no_disable_transfer_if_always_or_slots), Toast.LENGTH_LONG).show();

                    // Busy is written back to true. If the box is unticked, setChecked re-enters
                    // onCheckedChanged as a busy check, which saves it again and dials the busy
                    // enable code.
                    AppSettings.instance(getActivity()).transferBusy.set(true);
                    mCheckBoxBusy.setChecked(true);
                }
            }
        }

        // Enable codes are dialed only when checking, after the other flags are settled;
        // unchecking relies on the disable calls above. The signal sent next carries the same
        // extra key that updateContent looks for in an Intent.
        if (isChecked && codeToCall != null) {
            CallHelper.callNumberFromNotification(context, codeToCall);
        }

        // trigger an update to service for time slots
        UpdateHelper.sendUpdateSignal(getActivity(), "it.rawfish.virtualphone.iafy_updated_extra_time_slots");
    }

    /**
     * A null Intent means a full reload from settings; a non-null one only reacts to the time-slot
     * extra and leaves the other boxes alone.
     */
    @Override
    public void updateContent(Intent intent) {
        if (intent == null) {
            // Listeners are removed first, so the setChecked calls below mirror stored state
            // without saving anything or dialing codes.
            mCheckBoxAlways.setOnCheckedChangeListener(null);
            mCheckBoxBusy.setOnCheckedChangeListener(null);
            mCheckBoxNotResponding.setOnCheckedChangeListener(null);
            mCheckBoxNotAvailable.setOnCheckedChangeListener(null);
            mCheckBoxDisable.setOnCheckedChangeListener(null);

            mCheckBoxAlways.setChecked(AppSettings.instance(getActivity()).transferAlways.get(false));
            mCheckBoxBusy.setChecked(AppSettings.instance(getActivity()).transferBusy.get(false));
            mCheckBoxNotResponding.setChecked(AppSettings.instance(getActivity()).transferNotResponding.get(false));
            mCheckBoxNotAvailable.setChecked(AppSettings.instance(getActivity()).transferNotAvailable.get(false));
            // Disable defaults to true, so with no stored flags only the disable box shows as
            // ticked.
            mCheckBoxDisable.setChecked(AppSettings.instance(getActivity()).transferDisable.get(true));

            mCheckBoxAlways.setOnCheckedChangeListener(this);
            mCheckBoxBusy.setOnCheckedChangeListener(this);
            mCheckBoxNotResponding.setOnCheckedChangeListener(this);
            mCheckBoxNotAvailable.setOnCheckedChangeListener(this);
            mCheckBoxDisable.setOnCheckedChangeListener(this);
        }
        else {
            // The listeners are attached in this branch, so ticking busy goes through
            // onCheckedChanged and saves busy and may dial its enable code.
            if (intent.getBooleanExtra("it.rawfish.virtualphone.iafy_updated_extra_time_slots", false)) {
                // if there is time slots active check busy
                if (TimeSlot.countActiveTimeSlots() > 0 && !mCheckBoxBusy.isChecked()) mCheckBoxBusy.setChecked(true);
            }
        }
    }
}

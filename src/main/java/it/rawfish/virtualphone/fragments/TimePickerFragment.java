/*
 * Shows a time picker dialog seeded from its arguments. It reports the chosen time, tagged with
 * the caller's request code, or a cancellation to the host activity when that activity implements
 * TimePickerCallbacks. showTimePickerDialog is the entry point: it packs the arguments and shows
 * the dialog.
 */
package it.rawfish.virtualphone.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    public static final String TAG_NAME = TimePickerFragment.class.getSimpleName();

    public static final String ARG_REQUEST_CODE = "arg_request_code";
    public static final String ARG_HOUR = "arg_hour";
    public static final String ARG_MINUTE = "arg_minute";

    private TimePickerCallbacks mCallbacks;

    public interface TimePickerCallbacks {

        void onTimeSet(int requestCode, TimePicker view, int hour, int minute);

        void onCancel();
    }

    /**
     * Pass -1 for the hour or the minute to start that field at the current time.
     */
    public static void showTimePickerDialog(FragmentManager fragmentManager, int requestCode, int hour, int minute) {

        DialogFragment newFragment = new TimePickerFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_REQUEST_CODE, requestCode);
        args.putInt(ARG_HOUR, hour);
        args.putInt(ARG_MINUTE, minute);
        newFragment.setArguments(args);
        newFragment.show(fragmentManager, TAG_NAME);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the current time as the default values for the picker
        final Calendar c = Calendar.getInstance();

        // -1 is both the default and the marker for using the current time. For example, hour -1
        // and minute 30 at 14:05 starts the picker at 14:30.
        int hour = getArguments().getInt(ARG_HOUR, -1);
        int minute = getArguments().getInt(ARG_MINUTE, -1);

        if (hour == -1) {
            hour = c.get(Calendar.HOUR_OF_DAY);
        }
        if (minute == -1) {
            minute = c.get(Calendar.MINUTE);
        }

        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host that does not implement the interface gets no result, and the chosen time is
        // dropped.
        if (activity instanceof TimePickerCallbacks) {
            mCallbacks = (TimePickerCallbacks) activity;
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        // Forward the chosen time together with the request code

        if (mCallbacks != null) {
            // The request code defaults to 0 when none was stored.
            mCallbacks.onTimeSet(getArguments().getInt(ARG_REQUEST_CODE, 0), view, hour, minute);
        }
    }

    @Override public void onCancel(DialogInterface dialog) {

        // Called when the dialog is cancelled, for example with the back button. A host without
        // callbacks gets nothing.
        if (mCallbacks != null) {
            mCallbacks.onCancel();
        }
    }
}

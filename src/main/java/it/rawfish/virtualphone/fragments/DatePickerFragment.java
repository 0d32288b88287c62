package it.rawfish.virtualphone.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.Calendar;

/**
 * Date picker whose result goes back to the host activity tagged with the caller's request code,
 * so one activity can tell several pickers apart. Months are 1-based (as in Joda) both ways.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public static final String TAG_NAME = DatePickerFragment.class.getSimpleName();

    public static final String ARG_REQUEST_CODE = "arg_request_code";
    public static final String ARG_YEAR = "arg_year";
    public static final String ARG_MONTH_OF_YEAR = "arg_month_of_year";
    public static final String ARG_DAY_OF_MONTH = "arg_day_of_month";

    private DatePickerCallbacks mCallbacks;

    public interface DatePickerCallbacks {

        void onDateSet(int requestCode, DatePicker view, int year, int monthOfYear, int dayOfMonth);

        void onCancel();
    }

    /**
     * Passing -1 for year, month or day makes that field default to today.
     */
    public static void showDatePickerDialog(FragmentManager fragmentManager, int requestCode, int year, int monthOfYear, int dayOfMonth) {

        DialogFragment newFragment = new DatePickerFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_REQUEST_CODE, requestCode);
        args.putInt(ARG_YEAR, year);
        args.putInt(ARG_MONTH_OF_YEAR, monthOfYear);
        args.putInt(ARG_DAY_OF_MONTH, dayOfMonth);
        newFragment.setArguments(args);
        newFragment.show(fragmentManager, TAG_NAME);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use today as the default values for the picker
        final Calendar c = Calendar.getInstance();

        int year = getArguments().getInt(ARG_YEAR, -1);
        int monthOfYear = getArguments().getInt(ARG_MONTH_OF_YEAR, -1);
        int dayOfMonth = getArguments().getInt(ARG_DAY_OF_MONTH, -1);

        if (year == -1) {
            year = c.get(Calendar.YEAR);
        }
        if (monthOfYear == -1) {
            monthOfYear = c.get(Calendar.MONTH) + 1;
        }
        if (dayOfMonth == -1) {
            dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
        }

        // DatePickerDialog counts months from 0
        return new DatePickerDialog(getActivity(), this, year, monthOfYear - 1, dayOfMonth);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof DatePickerCallbacks) {
            mCallbacks = (DatePickerCallbacks) activity;
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // Forward the chosen date together with the request code, month back to 1-based

        if (mCallbacks != null) {
            mCallbacks.onDateSet(getArguments().getInt(ARG_REQUEST_CODE, 0), view, year, month + 1, dayOfMonth);
        }
    }

    @Override public void onCancel(DialogInterface dialog) {

        if (mCallbacks != null) {
            mCallbacks.onCancel();
        }
    }
}

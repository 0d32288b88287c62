/*
 * Shows DatePickerFragment from a host activity that records what its callback receives. The test
 * opens the picker for request code 7 with year 2020, month 2 and day 29, and checks that the
 * platform picker holds month 1. It then confirms the dialog and checks that the callback gets
 * back 7, 2020, 2 and 29. The fragment therefore turns the one-based month into the platform's
 * zero-based one on the way in and back on the way out.
 */
package it.rawfish.virtualphone.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatePickerFragmentTest {

    /**
     * Stores the arguments of the latest onDateSet call so the test can read them after the dialog
     * is confirmed.
     */
    public static class Host extends FragmentActivity implements DatePickerFragment.DatePickerCallbacks {
        int requestCode, year, month, day;

        @Override
        public void onDateSet(int requestCode, DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            this.requestCode = requestCode;
            this.year = year;
            this.month = monthOfYear;
            this.day = dayOfMonth;
        }

        /**
         * Cancelling is not exercised, so nothing is recorded.
         */
        @Override
        public void onCancel() {
        }
    }

    @Test
    public void monthIsOneBasedBothWays() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // A leap day is used, so an unchanged day of 29 also shows the date was not clamped.
        DatePickerFragment.showDatePickerDialog(host.getSupportFragmentManager(), 7, 2020, 2, 29);
        // Idling runs the pending fragment transaction, so the fragment can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment fragment = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag(DatePickerFragment.TAG_NAME);
        DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();
        // February is month 1 for the platform picker
        assertEquals(1, dialog.getDatePicker().getMonth());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's callback is delivered through the main looper, so it is idled before the
        // recorded fields are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, host.requestCode);
        assertEquals(2020, host.year);
        assertEquals(2, host.month);
        assertEquals(29, host.day);
    }
}

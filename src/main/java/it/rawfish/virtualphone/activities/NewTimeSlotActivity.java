/*
 * Collects a daily time window and either a set of weekdays or one custom date, then stores them
 * with TimeSlot.create and closes. Radio presets fill mTimeBegin and mTimeEnd, and only the third
 * preset enables the time fields for editing. The custom-date checkbox swaps the weekday row for a
 * date field. The text fields act as displays: a click or focus opens a picker dialog, whose
 * result comes back through onTimeSet or onDateSet, tagged by request code, is written into the
 * Joda fields and is then re-rendered. onCreate ends by applying the checked preset, which sets
 * the times a dialog reads when it opens.
 */
package it.rawfish.virtualphone.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import it.rawfish.virtualphone.R;
import it.rawfish.virtualphone.fragments.DatePickerFragment;
import it.rawfish.virtualphone.fragments.TimePickerFragment;
import it.rawfish.virtualphone.model.TimeSlot;

import java.text.DateFormatSymbols;
import java.util.Calendar;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;

public class NewTimeSlotActivity extends AppCompatActivity implements
        RadioGroup.OnCheckedChangeListener,
        CompoundButton.OnCheckedChangeListener,
        View.OnClickListener,
        View.OnFocusChangeListener,
        TimePickerFragment.TimePickerCallbacks,
        DatePickerFragment.DatePickerCallbacks {

    /**
     * Request codes that tag which field a picker dialog belongs to; they only need to be
     * distinct.
     */
    private static final int REQUEST_TIME_END = 0;
    private static final int REQUEST_TIME_BEGIN = 1;
    private static final int REQUEST_DATE = 2;

    private RadioGroup mRadioGroup;
    private CheckBox mCheckBoxCustomDate;
    private CheckBox mCheckBoxDay1;
    private CheckBox mCheckBoxDay2;
    private CheckBox mCheckBoxDay3;
    private CheckBox mCheckBoxDay4;
    private CheckBox mCheckBoxDay5;
    private CheckBox mCheckBoxDay6;
    private CheckBox mCheckBoxDay7;
    private TextView mTextDay1;
    private TextView mTextDay2;
    private TextView mTextDay3;
    private TextView mTextDay4;
    private TextView mTextDay5;
    private TextView mTextDay6;
    private TextView mTextDay7;
    private EditText mEditEnd;
    private EditText mEditBegin;
    private EditText mEditDate;
    private LocalTime mTimeBegin;
    private LocalTime mTimeEnd;
    private DateTime mDate;

    public static void startActivity(Context context) {
        Intent intent = new Intent(context, NewTimeSlotActivity.class);
        context.startActivity(intent);
    }

    /**
     * Presets 1 and 2 overwrite both times. Preset 3 keeps the values already present and fills
     * only the missing ones, so switching from preset 1 to 3 leaves 12:30 to 14:30 ready to edit.
     */
    private void setLocalTimeForRadio(int radioButtonId) {
        switch (radioButtonId) {
            case R.id.button_planning_1:
                mTimeEnd = new LocalTime(14, 30);
                mTimeBegin = new LocalTime(12, 30);
                break;
            case R.id.button_planning_2:
                mTimeEnd = new LocalTime(8, 30);
                mTimeBegin = new LocalTime(17, 30);
                break;
            case R.id.button_planning_3:
                if (mTimeBegin == null) {
                    mTimeBegin = new LocalTime(0, 0);
                }
                if (mTimeEnd == null) {
                    // the day's last millisecond stands for 24:00 (Joda takes hours 0-23 only)
                    mTimeEnd = new LocalTime(23, 59, 59, 999);
                }
                break;
        }
        updateTimeValues();
    }

    private void initDate() {
        // Today at local midnight, used as the starting date for the custom-date picker.
        mDate = new DateTime().withTimeAtStartOfDay();
    }

    private void updateTimeValues() {
        // shortTime follows the device locale, so 14:30 may show as "2:30 PM". These texts are
        // only displayed and are never parsed back.
        mEditEnd.setText(mTimeEnd.toString(DateTimeFormat.shortTime()));
        mEditBegin.setText(mTimeBegin.toString(DateTimeFormat.shortTime()));
    }

    private void updateDateValues() {
        mEditDate.setText(mDate.toString(DateTimeFormat.mediumDate()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_time_slot);

        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.button_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveTimeSlotAndFinish();
            }
        });
        mRadioGroup = (RadioGroup) findViewById(R.id.radio_group);
        mCheckBoxDay1 = (CheckBox) findViewById(R.id.checkbox_day_1);
        mCheckBoxDay2 = (CheckBox) findViewById(R.id.checkbox_day_2);
        mCheckBoxDay3 = (CheckBox) findViewById(R.id.checkbox_day_3);
        mCheckBoxDay4 = (CheckBox) findViewById(R.id.checkbox_day_4);
        mCheckBoxDay5 = (CheckBox) findViewById(R.id.checkbox_day_5);
        mCheckBoxDay6 = (CheckBox) findViewById(R.id.checkbox_day_6);
        mCheckBoxDay7 = (CheckBox) findViewById(R.id.checkbox_day_7);
        mCheckBoxCustomDate = (CheckBox) findViewById(R.id.checkbox_custom_date);
        mTextDay1 = (TextView) findViewById(R.id.text_day_1);
        mTextDay2 = (TextView) findViewById(R.id.text_day_2);
        mTextDay3 = (TextView) findViewById(R.id.text_day_3);
        mTextDay4 = (TextView) findViewById(R.id.text_day_4);
        mTextDay5 = (TextView) findViewById(R.id.text_day_5);
        mTextDay6 = (TextView) findViewById(R.id.text_day_6);
        mTextDay7 = (TextView) findViewById(R.id.text_day_7);
        mEditEnd = (EditText) findViewById(R.id.edit_planning_end);
        mEditBegin = (EditText) findViewById(R.id.edit_planning_begin);
        mEditDate = (EditText) findViewById(R.id.edit_date);
        // getWeekdays() is indexed by the Calendar constants 1 to 7 and leaves slot 0 unused. The
        // labels therefore run Sunday through Saturday in the default locale, and checkbox 1 is
        // Sunday.
        final String[] weekdays = new DateFormatSymbols().getWeekdays();
        mTextDay1.setText(weekdays[Calendar.SUNDAY].substring(0, 1));
        mTextDay2.setText(weekdays[Calendar.MONDAY].substring(0, 1));
        mTextDay3.setText(weekdays[Calendar.TUESDAY].substring(0, 1));
        mTextDay4.setText(weekdays[Calendar.WEDNESDAY].substring(0, 1));
        mTextDay5.setText(weekdays[Calendar.THURSDAY].substring(0, 1));
        mTextDay6.setText(weekdays[Calendar.FRIDAY].substring(0, 1));
        mTextDay7.setText(weekdays[Calendar.SATURDAY].substring(0, 1));
        mRadioGroup.setOnCheckedChangeListener(this);
        mCheckBoxDay1.setOnCheckedChangeListener(this);
        mCheckBoxDay2.setOnCheckedChangeListener(this);
        mCheckBoxDay3.setOnCheckedChangeListener(this);
        mCheckBoxDay4.setOnCheckedChangeListener(this);
        mCheckBoxDay5.setOnCheckedChangeListener(this);
        mCheckBoxDay6.setOnCheckedChangeListener(this);
        mCheckBoxDay7.setOnCheckedChangeListener(this);
        mCheckBoxCustomDate.setOnCheckedChangeListener(this);
        mEditEnd.setOnClickListener(this);
        mEditBegin.setOnClickListener(this);
        mEditDate.setOnClickListener(this);
        mEditEnd.setOnFocusChangeListener(this);
        mEditBegin.setOnFocusChangeListener(this);
        mEditDate.setOnFocusChangeListener(this);
        // Applies the preset checked in the layout. The time fields' initial enabled state is left
        // to the layout, because the radio listener is not called here.
        setLocalTimeForRadio(mRadioGroup.getCheckedRadioButtonId());
    }

    private void saveTimeSlotAndFinish() {
        boolean bCanSave = true;
        // Saving needs at least one weekday or the custom date.
        if (!mCheckBoxDay1.isChecked() &&
                !mCheckBoxDay2.isChecked() &&
                !mCheckBoxDay3.isChecked() &&
                !mCheckBoxDay4.isChecked() &&
                !mCheckBoxDay5.isChecked() &&
                !mCheckBoxDay6.isChecked() &&
                !mCheckBoxDay7.isChecked() &&
                !mCheckBoxCustomDate.isChecked()) {
            bCanSave = false;
        }

        // The custom date takes precedence, and the weekday boxes are ignored while it is checked.
        // getMillisOfDay turns 12:30 into 45,000,000 and 23:59:59.999 into 86,399,999.
        if (mCheckBoxCustomDate.isChecked()) {
            TimeSlot.create(this,
                    mTimeBegin.getMillisOfDay(),
                    mTimeEnd.getMillisOfDay(),
                    mDate, true);
            finish();
        } else if (bCanSave) {
            // The weekday flags pass in Sunday-to-Saturday order, matching the labels set in
            // onCreate.
            TimeSlot.create(this,
                    mTimeBegin.getMillisOfDay(),
                    mTimeEnd.getMillisOfDay(),
                    mCheckBoxDay1.isChecked(),
                    mCheckBoxDay2.isChecked(),
                    mCheckBoxDay3.isChecked(),
                    mCheckBoxDay4.isChecked(),
                    mCheckBoxDay5.isChecked(),
                    mCheckBoxDay6.isChecked(),
                    mCheckBoxDay7.isChecked(), true);
            finish();
        } else {
            Toast.makeText(this,
                    getString(R.string.text_error_select_a_day_for_the_timeslot),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Every weekday checkbox also reports here, but only the custom-date box triggers
        // anything. Checking it opens the date dialog at once.
        if (buttonView == mCheckBoxCustomDate) {
            enableDatePicker(isChecked);
            if (isChecked) {
                showDatePicker();
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Editing is allowed only for the third preset. Disabled fields receive neither clicks nor
        // focus, so preset times cannot be changed through the dialogs.
        enableTimePickers(checkedId == R.id.button_planning_3);
        setLocalTimeForRadio(checkedId);
    }

    @Override
    public void onClick(View v) {
        // Both onClick and onFocusChange open the dialogs because on a touch screen the first tap
        // on an unfocused field may only give it focus. Later taps arrive here.
        if (v == mEditEnd) {
            showEndTimePicker();
        } else if (v == mEditBegin) {
            showBeginTimePicker();
        } else if (v == mEditDate) {
            showDatePicker();
        }
    }

    private void enableTimePickers(boolean enable) {
        mEditEnd.setEnabled(enable);
        mEditBegin.setEnabled(enable);
    }

    private void enableDatePicker(boolean enable) {
        mEditDate.setVisibility(enable ? View.VISIBLE : View.GONE);
        mEditDate.setEnabled(enable);
        // Exactly one of the date field and the weekday row is visible at a time. mDate is
        // initialised only on first use, so an earlier choice survives unchecking and rechecking.
        findViewById(R.id.group_days).setVisibility(enable ? View.GONE : View.VISIBLE);
        if (mDate == null) {
            initDate();
        }
        updateDateValues();
    }

    private void showEndTimePicker() {
        TimePickerFragment.showTimePickerDialog(getSupportFragmentManager(),
                REQUEST_TIME_END,
                mTimeEnd.getHourOfDay(),
                mTimeEnd.getMinuteOfHour());
    }

    private void showBeginTimePicker() {
        TimePickerFragment.showTimePickerDialog(getSupportFragmentManager(),
                REQUEST_TIME_BEGIN,
                mTimeBegin.getHourOfDay(),
                mTimeBegin.getMinuteOfHour());
    }

    private void showDatePicker() {
        // The month passes as Joda's 1-12 value with no shift, and onDateSet feeds the returned
        // month straight back into Joda.
        DatePickerFragment.showDatePickerDialog(getSupportFragmentManager(),
                REQUEST_DATE,
                mDate.getYear(),
                mDate.getMonthOfYear(),
                mDate.getDayOfMonth());
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v == mEditEnd && hasFocus) {
            showEndTimePicker();
        } else if (v == mEditBegin && hasFocus) {
            showBeginTimePicker();
        } else if (v == mEditDate && hasFocus) {
            showDatePicker();
        }
    }

    @Override
    public void onTimeSet(int requestCode, TimePicker view, int hourOfDay, int minute) {
        if (requestCode == REQUEST_TIME_END) {
            // The picker returns hours and minutes only, so a chosen time has no seconds. Picking
            // 23:59 replaces the 23:59:59.999 default with 23:59:00.000.
            mTimeEnd = new LocalTime(hourOfDay, minute);
        } else if (requestCode == REQUEST_TIME_BEGIN) {
            mTimeBegin = new LocalTime(hourOfDay, minute);
        }
        updateTimeValues();
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onDateSet(int requestCode, DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        if (requestCode == REQUEST_DATE) {
            // withTimeAtStartOfDay normalises the value to the first instant of that date in the
            // default zone.
            mDate = new DateTime(year, monthOfYear, dayOfMonth, 0, 0).withTimeAtStartOfDay();
        }
        updateDateValues();
    }
}

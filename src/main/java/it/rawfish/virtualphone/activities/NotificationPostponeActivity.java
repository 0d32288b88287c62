/*
 * Lets the user pick when a hidden notification is revealed: 5, 30 or 60 minutes from now, or a
 * chosen clock time. A Handler reruns updateTime every second between onStart and onStop, so
 * relative choices keep tracking the current time and a chosen time is never left behind now.
 * Choosing the custom option opens a time picker whose result arrives in onTimeSet, and cancelling
 * it re-checks the previous option. Confirm marks the notification unrevealed, stores mTime as its
 * reveal time and sets an alarm for it.
 */
package it.rawfish.virtualphone.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;

import it.rawfish.virtualphone.R;
import it.rawfish.virtualphone.RevealNotificationReceiver;
import it.rawfish.virtualphone.fragments.TimePickerFragment;
import it.rawfish.virtualphone.model.Notification;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;

/**
 * A {@link AppCompatActivity} that lets the user postpone the reveal of a {@link Notification}.
 * The displayed postponed time is refreshed every second.
 */
public class NotificationPostponeActivity extends AppCompatActivity
		implements RadioGroup.OnCheckedChangeListener, TimePickerFragment.TimePickerCallbacks, View.OnClickListener {

	public static final String EXTRA_NOTIFICATION_ID = "extra_notification_id";

	/**
	 * Refresh period, in milliseconds, of mUpdateTimeRunnable.
	 */
	private static final int UPDATE_INTERVAL = 1000;

	/**
	 * The duration for a 5 minutes interval.
	 */
	private static final Duration DURATION_5MIN = new Duration(5 * 60 * 1000);
	/**
	 * The duration for a 30 minutes interval.
	 */
	private static final Duration DURATION_30MIN = new Duration(30 * 60 * 1000);
	/**
	 * The duration for a 60 minutes interval.
	 */
	private static final Duration DURATION_60MIN = new Duration(60 * 60 * 1000);

	/**
	 * {@link RadioGroup} with the postpone options.
	 */
	private RadioGroup mRadioGroup;
	/**
	 * {@link EditText} displaying the selected time.
	 */
	private EditText mEditTime;

	/**
	 * Last checked relative option, restored when the time picker is cancelled; -1 means none has
	 * been chosen yet.
	 */
	private int mPreviousChecked = -1;
	private Notification mNotification;
	private Handler mHandler = new Handler();
	/**
	 * Chosen reveal time, recomputed by updateTime and set by onTimeSet; null until one of them
	 * assigns it.
	 */
	private DateTime mTime;
	/**
	 * Reposts itself after each run, forming a one-second loop that only removeCallbacks in onStop
	 * breaks.
	 */
	private Runnable mUpdateTimeRunnable = new Runnable() {
		@Override
		public void run() {
			updateTime();

			mHandler.postDelayed(mUpdateTimeRunnable, UPDATE_INTERVAL);
		}
	};

	/**
	 * Starts the {@link NotificationPostponeActivity} with the given {@link Notification}.
	 *
	 * @param context        the context from which to start the {@link NotificationPostponeActivity}
	 * @param notificationId the id of the {@link Notification} to postpone in this {@link NotificationPostponeActivity}
	 */
	public static void startActivity(Context context, long notificationId) {
		Intent intent = new Intent(context, NotificationPostponeActivity.class);
		intent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
		context.startActivity(intent);
	}

	/**
	 * Updates the displayed time, based on which option has been selected.
	 */
	private void updateTime() {
		// For a relative option, mTime is rebuilt from the current time on every tick: choosing 30
		// minutes at 10:00 gives 10:30, and the tick at 10:01 moves it to 10:31. For the custom
		// option the field is enabled and a time already past is raised to now.
		DateTime now = new DateTime();
		Duration duration = null;

		switch (mRadioGroup.getCheckedRadioButtonId()) {
			case R.id.button_postpone_5:
				duration = DURATION_5MIN;
				break;
			case R.id.button_postpone_30:
				duration = DURATION_30MIN;
				break;
			case R.id.button_postpone_60:
				duration = DURATION_60MIN;
				break;
			case R.id.button_postpone_time:
				mEditTime.setEnabled(true);
				if (mTime.compareTo(now) < 0) {
					mTime = now;
				}
				break;
		}

		if (duration != null) {
			mTime = new DateTime().plus(duration);
		}
		// Shown in the locale's short time format, which drops the seconds.
		mEditTime.setText(mTime.toString(DateTimeFormat.shortTime()));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_notification_postpone);

		mRadioGroup = findViewById(R.id.radio_group);
		mRadioGroup.setOnCheckedChangeListener(this);
		mEditTime = findViewById(R.id.edit_time);
		findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.button_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				postponeAndFinish();
			}
		});

		// The notification is loaded only for a real id; otherwise mNotification stays null and
		// confirm just closes the screen.
		long notificationId = getIntent().getLongExtra(EXTRA_NOTIFICATION_ID, -1);
		if (notificationId != -1) {
			mNotification = Notification.load(Notification.class, notificationId);
		}

		mEditTime.setOnClickListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Posting at once fills the field without waiting for the first one-second interval.
		mHandler.post(mUpdateTimeRunnable);
	}

	@Override
	protected void onStop() {
		super.onStop();
		mHandler.removeCallbacks(mUpdateTimeRunnable);
	}

	/**
	 * Opens the picker preset to mTime's hour and minute, or with -1 for both when no time exists
	 * yet; the request code is 0.
	 */
	public void showTimePickerDialog() {
		if (mTime != null) {
			TimePickerFragment.showTimePickerDialog(
					getSupportFragmentManager(),
					0,
					mTime.getHourOfDay(),
					mTime.getMinuteOfHour());
		} else {
			TimePickerFragment.showTimePickerDialog(
					getSupportFragmentManager(),
					0,
					-1,
					-1);
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The custom option does not update mPreviousChecked, so cancelling the picker returns to
		// the last relative option.
		switch (checkedId) {
			case R.id.button_postpone_time:
				showTimePickerDialog();
				break;
			default:
				mPreviousChecked = checkedId;
				updateTime();
				break;
		}
	}

	/**
	 * Clears the revealed flag, stores mTime as the reveal time, then schedules the alarm for that
	 * same instant.
	 */
	private void postponeAndFinish() {
		if (mNotification != null) {
			mNotification.setIsRevealed(this, false);
			mNotification.setRevealDatetime(this, mTime);

			RevealNotificationReceiver.setAlarm(this, mTime);
		}
		finish();
	}

	@Override
	public void onTimeSet(int requestCode, TimePicker view, int hour, int minute) {
		// The picked hour and minute are applied to today's date and keep the current seconds;
		// updateTime then raises a past time to now, so picking 09:00 at 10:00 yields 10:00.
		mTime = new DateTime()
				.withHourOfDay(hour)
				.withMinuteOfHour(minute);
		updateTime();
	}

	@Override
	public void onCancel() {
		// If no relative option was ever checked, the custom option stays checked.
		if (mPreviousChecked != -1) {
			((RadioButton) findViewById(mPreviousChecked)).setChecked(true);
		}
	}

	@Override
	public void onClick(View v) {
		// Tapping the time field reopens the picker.
		if (v == mEditTime) {
			showTimePickerDialog();
		}
	}
}

/*
 * Lists the stored time slots in a RecyclerView and keeps that list in step with the database. The
 * slots are read with an ActiveAndroid Select in onCreate. They are read again whenever a
 * broadcast matching UpdateHelper's filter reports that time slots changed. The receiver is
 * registered in onCreate and removed in onDestroy, so refreshes still arrive while the screen is
 * stopped. The row actions (the enable checkbox and the delete button) write straight to the model
 * through TimeSlot. The list on screen changes only when a later refresh supplies a new list.
 */
package it.rawfish.virtualphone.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;

import it.rawfish.virtualphone.R;
import it.rawfish.virtualphone.fragments.Updatable;
import it.rawfish.virtualphone.model.TimeSlot;
import it.rawfish.virtualphone.model.UpdateHelper;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;

public class TimeSlotListActivity extends IAFYServiceActivity implements Updatable {

    private RecyclerView mRecycler;
    private PlanningAdapter mAdapter;

    /**
     * Passes every matching broadcast to updateContent, which checks the extras to decide whether
     * to reload.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Refresh the time slots based on the extras of the intent
            updateContent(intent);
        }
    };

    public static void startActivity(Context context) {
        Intent intent = new Intent(context, TimeSlotListActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_planning_list);

        TextView title = (TextView) findViewById(R.id.text_service_header_title);
        title.setText(getString(R.string.label_planning_list));
        TextView subtitle = (TextView) findViewById(R.id.text_service_header_subtitle);
        subtitle.setText(getString(R.string.label_planning_list_subtitle));

        // The shared header's add button is made visible on this screen. It opens
        // NewTimeSlotActivity without waiting for a result.
        findViewById(R.id.button_add).setVisibility(View.VISIBLE);
        findViewById(R.id.button_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewTimeSlotActivity.startActivity(TimeSlotListActivity.this);
            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Shows the up arrow; its android.R.id.home click is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mRecycler = (RecyclerView) findViewById(R.id.recycler);
        // The first query runs on the main thread before the adapter is built, so the rows are
        // there from the first draw.
        mAdapter = new PlanningAdapter(this, new Select().from(TimeSlot.class).execute());
        mRecycler.setLayoutManager(new LinearLayoutManager(this));
        mRecycler.setAdapter(mAdapter);
        mRecycler.setBackgroundResource(R.color.concrete_1);

        // Registered here and unregistered in onDestroy. Keep the two calls paired in these
        // callbacks, because unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        registerReceiver(mReceiver, UpdateHelper.sIntentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Up acts exactly like back: it returns to the previous screen, not to a fixed parent.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A null intent always reloads. A non-null intent reloads only when its time-slots extra is
     * true. For example, a broadcast that lacks that extra returns early and leaves the adapter
     * untouched.
     */
    @Override
    public void updateContent(Intent intent) {
        // When we start the service or an update is intended
        if (intent != null && !intent.getBooleanExtra("it.rawfish.virtualphone.iafy_updated_extra_time_slots", false)) {
            return;
        }

        // The whole table is read again and replaces the adapter's list as a whole.
        List<TimeSlot> timeSlots = new Select().from(TimeSlot.class).execute();
        mAdapter.setTimeSlots(timeSlots);
    }

    /**
     * Keeps a reference to the list it is given and never copies it, so setTimeSlots is the only
     * way to change which slots are shown.
     */
    public static class PlanningAdapter extends RecyclerView.Adapter<PlanningAdapter.ViewHolder> {

        private final Context mContext;
        private List<TimeSlot> mTimeSlots;

        /**
         * Joins the start and end times, for example "8:30 AM - 12:00 PM" in an English locale.
         */
        final private String FORMAT_SLOT = "%s - %s";

        public PlanningAdapter(Context context, List<TimeSlot> timeSlots) {
            mContext = context;
            mTimeSlots = timeSlots;
        }

        public List<TimeSlot> getTimeSlots() {
            return mTimeSlots;
        }

        public void setTimeSlots(List<TimeSlot> timeSlots) {
            mTimeSlots = timeSlots;
            // Rebinds every row, since no per-item changes are worked out.
            notifyDataSetChanged();
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            CheckBox checkBox;
            View buttonDelete;

            TextView textDays;
            TextView textTimeSlot;

            public ViewHolder(View v) {
                super(v);
                checkBox = (CheckBox) v.findViewById(R.id.checkbox);
                buttonDelete = v.findViewById(R.id.button_delete);

                textDays = (TextView) v.findViewById(R.id.text_days);
                textTimeSlot = (TextView) v.findViewById(R.id.text_time_slot);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_slot_item, parent, false);

            ViewHolder vh = new ViewHolder(v);

            return vh;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            TimeSlot timeSlot = mTimeSlots.get(position);

            // Both arrays are indexed by the Calendar day constants: index 0 is an empty entry and
            // 1 to 7 run from Sunday to Saturday. So day1 maps to Sunday and day7 to Saturday.
            String[] longWeekdays = new DateFormatSymbols().getWeekdays();
            String[] daysOfWeek = new DateFormatSymbols().getShortWeekdays();

            String date = null;
            // A slot with a specific date shows that date in full format and ignores the weekday
            // flags.
            if (timeSlot.date != null) {
                date = timeSlot.date.toString(DateTimeFormat.fullDate());
            }

            if (date == null) {
                // Use the short day names when more than two days are selected
                int days = (timeSlot.day1 ? 1 : 0) +
                        (timeSlot.day2 ? 1 : 0) + (timeSlot.day3 ? 1 : 0) + (timeSlot.day4 ? 1 : 0) +
                        (timeSlot.day5 ? 1 : 0) + (timeSlot.day6 ? 1 : 0) + (timeSlot.day7 ? 1 : 0);
                String[] days_name;
                // Worked example: with day2, day4 and day6 set, days is 3, so the row reads "Mon -
                // Wed - Fri". With only day2 and day3 set it reads "Monday - Tuesday". With no
                // flag set the list is empty and the join gives an empty string.
                if (days > 2) {
                    days_name = daysOfWeek;
                } else {
                    days_name = longWeekdays;
                }

                List<String> list = new ArrayList<>(7);
                if (timeSlot.day1) {
                    list.add(days_name[1]);
                }
                if (timeSlot.day2) {
                    list.add(days_name[2]);
                }
                if (timeSlot.day3) {
                    list.add(days_name[3]);
                }
                if (timeSlot.day4) {
                    list.add(days_name[4]);
                }
                if (timeSlot.day5) {
                    list.add(days_name[5]);
                }
                if (timeSlot.day6) {
                    list.add(days_name[6]);
                }
                if (timeSlot.day7) {
                    list.add(days_name[7]);
                }

                date = TextUtils.join(" - ", list);
            }

            holder.textDays.setText(date);

            // begin and end are milliseconds since midnight; for example 30600000 becomes 08:30.
            LocalTime start = LocalTime.fromMillisOfDay(timeSlot.begin);
            LocalTime end = LocalTime.fromMillisOfDay(timeSlot.end);
            holder.textTimeSlot.setText(String.format(FORMAT_SLOT,
                    start.toString(DateTimeFormat.shortTime()),
                    end.toString(DateTimeFormat.shortTime())));
            // A reused row still carries its previous slot's listener, which setChecked would fire.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(timeSlot.enabled);
            holder.buttonDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both listeners look the slot up again using the position captured at bind
                    // time, against whatever list the adapter holds when the click happens.
                    if (mTimeSlots == null) {
                        return;
                    }

                    TimeSlot timeSlot = mTimeSlots.get(position);
                    // Deletes by database id. The adapter's list is not changed here, so the row
                    // stays until a refresh supplies a new list.
                    TimeSlot.delete(mContext, timeSlot.getId());
                }
            });
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (mTimeSlots == null) {
                        return;
                    }

                    TimeSlot timeSlot = mTimeSlots.get(position);
                    // Saves the new enabled state through the model; the adapter is not notified
                    // of the change.
                    timeSlot.setEnabled(mContext, isChecked);
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null list shows zero rows instead of throwing.
            return mTimeSlots != null ? mTimeSlots.size() : 0;
        }
    }
}

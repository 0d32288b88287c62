/*
 * Stores the user's time slots in the "times_lots" table and answers whether a given instant falls
 * in an enabled slot. Each slot holds begin and end as milliseconds of the day and applies either
 * to flagged weekdays or to one calendar date. Every change goes through save or raw SQL and is
 * followed by the time-slots update signal. isInSomeTimeSlot turns one DateTime into a single
 * count query that covers same-day slots as well as slots crossing midnight.
 */
package it.rawfish.virtualphone.model;

import android.content.Context;
import android.database.DatabaseUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import org.joda.time.DateTime;
import org.joda.time.Duration;

@Table(name="times_lots")
public class TimeSlot extends Model {
    /**
     * Compared with DateTime.getMillisOfDay, so it is milliseconds since local midnight; a begin
     * greater than end marks a slot that crosses midnight.
     */
    @Column(name="slot_begin")
    public long begin;

    @Column(name="slot_end")
    public long end;

    /**
     * Weekday flags, mapped by getColumnFromDayOfWeek: day1 is Sunday, day2 Monday, and so on up
     * to day7 Saturday.
     */
    @Column(name="slot_day1")
    public boolean day1;

    @Column(name="slot_day2")
    public boolean day2;

    @Column(name="slot_day3")
    public boolean day3;

    @Column(name="slot_day4")
    public boolean day4;

    @Column(name="slot_day5")
    public boolean day5;

    @Column(name="slot_day6")
    public boolean day6;

    @Column(name="slot_day7")
    public boolean day7;

    /**
     * Single-date slot; the date constructor normalizes it to the start of the day, which
     * isInSomeTimeSlot relies on when it matches by equality.
     */
    @Column(name="slot_date")
    public DateTime date;

    @Column(name="slot_enabled")
    public boolean enabled;

    public TimeSlot() {
        super();
    }

    public TimeSlot(long begin, long end, boolean day1, boolean day2, boolean day3, boolean day4, boolean day5, boolean day6, boolean day7, boolean enabled) {
        super();

        this.end = end;
        this.begin = begin;
        this.day1 = day1;
        this.day2 = day2;
        this.day3 = day3;
        this.day4 = day4;
        this.day5 = day5;
        this.day6 = day6;
        this.day7 = day7;
        this.enabled = enabled;
    }

    public TimeSlot(long begin, long end, DateTime date, boolean enabled) {
        super();

        this.end = end;
        this.begin = begin;
        this.date = date.withTimeAtStartOfDay();
        this.enabled = enabled;
    }

    /**
     * Saves before broadcasting, so listeners that reload on the signal already see the new row.
     */
    public static void create(Context context, long begin, long end, boolean day1, boolean day2, boolean day3, boolean day4, boolean day5, boolean day6, boolean day7, boolean enabled) {
        TimeSlot timeSlot = new TimeSlot(begin, end, day1, day2, day3, day4, day5, day6, day7, enabled);
        timeSlot.save();

        UpdateHelper.sendUpdateSignal(context, "it.rawfish.virtualphone.iafy_updated_extra_time_slots");
    }

    public static void create(Context context, long begin, long end, DateTime date, boolean enabled) {
        TimeSlot timeSlot = new TimeSlot(begin, end, date, enabled);
        timeSlot.save();

        UpdateHelper.sendUpdateSignal(context, "it.rawfish.virtualphone.iafy_updated_extra_time_slots");
    }

    public static void delete(Context context, long id) {
        Model.delete(TimeSlot.class, id);

        UpdateHelper.sendUpdateSignal(context, "it.rawfish.virtualphone.iafy_updated_extra_time_slots");
    }

    /**
     * Saves and signals only when the value actually changes.
     */
    public void setEnabled(Context context, boolean enabled) {
        if (enabled != this.enabled) {
            this.enabled = enabled;
            save();

            UpdateHelper.sendUpdateSignal(context, "it.rawfish.virtualphone.iafy_updated_extra_time_slots");
        }
    }

    public static long countActiveTimeSlots() {
        return DatabaseUtils.queryNumEntries(
                ActiveAndroid.getDatabase(),
                "times_lots",
                "slot_enabled" + " >0");
    }

    @Override
    public String toString() {
        return "TimeSlot{" +
                "end=" + end +
                ", begin=" + begin +
                ", day1=" + day1 +
                ", day2=" + day2 +
                ", day3=" + day3 +
                ", day4=" + day4 +
                ", day5=" + day5 +
                ", day6=" + day6 +
                ", day7=" + day7 +
                ", date=" + date +
                ", enabled=" + enabled +
                '}';
    }

    /**
     * One UPDATE over all rows, so no per-row save happens and only a single signal is sent.
     */
    public static void disableAllTimeSlots(Context context) {
        final String sql = String.format("UPDATE %s SET %s = 0",
                "times_lots",
                "slot_enabled");

        ActiveAndroid.getDatabase().execSQL(sql);

        UpdateHelper.sendUpdateSignal(context, "it.rawfish.virtualphone.iafy_updated_extra_time_slots");
    }

    /**
     * A slot matches in three cases, each needing its weekday flag set or its date equal to the
     * relevant day, and the slot enabled: a same-day slot with begin < now < end; an overnight
     * slot from yesterday with now < end; or an overnight slot starting today with now > begin.
     * Bounds are strict, so the exact begin or end instant is outside.
     */
    public static boolean isInSomeTimeSlot(DateTime dateTime) {
        final int dayOfWeek = dateTime.getDayOfWeek();
        final long millisOfDay = dateTime.getMillisOfDay();
        final long currentDayMillis = dateTime.withTimeAtStartOfDay().getMillis();
        // Subtracts 24 hours and truncates to the start of day to get yesterday's date key.
        final long previousDayMillis = dateTime.withDurationAdded(Duration.standardDays(1).getMillis(), -1).withTimeAtStartOfDay().getMillis();

        final String currentDayOfWeekColumn = getColumnFromDayOfWeek(dayOfWeek);
        // On Monday (1) this passes 0, which falls to the default slot_day1, Sunday, so Monday's
        // previous day resolves correctly.
        final String previousDayOfWeekColumn = getColumnFromDayOfWeek(dayOfWeek - 1);

        final String currentDaySlotSelection = String.format("((%s > 0 OR %s = %d) AND %d > %s AND %d < %s AND %s > %s)",
                currentDayOfWeekColumn,
                "slot_date",
                currentDayMillis,
                millisOfDay, "slot_begin",
                millisOfDay, "slot_end",
                "slot_end", "slot_begin");

        // Example: a Monday slot from 22:00 to 06:00 stores begin 79200000 and end 21600000; on
        // Tuesday at 03:00, millisOfDay is 10800000, which is below end, and begin > end, so this
        // clause matches through slot_day2.
        final String previousDaySlotSelection = String.format("((%s > 0 OR %s = %d) AND (%s > %s) AND %d < %s)",
                previousDayOfWeekColumn,
                "slot_date",
                previousDayMillis,
                "slot_begin", "slot_end",
                millisOfDay, "slot_end");

        // Same overnight shape, checked against today's flag: on Monday at 23:00, millisOfDay
        // 82800000 is greater than begin 79200000, so the slot matches.
        final String nextDaySlotSelection = String.format("((%s > 0 OR %s = %d) AND (%s > %s) AND %d > %s)",
                currentDayOfWeekColumn,
                "slot_date",
                currentDayMillis,
                "slot_begin", "slot_end",
                millisOfDay, "slot_begin");

        final String selection = "(" + currentDaySlotSelection + " OR " + previousDaySlotSelection + " OR " + nextDaySlotSelection + ")" +
                " AND " + "slot_enabled" + " >0";

        return DatabaseUtils.queryNumEntries(
                ActiveAndroid.getDatabase(),
                "times_lots",
                selection) > 0;
    }

    // Joda day of week: Monday (1) maps to slot_day2, Sunday (7) and anything else to slot_day1
    private static String getColumnFromDayOfWeek(int dayOfWeekNumber) {
        switch (dayOfWeekNumber) {
            case 1:
                return "slot_day2";
            case 2:
                return "slot_day3";
            case 3:
                return "slot_day4";
            case 4:
                return "slot_day5";
            case 5:
                return "slot_day6";
            case 6:
                return "slot_day7";
            default:
                return "slot_day1";
        }
    }
}

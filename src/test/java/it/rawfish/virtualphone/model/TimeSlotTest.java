/*
 * Checks under Robolectric that TimeSlot.isInSomeTimeSlot matches a moment against stored weekly
 * slots and single-date slots, including slots that run past midnight. It also checks that
 * disabling, deleting and disableAllTimeSlots take slots out of both the match and
 * countActiveTimeSlots. Each test creates its slots through TimeSlot.create and reads rows back
 * with Select only when it needs a slot object. Moments come from at(), which fixes the year and
 * month. The row counts assume each test starts with an empty table.
 */
package it.rawfish.virtualphone.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.activeandroid.query.Select;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimeSlotTest {
    /**
     * Milliseconds in one hour; slot begin and end are given as multiples of it, so 9 * HOUR is
     * 32,400,000.
     */
    private static final long HOUR = 3600000L;
    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
    }

    // 1 January 2024 is a Monday: slot_day2.
    private static DateTime at(int day, int hour) {
        // Whole hour on a January 2024 day, built by DateTime in the default time zone.
        return new DateTime(2024, 1, day, hour, 0);
    }

    @Test
    public void weekdaySlotMatchesItsDayUntilDisabled() {
        // Only the second day flag and the last flag are set, so the 09:00 to 18:00 slot holds on
        // Mondays alone, per the note on at().
        TimeSlot.create(mContext, 9 * HOUR, 18 * HOUR, false, true, false, false, false, false, false, true);
        assertTrue(TimeSlot.isInSomeTimeSlot(at(1, 10)));
        // 2 January is a Tuesday, and 19:00 on Monday is past the 18:00 end, so neither matches.
        assertFalse(TimeSlot.isInSomeTimeSlot(at(2, 10)));
        assertFalse(TimeSlot.isInSomeTimeSlot(at(1, 19)));

        // The single row created above; once it is disabled it must leave both the match and the
        // active count.
        TimeSlot slot = new Select().from(TimeSlot.class).executeSingle();
        slot.setEnabled(mContext, false);

        assertFalse(TimeSlot.isInSomeTimeSlot(at(1, 10)));
        assertEquals(0, TimeSlot.countActiveTimeSlots());
    }

    @Test
    public void overnightSlotRunsIntoTheNextMorning() {
        // Begin 22:00 is later than end 02:00, so the slot crosses midnight.
        TimeSlot.create(mContext, 22 * HOUR, 2 * HOUR, false, true, false, false, false, false, false, true);

        assertTrue(TimeSlot.isInSomeTimeSlot(at(1, 23)));
        // The early hours match on the morning after the flagged day, and Monday 01:00 does not,
        // so those hours belong to the previous day's slot.
        assertTrue(TimeSlot.isInSomeTimeSlot(at(2, 1)));
        assertFalse(TimeSlot.isInSomeTimeSlot(at(2, 3)));
        assertFalse(TimeSlot.isInSomeTimeSlot(at(1, 1)));
    }

    @Test
    public void dateSlotMatchesOnlyThatDate() {
        // at(3, 15) names the date, 3 January; 10:00 that day matches and the same hour a week
        // later does not.
        TimeSlot.create(mContext, 9 * HOUR, 18 * HOUR, at(3, 15), true);

        assertTrue(TimeSlot.isInSomeTimeSlot(at(3, 10)));
        assertFalse(TimeSlot.isInSomeTimeSlot(at(10, 10)));
    }

    @Test
    public void deletedSlotLeavesTheListAndDisableAllStopsTheRest() {
        // Both slots have every day flag set, at 09:00 to 18:00 and 20:00 to 21:00.
        TimeSlot.create(mContext, 9 * HOUR, 18 * HOUR, true, true, true, true, true, true, true, true);
        TimeSlot.create(mContext, 20 * HOUR, 21 * HOUR, true, true, true, true, true, true, true, true);
        List<TimeSlot> slots = new Select().from(TimeSlot.class).execute();

        // The checks below expect the first row read to be the 09:00 slot, so deleting it leaves
        // only the 20:00 one.
        TimeSlot.delete(mContext, slots.get(0).getId());

        slots = new Select().from(TimeSlot.class).execute();
        assertEquals(1, slots.size());
        assertEquals(20 * HOUR, slots.get(0).begin);
        assertEquals(1, TimeSlot.countActiveTimeSlots());
        TimeSlot.disableAllTimeSlots(mContext);
        // 20:30 lies inside the remaining slot, so only disableAllTimeSlots can make this false.
        assertFalse(TimeSlot.isInSomeTimeSlot(at(1, 20).plusMinutes(30)));
    }
}

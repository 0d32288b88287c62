/*
 * Checks MessageGroup's storage and queries. The first test finds a group by remote id, renames it
 * and checks that its date and duration survive. The second shows that groups with no name are
 * left out of the count and the list, and that getRandom gives null when the table is empty.
 */
package it.rawfish.virtualphone.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;


import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageGroupTest {
    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
    }

    @Test
    public void groupIsFoundByRemoteIdAndRenamed() {
        MessageGroup group = new MessageGroup("Family", 7, "Hello", "http://127.0.0.1/a.mp3");
        group.dateTime = new DateTime(2024, 1, 1, 10, 30);
        group.duration = 12;
        group.save();

        // The rename goes through a freshly loaded instance, so the reload below proves it was
        // saved and not only changed in memory.
        MessageGroup.loadFromRemoteId(7).setName(mContext, "Friends");

        MessageGroup stored = MessageGroup.loadFromRemoteId(7);
        assertEquals("Friends", stored.name);
        // Compares milliseconds because Joda DateTime equality also compares the chronology, which
        // may differ after a reload.
        assertEquals(group.dateTime.getMillis(), stored.dateTime.getMillis());
        assertEquals(12, stored.duration);
        // An unknown remote id gives null rather than an empty group.
        assertNull(MessageGroup.loadFromRemoteId(8));
    }

    @Test
    public void unnamedGroupsAreNeitherListedNorCounted() {
        new MessageGroup("Family").save();
        // A group with no name is saved but not counted or listed.
        new MessageGroup().save();

        assertEquals(1, MessageGroup.countMessageGroups());
        assertEquals(1, MessageGroup.loadAll().size());
        assertEquals("Family", MessageGroup.loadAll().get(0).name);

        MessageGroup.deleteAll();
        assertNull(MessageGroup.getRandom());
    }
}

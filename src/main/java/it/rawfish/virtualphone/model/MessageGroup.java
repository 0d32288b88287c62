/*
 * Maps one row of the message_groups table through ActiveAndroid. A row holds a name, a remote id,
 * a text message, and audio details. setName saves the row and then broadcasts the groups update
 * signal. The static helpers find a group by remote id, pick a random row, count or load the named
 * groups, and wipe the whole table. loadNumbers reads the phone numbers of the contacts whose
 * group column holds this row's id, which links back to Contact.messageGroup.
 */
package it.rawfish.virtualphone.model;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

@Table(name = Columns.TABLE_MESSAGE_GROUPS)
public class MessageGroup extends Model {

    @Column(name = Columns.GROUP_NAME)
    public String name;

    /**
     * A separate id from the row's own id; loadFromRemoteId matches on this value.
     */
    @Column(name = Columns.GROUP_REMOTE_ID)
    public long remoteId;

    @Column(name = Columns.GROUP_MESSAGE)
    public String message;

    @Column(name = Columns.GROUP_AUDIO_URL)
    public String audioUrl;

    /**
     * Stored as a Joda DateTime under the group_audio_date column.
     */
    @Column(name = Columns.GROUP_AUDIO_DATE)
    public DateTime dateTime;

    /**
     * Stored in the column named group_audio_length.
     */
    @Column(name = Columns.GROUP_AUDIO_DURATION)
    public int duration;

    public MessageGroup() {
        super();
    }

    public MessageGroup(String name) {
        super();
        this.name = name;
    }

    /**
     * This constructor does not save the group; dateTime and duration keep their default values
     * until they are set.
     */
    public MessageGroup(String name, long remoteId, String message, String audioUrl) {
        super();
        this.name = name;
        this.remoteId = remoteId;
        this.message = message;
        this.audioUrl = audioUrl;
    }

    /**
     * Update the name of the message group to newName
     *
     * @param context   The activity or application requesting the update
     * @param newName   The new name for the message group
     */
    public void setName(Context context, String newName) {
        name = newName;
        // The row is saved before the signal goes out, so listeners that reload see the new name.
        save();
        UpdateHelper.sendUpdateSignal(context, "it.rawfish.virtualphone.iafy_updated_extra_groups");
    }

    public static MessageGroup loadFromRemoteId(long remoteId) {
        // The remote id is written into the SQL as a number. The result is the first match, or
        // null when none exists.
        return new Select()
                .from(MessageGroup.class)
                .where(Columns.GROUP_REMOTE_ID + " = " + remoteId)
                .executeSingle();
    }

    public static void deleteAll() {
        // A null WHERE clause removes every group row in one call.
        ActiveAndroid
                .getDatabase()
                .delete(Columns.TABLE_MESSAGE_GROUPS, null, null);
    }

    public static MessageGroup getRandom() {
        // Random ordering combined with executeSingle returns one random row, or null when the
        // table is empty.
        return new Select()
                .from(MessageGroup.class)
                .orderBy("RANDOM()")
                .executeSingle();
    }

    /**
     * Rows with a NULL name are not counted, which matches the filter loadAll uses.
     */
    public static long countMessageGroups() {
        return DatabaseUtils.queryNumEntries(
                ActiveAndroid.getDatabase(),
                Columns.TABLE_MESSAGE_GROUPS,
                Columns.GROUP_NAME + " NOT NULL");
    }

    public static List<MessageGroup> loadAll() {
        return new Select().from(MessageGroup.class).where(Columns.GROUP_NAME + " NOT NULL").execute();
    }

    @Override
    public String toString() {
        return "MessageGroup{" +
                "name='" + name + '\'' +
                ", remoteId=" + remoteId +
                ", message='" + message + '\'' +
                ", audioUrl='" + audioUrl + '\'' +
                ", dateTime=" + dateTime +
                ", duration=" + duration +
                '}';
    }

    public List<String> loadNumbers() {
        // This row's id is written into the selection. For a group that was never saved, the id is
        // null, the selection becomes "= null", and no rows match.
        Cursor cursor = ActiveAndroid
                .getDatabase()
                .query(Columns.TABLE_CONTACTS,
                        new String[]{Columns.CONTACT_NUMBER},
                        Columns.CONTACT_MESSAGE_GROUP + " = " + getId(),
                        null,
                        null,
                        null,
                        null);

        List<String> numbers = new ArrayList<>();

        // Returns an empty list when no contacts belong to the group.
        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();
            int numberColumn = cursor.getColumnIndex(Columns.CONTACT_NUMBER);

            // Walks every row from the first, adding each contact number in cursor order.
            while (!cursor.isAfterLast()) {
                numbers.add(cursor.getString(numberColumn));
                cursor.moveToNext();
            }
        }
        // The cursor is closed on both paths, including when it is empty.
        if (cursor != null) {
            cursor.close();
        }
        return numbers;
    }
}

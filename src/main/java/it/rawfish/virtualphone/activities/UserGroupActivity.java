/*
 * Shows and manages the group voice message for either one contact (a positive id) or one of three
 * built-in message categories (the negative MESSAGE_* ids). The id arrives as a long extra and is
 * narrowed to int, and its sign decides whether the name and message fields come from the
 * Contact's messageGroup or from the per-category AppSettings values. onStart registers a
 * broadcast receiver and calls updateContent(null), so the fields are reloaded on every start and
 * on each groups-update broadcast, and onStop stops playback and unregisters. The track fragment
 * reads the loaded fields through the getTrack* callbacks, and its buttons launch recording,
 * picking or editing, whose results are uploaded against mMessageId.
 */
package it.rawfish.virtualphone.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import it.rawfish.virtualphone.R;
import it.rawfish.virtualphone.api.IAFYBackend;
import it.rawfish.virtualphone.fragments.PersonsListFragment;
import it.rawfish.virtualphone.fragments.TrackFragment;
import it.rawfish.virtualphone.fragments.Updatable;
import it.rawfish.virtualphone.model.Contact;
import it.rawfish.virtualphone.model.MessageGroup;
import it.rawfish.virtualphone.model.UpdateHelper;
import it.rawfish.virtualphone.settings.AppSettings;
import it.rawfish.virtualphone.utils.DownloadHelper;
import it.rawfish.virtualphone.utils.PlayHelper;
import it.rawfish.virtualphone.utils.UploadHelper;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class UserGroupActivity extends AppCompatActivity implements Updatable, TrackFragment.TrackFragmentCallbacks {

    /**
     * Request codes tell the three result flows apart in onActivityResult.
     */
    private static final int REQUEST_RECORD = 84;
    private static final int REQUEST_MESSAGE = 85;
    private static final int REQUEST_PICK = 86;

    public static final String EXTRA_CONTACT_ID = "extra_contact_id";
    public static final String EXTRA_GROUP_REMOTE_ID = "extra_group_remote_id";
    /**
     * Negative ids mark the built-in categories, while a positive id is a Contact row id, so these
     * must stay at or below zero for the sign test in onCreate and updateContent to pick the right
     * branch.
     */
    public static final int MESSAGE_STANDARD_ID = -1;
    public static final int MESSAGE_ANONYMOUS_ID = -2;
    public static final int MESSAGE_FOREIGN_ID = -3;
    private Toolbar mToolbar;
    private TextView mTextName;
    private PlayHelper mPlayHelper;
    private Contact mContact;
    private String mMessageUrl;
    private String mMessageText;
    private int mMessageDuration;
    private DateTime mMessageDateTime;
    private int mMessageId;
    private View mButtonDelete;
    /**
     * Template string resource handed to the edit screen. Only the foreign category switches it to
     * the foreign template.
     */
    private int mDefaultMessageId = R.string.text_message_template;
    private TrackFragment mFragmentTrack;

    /**
     * The -1 default equals MESSAGE_STANDARD_ID, and onCreate also reads the extra with a -1L
     * default, so an intent without the extra is shown as the standard category.
     */
    private int mContactId = -1;
    private long mGroupRemoteId;

    public static void startActivity(Context context, Long contactId) {
        final Intent intent = new Intent(context, UserGroupActivity.class);
        intent.putExtra(UserGroupActivity.EXTRA_CONTACT_ID, contactId);
        context.startActivity(intent);
    }

    /**
     * The cast to long keeps the id readable by getLongExtra in onCreate, which would otherwise
     * fall back to its -1 default.
     */
    public static void startActivityForCategory(Context context, int groupId) {
        final Intent intent = new Intent(context, UserGroupActivity.class);
        intent.putExtra(UserGroupActivity.EXTRA_CONTACT_ID, (long)groupId);
        context.startActivity(intent);
    }

    /**
     * A named group: its greeting as for a contact, its members below. Contact id 0 names neither
     * a contact nor a category.
     */
    public static void startActivityForGroup(Context context, long remoteId) {
        final Intent intent = new Intent(context, UserGroupActivity.class);
        intent.putExtra(UserGroupActivity.EXTRA_CONTACT_ID, 0L);
        intent.putExtra(UserGroupActivity.EXTRA_GROUP_REMOTE_ID, remoteId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_message);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mTextName = (TextView) findViewById(R.id.text_name);
        ImageView play = (ImageView) findViewById(R.id.button_play);
        ImageView save = (ImageView) findViewById(R.id.button_save);
        ProgressBar bar = (ProgressBar) findViewById(R.id.progress);
        mButtonDelete = findViewById(R.id.button_remove_group);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A positive id loads the Contact and shows its name. For zero or an unknown negative id
        // such as -4, no case matches and the layout's name text and the default template stay.
        mContactId = (int) getIntent().getLongExtra(EXTRA_CONTACT_ID, -1L);
        if (mContactId > 0) {
            mContact = Contact.load(Contact.class, mContactId);
            mTextName.setText(mContact.name);
        } else {
            switch (mContactId) {
                case MESSAGE_STANDARD_ID:
                    mTextName.setText(R.string.entry_message_standard);
                    mDefaultMessageId = R.string.text_message_template;
                    break;
                case MESSAGE_ANONYMOUS_ID:
                    mTextName.setText(R.string.entry_message_anonymous);
                    mDefaultMessageId = R.string.text_message_template;
                    break;
                case MESSAGE_FOREIGN_ID:
                    mTextName.setText(R.string.entry_message_foreign);
                    mDefaultMessageId = R.string.text_message_template_foreign;
                    break;
            }
        }
        mGroupRemoteId = getIntent().getLongExtra(EXTRA_GROUP_REMOTE_ID, 0L);
        if (mContactId == 0) {
            getSupportFragmentManager().beginTransaction().replace(R.id.group_members, PersonsListFragment.newInstance(mGroupRemoteId)).commit();
        }

        // PlayHelper drives the play and save buttons and the progress bar together.
        mPlayHelper = new PlayHelper(play, save, bar);

        play.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mPlayHelper.isPlaying()) {
                    mPlayHelper.stopPlaying();
                } else {
                    // Nothing plays until a message URL has been loaded. The stored value goes
                    // through the backend's getAudioUrl to build the address that is played.
                    if (mMessageUrl != null) {
                        mPlayHelper.startPlaying(IAFYBackend.instance(UserGroupActivity.this).getAudioUrl(mMessageUrl));
                    }
                }
            }
        });
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMessageUrl != null) {
                    DownloadHelper.downloadRequest(UserGroupActivity.this, mMessageUrl);
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering before the first refresh means that broadcasts arriving while the screen is
        // started are not missed. It is paired with the unregister in onStop.
        registerReceiver(mReceiver, UpdateHelper.sIntentFilter);
        updateContent(null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Playback is tied to the visible period of the screen.
        mPlayHelper.stopPlaying();
        unregisterReceiver(mReceiver);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Built at construction, so it exists before onStart registers it.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateContent(intent);
        }
    };

    @Override
    public void updateContent(Intent intent) {
        // A null intent is the explicit refresh from onStart. A broadcast triggers a reload only
        // when its groups-updated extra is true, and other updates are ignored.
        if (intent == null || intent.getBooleanExtra("it.rawfish.virtualphone.iafy_updated_extra_groups", false)) {
            // Repeats the naming from onCreate so that a renamed contact is shown after a
            // broadcast.
            if (mContactId > 0) {
                mContact = Contact.load(Contact.class, mContactId);
                mTextName.setText(mContact.name);
            } else {
                switch (mContactId) {
                    case MESSAGE_STANDARD_ID:
                        mTextName.setText(R.string.entry_message_standard);
                        mDefaultMessageId = R.string.text_message_template;
                        break;
                    case MESSAGE_ANONYMOUS_ID:
                        mTextName.setText(R.string.entry_message_anonymous);
                        mDefaultMessageId = R.string.text_message_template;
                        break;
                    case MESSAGE_FOREIGN_ID:
                        mTextName.setText(R.string.entry_message_foreign);
                        mDefaultMessageId = R.string.text_message_template_foreign;
                        break;
                }
            }

            // For a category, each value is read from AppSettings with the defaults null, -1 and
            // 0. A stored date string goes through DateTime.parse, and a missing one leaves the
            // date null.
            switch (mContactId) {
                case MESSAGE_STANDARD_ID:
                    mMessageUrl = AppSettings.instance(this).groupStandardUrl.get(null);
                    mMessageText = AppSettings.instance(this).groupStandardMessage.get(null);
                    // A -1 id also makes onActivityResult skip every upload for this category.
                    mMessageId = AppSettings.instance(this).groupStandardId.get(-1);
                    mMessageDuration = AppSettings.instance(this).groupStandardDuration.get(0);
                    String sDateS = AppSettings.instance(this).groupStandardDatetime.get(null);
                    if (sDateS == null) mMessageDateTime = null;
                    else mMessageDateTime = DateTime.parse(sDateS);
                    break;
                case MESSAGE_ANONYMOUS_ID:
                    mMessageUrl = AppSettings.instance(this).groupAnonymousUrl.get(null);
                    mMessageText = AppSettings.instance(this).groupAnonymousMessage.get(null);
                    mMessageId = AppSettings.instance(this).groupAnonymousId.get(-1);
                    mMessageDuration = AppSettings.instance(this).groupAnonymousDuration.get(0);
                    String sDateA = AppSettings.instance(this).groupAnonymousDatetime.get(null);
                    if (sDateA == null) mMessageDateTime = null;
                    else mMessageDateTime = DateTime.parse(sDateA);
                    break;
                case MESSAGE_FOREIGN_ID:
                    mMessageUrl = AppSettings.instance(this).groupForeignUrl.get(null);
                    mMessageText = AppSettings.instance(this).groupForeignMessage.get(null);
                    mMessageId = AppSettings.instance(this).groupForeignId.get(-1);
                    mMessageDuration = AppSettings.instance(this).groupForeignDuration.get(0);
                    String sDateF = AppSettings.instance(this).groupForeignDatetime.get(null);
                    if (sDateF == null) mMessageDateTime = null;
                    else mMessageDateTime = DateTime.parse(sDateF);
                    break;
                // For a contact, fields are copied only when a messageGroup exists. Otherwise, as
                // when it has been removed elsewhere, they are cleared and the delete button hidden.
                default:
                    // A group (id 0) is read as a contact's own group is, and shows its name.
                    MessageGroup group = mContactId > 0 ? mContact.messageGroup : MessageGroup.loadFromRemoteId(mGroupRemoteId);
                    if (group != null) {
                        mMessageUrl = group.audioUrl;
                        mMessageText = group.message;
                        mMessageId = (int) group.remoteId;
                        mMessageDuration = group.duration;
                        mMessageDateTime = group.dateTime;
                        if (mContact == null) mTextName.setText(group.name);

                        // The delete button is shown only for a contact that has a group. Its
                        // listener is set again on every refresh and asks for confirmation before
                        // deleting.
                        mButtonDelete.setVisibility(mContact != null ? View.VISIBLE : View.GONE);
                        mButtonDelete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(UserGroupActivity.this);
                                builder.setPositiveButton(getString(R.string.label_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        deleteUserGroupAndFinish();
                                    }
                                });
                                // Cancel does nothing more, because the AlertDialog dismisses
                                // itself when a button is tapped.
                                builder.setNegativeButton(getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                                builder.setMessage(getString(R.string.label_are_you_sure_to_remove_message));
                                builder.create().show();
                            }
                        });
                    } else {
                        mMessageUrl = null;
                        mMessageText = null;
                        mMessageId = 0;
                        mMessageDuration = 0;
                        mMessageDateTime = null;
                        mButtonDelete.setVisibility(View.GONE);
                    }
                    break;
            }
            // The fragment may not have registered yet. Once it has, update() makes it read the
            // new values through the getTrack* methods.
            if (mFragmentTrack != null) mFragmentTrack.update();
            // The members list looks its group up again: a groups reply gives it a new local id.
            Fragment members = getSupportFragmentManager().findFragmentById(R.id.group_members);
            if (members instanceof Updatable) ((Updatable) members).updateContent(intent);
        }
    }

    /**
     * Reloads the contact instead of using mContact. It sends the group's remote id to the
     * backend, removes the local membership by the group's local id, and then closes the screen.
     */
    private void deleteUserGroupAndFinish(){
        Contact contact = Contact.load(Contact.class, mContactId);
        List<Long> deletedGroups = new ArrayList<>();
        deletedGroups.add(contact.messageGroup.remoteId);
        IAFYBackend.instance(this).groupDelete(deletedGroups);
        contact.removeFromGroup(this, contact.messageGroup.getId());
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A named group's members list picks its contacts through this activity.
        Fragment members = getSupportFragmentManager().findFragmentById(R.id.group_members);
        if (members != null) members.onActivityResult(requestCode, resultCode, data);
        // Only an OK result with a known message id (not -1) is uploaded. A canceled result or a
        // missing id drops the data without notice.
        if (resultCode == Activity.RESULT_OK && mMessageId != -1) {
            switch (requestCode) {
                case REQUEST_MESSAGE:
                    UploadHelper.uploadMessage(this, data, mMessageId);
                    break;
                case REQUEST_RECORD:
                    UploadHelper.uploadRecordedFile(this, data, mMessageId);
                    break;
                case REQUEST_PICK:
                    UploadHelper.uploadPickedFile(this, data, mMessageId);
                    break;
            }
        }
    }

    @Override
    public void onNewRecordingButton() {
        // The recording comes back through onActivityResult under REQUEST_RECORD.
        NewRecording.startActivityForResult(this, REQUEST_RECORD);
    }

    @Override
    public void onPickAudioButton() {
        Intent intent = new Intent();
        // Limits the system picker to MPEG audio, and CATEGORY_OPENABLE asks for a URI that can be
        // opened as a stream for the upload.
        intent.setType("audio/mpeg");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        startActivityForResult(intent, REQUEST_PICK);
    }

    @Override
    public void onEditMessageButton() {
        // Passes the current text and the category's template resource, so the editor can start
        // from either.
        EditMessageActivity.startActivityForResult(this, mMessageText, mDefaultMessageId, REQUEST_MESSAGE);
    }

    @Override
    public void onFragmentAvailable(TrackFragment fragment) {
        // The fragment registers itself here. Until then, updateContent skips its update() call.
        mFragmentTrack = fragment;
    }

    @Override
    public String getTrackName() {
        // The track name is the message URL, and it is null when no message has been loaded.
        return mMessageUrl;
    }

    @Override
    public int getTrackDuration() {
        return mMessageDuration;
    }

    @Override
    public DateTime getTrackDate() {
        return mMessageDateTime;
    }
}

/*
 * Shows one stored notification, chosen by id, with its caller, avatar, message and receive time,
 * and wires the bottom-bar actions to it: play, save, share, SMS reply, delete, call, blacklist
 * and postpone. onCreate reads the id from the intent, binds the views and calls
 * updateContent(null) for the first fill. It then registers a receiver that calls updateContent
 * again whenever an update broadcast flags changed notifications or contacts. Each refresh reloads
 * the notification from storage, rebinds the listeners to that fresh copy and marks it read.
 * Playback stops in onPause, and the receiver is unregistered in onDestroy.
 */
package it.rawfish.virtualphone.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import it.rawfish.virtualphone.R;
import it.rawfish.virtualphone.api.IAFYBackend;
import it.rawfish.virtualphone.fragments.Updatable;
import it.rawfish.virtualphone.model.Contact;
import it.rawfish.virtualphone.model.Notification;
import it.rawfish.virtualphone.model.UpdateHelper;
import it.rawfish.virtualphone.utils.CallHelper;
import it.rawfish.virtualphone.utils.DownloadHelper;
import it.rawfish.virtualphone.utils.PlayHelper;
import it.rawfish.virtualphone.utils.ShareUtils;
import it.rawfish.virtualphone.utils.SmsUtils;

/**
 * A {@link Activity} that shows more details about a {@link Notification}.
 */
public class NotificationDetailActivity extends IAFYActivity implements Updatable {

	/**
	 * Intent extra key carrying the notification's long id; startActivity sets it and onCreate
	 * reads it, falling back to -1 when it is absent.
	 */
	public static final String EXTRA_NOTIFICATION_ID = "extra_notification_id";

	private View mButtonCall;
	private View mButtonDelete;
	private ImageView mButtonPostpone;
	private ImageView mButtonBlacklist;
	private ImageView mButtonShare;
	private ImageView mButtonRespond;
	private ImageView mButtonPlay;
	private ImageView mButtonSave;
	private ProgressBar mProgressBar;

	private TextView mTextMessage;
	private TextView mTextNotificationReceived;
	private TextView mTextName;
	private TextView mTextNumber;

	private CircleImageView mImageUser;
	private ImageView mImageAnonymous;

	/**
	 * Id of the shown notification, or -1 when the starting intent lacked the extra, in which case
	 * updateContent returns without doing anything.
	 */
	private long mNotificationId;

	/**
	 * Created on the first successful refresh and reused by later ones, so it stays null until a
	 * notification has loaded, which is why onPause checks it.
	 */
	private PlayHelper mPlayHelper;

	/**
	 * Forwards every broadcast matching UpdateHelper.sIntentFilter to updateContent, which decides
	 * from the intent's extras whether to reload.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			updateContent(intent);
		}
	};

	/**
	 * Starts the {@link NotificationDetailActivity} with the given {@link Notification}.
	 *
	 * @param context the context from which to start the {@link NotificationDetailActivity}
	 * @param notificationId the id of the {@link Notification} to show in this {@link NotificationDetailActivity}
	 */
	public static void startActivity(Context context, long notificationId) {
		Intent intent = new Intent(context, NotificationDetailActivity.class);
		intent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_notification_detail);

		// -1 is the sentinel that updateContent checks before loading.
		mNotificationId = getIntent().getLongExtra(EXTRA_NOTIFICATION_ID, -1);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mTextMessage = findViewById(R.id.text_message);
		mTextMessage.setMovementMethod(new ScrollingMovementMethod());
		mTextNotificationReceived = findViewById(R.id.text_notification_received);
		mTextName = findViewById(R.id.text_name);
		mTextNumber = findViewById(R.id.text_number);
		mButtonCall = findViewById(R.id.button_bottom_bar_call);
		mButtonDelete = findViewById(R.id.button_bottom_bar_delete);
		mButtonPostpone = findViewById(R.id.button_bottom_bar_postpone);
		mButtonBlacklist = findViewById(R.id.button_bottom_bar_blacklist);
		mButtonShare = findViewById(R.id.button_bottom_bar_share);
		mButtonRespond = findViewById(R.id.button_bottom_bar_respond);
		mButtonPlay = findViewById(R.id.button_play);
		mButtonSave = findViewById(R.id.button_save);
		mProgressBar = findViewById(R.id.progress);
		mImageUser = findViewById(R.id.image_user);
		mImageAnonymous = findViewById(R.id.image_anonymous);

		// A null intent makes updateContent load regardless of the update flags, giving the
		// initial fill.
		updateContent(null);

		setSupportActionBar(toolbar);

		// Registered only after the views are bound, because a broadcast runs updateContent, which
		// writes to them; paired with unregisterReceiver in onDestroy.
		registerReceiver(mReceiver, UpdateHelper.sIntentFilter);
	}

	@Override
	protected void onPause() {
		// Stops audio when the activity leaves the foreground; there is nothing to stop if no
		// refresh has created the helper yet.
		if (mPlayHelper != null) {
			mPlayHelper.stopPlaying();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The toolbar up arrow, enabled in onCreate through setDisplayHomeAsUpEnabled, behaves
			// like the back button.
			case android.R.id.home: {
				onBackPressed();
				return true;
			}
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void updateContent(Intent intent) {
		if (intent == null
				|| intent.getBooleanExtra("it.rawfish.virtualphone.iafy_updated_extra_notifications", false)
				|| intent.getBooleanExtra("it.rawfish.virtualphone.iafy_updated_extra_contacts", false)) {
			if (mNotificationId == -1) {
				return;
			}

			final Notification notification = Notification.load(Notification.class, mNotificationId);
			if (notification == null) {
				return;
			}

			// Backend URL built from the stored audioUrl once per refresh and used by both share
			// options that include audio.
			final String audioUrl = IAFYBackend.instance(this).getAudioUrl(notification.audioUrl);
			// A caller number of exactly "Service" marks a notification from the service itself:
			// it gets the fixed service avatar and no reply button.
			final boolean isIAFYNotification = notification.callerNumber.equals("Service");
			// Captured for the anonymous listeners below, where this would refer to the listener.
			final NotificationDetailActivity thisActivity = this;

			mTextName.setText(notification.getCallerName(this));
			mTextNumber.setText(notification.callerNumber);
			mTextNumber.setVisibility(View.VISIBLE);

			mTextMessage.setText(TextUtils.isEmpty(notification.message) ? getString(R.string.text_notification_no_message): notification.message);
			// The same timestamp is formatted twice, once as a date only and once as a time only,
			// and the two strings fill the format's two slots.
			mTextNotificationReceived.setText(String.format(
					getString(R.string.format_notification_received),
					DateUtils.formatDateTime(this, notification.datetime.getMillis(), DateUtils.FORMAT_SHOW_DATE),
					DateUtils.formatDateTime(this, notification.datetime.getMillis(), DateUtils.FORMAT_SHOW_TIME)));

			if (notification.callerNumber.equals("Service")) {
				Picasso.with(this).load(R.drawable.iafy_avatar).placeholder(R.drawable.no_avatar).into(mImageUser);
			} else {
				// Loads the avatar from the contact URI for the caller's contact id; the no_avatar
				// placeholder shows while loading.
				Picasso.with(this).load(Contact.getContactUri(notification.getContactId(this)))
						.placeholder(R.drawable.no_avatar).noFade().into(mImageUser);
			}
			mImageAnonymous.setVisibility(notification.isPrivate ? View.VISIBLE : View.GONE);

			// One PlayHelper serves every refresh, so a refresh while playing leaves the button and
			// onPause able to stop it; the listeners below capture the freshly loaded notification.
			if (mPlayHelper == null) mPlayHelper = new PlayHelper(mButtonPlay, mButtonSave, mProgressBar);
			// With no audioUrl a click shows a toast and plays nothing; otherwise it stops current
			// playback or starts streaming from the backend URL built from audioUrl.
			mButtonPlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (TextUtils.isEmpty(notification.audioUrl)) {
						Toast.makeText(thisActivity, getString(R.string.toast_notification_no_message), Toast.LENGTH_LONG).show();
						return;
					}

					if (mPlayHelper.isPlaying()) {
						mPlayHelper.stopPlaying();
					} else {
						mPlayHelper.startPlaying(IAFYBackend.instance(thisActivity).getAudioUrl(notification.audioUrl));
					}
				}
			});
			// Hands the raw audioUrl, not the backend URL, to DownloadHelper; an empty audioUrl
			// shows a toast instead.
			mButtonSave.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (TextUtils.isEmpty(notification.audioUrl)) {
						Toast.makeText(thisActivity, getString(R.string.text_notification_no_message), Toast.LENGTH_LONG).show();
						return;
					}

					DownloadHelper.downloadRequest(thisActivity, notification.audioUrl);
				}
			});
			// The audio share options receive the backend URL computed at refresh time plus a flag
			// telling whether the notification has any audio.
			mButtonShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PopupMenu popup = new PopupMenu(NotificationDetailActivity.this, mButtonShare);
					popup.inflate(R.menu.menu_share);
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem menuItem) {
							switch (menuItem.getItemId()) {
								case R.id.action_text:
									ShareUtils.shareNotificationMessage(thisActivity, notification.message);
									break;
								case R.id.action_audio:
									ShareUtils.shareNotificationAudio(thisActivity, audioUrl, !TextUtils.isEmpty(notification.audioUrl));
									break;
								case R.id.action_all:
									ShareUtils.shareNotificationMessageAndAudio(thisActivity, notification.message, audioUrl, !TextUtils.isEmpty(notification.audioUrl));
									break;
							}
							return true;
						}
					});
					popup.show();
				}
			});

			// Replying is hidden for service notifications; for others it opens SMS composition to
			// the caller number with an empty body.
			mButtonRespond.setVisibility(isIAFYNotification ? View.GONE : View.VISIBLE);
			if (!isIAFYNotification) {
				mButtonRespond.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SmsUtils.sendSMSToNumber(NotificationDetailActivity.this, notification.callerNumber, "");
					}
				});
			}

			// Delete asks for confirmation: OK deletes by mNotificationId through deleteAndUpdate
			// and closes this screen, and Cancel only dismisses the dialog.
			mButtonDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(NotificationDetailActivity.this);
					builder.setPositiveButton(getString(R.string.label_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Notification.deleteAndUpdate(thisActivity, mNotificationId);
							finish();
						}
					});
					builder.setNegativeButton(getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					builder.setMessage(getString(R.string.label_do_you_want_delete_notification));
					builder.create().show();
				}
			});

			// Contacts matching the caller number
			final Contact serviceSMSContact = !notification.hasNumber() ? null
					: Contact.getContactForNumber(notification.callerNumber);

			// Looked up in the device's phone contacts; the long-press listener uses it to choose
			// between opening an existing contact and inserting a new one.
			final Contact contactInPhoneContacts = !notification.hasNumber() ? null
					: Contact.getContactFromNumberInContacts(this, notification.callerNumber);

			// The blacklist state comes only from the app's own Contact record and is captured
			// once per refresh, so the toggle uses the state at that moment until another refresh
			// recomputes it.
			final boolean wasBlacklisted = (serviceSMSContact != null
					&& serviceSMSContact.status == Contact.STATUS_BLACKLIST);
			mButtonBlacklist.setImageResource(wasBlacklisted ? R.drawable.toolbar_blacklist_on : R.drawable.toolbar_blacklist_off);

			// Call, long-press and blacklist listeners are set only when the notification has a
			// number.
			if (notification.hasNumber()) {
				mButtonCall.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CallHelper.callNumberFromNotification(thisActivity, notification.callerNumber);
					}
				});

				// Long-pressing the number or the avatar opens the matching phone contact when
				// there is one, else starts a contact insert with the number prefilled.
				View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						Intent intent;
						if (contactInPhoneContacts != null) {
							intent = new Intent(Intent.ACTION_VIEW);
							// The contact's view URI is Contacts.CONTENT_URI with the contactId
							// appended as a path segment.
							intent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactInPhoneContacts.contactId)));
						} else {
							intent = new Intent(Intent.ACTION_INSERT);
							intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
							intent.putExtra(ContactsContract.Intents.Insert.PHONE, notification.callerNumber);
						}
						startActivity(intent);
						return true;
					}
				};
				mTextNumber.setOnLongClickListener(longClickListener);
				mImageUser.setOnLongClickListener(longClickListener);

				mButtonBlacklist.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The toast text follows wasBlacklisted before any change, so a
						// blacklisted caller gets the removal message.
						Toast.makeText(thisActivity, wasBlacklisted
								? getString(R.string.label_removed_contact_from_blacklist)
								: getString(R.string.added_contact_to_blacklist), Toast.LENGTH_LONG).show();

						if (serviceSMSContact != null) {
							// Toggles between none and blacklist, and also clears the blocked-notifications
							// flag in both directions.
							serviceSMSContact.setStatus(thisActivity, (wasBlacklisted ? Contact.STATUS_NONE : Contact.STATUS_BLACKLIST));
							serviceSMSContact.setBlockedNotifications(thisActivity, false);
						} else {
							if (!notification.hasNumber()) return;

							// -1 means no phone contact has this number, so the constructor
							// without an id is used.
							long id = Contact.getContactIdFromNumber(thisActivity, notification.callerNumber);

							Contact contact;
							if (id != -1) {
								contact = new Contact(
										id,
										notification.callerNumber,
										notification.getCallerName(thisActivity),
										null);
							} else {
								contact = new Contact(
										notification.callerNumber,
										notification.getCallerName(thisActivity),
										null);
							}
							// A newly created record always starts blacklisted; after saving it,
							// the contacts update signal is sent, and its broadcast reaches this
							// screen's receiver.
							contact.status = Contact.STATUS_BLACKLIST;
							contact.save();

							UpdateHelper.sendUpdateSignal(thisActivity, "it.rawfish.virtualphone.iafy_updated_extra_contacts");
						}
					}
				});
			}

			// The postpone icon shows its "off" drawable once the notification is revealed and its
			// "on" drawable while it is still hidden.
			mButtonPostpone.setImageResource(notification.isRevealed ? R.drawable.toolbar_posponi_off : R.drawable.toolbar_posponi_on);
			mButtonPostpone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NotificationPostponeActivity.startActivity(thisActivity, mNotificationId);
				}
			});

			// Runs on every refresh, after all views are filled.
			Notification.markAsReadAndUpdate(this, mNotificationId);
		}
	}
}

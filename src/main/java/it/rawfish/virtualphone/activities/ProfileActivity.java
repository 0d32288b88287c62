/*
 * Shows and edits the user's profile. onCreate wires the form, fills it from the cached profile
 * JSON through updateContent and asks the backend for a fresh profile; update broadcasts reach
 * mReceiver, which re-runs updateContent. User edits, gender changes and date picks only set
 * mDirty. The upload happens in updateBackendProfile, called from onPause, which builds a
 * PostUserProfile from the form and clears the flag. Tapping the avatar picks an image, crops it
 * square into the cache directory, uploads it and then sends an update signal.
 */
package it.rawfish.virtualphone.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.soundcloud.android.crop.Crop;

import it.rawfish.virtualphone.R;
import it.rawfish.virtualphone.api.IAFYBackend;
import it.rawfish.virtualphone.api.PostUserProfile;
import it.rawfish.virtualphone.api.RespUserProfile;
import it.rawfish.virtualphone.api.Social;
import it.rawfish.virtualphone.fragments.DatePickerFragment;
import it.rawfish.virtualphone.fragments.Updatable;
import it.rawfish.virtualphone.logging.Log;
import it.rawfish.virtualphone.model.UpdateHelper;
import it.rawfish.virtualphone.settings.AppSettings;
import it.rawfish.virtualphone.utils.FormUtils;
import it.rawfish.virtualphone.utils.SubscriptionHelper;

import java.io.File;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * The activity itself is the listener for clicks, long clicks, focus, radio and text changes and
 * date-picker callbacks, so each handler below checks which view fired when several views share
 * it.
 */
public class ProfileActivity extends IAFYSocialActivity implements View.OnClickListener, DatePickerFragment.DatePickerCallbacks, View.OnFocusChangeListener, Updatable, RadioGroup.OnCheckedChangeListener, TextWatcher, View.OnLongClickListener {

    private Toolbar mToolbar;
    private EditText mEditBirthday;
    private EditText mEditName;
    private EditText mEditSurname;
    private EditText mEditEmail;
    private EditText mEditJob;
    private EditText mEditCompany;
    private EditText mEditRole;
    private EditText mEditNumber;
    private EditText mEditOperator;
    private EditText mEditCity;
    /**
     * Starts true and is recomputed on every email edit; while false, updateBackendProfile sends
     * the stored profile email instead of the typed text.
     */
    private boolean mValidEmail = true;
    /**
     * Profile parsed from the JSON cached in AppSettings; null when nothing is cached, in which
     * case the form is left as it is.
     */
    private RespUserProfile mProfile;
    private ImageView mImageEmailValidated;
    /**
     * Null until a date comes from the profile or the picker; it is sent as birthDate unchanged,
     * so it stays null in the upload if it was never set.
     */
    private DateTime mBirthdayDate;
    private View mButtonBuy;
    private TextView mTextLabelEnd;
    private TextView mTextLabelBegin;

    /**
     * Set by every tracked edit; cleared once an upload has been requested and again after
     * updateContent has repopulated the form.
     */
    private boolean mDirty;
    private View mProfileImage;

    /**
     * Needs no extras because the screen reads its data from the cached settings and the backend.
     */
    public static void startActivity(Context context) {
        Intent i = new Intent(context, ProfileActivity.class);
        context.startActivity(i);
    }

    /**
     * Flushes pending edits and re-posts itself every 1000 ms; onStop removes it from mHandler.
     */
    private Runnable mUpdateBackendProfileRunnable = new Runnable() {
        public void run() {
            updateBackendProfile();
            mHandler.postDelayed(mUpdateBackendProfileRunnable, 1000);
        }
    };

    /**
     * Does nothing unless mDirty is set. Gender stays unset when neither radio button is checked.
     * The flag is cleared as soon as the request is issued, not in onSuccess, so after a failure
     * only a toast appears and the same edits are not resent until something changes again.
     */
    private void updateBackendProfile() {
        Log.d("TAG", "updateBackendProfile " + mDirty);
        if (mDirty) {
            PostUserProfile postUserProfile = new PostUserProfile();
            postUserProfile.name = mEditName.getText().toString().trim();
            postUserProfile.surname = mEditSurname.getText().toString().trim();
            // With an invalid address the previously stored email is sent, so typing "abc" leaves
            // the server copy unchanged while the other fields still update. With no stored
            // profile none is sent, which leaves it unchanged as well.
            if (mValidEmail)
                postUserProfile.eMail = mEditEmail.getText().toString().trim();
            else if (mProfile != null)
                postUserProfile.eMail = mProfile.eMail;
            postUserProfile.company = mEditCompany.getText().toString().trim();
            postUserProfile.job = mEditJob.getText().toString().trim();
            postUserProfile.role = mEditRole.getText().toString().trim();
            postUserProfile.city = mEditCity.getText().toString().trim();
            if (((RadioButton) findViewById(R.id.radio_male)).isChecked()) {
                postUserProfile.gender = "M";
            } else if (((RadioButton) findViewById(R.id.radio_female)).isChecked()) {
                postUserProfile.gender = "F";
            }
            postUserProfile.birthDate = mBirthdayDate;
            // Success needs no action here; failure only informs the user with a long toast.
            IAFYBackend.instance(this).putUserProfile(postUserProfile, new IAFYBackend.OnSuccessFailure() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onFailure(int code) {
                    Toast.makeText(ProfileActivity.this, getString(R.string.progress_error_generic), Toast.LENGTH_LONG).show();
                }
            });
            mDirty = false;
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the activity, so
     * posted runnables run on the UI thread and may touch the views.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_profile);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar must be set as the action bar before getSupportActionBar is called, or that
        // call returns null.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mButtonBuy = findViewById(R.id.button_buy);


        mEditBirthday = (EditText) findViewById(R.id.edit_birthday);
        // Focus and click both open the picker: the focus listener covers the first tap, which
        // only moves focus, and the click listener covers taps while the field already has focus.
        mEditBirthday.setOnFocusChangeListener(this);

        mButtonBuy.setOnClickListener(this);
        mEditBirthday.setOnClickListener(this);

        mEditName = (EditText) findViewById(R.id.edit_name);
        mEditSurname = (EditText) findViewById(R.id.edit_surname);
        mEditEmail = (EditText) findViewById(R.id.edit_email);
        mEditJob = (EditText) findViewById(R.id.edit_job);
        mEditCompany = (EditText) findViewById(R.id.edit_company);
        mEditRole = (EditText) findViewById(R.id.edit_role);
        mEditNumber = (EditText) findViewById(R.id.edit_number);
        mEditOperator = (EditText) findViewById(R.id.edit_operator);
        mEditCity = (EditText) findViewById(R.id.edit_city);
        mImageEmailValidated = (ImageView) findViewById(R.id.image_email_validated);
        mTextLabelEnd = (TextView) findViewById(R.id.text_label_end);
        mTextLabelBegin = (TextView) findViewById(R.id.text_label_begin);
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radio_group_sex);
        mProfileImage = findViewById(R.id.view_profile_image);
        mButtonEditImage = findViewById(R.id.button_edit_image);

        radioGroup.setOnCheckedChangeListener(this);
        mEditName.addTextChangedListener(this);
        mEditSurname.addTextChangedListener(this);
        // Email has its own watcher so it can be validated on every change. It marks the form
        // dirty even when invalid; the upload then keeps the old address.
        mEditEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (FormUtils.isValidEmail(mEditEmail.getText().toString())) {
                    mEditEmail.setError(null);
                    mValidEmail = true;
                } else {
                    mEditEmail.setError(getString(R.string.error_invalid_email));
                    mValidEmail = false;
                }
                setDirtyAndUpdateRunnable();
            }
        });
        // mEditNumber and mEditOperator get no watcher and are not part of PostUserProfile, so
        // editing them never triggers an upload.
        mEditJob.addTextChangedListener(this);
        mEditCompany.addTextChangedListener(this);
        mEditRole.addTextChangedListener(this);
        mEditCity.addTextChangedListener(this);

        mProfileImage.setOnClickListener(this);
        mProfileImage.setOnLongClickListener(this);
        mButtonEditImage.setOnClickListener(this);
        mButtonEditImage.setOnLongClickListener(this);


        setSupportActionBar(mToolbar);
        // updateContent(null) fills the form from the cache at once; getUserProfile then fetches
        // fresh data, which is applied when the matching update broadcast arrives.
        updateContent(null);
        IAFYBackend.instance(this).getUserProfile();


    }

    /**
     * File URI of the current crop output, replaced on each beginCrop and read by handleCrop to
     * find the file to upload.
     */
    private Uri mDestination;
    private ProgressDialog mProgressDialog;
    private View mButtonEditImage;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // A picked image (Crop.REQUEST_PICK with RESULT_OK) starts cropping. A crop result is
        // passed on whatever its result code, and handleCrop sorts it out.
        if (requestCode == Crop.REQUEST_PICK && resultCode == RESULT_OK)
            beginCrop(result.getData());
        else if (requestCode == Crop.REQUEST_CROP)
            handleCrop(resultCode, result);
    }

    private void beginCrop(Uri source) {
        // elapsedRealtime gives each crop its own file name in the cache directory, for example
        // "123456.jpg", so earlier crops are not overwritten.
        mDestination = Uri.fromFile(new File(getCacheDir(), SystemClock.elapsedRealtime() + ".jpg"));
        // The output is forced square and at most 256 by 256 pixels.
        Crop.of(source, mDestination).asSquare().withMaxSize(256, 256).start(this);
    }

    /**
     * RESULT_OK uploads the cropped file, Crop.RESULT_ERROR shows the error message Crop attaches to
     * the result, and any other code, such as a cancel, is ignored.
     */
    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == RESULT_OK) {

            if (mDestination != null) {
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setMessage("Loading image");
                mProgressDialog.show();
                // Both callbacks dismiss the dialog only if it is showing, so they are harmless
                // when it never appeared.
                IAFYBackend.instance(this).setUserAvatar(mDestination.getPath(), new IAFYBackend.OnSuccessFailure() {
                    @Override
                    public void onSuccess() {
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        // The avatar extra lets other listeners refresh. This activity's own
                        // updateContent ignores it because it only reacts to the profile-info and
                        // subscriptions extras.
                        UpdateHelper.sendUpdateSignal(ProfileActivity.this, "it.rawfish.virtualphone.iafy_updated_extra_avatar");
                    }

                    @Override
                    public void onFailure(int code) {
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        Toast.makeText(ProfileActivity.this, getString(R.string.progress_error_generic), Toast.LENGTH_LONG).show();

                    }
                });

            }
        } else if (resultCode == Crop.RESULT_ERROR) {
            Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Registered here and unregistered in onStop, so broadcasts are handled only while the
        // activity is visible.
        registerReceiver(mReceiver, UpdateHelper.sIntentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removing the runnable stops the periodic flush once the activity is no longer visible.
        mHandler.removeCallbacks(mUpdateBackendProfileRunnable);
        unregisterReceiver(mReceiver);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // onPause always runs before onStop, so any dirty form is sent whenever the user leaves
        // the screen.
        updateBackendProfile();
    }

    public void showDatePickerDialog() {

        // With no date set, -1 is passed for year, month and day; otherwise the stored date's
        // year, month-of-year and day are passed, all with tag 0.
        if (mBirthdayDate == null)
            DatePickerFragment.showDatePickerDialog(getSupportFragmentManager(), 0, -1, -1, -1);
        else
            DatePickerFragment.showDatePickerDialog(getSupportFragmentManager(), 0, mBirthdayDate.getYear(), mBirthdayDate.getMonthOfYear(), mBirthdayDate.getDayOfMonth());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves exactly like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast matching UpdateHelper.sIntentFilter is forwarded; updateContent
            // decides from the extras whether to act.
            updateContent(intent);
        }
    };

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        if (v == mEditBirthday) {
            if (hasFocus) {
                showDatePickerDialog();
            }
        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void onDateSet(int tag, DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Builds the birthday at 00:00 from the callback values as given.
        setBirthdayDate(new DateTime(year, monthOfYear, dayOfMonth, 0, 0));

    }

    private void setBirthdayDate(DateTime time) {
        mBirthdayDate = time;
        // The field shows the date in the locale's medium format, and the new date marks the form
        // dirty for the next upload.
        mEditBirthday.setText(time.toString(DateTimeFormat.mediumDate()));
        setDirtyAndUpdateRunnable();
    }

    /**
     * Only marks the form; the actual send is left to updateBackendProfile.
     */
    private void setDirtyAndUpdateRunnable() {
        mDirty = true;
        Log.d("TAG", "setDirtyAndUpdateRunnable " + mDirty);
    }

    @Override
    public void onCancel() {

    }

    /**
     * Acts only when intent is null, as in onCreate, or when it carries the profile-info or
     * subscriptions extra; any other broadcast leaves the screen unchanged. Each run reparses the
     * cached JSON.
     */
    @Override
    public void updateContent(Intent intent) {
        if (intent == null || intent.getBooleanExtra("it.rawfish.virtualphone.iafy_updated_extra_profile_info", false)
                || intent.getBooleanExtra("it.rawfish.virtualphone.iafy_updated_extra_subscriptions", false)) {
            // unsent edits keep the form, and the flag, as the user left them
            boolean dirty = mDirty;
            mProfile = null;
            // get(null) yields null when nothing is cached, which leaves mProfile null and skips
            // the field updates, though the licence labels below are still refreshed.
            String str = AppSettings.instance(this).profileResp.get(null);
            if (str != null)
                mProfile = IAFYBackend.instance(this).getGson().fromJson(str, RespUserProfile.class);

            if (mProfile != null && !dirty) {
                mEditEmail.setText(mProfile.eMail);
                mEditName.setText(mProfile.name);
                mEditSurname.setText(mProfile.surname);
                mEditRole.setText(mProfile.role);
                mEditCompany.setText(mProfile.company);
                mEditJob.setText(mProfile.job);
                mEditNumber.setText(mProfile.mobile);
                mEditOperator.setText(mProfile.operatorName);
                mEditCity.setText(mProfile.city);
                // Only "M" or "F" checks a button; any other value leaves the radio group as it
                // was.
                if (mProfile.gender != null && !TextUtils.isEmpty(mProfile.gender)) {
                    if (mProfile.gender.equals("M")) {
                        ((RadioButton) findViewById(R.id.radio_male)).setChecked(true);
                    }
                    if (mProfile.gender.equals("F")) {
                        ((RadioButton) findViewById(R.id.radio_female)).setChecked(true);
                    }
                }
                // A missing date or one whose year is 1900 is not shown, and mBirthdayDate keeps
                // its previous value.
                if (mProfile.birthDate != null && mProfile.birthDate.getYear() != 1900) {
                    mBirthdayDate = mProfile.birthDate;
                    mEditBirthday.setText(mBirthdayDate.toString(DateTimeFormat.longDate()));
                }

                // eMailValidated of 0 or less shows the alert icon and makes it clickable to
                // resend validation; a positive value shows the other icon and removes the
                // listener.
                mImageEmailValidated.setImageResource(mProfile.eMailValidated <= 0 ? R.drawable.alert : R.drawable.notification_read_swipe);

                if (mProfile.eMailValidated <= 0) {
                    mImageEmailValidated.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);
                            builder.setPositiveButton(getString(R.string.dialog_email_send_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Asks the backend to resend the validation email and reports
                                    // the outcome with a short toast.
                                    IAFYBackend.instance(ProfileActivity.this).resendEmailValidation(new IAFYBackend.OnSuccessFailure() {
                                        @Override
                                        public void onSuccess() {
                                            Toast.makeText(ProfileActivity.this, R.string.toast_email_send_ok, Toast.LENGTH_SHORT).show();
                                        }

                                        @Override
                                        public void onFailure(int code) {
                                            Toast.makeText(ProfileActivity.this, R.string.toast_email_send_error, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            });
                            builder.setNegativeButton(getString(R.string.dialog_email_send_ko), new DialogInterface.OnClickListener() {
                                // The negative button only closes the dialog.
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });

                            builder.setMessage(getString(R.string.dialog_email_message));
                            builder.setTitle(getString(R.string.dialog_email_title));
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    });
                } else {
                    mImageEmailValidated.setOnClickListener(null);

                }
            }
            // The licence labels come from SubscriptionHelper and are set whether or not a profile
            // was loaded.
            mTextLabelEnd.setText(SubscriptionHelper.getLicenceEndText(this));
            mTextLabelBegin.setText(SubscriptionHelper.getLicenceBeginText(this));
            boolean hasSocialType3 = false;
            boolean hasSocialType2 = false;
            boolean hasSocialType1 = false;
            if (mProfile != null) {
                for (Social s : mProfile.socialNetworks) {
                    hasSocialType3 = hasSocialType3 || s.Type == 3;
                    hasSocialType2 = hasSocialType2 || s.Type == 2;
                    hasSocialType1 = hasSocialType1 || s.Type == 1;
                }
            }
            // The setText and setChecked calls above fire the watchers and radio listener, which
            // set mDirty; restoring it here keeps freshly loaded data from being uploaded back as
            // an edit.
            mDirty = dirty;
        }
    }


    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        setDirtyAndUpdateRunnable();
    }

    /**
     * Shared by name, surname, job, company, role and city; any change there only marks the form
     * dirty.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        setDirtyAndUpdateRunnable();
    }

    @Override
    public void onClick(View v) {
        if (v == mButtonBuy) {
            BuyNewActivity.startActivity(this);

        } else if (v == mEditBirthday) {
            showDatePickerDialog();
        } else if (v == mProfileImage || v == mButtonEditImage) {
            // Opens the image picker; its result comes back through onActivityResult.
            Crop.pickImage(this);
        }
    }

    @Override
    public void setSocialRegistrationCredentials(String social, String name, String email, String id, String token) {
        // After the parent logs the credentials, social, id and token are sent to the
        // backend; name and email are not. On success the profile is fetched again so the
        // update broadcast refreshes the form; failure is ignored.
        super.setSocialRegistrationCredentials(social, name, email, id, token);
        IAFYBackend.instance(this).profileSetSocialNetwork(social, id, token, new IAFYBackend.OnSuccessFailure() {
            @Override
            public void onSuccess() {
                IAFYBackend.instance(ProfileActivity.this).getUserProfile();
            }

            @Override
            public void onFailure(int code) {

            }
        });
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes the long click, so no normal click follows it on the avatar
        // views.
        return true;
    }
}

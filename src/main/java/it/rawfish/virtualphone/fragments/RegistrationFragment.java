/*
 * Collects a name, an email and a friend code for sign-up and hands them to the host. It also
 * passes on Google or Facebook sign-in requests. The host must be a LoginActivity, because onClick
 * casts to it. Name and email are checked on every edit through the TextWatcher and again on
 * confirm, and any errors show on the fields themselves.
 */
package it.rawfish.virtualphone.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import it.rawfish.virtualphone.R;
import it.rawfish.virtualphone.activities.LoginActivity;
import it.rawfish.virtualphone.utils.FormUtils;

public class RegistrationFragment extends Fragment implements View.OnClickListener, TextWatcher {

    public static final String TAG = RegistrationFragment.class.getSimpleName();

    private View mButtonGoogle, mButtonFacebook;
    private ImageView mButtonConfirm;
    private EditText mEditName, mEditEmail, mEditFriendCode;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_registration, container, false);

        mButtonConfirm = (ImageView) view.findViewById(R.id.button_confirm);
        mEditName = (EditText) view.findViewById(R.id.edit_name);
        mEditEmail = (EditText) view.findViewById(R.id.edit_email);
        mEditFriendCode = (EditText) view.findViewById(R.id.edit_friend_code);
        mButtonGoogle = view.findViewById(R.id.button_gp);
        mButtonFacebook = view.findViewById(R.id.button_fb);

        mButtonFacebook.setOnClickListener(this);
        // Only name and email are watched. The friend code is never checked and is passed on as
        // typed.
        mEditName.addTextChangedListener(this);
        mEditEmail.addTextChangedListener(this);

        mButtonConfirm.setOnClickListener(this);
        mButtonGoogle.setOnClickListener(this);

        return view;
    }

    @Override public void onClick(View v) {

        LoginActivity loginActivity = ((LoginActivity) getActivity());
        if (getActivity() == null) return;

        // Confirm goes ahead only when check passes. A failing check leaves its errors on the
        // fields.
        if (v == mButtonConfirm && check() ) {

            loginActivity.toActivateNumber(mEditName.getText().toString(),
                mEditEmail.getText().toString(), mEditFriendCode.getText().toString());
        }

        else if (v == mButtonGoogle) {
            loginActivity.onGoogleSignInClicked();
        }

        else if (v == mButtonFacebook) {
            loginActivity.onFacebookSignInClicked();
        }
    }

    /**
     * Clears old errors, then tests both fields so both can show an error at once, and returns
     * false if either fails. For example, a filled name with an empty email gives a required error
     * on the email only and returns false.
     */
    private boolean check() {

        mEditName.setError(null);
        mEditEmail.setError(null);

        boolean valid = true;
        if(TextUtils.isEmpty(mEditName.getText().toString())) {
            mEditName.setError(getResources().getString(R.string.error_required_field));
            valid = false;
        }

        if(TextUtils.isEmpty(mEditEmail.getText().toString())) {
            mEditEmail.setError(getResources().getString(R.string.error_required_field));
            valid = false;
        }

        else if (!FormUtils.isValidEmail(mEditEmail.getText().toString())) {
            mEditEmail.setError(getString(R.string.error_invalid_email));
            valid = false;
        }

        return valid;
    }

    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }

    /**
     * Runs on each edit of either watched field, so typing in one field also flags the other if it
     * is empty.
     */
    @Override public void afterTextChanged(Editable s) { check(); }

    /**
     * Needs the views from onCreateView. Setting the text fires the watcher, so check runs and
     * marks the fields.
     */
    public void setEmail(String email) {
        mEditEmail.setText(email);
    }

    public void setName(String name) {
        mEditName.setText(name);
    }
}

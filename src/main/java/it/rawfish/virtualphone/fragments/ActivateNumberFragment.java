/*
 * Activation screen hosted by LoginActivity. It fills its two labels from AppSettings and
 * refreshes them on every update broadcast. While the fragment is started, a main-thread Runnable
 * asks the backend for the profile, and the IVR code is requested once if none is stored. The
 * buttons either dial the stored activation number or hand control back to LoginActivity.
 */
package it.rawfish.virtualphone.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import it.rawfish.virtualphone.R;
import it.rawfish.virtualphone.activities.LoginActivity;
import it.rawfish.virtualphone.api.IAFYBackend;
import it.rawfish.virtualphone.model.UpdateHelper;
import it.rawfish.virtualphone.settings.AppSettings;
import it.rawfish.virtualphone.utils.CallHelper;

/**
 * Activation step: shows the number to call and the IVR code to key in, and asks for the profile
 * until the server says the number is active (LoginActivity then closes).
 */
public class ActivateNumberFragment extends Fragment implements View.OnClickListener {

    /**
     * 5000 ms between profile requests; lowering it raises the rate of requests to the backend.
     */
    private static final long PROFILE_POLL_MILLIS = 5000;

    private TextView mTextNumber;
    private TextView mTextCode;
    private View mButtonCall;
    private View mButtonChangeNumber;
    private View mButtonEditData;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Reposts itself after each request, so the loop runs until onStop removes it.
     */
    private final Runnable mProfilePoll = new Runnable() {
        @Override
        public void run() {
            IAFYBackend.instance(getActivity()).getUserProfile();
            mHandler.postDelayed(this, PROFILE_POLL_MILLIS);
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateContent();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_activate_number, container, false);
        mTextNumber = (TextView) view.findViewById(R.id.text_number);
        mTextCode = (TextView) view.findViewById(R.id.text_code);
        mButtonCall = view.findViewById(R.id.button_call);
        mButtonChangeNumber = view.findViewById(R.id.button_change_number);
        mButtonEditData = view.findViewById(R.id.button_edit_data);
        mButtonCall.setOnClickListener(this);
        mButtonChangeNumber.setOnClickListener(this);
        mButtonEditData.setOnClickListener(this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().registerReceiver(mReceiver, UpdateHelper.sIntentFilter);
        updateContent();
        // The IVR code is fetched only when none is stored; once saved it is shown from settings
        // without another request.
        if (TextUtils.isEmpty(AppSettings.instance(getActivity()).apiIVRCode.get(null))) {
            IAFYBackend.instance(getActivity()).getIVRCode();
        }
        // The first profile request goes out at once; later ones follow every PROFILE_POLL_MILLIS.
        mHandler.post(mProfilePoll);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Without this the loop would keep polling every five seconds after the screen stops and
        // could run after the fragment has left its activity.
        mHandler.removeCallbacks(mProfilePoll);
        getActivity().unregisterReceiver(mReceiver);
    }

    private void updateContent() {
        AppSettings settings = AppSettings.instance(getActivity());
        mTextNumber.setText(settings.apiPhoneActivation.get(null));
        mTextCode.setText(settings.apiIVRCode.get(null));
        // Dialling stays disabled while no activation number is stored; null and empty both count
        // as missing.
        mButtonCall.setEnabled(!TextUtils.isEmpty(settings.apiPhoneActivation.get(null)));
    }

    @Override
    public void onClick(View v) {
        // The cast requires LoginActivity as host; any other activity makes this throw
        // ClassCastException.
        LoginActivity loginActivity = (LoginActivity) getActivity();
        if (v == mButtonCall) {
            CallHelper.callNumberFromNotification(loginActivity, AppSettings.instance(loginActivity).apiPhoneActivation.get(""));
        } else if (v == mButtonChangeNumber) {
            loginActivity.backFromActivation();
        } else if (v == mButtonEditData) {
            loginActivity.backToRegistration();
        }
    }
}

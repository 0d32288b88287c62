/*
 * A TextView that shows the licence activation date, formatted in Joda's medium date style, from
 * the profile JSON cached in AppSettings. It fills in once at construction and again when an
 * UpdateHelper broadcast marks profile info as updated. The receiver is registered on attach and
 * unregistered on detach, so broadcasts reach it only while it is in a window.
 */
package it.rawfish.virtualphone.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.TextView;

import it.rawfish.virtualphone.api.IAFYBackend;
import it.rawfish.virtualphone.api.RespUserProfile;
import it.rawfish.virtualphone.fragments.Updatable;
import it.rawfish.virtualphone.model.UpdateHelper;
import it.rawfish.virtualphone.settings.AppSettings;

import org.joda.time.format.DateTimeFormat;

public class LicenceBeginTextView extends TextView implements Updatable {
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateContent(intent);
        }
    };

    public LicenceBeginTextView(Context context) {
        this(context, null);
    }

    public LicenceBeginTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LicenceBeginTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        updateContent(null);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getContext().registerReceiver(mReceiver, UpdateHelper.sIntentFilter);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getContext().unregisterReceiver(mReceiver);
    }

    @Override
    public void updateContent(Intent intent) {
        // A null intent, as passed by the constructor, always refreshes. Broadcasts refresh only
        // when the profile-info extra is true.
        if (intent == null || intent.getBooleanExtra("it.rawfish.virtualphone.iafy_updated_extra_profile_info", false)) {

            String profile_resp = AppSettings.instance(getContext()).profileResp.get(null);
            RespUserProfile userProfile = null;
            // With no stored profile, userProfile stays null and nothing below runs.
            if (profile_resp != null)
                userProfile = IAFYBackend.instance(getContext()).getGson().fromJson(profile_resp, RespUserProfile.class);

            // A missing profile or activation date leaves the current text unchanged rather than
            // clearing it.
            if ((userProfile != null) && (userProfile.dateActivation != null)) {
                setText(userProfile.dateActivation.toString(DateTimeFormat.mediumDate()));
            }

        }
    }
}

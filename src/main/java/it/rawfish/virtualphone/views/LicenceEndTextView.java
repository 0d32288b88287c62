/*
 * Shows the licence expiry date from the profile JSON stored in AppSettings, formatted in Joda's
 * medium date style. The text is set at construction and refreshed by UpdateHelper broadcasts
 * whose profile-info flag is true. Registration follows the window lifecycle: register on attach,
 * unregister on detach.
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

public class LicenceEndTextView extends TextView implements Updatable {
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateContent(intent);
        }
    };

    public LicenceEndTextView(Context context) {
        this(context, null);
    }

    public LicenceEndTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LicenceEndTextView(Context context, AttributeSet attrs, int defStyleAttr) {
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
        // The constructor passes null to force a first read. Later broadcasts must carry the
        // profile-info extra set to true.
        if (intent == null || intent.getBooleanExtra("it.rawfish.virtualphone.iafy_updated_extra_profile_info", false)) {

            String profile_resp = AppSettings.instance(getContext()).profileResp.get(null);
            RespUserProfile userProfile = null;
            // Parsing is skipped when nothing is stored.
            if (profile_resp != null)
                userProfile = IAFYBackend.instance(getContext()).getGson().fromJson(profile_resp, RespUserProfile.class);

            // Without an expiry date, whatever text was already shown remains.
            if ((userProfile != null) && (userProfile.dateExpiry != null)) {
                setText(userProfile.dateExpiry.toString(DateTimeFormat.mediumDate()));
            }

        }
    }
}

/*
 * Shows the name of the user's current subscription by matching the stored licence type against
 * the subscription list in AppSettings. It refreshes at construction and on UpdateHelper
 * broadcasts carrying the profile-info flag. The receiver is registered only between attach and
 * detach.
 */
package it.rawfish.virtualphone.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import it.rawfish.virtualphone.R;
import it.rawfish.virtualphone.api.Subscription;
import it.rawfish.virtualphone.fragments.Updatable;
import it.rawfish.virtualphone.model.UpdateHelper;
import it.rawfish.virtualphone.settings.AppSettings;

public class LicenceTypeTextView extends TextView implements Updatable {
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateContent(intent);
        }
    };

    public LicenceTypeTextView(Context context) {
        this(context, null);
    }

    public LicenceTypeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LicenceTypeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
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
        // Null comes from the constructor and always refreshes. A broadcast refreshes only with
        // the profile-info extra set.
        if (intent == null || intent.getBooleanExtra("it.rawfish.virtualphone.iafy_updated_extra_profile_info", false)) {

            // An unset licence type falls back to 0.
            int licence_type = AppSettings.instance(getContext()).profileLicenceType.get(0);
            String subscriptionName = "";
            // With no stored subscription list, the text is set to the empty string rather than
            // the ended label.
            if (AppSettings.instance(getContext()).subscriptions.get(null) != null) {
                for (Subscription subscription : AppSettings.instance(getContext()).getSubscriptions()) {
                    // The loop does not break, so when several subscriptions share a type, the
                    // last match supplies the name.
                    if (licence_type == subscription.Type) {
                        subscriptionName = subscription.Name;
                    }
                }
                // A stored list with no entry for this type displays the licence-ended text.
                if (TextUtils.isEmpty(subscriptionName))
                    subscriptionName = getContext().getString(R.string.text_licence_ended);
            }

            setText(subscriptionName);
        }
    }
}

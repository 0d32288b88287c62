/*
 * Shows the user's avatar in a circle, a subscription status message with renew text, and a
 * SubscriptionStatusView ring, all filled from AppSettings and SubscriptionHelper. init inflates
 * the layout and, outside the layout editor, looks up the children and calls updateContent(null)
 * for a first fill. While attached to a window the view listens for broadcasts matching
 * UpdateHelper.sIntentFilter and passes each one to updateContent, which refreshes only for
 * profile-info or avatar updates. The receiver is registered in onAttachedToWindow and
 * unregistered in onDetachedFromWindow, so the two calls must stay paired.
 */
package it.rawfish.virtualphone.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import it.rawfish.virtualphone.R;
import it.rawfish.virtualphone.api.IAFYBackend;
import it.rawfish.virtualphone.fragments.Updatable;
import it.rawfish.virtualphone.model.UpdateHelper;
import it.rawfish.virtualphone.settings.AppSettings;
import it.rawfish.virtualphone.utils.SubscriptionHelper;

public class ProfileImageWithStatusBig extends FrameLayout implements Updatable {
    private CircleImageView mImageProfile;
    private TextView mTextDays;
    private TextView mTextRenew;
    private SubscriptionStatusView mSubscriptionStatusView;
    private String mAvatar;

    public ProfileImageWithStatusBig(Context context) {
        super(context);
        init();
    }

    public ProfileImageWithStatusBig(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProfileImageWithStatusBig(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_profile_image_big, this, true);

        // In the layout editor it returns before the lookups, so every field stays null and no
        // content is loaded.
        if (isInEditMode()) return;

        mTextDays = (TextView) findViewById(R.id.text_days);
        mTextRenew = (TextView) findViewById(R.id.text_renew_message);
        mImageProfile = (CircleImageView) findViewById(R.id.image_profile);
        mSubscriptionStatusView = (SubscriptionStatusView) findViewById(R.id.subscription_status);

        updateContent(null);
    }

    /**
     * Builds the image URL through the backend and lets Picasso load it into the circle, showing
     * no_avatar_big until it arrives and skipping the fade-in; the nocache argument is not passed
     * to Picasso.
     */
    public void setAvatar(String avatar, boolean nocache) {
        mAvatar = avatar;

        Picasso.with(getContext()).load(IAFYBackend.instance(getContext()).getImageUrl(mAvatar))
                .placeholder(R.drawable.no_avatar_big).noFade().into(mImageProfile);
    }

    /**
     * When a status message applies, the days and renew texts show, the avatar dims to 0.33 alpha
     * and the ring draws its filled centre; otherwise the texts become INVISIBLE, which keeps
     * their layout space, and the avatar is fully opaque.
     */
    public void setDaysLeft() {
        boolean showStatusMessage = SubscriptionHelper.showStatusMessage(getContext());

        mTextDays.setVisibility(showStatusMessage ? VISIBLE : INVISIBLE);
        // The text is set even when hidden, so it is already current when it becomes visible.
        mTextDays.setText(SubscriptionHelper.getStatusMessage(getContext()));

        mTextRenew.setVisibility(showStatusMessage ? VISIBLE : INVISIBLE);

        mImageProfile.setAlpha(showStatusMessage ? 0.33f : 1.0f);

        mSubscriptionStatusView.setShowMessage(showStatusMessage);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateContent(intent);
        }
    };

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
        // A null intent, as sent from init, always refreshes; otherwise either extra must be true,
        // e.g. an intent with only the avatar extra set refreshes and passes nocache as true.
        if (intent == null || intent.getBooleanExtra("it.rawfish.virtualphone.iafy_updated_extra_profile_info", false) || intent.getBooleanExtra("it.rawfish.virtualphone.iafy_updated_extra_avatar", false)) {
            setAvatar(AppSettings.instance(getContext()).profileAvatar.get(null), intent != null && intent.getBooleanExtra("it.rawfish.virtualphone.iafy_updated_extra_avatar", false));
            setDaysLeft();
        }
    }
}

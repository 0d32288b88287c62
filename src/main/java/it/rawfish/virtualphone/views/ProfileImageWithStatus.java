/*
 * A compound view that shows the user's avatar in a circular image beside a SubscriptionStatusView
 * whose message is turned off; tapping it opens ProfileActivity. init inflates
 * layout_profile_image_small, loads the stored avatar through Picasso and sets the click listener.
 * The avatar is reloaded on UpdateHelper broadcasts flagged for profile info or avatar, with the
 * receiver registered only while attached.
 */
package it.rawfish.virtualphone.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import it.rawfish.virtualphone.R;
import it.rawfish.virtualphone.activities.ProfileActivity;
import it.rawfish.virtualphone.api.IAFYBackend;
import it.rawfish.virtualphone.fragments.Updatable;
import it.rawfish.virtualphone.model.UpdateHelper;
import it.rawfish.virtualphone.settings.AppSettings;

public class ProfileImageWithStatus extends FrameLayout implements Updatable, View.OnClickListener {
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateContent(intent);
        }
    };

    private CircleImageView mImageProfile;
    private SubscriptionStatusView mSubscriptionStatusView;
    /**
     * The last avatar identifier given to setAvatar, which IAFYBackend.getImageUrl turns into a
     * URL.
     */
    private String mAvatar;

    public ProfileImageWithStatus(Context context) {
        super(context);
        init();
    }

    public ProfileImageWithStatus(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProfileImageWithStatus(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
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

    public void setAvatar(String avatar, boolean final_loading) {
        mAvatar = avatar;
        // Picasso shows no_avatar_big until the image arrives, resizes it to 128 by 128 pixels and
        // skips the fade-in.
        Picasso.with(getContext()).load(IAFYBackend.instance(getContext()).getImageUrl(mAvatar))
                .placeholder(R.drawable.no_avatar_big)
                .resize(128, 128)
                .noFade()
                .into(mImageProfile);
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_profile_image_small, this, true);
        mImageProfile = ((CircleImageView) findViewById(R.id.image_profile));
        mSubscriptionStatusView = ((SubscriptionStatusView) findViewById(R.id.subscription_status));
        // This runs before the edit-mode return, so the layout preview also hides the status
        // message.
        mSubscriptionStatusView.setShowMessage(false);

        // In edit mode, no avatar is loaded and the view does not respond to clicks.
        if (isInEditMode()) {
            return;
        }

        setAvatar(AppSettings.instance(getContext()).profileAvatar.get(null), false);

        setOnClickListener(this);
    }

    @Override
    public void updateContent(Intent intent) {
        // A null intent, or either the profile-info or the avatar extra set to true, reloads the
        // avatar.
        if (intent == null ||
                intent.getBooleanExtra("it.rawfish.virtualphone.iafy_updated_extra_profile_info", false) ||
                intent.getBooleanExtra("it.rawfish.virtualphone.iafy_updated_extra_avatar", false)) {

            // The second argument is true only for a broadcast that has the avatar extra set.
            setAvatar(AppSettings.instance(getContext()).profileAvatar.get(null),
                    intent != null && intent.getBooleanExtra("it.rawfish.virtualphone.iafy_updated_extra_avatar", false));
        }
    }

    @Override
    public void onClick(View v) {
        ProfileActivity.startActivity(getContext());
    }
}

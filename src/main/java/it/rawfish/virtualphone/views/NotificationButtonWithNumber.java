/*
 * A notification button overlaid with a count badge; tapping it opens NotificationsActivity. The
 * count comes from Notification.queryNotificationsNum, read at construction and again on each
 * UpdateHelper broadcast flagged for notifications or contacts. The receiver is active only while
 * the view is attached.
 */
package it.rawfish.virtualphone.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import it.rawfish.virtualphone.R;
import it.rawfish.virtualphone.activities.NotificationsActivity;
import it.rawfish.virtualphone.model.Notification;
import it.rawfish.virtualphone.model.UpdateHelper;

public class NotificationButtonWithNumber extends FrameLayout implements View.OnClickListener {
    private TextView mTextNotificationNumber;
    /**
     * The last count applied, which drives the badge's visibility and text.
     */
    private int mNotificationNumber;

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both extras default to true, so a broadcast carrying neither one still triggers a
            // recount. Only a broadcast that sets both to false skips it.
            if (intent.getBooleanExtra("it.rawfish.virtualphone.iafy_updated_extra_notifications", true) ||
                    intent.getBooleanExtra("it.rawfish.virtualphone.iafy_updated_extra_contacts", true)) {
                updateNotificationNumber();
            }
        }
    };

    public NotificationButtonWithNumber(Context context) {
        super(context);
        init();
    }

    public NotificationButtonWithNumber(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NotificationButtonWithNumber(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setNotificationNumber(int number) {
        mNotificationNumber = number;
        // A count of zero or below removes the badge with GONE, so it takes no space.
        mTextNotificationNumber.setVisibility(mNotificationNumber > 0 ? VISIBLE : GONE);
        // Counts above 100 show "..."; exactly 100 still shows "100".
        mTextNotificationNumber.setText(mNotificationNumber > 100 ? "..." : String.valueOf(mNotificationNumber));
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_notification_icon_with_number, this, true);
        findViewById(R.id.button_notifications).setOnClickListener(this);
        mTextNotificationNumber = ((TextView) findViewById(R.id.text_notification_number));
        updateNotificationNumber();
    }

    private void updateNotificationNumber() {
        // Skipped in edit mode, so the layout preview never queries notifications and keeps the
        // badge's default state.
        if (!isInEditMode()) {
            // The query result is narrowed to int before display.
            setNotificationNumber((int) Notification.queryNotificationsNum(getContext(), true));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getContext().registerReceiver(mBroadcastReceiver, UpdateHelper.sIntentFilter);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getContext().unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void onClick(View v) {
        NotificationsActivity.startActivity(getContext());
    }
}

/*
 * Draws a wedge in the subscription status colour whose sweep grows with the stored profile
 * completion percentage, plus an optional filled circle in the middle. updateContent reads the
 * percentage from AppSettings and the colour from SubscriptionHelper; it runs once from init and
 * again for each matching broadcast while the view is attached. Each setter stores its value and
 * calls postInvalidate so the next draw uses it, and ProfileImageWithStatusBig switches the centre
 * circle through setShowMessage.
 */
package it.rawfish.virtualphone.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import it.rawfish.virtualphone.fragments.Updatable;
import it.rawfish.virtualphone.model.UpdateHelper;
import it.rawfish.virtualphone.settings.AppSettings;
import it.rawfish.virtualphone.utils.SubscriptionHelper;

public class SubscriptionStatusView extends View implements Updatable {
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF mRectBounds = new RectF();
    private RectF mRectBoundsInside = new RectF();
    private int mColor = 0;
    private int mPercentage = 100;
    private boolean mShowMessage = true;

    public SubscriptionStatusView(Context context) {
        super(context);
        init();
    }

    public SubscriptionStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SubscriptionStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        updateContent(null);
    }

    public int getPercentage() {
        return mPercentage;
    }

    public void setPercentage(int completion) {
        mPercentage = completion;

        postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        mPaint.setColor(mColor);

        //Draw outline arc
        mRectBounds.top = 0;
        mRectBounds.left = 0;
        mRectBounds.right = getWidth();
        mRectBounds.bottom = getHeight();

        // The centre circle has a fixed 135 dp diameter converted to pixels and halved, e.g. at
        // density 2.0 the radius is 135 * 2 / 2 = 135 px, whatever the view's size.
        float radius = 135 * getResources().getDisplayMetrics().density / 2;

        // Sweep starts at -90, the top, and runs clockwise; 75 gives 270 degrees, and 33 gives
        // 118.8, truncated to 118 by the int cast. useCenter true fills a pie wedge rather than an
        // arc line.
        float sweepAngle = mPercentage / 100.0f * 360.0f;
        canvas.drawArc(mRectBounds, -90, (int) sweepAngle, true, mPaint);

        // The circle uses the same paint and colour as the wedge and covers its centre.
        if (mShowMessage)
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius, mPaint);
    }

    public void setColor(int color) {
        mColor = color;

        postInvalidate();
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
        // Unlike ProfileImageWithStatusBig, an avatar-only update does not refresh this view; only
        // a null intent or the profile-info extra does.
        if (intent == null || intent.getBooleanExtra("it.rawfish.virtualphone.iafy_updated_extra_profile_info", false)) {
            // Falls back to 100, a full circle, when no completion percentage is stored.
            setPercentage(AppSettings.instance(getContext()).profileCompletionPercentage.get(100));
            setColor(SubscriptionHelper.getStatusColor(getContext()));
        }
    }

    public void setShowMessage(boolean showMessage) {
        mShowMessage = showMessage;

        postInvalidate();
    }
}

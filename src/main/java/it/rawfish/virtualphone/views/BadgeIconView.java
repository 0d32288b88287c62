/*
 * A compound view that inflates layout_badge_icon and pairs an ImageView with a FilledCircleView.
 * Percentage reads and writes are forwarded to the circle. Every constructor runs init, so both
 * children exist before any setter is called.
 */
package it.rawfish.virtualphone.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import it.rawfish.virtualphone.R;

public class BadgeIconView extends FrameLayout {
    private ImageView mImageView;
    private FilledCircleView mFilledCircleView;


    public BadgeIconView(Context context) {
        super(context);
        init();
    }

    public BadgeIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BadgeIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setActive(boolean active) {
        // Active shows badge_inactive with the circle visible. Inactive shows badge_star, and the
        // circle is hidden with INVISIBLE, so it still takes up layout space.
        mImageView.setImageResource(active ? R.drawable.badge_inactive : R.drawable.badge_star);
        mFilledCircleView.setVisibility(active ? VISIBLE : INVISIBLE);
    }

    public int getPercentage() {
        return mFilledCircleView.getPercentage();
    }

    public void setPercentage(int percentage) {
        mFilledCircleView.setPercentage(percentage);
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_badge_icon, this, true);
        // These lookups depend on the inflated layout declaring these ids with matching view
        // types, or the casts fail.
        mImageView = ((ImageView) findViewById(R.id.image));
        mFilledCircleView = ((FilledCircleView) findViewById(R.id.view_filled_circle));
    }
}

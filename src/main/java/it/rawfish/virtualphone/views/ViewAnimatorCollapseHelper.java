/*
 * collapseView writes each animated value into the view's own layout params and applies them
 * again, so the parent lays the view out at that height. The end listener calls the given listener
 * before putting back the height the params held at the start.
 */
package it.rawfish.virtualphone.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shrinks a row to no height, then tells the listener. The row gets its height back afterwards,
 * since list rows are reused for other items.
 */
public class ViewAnimatorCollapseHelper {

    public interface CollapseListener {
        void onCollapsed();
    }

    public static void collapseView(final View view, final CollapseListener listener) {
        final ViewGroup.LayoutParams lp = view.getLayoutParams();
        // The params height, which can be WRAP_CONTENT or MATCH_PARENT rather than pixels, is what
        // comes back at the end, not the measured height the animation starts from.
        final int originalHeight = lp.height;

        ValueAnimator animator = ValueAnimator.ofInt(view.getHeight(), 0)
                .setDuration(view.getResources().getInteger(android.R.integer.config_shortAnimTime));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                lp.height = (Integer) animation.getAnimatedValue();
                view.setLayoutParams(lp);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                listener.onCollapsed();

                // Restoring after the callback means the listener still sees the view at height 0.
                lp.height = originalHeight;
                view.setLayoutParams(lp);
            }
        });
        animator.start();
    }
}

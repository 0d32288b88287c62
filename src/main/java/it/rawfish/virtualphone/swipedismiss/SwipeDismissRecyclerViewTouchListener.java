package it.rawfish.virtualphone.swipedismiss;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Touch listener for a RecyclerView: a row swiped sideways past half the list width, or flung
 * sideways, slides out, collapses and is reported through DismissCallbacks.onDismiss. fromRight is
 * true when the row left towards the left edge. Taps and long presses on a row are reported as
 * onClick and onLongClick. Swipes are ignored while the list is being scrolled.
 */
public class SwipeDismissRecyclerViewTouchListener implements View.OnTouchListener {

    private int mSlop;
    private int mMinFlingVelocity;
    private int mMaxFlingVelocity;
    private long mAnimationTime;

    private RecyclerView mRecyclerView;
    private DismissCallbacks mCallbacks;
    private GestureDetector mGestureDetector;

    // State of the current gesture
    private float mDownX;
    private float mDownY;
    private boolean mSwiping;
    private int mSwipingSlop;
    private VelocityTracker mVelocityTracker;
    private int mDownPosition;
    private View mDownView;
    private boolean mPaused;

    public interface DismissCallbacks {

        boolean canDismiss(int position);

        void onDismiss(RecyclerView recyclerView, int[] reverseSortedPositions, boolean fromRight);

        void onClick(int position);

        void onLongClick(int position);
    }

    public SwipeDismissRecyclerViewTouchListener(RecyclerView recyclerView, DismissCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(recyclerView.getContext());
        mSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        mAnimationTime = recyclerView.getResources().getInteger(android.R.integer.config_shortAnimTime);
        mRecyclerView = recyclerView;
        mCallbacks = callbacks;

        mGestureDetector = new GestureDetector(recyclerView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int position = positionUnder(e);
                if (position != RecyclerView.NO_POSITION) {
                    mCallbacks.onClick(position);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                int position = positionUnder(e);
                if (position != RecyclerView.NO_POSITION) {
                    mCallbacks.onLongClick(position);
                }
            }
        });
    }

    /**
     * Pauses swiping while the list is dragged by a scroll.
     */
    public RecyclerView.OnScrollListener makeScrollListener() {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                mPaused = newState == RecyclerView.SCROLL_STATE_DRAGGING;
            }
        };
    }

    private int positionUnder(MotionEvent e) {
        View child = mRecyclerView.findChildViewUnder(e.getX(), e.getY());
        return child == null ? RecyclerView.NO_POSITION : mRecyclerView.getChildAdapterPosition(child);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (!mSwiping) {
            mGestureDetector.onTouchEvent(motionEvent);
        }

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (mPaused) {
                    return false;
                }

                View child = mRecyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
                if (child != null) {
                    mDownPosition = mRecyclerView.getChildAdapterPosition(child);
                    if (mDownPosition != RecyclerView.NO_POSITION && mCallbacks.canDismiss(mDownPosition)) {
                        mDownView = child;
                        mDownX = motionEvent.getRawX();
                        mDownY = motionEvent.getRawY();
                        mVelocityTracker = VelocityTracker.obtain();
                        mVelocityTracker.addMovement(motionEvent);
                    }
                }
                // Let the list handle the down event too, so it can still scroll
                return false;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (mVelocityTracker == null) {
                    break;
                }

                if (mSwiping) {
                    slideBack(mDownView);
                }
                resetGesture();
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (mVelocityTracker == null) {
                    break;
                }

                float deltaX = motionEvent.getRawX() - mDownX;
                mVelocityTracker.addMovement(motionEvent);
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocityX = mVelocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean dismissRight = false;
                if (mSwiping && Math.abs(deltaX) > mRecyclerView.getWidth() / 2) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (mSwiping && mMinFlingVelocity <= absVelocityX && absVelocityX <= mMaxFlingVelocity
                        && absVelocityY < absVelocityX) {
                    // A fling only dismisses when it goes the same way as the swipe
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    dismissRight = velocityX > 0;
                }

                if (dismiss) {
                    slideOut(mDownView, mDownPosition, dismissRight);
                } else if (mSwiping) {
                    slideBack(mDownView);
                }
                resetGesture();
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (mVelocityTracker == null || mPaused) {
                    break;
                }

                mVelocityTracker.addMovement(motionEvent);
                float deltaX = motionEvent.getRawX() - mDownX;
                float deltaY = motionEvent.getRawY() - mDownY;
                if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    mSwiping = true;
                    mSwipingSlop = deltaX > 0 ? mSlop : -mSlop;
                    mRecyclerView.requestDisallowInterceptTouchEvent(true);

                    // Cancel the list's own handling of this gesture (scroll, tap, long press)
                    MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    mGestureDetector.onTouchEvent(cancelEvent);
                    mRecyclerView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }

                if (mSwiping) {
                    float width = Math.max(mRecyclerView.getWidth(), 1);
                    mDownView.setTranslationX(deltaX - mSwipingSlop);
                    mDownView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / width)));
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Dismisses a row without a swipe (e.g. from a delete button): it slides out to the right and
     * is reported with fromRight false.
     */
    public void performDismiss(View view, int position) {
        slideOut(view, position, true);
    }

    private void slideOut(final View view, final int position, boolean toRight) {
        final boolean fromRight = !toRight;
        view.animate()
                .translationX(toRight ? mRecyclerView.getWidth() : -mRecyclerView.getWidth())
                .alpha(0)
                .setDuration(mAnimationTime)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        collapse(view, position, fromRight);
                    }
                });
    }

    private void slideBack(View view) {
        view.animate()
                .translationX(0)
                .alpha(1)
                .setDuration(mAnimationTime)
                .setListener(null);
    }

    private void collapse(final View view, final int position, final boolean fromRight) {
        final ViewGroup.LayoutParams lp = view.getLayoutParams();
        final int originalHeight = lp.height;

        ValueAnimator animator = ValueAnimator.ofInt(view.getHeight(), 0).setDuration(mAnimationTime);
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
                mCallbacks.onDismiss(mRecyclerView, new int[]{position}, fromRight);

                // The row view is reused for other items, so it gets its looks back
                view.animate().setListener(null);
                view.setAlpha(1f);
                view.setTranslationX(0);
                lp.height = originalHeight;
                view.setLayoutParams(lp);
            }
        });
        animator.start();
    }

    private void resetGesture() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
        }
        mVelocityTracker = null;
        mDownX = 0;
        mDownY = 0;
        mDownView = null;
        mDownPosition = RecyclerView.NO_POSITION;
        mSwiping = false;
    }
}

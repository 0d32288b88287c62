/*
 * Wires a RecyclerView to a SwipeDismissRecyclerViewTouchListener, which serves as both its touch
 * listener and its scroll listener and is built from a DismissCallbacks instance. Every
 * constructor runs init, which installs callbacks whose canDismiss answers false for every
 * position, so a listener is always in place before any touch. Each setDismissCallbacks call
 * builds a new listener and replaces the old one in both roles. The nested
 * RecyclerItemClickListener is a separate item touch listener that reports single taps on children
 * to an OnItemClickListener.
 */
package it.rawfish.virtualphone.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import it.rawfish.virtualphone.swipedismiss.SwipeDismissRecyclerViewTouchListener;

public class SwipeDismissRecyclerView extends RecyclerView {
    private SwipeDismissRecyclerViewTouchListener mTouchListener;
    private SwipeDismissRecyclerViewTouchListener.DismissCallbacks mDismissCallbacks;

    public SwipeDismissRecyclerView(Context context) {
        super(context);

        init();
    }

    public SwipeDismissRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public SwipeDismissRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {
        setDismissCallbacks(null);
    }

    /**
     * Delegates to the listener currently installed; init guarantees one exists, so this never
     * finds it null.
     */
    public void performDismiss(View v, int position) {
        mTouchListener.performDismiss(v, position);
    }

    public SwipeDismissRecyclerViewTouchListener.DismissCallbacks getDismissCallbacks() {
        return mDismissCallbacks;
    }

    /**
     * A null argument falls back to a do-nothing object, so getDismissCallbacks never returns null
     * after construction.
     */
    public void setDismissCallbacks(SwipeDismissRecyclerViewTouchListener.DismissCallbacks callbacks) {
        mDismissCallbacks = callbacks;

        if (mDismissCallbacks == null)
            mDismissCallbacks = new SwipeDismissRecyclerViewTouchListener.DismissCallbacks() {
                @Override
                public boolean canDismiss(final int position) {
                    return false;
                }

                @Override
                public void onDismiss(RecyclerView recyclerView, int[] reverseSortedPositions, boolean fromRight) {

                }

                @Override
                public void onClick(int position) {

                }

                @Override
                public void onLongClick(int position) {

                }
            };

        // A fresh listener is created on every call, so any swipe state the previous one held is
        // dropped.
        mTouchListener = new SwipeDismissRecyclerViewTouchListener(this, mDismissCallbacks);

        setOnTouchListener(mTouchListener);
        // setOnScrollListener keeps a single listener, so this replaces any scroll listener set
        // through it earlier.
        setOnScrollListener(mTouchListener.makeScrollListener());
    }

    /**
     * The gesture detector returns true only for the up event that ends a single tap, so scrolls,
     * flings and presses are not reported as clicks.
     */
    public static abstract class RecyclerItemClickListener implements OnItemTouchListener {
        GestureDetector mGestureDetector;
        private OnItemClickListener mListener;

        public RecyclerItemClickListener(Context context, OnItemClickListener listener) {
            mListener = listener;
            mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
            View childView = view.findChildViewUnder(e.getX(), e.getY());
            // A click needs a child under the touch point, a listener and a completed tap;
            // otherwise the event passes on to the list unchanged.
            if (childView != null && mListener != null && mGestureDetector.onTouchEvent(e)) {
                // Returning true intercepts the rest of the gesture, and this class's onTouchEvent
                // then ignores it, so the child does not receive the tap.
                mListener.onItemClick(e, childView, view.getChildPosition(childView));
                return true;
            }
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {
        }
    }

    public interface OnItemClickListener {
        void onItemClick(MotionEvent event, View view, int position);
    }
}

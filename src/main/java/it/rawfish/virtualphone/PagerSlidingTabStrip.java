/*
 * Builds one equally weighted text tab per adapter page and keeps the selection in step with a
 * ViewPager. The pager must already have its adapter when setViewPager is called; that method adds
 * the strip's own listener, builds the tabs and selects the current page. Each page selection then
 * runs selectTab, which marks the tab, scrolls it toward the centre and repaints the underline.
 * Every listener call is also passed on to the optional delegate.
 */
package it.rawfish.virtualphone;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Row of tabs titled from the pager adapter's page titles. Tapping a tab selects its page and the
 * selected tab is underlined. The strip listens to the pager itself and forwards the page changes
 * to the listener given through setOnPageChangeListener.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /**
     * Underline thickness in dp; onDraw scales it by screen density, so at density 2 it is 6
     * pixels.
     */
    private static final int INDICATOR_HEIGHT = 3;
    /**
     * Horizontal padding of each tab in dp, scaled the same way: 16 dp is 32 pixels at density 2.
     */
    private static final int TAB_PADDING = 16;

    private LinearLayout mTabsContainer;
    private Paint mIndicatorPaint = new Paint();

    private ViewPager mPager;
    private ViewPager.OnPageChangeListener mDelegatePageListener;
    /**
     * Index of the underlined tab; onDraw reads it, and an index with no tab behind it simply
     * draws nothing.
     */
    private int mSelectedPosition;

    public PagerSlidingTabStrip(Context context) {
        super(context);
        init();
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Few tabs are stretched to fill the width; too many for the width scroll instead.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        // A scroll view is a ViewGroup, which skips onDraw by default; the underline is painted in
        // onDraw, so drawing has to be switched on.
        setWillNotDraw(false);

        mTabsContainer = new LinearLayout(getContext());
        mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(mTabsContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager pager) {
        mPager = pager;
        pager.addOnPageChangeListener(mPageListener);

        mTabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        int padding = (int) (TAB_PADDING * getResources().getDisplayMetrics().density);
        // getCount and getPageTitle are read only here, so later adapter changes do not show until
        // setViewPager runs again.
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setPadding(padding, 0, padding, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPager.setCurrentItem(position);
                }
            });
            // Width 0 with weight 1 gives every tab the same share of the container's width.
            mTabsContainer.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }

        selectTab(pager.getCurrentItem());
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mDelegatePageListener = listener;
    }

    private void selectTab(int position) {
        mSelectedPosition = position;
        for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
            mTabsContainer.getChildAt(i).setSelected(i == position);
        }

        // Scroll offset that centres the tab: with a 400 px strip and a 100 px tab at x 600, 600 -
        // 150 = 450, which puts the tab at 150..250 on screen. smoothScrollTo clamps offsets
        // outside the scroll range, so tabs near the start stay at 0.
        View tab = mTabsContainer.getChildAt(position);
        if (tab != null) {
            smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Underline the selected tab in its own text colour
        View tab = mTabsContainer.getChildAt(mSelectedPosition);
        if (tab instanceof TextView) {
            mIndicatorPaint.setColor(((TextView) tab).getCurrentTextColor());
            float height = INDICATOR_HEIGHT * getResources().getDisplayMetrics().density;
            // The canvas in onDraw is already shifted by the scroll offset, so content coordinates
            // are used and the underline moves with its tab.
            float left = mTabsContainer.getLeft() + tab.getLeft();
            canvas.drawRect(left, getHeight() - height, left + tab.getWidth(), getHeight(), mIndicatorPaint);
        }
    }

    private ViewPager.OnPageChangeListener mPageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (mDelegatePageListener != null) {
                mDelegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            selectTab(position);
            if (mDelegatePageListener != null) {
                mDelegatePageListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (mDelegatePageListener != null) {
                mDelegatePageListener.onPageScrollStateChanged(state);
            }
        }
    };
}

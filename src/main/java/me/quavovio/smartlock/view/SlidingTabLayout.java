package me.quavovio.smartlock.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Horizontal strip of tabs for a ViewPager: one TextView per page with the adapter's page title.
 * A tap on a tab selects its page, and the selected tab is shown in the selected colour with an
 * underline that follows the pager as it scrolls.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private static final int TITLE_OFFSET_DIPS = 24;
    private static final int TAB_VIEW_PADDING_DIPS = 16;
    private static final int TAB_VIEW_TEXT_SIZE_SP = 12;
    private static final int TAB_TEXT_COLOR = 0xFF888888;
    private static final int TAB_SELECTED_TEXT_COLOR = 0xFF333333;

    private final SlidingTabStrip mTabStrip;
    private final int mTitleOffset;
    private ViewPager mViewPager;
    private boolean mDistributeEvenly;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setHorizontalScrollBarEnabled(false);
        // The strip fills the width when its tabs are narrower than this view.
        setFillViewport(true);

        // Truncated, not rounded: 24 dp at density 2.625 is 63 px.
        mTitleOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);

        mTabStrip = new SlidingTabStrip(context);
        // MATCH_PARENT together with setFillViewport lets weighted tabs share the full width.
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * true gives every tab the same width; it takes effect at the next setViewPager.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        mDistributeEvenly = distributeEvenly;
    }

    /**
     * Builds one tab per page of the pager's adapter, which must be set before this call.
     */
    public void setViewPager(ViewPager viewPager) {
        mTabStrip.removeAllViews();

        mViewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(new InternalViewPagerListener());
            populateTabStrip();
        }
    }

    private TextView createDefaultTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_VIEW_TEXT_SIZE_SP);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setAllCaps(true);
        // ColorStateList takes the first state set that matches; the empty set matches every
        // state, so it must come last.
        textView.setTextColor(new ColorStateList(
                new int[][]{ new int[]{ android.R.attr.state_selected }, new int[]{} },
                new int[]{ TAB_SELECTED_TEXT_COLOR, TAB_TEXT_COLOR }));

        int padding = (int) (TAB_VIEW_PADDING_DIPS * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        return textView;
    }

    private void populateTabStrip() {
        final PagerAdapter adapter = mViewPager.getAdapter();

        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            TextView tabView = createDefaultTabView(getContext());

            if (mDistributeEvenly) {
                // Width 0 with weight 1 gives every tab an equal share of the strip, whatever its
                // title length.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
                lp.weight = 1;
                tabView.setLayoutParams(lp);
            }

            tabView.setText(adapter.getPageTitle(i));
            // Each listener keeps its own copy of the index, which the loop variable cannot give a
            // lambda.
            tabView.setOnClickListener(v -> mViewPager.setCurrentItem(position));
            // Marks the tab that is current now; onPageSelected covers only later changes.
            tabView.setSelected(i == mViewPager.getCurrentItem());

            mTabStrip.addView(tabView);
        }
        // Places the underline under the current page without waiting for a scroll event.
        mTabStrip.onViewPagerPageChanged(mViewPager.getCurrentItem(), 0f);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (mViewPager != null) {
            scrollToTab(mViewPager.getCurrentItem(), 0);
        }
    }

    /**
     * Scrolls so the given tab, moved on by positionOffset pixels, stands mTitleOffset from the
     * left edge (the first tab stays at the edge).
     */
    private void scrollToTab(int tabIndex, int positionOffset) {
        View selectedChild = mTabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            // A tab whose left edge is at 300 px with a 63 px title offset gives scrollX 237;
            // scrollTo keeps the value inside the scroll range.
            int targetScrollX = selectedChild.getLeft() + positionOffset;

            // The first tab with no offset would go negative, so it stays at the left edge.
            if (tabIndex > 0 || positionOffset > 0) {
                targetScrollX -= mTitleOffset;
            }

            scrollTo(targetScrollX, 0);
        }
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        private int mScrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            mTabStrip.onViewPagerPageChanged(position, positionOffset);

            View selectedTitle = mTabStrip.getChildAt(position);
            // Offset 0.5 on a 200 px tab gives 100 px, so the strip scrolls in step with the page.
            int extraOffset = (selectedTitle != null)
                    ? (int) (positionOffset * selectedTitle.getWidth())
                    : 0;
            scrollToTab(position, extraOffset);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Remembered so onPageSelected can tell a drag from a jump.
            mScrollState = state;
        }

        @Override
        public void onPageSelected(int position) {
            // A page selected without a drag (a tab tap or setCurrentItem) moves the underline
            // here; during a drag onPageScrolled has already moved it.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mTabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }
            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                // Every tab is updated so only the new page's tab shows the selected colour.
                mTabStrip.getChildAt(i).setSelected(position == i);
            }
        }
    }

    /**
     * The row of tabs; draws the underline under the selected tab, blended toward the next tab by
     * the pager's scroll offset.
     */
    private static class SlidingTabStrip extends LinearLayout {

        private static final int SELECTED_INDICATOR_THICKNESS_DIPS = 3;
        private static final int SELECTED_INDICATOR_COLOR = 0xFF3F51B5;

        private final int mSelectedIndicatorThickness;
        private final Paint mSelectedIndicatorPaint;

        private int mSelectedPosition;
        private float mSelectionOffset;

        SlidingTabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw unless told otherwise.
            setWillNotDraw(false);

            mSelectedIndicatorThickness = (int) (SELECTED_INDICATOR_THICKNESS_DIPS
                    * getResources().getDisplayMetrics().density);
            mSelectedIndicatorPaint = new Paint();
            mSelectedIndicatorPaint.setColor(SELECTED_INDICATOR_COLOR);
        }

        void onViewPagerPageChanged(int position, float positionOffset) {
            mSelectedPosition = position;
            mSelectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            final int height = getHeight();
            final int childCount = getChildCount();

            // The stored position can lie past the last tab after the strip is rebuilt with fewer
            // pages.
            if (childCount > 0 && mSelectedPosition < childCount) {
                View selectedTitle = getChildAt(mSelectedPosition);
                int left = selectedTitle.getLeft();
                int right = selectedTitle.getRight();

                // Blending from a tab at 0 to 200 toward one at 200 to 300 with offset 0.25 gives
                // left 50 and right 225.
                if (mSelectionOffset > 0f && mSelectedPosition < (childCount - 1)) {
                    View nextTitle = getChildAt(mSelectedPosition + 1);
                    left = (int) (mSelectionOffset * nextTitle.getLeft()
                            + (1.0f - mSelectionOffset) * left);
                    right = (int) (mSelectionOffset * nextTitle.getRight()
                            + (1.0f - mSelectionOffset) * right);
                }

                // The underline sits along the strip's bottom edge, 3 dp thick (truncated to
                // pixels).
                canvas.drawRect(left, height - mSelectedIndicatorThickness, right, height,
                        mSelectedIndicatorPaint);
            }
        }
    }
}

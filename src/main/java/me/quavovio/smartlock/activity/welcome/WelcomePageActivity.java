/*
 * Runs the welcome pager: a ViewPager whose adapter has four slots, three image-and-text pages
 * followed by WelcomeLastPageFragment. The prev and next buttons move the pager one page at a
 * time. The page-change listener routes every selection to setAppearanceByCurrentPagePosition,
 * which hides the button at each edge and highlights the matching indicator dot. onCreate must
 * build the dots in initPageIndicatorLayout before the first appearance update, because that
 * update indexes the dot array.
 */
package me.quavovio.smartlock.activity.welcome;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.activity.AbstractBaseActivity;
import me.quavovio.smartlock.activity.AbstractBaseFragment;

public class WelcomePageActivity extends AbstractBaseActivity {

    /**
     * Width and height in dp of each indicator view, converted to px with the screen density.
     */
    private static final int PAGE_INDICATOR_RADIUS_DP = 10;
    /**
     * Margin in dp applied to both the left and right of each dot, so neighbouring dots end up 2 ×
     * 10 = 20 dp apart.
     */
    private static final int PAGE_INDICATOR_MARGIN_DP = 10;

    private ImageButton mPrevButton;
    private ImageButton mNextButton;
    private ViewPager mViewPager;
    private LinearLayout mPageIndicatorLayout;
    private WelcomePagerAdapter mWelcomePagerAdapter;
    /**
     * Holds one indicator view per adapter page, indexed by page position.
     */
    private ImageView[] mCurrentPositionImageViewList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_page);

        mViewPager = (ViewPager) findViewById(R.id.welcome_page_viewpager);
        mPageIndicatorLayout = (LinearLayout) findViewById(R.id.welcome_page_page_indicator_layout);
        mPrevButton = (ImageButton) findViewById(R.id.welcome_page_back_button);
        mNextButton = (ImageButton) findViewById(R.id.welcome_page_next_button);

        mWelcomePagerAdapter = new WelcomePagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mWelcomePagerAdapter);
        // Only onPageSelected does work. It fires both for swipes and for the buttons'
        // setCurrentItem calls, so both paths refresh the buttons and dots.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                setAppearanceByCurrentPagePosition(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        mPrevButton.setOnClickListener(v -> {
            int position = mViewPager.getCurrentItem();
            // The guard keeps the position at 0 or above; on the first page a click does nothing.
            if (position > 0) {
                mViewPager.setCurrentItem(--position);
            }
        });

        mNextButton.setOnClickListener(v -> {
            int position = mViewPager.getCurrentItem();
            // With 4 pages, a click on position 2 moves to 3, and a click on position 3 does
            // nothing.
            if (position < mWelcomePagerAdapter.getCount() - 1) {
                mViewPager.setCurrentItem(++position);
            }
        });

        initPageIndicatorLayout();
        // ViewPager only calls onPageSelected when the item changes, so selecting 0 here fires no
        // callback; the direct call on the next line sets the first buttons and dots.
        mViewPager.setCurrentItem(0);
        setAppearanceByCurrentPagePosition(0);
    }

    private void initPageIndicatorLayout() {
        mCurrentPositionImageViewList = new ImageView[mWelcomePagerAdapter.getCount()];
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // The cast truncates: density 2.0 gives 20 px, 1.5 gives 15 px, and 0.75 gives 7 px.
        int pageIndicatorRadiusPx = (int) (PAGE_INDICATOR_RADIUS_DP * displayMetrics.density);
        int pageIndicatorMarginHalf = (int) (PAGE_INDICATOR_MARGIN_DP * displayMetrics.density);

        // mViewPager.getAdapter() returns the mWelcomePagerAdapter set in onCreate, so this bound
        // equals the array length.
        for (int i = 0; i < mViewPager.getAdapter().getCount(); ++i) {
            mCurrentPositionImageViewList[i] = new ImageView(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(pageIndicatorRadiusPx, pageIndicatorRadiusPx);
            layoutParams.setMargins(pageIndicatorMarginHalf, 0, pageIndicatorMarginHalf, 0);
            mCurrentPositionImageViewList[i].setLayoutParams(layoutParams);
            mPageIndicatorLayout.addView(mCurrentPositionImageViewList[i]);
        }
    }

    /**
     * For 4 pages: at position 0 the prev button is INVISIBLE and dot 0 uses the action colour; at
     * 1 or 2 both buttons show; at 3 the next button is INVISIBLE. INVISIBLE keeps the button's
     * layout space, while GONE removes it.
     */
    private void setAppearanceByCurrentPagePosition(int position) {
        int pageCount = mWelcomePagerAdapter.getCount();
        boolean isFirstPage = (position == 0);
        boolean isLastPage = (position == mWelcomePagerAdapter.getCount() - 1);

        // With a single page, both buttons and the indicator row are removed entirely. With the
        // adapter's current four slots this branch is not taken.
        if (pageCount == 1) {
            mPrevButton.setVisibility(View.GONE);
            mNextButton.setVisibility(View.GONE);
            mPageIndicatorLayout.setVisibility(View.GONE);
        } else {
            mPrevButton.setVisibility(isFirstPage ? View.INVISIBLE : View.VISIBLE);
            mNextButton.setVisibility(isLastPage ? View.INVISIBLE : View.VISIBLE);
            mPageIndicatorLayout.setVisibility(View.VISIBLE);
            for (int i = 0; i < mCurrentPositionImageViewList.length; ++i) {
                // Every dot is reset on each call, so only the dot at position keeps the
                // highlighted background.
                mCurrentPositionImageViewList[i].setBackgroundResource(i == position ? R.drawable.b4_circle_button_actioncolor : R.drawable.b4_circle_button_gray);
            }
        }
    }

    public static Intent newIntent(Context context) {
        return new Intent(context, WelcomePageActivity.class);
    }

    /**
     * FragmentPagerAdapter keeps the fragments it creates in the FragmentManager and only calls
     * getItem for a position whose fragment does not exist yet.
     */
    private static class WelcomePagerAdapter extends FragmentPagerAdapter {
        /**
         * The array length sets the page count. The trailing null slot makes the count 4 and
         * stands for the last page, which getItem builds separately and never reads from the
         * array. New content pages must go before the null.
         */
        private final Item[] mItems = new Item[] {
                new Item(R.drawable.intro_1, R.string.string_200, R.string.string_201),
                new Item(R.drawable.intro_2, R.string.string_202, R.string.string_203),
                new Item(R.drawable.intro_3, R.string.string_204, R.string.string_205),
                null, // mWelcomeLastPageFragment
        };

        private static class Item {
            public int backgroundImageResourceId;
            public int descriptionTextResourceId;
            public int headingTextResourceId;

            /**
             * Parameters are ordered image, heading, description, unlike the field order, so
             * callers must pass the heading id before the description id.
             */
            public Item(int backgroundImageResourceId, int headingTextResourceId, int descriptionTextResourceId) {
                this.backgroundImageResourceId = backgroundImageResourceId;
                this.descriptionTextResourceId = descriptionTextResourceId;
                this.headingTextResourceId = headingTextResourceId;
            }
        }

        public WelcomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The last-page check runs before the array access, so the null slot is never
            // dereferenced.
            boolean isLastPage = (position == getCount() - 1);
            AbstractBaseFragment fragment;
            if (!isLastPage) {
                Item item = mItems[position];
                fragment = WelcomePageFragment.newInstance(item.backgroundImageResourceId, item.headingTextResourceId, item.descriptionTextResourceId);
            } else {
                fragment = WelcomeLastPageFragment.newInstance();
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return mItems.length;
        }

    }
}

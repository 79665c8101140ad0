/*
 * Shows a scrollable row of tab titles for a ViewPager and keeps it in step with the pager.
 * setViewPager registers a page listener and builds one TextView per adapter page in the inner
 * TabStrip. While the pager is dragged, the listener moves the indicator and scrolls the row; when
 * a page is chosen, it marks the selected tab. Tab taps go back to the pager through
 * setCurrentItem, so they follow the same listener path. The indicator colour comes from an
 * optional TabColorizer, with white as the fallback.
 */
package com.prirero.android.ui.layouts;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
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
 * Strip of tab titles above a {@link ViewPager}, one TextView per page, with an indicator line
 * under the selected tab that follows the pager while it scrolls. Tapping a tab selects its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Gives the indicator colour of the tab at a position.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    /**
     * All dp values here are converted with the display density when used.
     */
    private static final int TITLE_OFFSET_DIPS = 24;
    private static final int TAB_VIEW_PADDING_DIPS = 16;
    private static final int TAB_VIEW_TEXT_SIZE_SP = 14;
    private static final int INDICATOR_THICKNESS_DIPS = 3;
    /**
     * Opaque white, used when no colorizer is set or a colorizer answers 0.
     */
    private static final int DEFAULT_INDICATOR_COLOR = 0xFFFFFFFF;

    /**
     * TITLE_OFFSET_DIPS in pixels, such as 48 px at density 2.
     */
    private final int mTitleOffset;
    private final TabStrip mTabStrip;

    /**
     * Read only in populateTabStrip, so changing it after setViewPager leaves the current tabs as
     * they are.
     */
    private boolean mDistributeEvenly;
    private ViewPager mViewPager;
    private final ColorStateList mTabTextColors;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setHorizontalScrollBarEnabled(false);
        // The strip fills the width, so evenly distributed tabs share the whole strip
        setFillViewport(true);

        // Truncated to whole pixels: 24 dp at density 1.5 gives 36 px.
        mTitleOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);

        // Selected tab in full white, the others dimmed, on the coloured strip background
        mTabTextColors = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_selected}, new int[]{}},
                new int[]{Color.WHITE, 0xB3FFFFFF});

        mTabStrip = new TabStrip(context);
        // The strip is the scroll view's only child, which is all a HorizontalScrollView can hold.
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Sets the colorizer asked for the indicator colour of each tab.
     */
    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        mTabStrip.setCustomTabColorizer(tabColorizer);
    }

    /**
     * With true, the tabs share the strip width equally instead of taking the width of their
     * titles. Takes effect when the tabs are built, in setViewPager.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        mDistributeEvenly = distributeEvenly;
    }

    /**
     * Builds one tab per page of the pager's adapter and follows the pager from then on.
     */
    public void setViewPager(ViewPager viewPager) {
        // Old tabs are removed first, so a null pager leaves the strip empty.
        mTabStrip.removeAllViews();

        mViewPager = viewPager;
        if (viewPager != null) {
            // Registered before the tabs exist; the listener methods ignore positions outside the
            // built tabs.
            viewPager.addOnPageChangeListener(new InternalViewPagerListener());
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        // The pager must already have an adapter, and its count at this moment fixes the number of
        // tabs.
        final PagerAdapter adapter = mViewPager.getAdapter();
        final OnClickListener tabClickListener = new TabClickListener();

        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tabView = createTabView(getContext());
            tabView.setText(adapter.getPageTitle(i));
            tabView.setOnClickListener(tabClickListener);

            // Weight 1 with width 0 replaces the WRAP_CONTENT params from createTabView. Four tabs
            // on a 400 px strip then get 100 px each, padding included.
            if (mDistributeEvenly) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
                lp.weight = 1;
                tabView.setLayoutParams(lp);
            }
            mTabStrip.addView(tabView);
        }

        // The pager may already be on another page than the first one
        int current = mViewPager.getCurrentItem();
        // Places the indicator exactly on the current tab, with no offset.
        mTabStrip.onViewPagerPageChanged(current, 0f);
        setSelectedTab(current);
    }

    private TextView createTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_VIEW_TEXT_SIZE_SP);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setAllCaps(true);
        // The colour list follows the view's selected state, which setSelectedTab sets.
        textView.setTextColor(mTabTextColors);
        textView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        // The same padding on all four sides: 16 dp at density 2 is 32 px.
        int padding = (int) (TAB_VIEW_PADDING_DIPS * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        return textView;
    }

    private void setSelectedTab(int position) {
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            // Exactly one tab is selected when the position is in range; an out-of-range position
            // unselects all of them.
            mTabStrip.getChildAt(i).setSelected(i == position);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (mViewPager != null) {
            // Brings the pager's current tab into view when the strip is attached.
            scrollToTab(mViewPager.getCurrentItem(), 0);
        }
    }

    private void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = mTabStrip.getChildCount();
        // Out-of-range indexes do nothing, so an empty strip never scrolls.
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }

        View selectedChild = mTabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            // For tab left 300, positionOffset 40 and a 48 px title offset, the row scrolls to
            // 292. The first tab at rest scrolls to its left edge, 0.
            int targetScrollX = selectedChild.getLeft() + positionOffset;

            // Keeps a bit of the previous tab visible, except for the first tab
            if (tabIndex > 0 || positionOffset > 0) {
                targetScrollX -= mTitleOffset;
            }

            scrollTo(targetScrollX, 0);
        }
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        /**
         * Last drag state reported by the pager. onPageSelected uses it to tell whether
         * onPageScrolled is already moving the indicator.
         */
        private int mScrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = mTabStrip.getChildCount();
            if (tabStripChildCount == 0 || position < 0 || position >= tabStripChildCount) {
                return;
            }

            mTabStrip.onViewPagerPageChanged(position, positionOffset);

            View selectedTitle = mTabStrip.getChildAt(position);
            // Converts the page fraction to pixels of the current tab: offset 0.5 on a 200 px tab
            // adds 100, so the row scrolls half a tab.
            int extraOffset = (selectedTitle != null) ? (int) (positionOffset * selectedTitle.getWidth()) : 0;
            scrollToTab(position, extraOffset);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;
        }

        @Override
        public void onPageSelected(int position) {
            // A page selected without dragging (tab tap, setCurrentItem) moves the indicator here
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mTabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }
            // Text selection changes on every page selection, dragged or not.
            setSelectedTab(position);
        }
    }

    private class TabClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // The tab's index is found by identity among the strip's children; a view not in the
            // strip changes nothing.
            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                if (v == mTabStrip.getChildAt(i)) {
                    mViewPager.setCurrentItem(i);
                    return;
                }
            }
        }
    }

    /**
     * Row of tabs that draws the indicator under the selected tab, moved towards the next tab by
     * the pager's scroll offset.
     */
    private static class TabStrip extends LinearLayout {

        private final int mIndicatorThickness;
        private final Paint mIndicatorPaint;

        /**
         * Index of the tab the indicator starts from, and the fraction it has moved towards the
         * next tab.
         */
        private int mSelectedPosition;
        private float mSelectionOffset;
        private TabColorizer mCustomTabColorizer;

        TabStrip(Context context) {
            super(context);
            // A LinearLayout skips onDraw by default; this turns drawing on so the indicator
            // appears.
            setWillNotDraw(false);

            mIndicatorThickness = (int) (INDICATOR_THICKNESS_DIPS * getResources().getDisplayMetrics().density);
            mIndicatorPaint = new Paint();
        }

        void setCustomTabColorizer(TabColorizer customTabColorizer) {
            mCustomTabColorizer = customTabColorizer;
            invalidate();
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

            // A stale position beyond the current children draws nothing.
            if (childCount > 0 && mSelectedPosition < childCount) {
                View selectedTitle = getChildAt(mSelectedPosition);
                int left = selectedTitle.getLeft();
                int right = selectedTitle.getRight();

                // The last tab has no next tab, so the indicator stays on it whatever the offset.
                if (mSelectionOffset > 0f && mSelectedPosition < (childCount - 1)) {
                    // Slides the indicator between the two tabs in step with the pager
                    View nextTitle = getChildAt(mSelectedPosition + 1);
                    // A linear mix of the two tabs' edges: offset 0.25, current left 0 and next
                    // left 200 give left 50. The right edge mixes the same way.
                    left = (int) (mSelectionOffset * nextTitle.getLeft() + (1.0f - mSelectionOffset) * left);
                    right = (int) (mSelectionOffset * nextTitle.getRight() + (1.0f - mSelectionOffset) * right);
                }

                int color = mCustomTabColorizer != null
                        ? mCustomTabColorizer.getIndicatorColor(mSelectedPosition)
                        : DEFAULT_INDICATOR_COLOR;
                // A colorizer answering 0 (transparent, no accent in the theme) falls back to the
                // default colour, so the selected tab stays marked
                mIndicatorPaint.setColor(color != 0 ? color : DEFAULT_INDICATOR_COLOR);

                // A bar of mIndicatorThickness pixels along the strip's bottom edge, such as 6 px
                // for 3 dp at density 2.
                canvas.drawRect(left, height - mIndicatorThickness, right, height, mIndicatorPaint);
            }
        }
    }
}

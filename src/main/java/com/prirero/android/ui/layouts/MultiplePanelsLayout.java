package com.prirero.android.ui.layouts;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.prirero.android.R;
import com.prirero.android.utils.PrireRoLog;

/**
 * Sliding pane that contains a second sliding pane; it limits where drags may move the menu frame
 * and ignores touches over the main toolbar.
 */
public class MultiplePanelsLayout extends SlidingPaneLayout {

    private static final String TAG = MultiplePanelsLayout.class.getSimpleName();
    /**
     * Tag to identify views for {@link #shouldMoveFrame1(int, int)};
     * views with this tag inside {@link #frame1} limit the area where it can be moved
     */
    public static final String WITH_PAGER_TAG = "with_pager";

    private FrameLayout frame1;
    private RelativeLayout frame2;
    private SecondSlidingPane secondSlidingPane;

    public MultiplePanelsLayout(Context context) {
        this(context, null);
    }

    public MultiplePanelsLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiplePanelsLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * For each intercepted event verify that we are clicking inside {@link #frame1}
     * and we are not clicking inside {@link #frame2}
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The parent decides first; its result is only narrowed, never widened, by the frame
        // checks.
        boolean res = super.onInterceptTouchEvent(ev);

        if (res) {
            res = shouldMoveFrame1((int) ev.getX(), (int) ev.getY());
        }

        return res;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result = false;

        // Touches inside the toolbar height are not passed on, so dragging on the toolbar never
        // slides the panes.
        if (!isMainToolbarUnder((int) ev.getY())) {
            // the layout may throw IllegalArgumentException while handling the event
            try {
                // Exceptions are logged and reported as not consumed instead of crashing the touch
                // dispatch.
                result = super.onTouchEvent(ev);
            }
            catch (IllegalArgumentException iae) {
                PrireRoLog.w(TAG, iae.getMessage());
            }
        }

        return result;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        frame1 = (FrameLayout) findViewById(R.id.nav_container);
        frame2 = (RelativeLayout) findViewById(R.id.frame2);
        // These ids must exist in the inflated layout; secondSlidingPane is used without a null
        // check just below.
        secondSlidingPane = (SecondSlidingPane) findViewById(R.id.sliding_pane_navs);

        // No fade color on the second sliding pane
        secondSlidingPane.setSliderFadeColor(Color.TRANSPARENT);
        // Open menu drawer and second sliding pane on start
        openPane();
        // Both panes begin open, so the menu and the second pane are visible at start.
        secondSlidingPane.openPane();
    }

    private SimplePanelSlideListener multiplePanelsListener = new SimplePanelSlideListener() {
        @Override
        public void onPanelSlide(View panel, float slideOffset) {
            super.onPanelSlide(panel, slideOffset);
        }

        @Override
        public void onPanelOpened(View panel) {
            super.onPanelOpened(panel);
        }

        @Override
        public void onPanelClosed(View panel) {
            super.onPanelClosed(panel);
        }
    };

    /**
     * {@link #multiplePanelsListener} is always set; a given listener is wrapped
     * so that slide events also reach {@link #multiplePanelsListener}
     */
    @Override
    public void setPanelSlideListener(final PanelSlideListener listener) {
        if (listener == null) {
            super.setPanelSlideListener(multiplePanelsListener);
        } else {
            // Only slide events reach multiplePanelsListener; open and close go to the given
            // listener alone.
            super.setPanelSlideListener(new PanelSlideListener() {
                @Override
                public void onPanelSlide(View panel, float slideOffset) {
                    multiplePanelsListener.onPanelSlide(panel, slideOffset);
                    listener.onPanelSlide(panel, slideOffset);
                }

                @Override
                public void onPanelOpened(View panel) {
                    listener.onPanelOpened(panel);
                }

                @Override
                public void onPanelClosed(View panel) {
                    listener.onPanelClosed(panel);
                }
            });
        }
    }

    /**
     * We move frame 1 in the next cases:
     *    1. if we are touching inside frame 1
     *    2. if we do not touch inside frame 2
     *    3. if the second pane is open and {@link #frame1} contains a view tagged
     *       {@link #WITH_PAGER_TAG}, only when touching inside the touch area at its left edge
     */
    private boolean shouldMoveFrame1(int x, int y) {
        boolean result = true;

        // frame2's bounds are in a space shifted by the menu width, so x is moved left by it
        // before testing. getMenuWidth depends on whether this pane is open.
        if (!isViewUnder(frame1, x, y) || isViewUnder(frame2, (int) (x - getMenuWidth()), y)) {
            result = false;
        } else if (secondSlidingPane.isOpen()) {
            boolean childContainsPager = frame1.findViewWithTag(WITH_PAGER_TAG) != null;
            if (childContainsPager) {
                // Position measured from the menu edge; with a pager present only a strip of
                // multi_panel_touch_area width there may drag, so swipes elsewhere go to the
                // pager.
                float pos = x - getMenuWidth();
                boolean movePager = pos > 0 && pos < getResources().getDimension(R.dimen.multi_panel_touch_area);
                if (!movePager) {
                    result = false;
                }
            }
        }

        return result;
    }

    private boolean isMainToolbarUnder(int y) {
        FrameLayout actionBarHeight = (FrameLayout) findViewById(R.id.action_bar_height);
        // Height of the action_bar_height view marks the toolbar band at the top; that view must
        // be present or this throws.
        return y >= 0 && y < actionBarHeight.getHeight();
    }

    private boolean isViewUnder(View view, int x, int y) {
        // Parent-relative bounds, left and top inclusive, right and bottom exclusive; a missing
        // view never counts as under.
        return view != null &&
                x >= view.getLeft() && x < view.getRight() &&
                y >= view.getTop() && y < view.getBottom();
    }

    private float getMenuWidth() {
        return isOpen() ? getResources().getDimension(R.dimen.menudrawer_size) :
                getResources().getDimension(R.dimen.multi_panel_menu_close_margin);
    }
}

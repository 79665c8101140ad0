package com.emilsjolander.components.StickyScrollViewItems;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the StickyScrollViewItems library (not served by any registry): a ScrollView whose
 * descendants tagged with a tag containing "sticky" stay pinned to the top once scrolled past.
 * Callers must call notifyStickyAttributeChanged() after adding or removing tagged views.
 */
public class StickyScrollView extends ScrollView {

    private static final String STICKY_TAG = "sticky";

    private final List<View> mStickyViews = new ArrayList<View>();

    public StickyScrollView(Context context) {
        super(context);
    }

    public StickyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickyScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Collects the sticky views again; call it whenever tagged views were added or removed.
     */
    public void notifyStickyAttributeChanged() {
        for (View view : mStickyViews) {
            view.setTranslationY(0);
        }
        mStickyViews.clear();
        if (getChildCount() > 0) {
            findStickyViews(getChildAt(0));
        }
        updateStickyViews();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        updateStickyViews();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        updateStickyViews();
    }

    private void findStickyViews(View view) {
        Object tag = view.getTag();
        if (tag instanceof String && ((String) tag).contains(STICKY_TAG)) {
            mStickyViews.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                findStickyViews(group.getChildAt(i));
            }
        }
    }

    /**
     * A sticky view scrolled above the top edge is shifted down by the overlap, so it stays at the
     * top of the visible area.
     */
    private void updateStickyViews() {
        int scrollY = getScrollY();
        for (View view : mStickyViews) {
            int top = getTopInScrollContent(view);
            // Every sticky view scrolled past is shifted here, so several can stack at the top
            // edge at once. StickyScrollViewItems pins only one view at a time, and the next
            // sticky view pushes it off.
            view.setTranslationY(Math.max(0, scrollY - top));
        }
    }

    private int getTopInScrollContent(View view) {
        int top = view.getTop();
        View parent = (View) view.getParent();
        while (parent != null && parent != this) {
            top += parent.getTop();
            parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
        }
        return top;
    }
}

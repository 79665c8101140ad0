/*
 * Fills a scrolling vertical list with one row view per child document of the nav document.
 * setupViews gathers the headers followed by the elements and asks the cache for their row views,
 * built with the nav theme. It then moves each row into the content layout. themeViews styles the
 * background, dividers, scroller and toolbar. reThemeViews empties the cache first, so the rows
 * are rebuilt under the new theme before the restyle.
 */
package com.prirero.android.ui.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.R;
import com.prirero.android.fragments.EnumNavFragment;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.NavDocument;
import com.prirero.android.utils.ViewsCache;

import java.util.ArrayList;
import java.util.List;

/**
 * Menu-like list of a nav document: its header rows first, then its element rows, each built by
 * the row's own inflater (which also handles the row taps). Row views are cached per document so a
 * redraw after a change reuses them.
 */
public class EnumFragmentView extends NavFragmentView<EnumNavFragment> {
    protected static final String TAG = EnumFragmentView.class.getSimpleName();

    /**
     * Lives as long as this view; only reThemeViews clears it.
     */
    protected final ViewsCache mViewsCache = new ViewsCache();
    protected EnumViewHolder mHolder;

    public EnumFragmentView(EnumNavFragment frg, NavDocument navDoc, View view) {
        super(frg, navDoc, view);
        mHolder = new EnumViewHolder(view);
        // Theming runs here in the constructor, before any rows have been added.
        themeViews();
    }

    /**
     * Can be called again after the nav document or its sources changed; the rows are rebuilt.
     */
    @Override
    public void setupViews() {
        if (getNavDoc() != null) {
            // This is a copy, so adding the elements does not change the document's own headers
            // list.
            List<NavDocument> rowDocs = new ArrayList<NavDocument>(getNavDoc().getHeaders());
            rowDocs.addAll(getNavDoc().getElements());

            List<ViewGroup> rows = mViewsCache.getViewsForDocs(rowDocs, getNavThemeDirectives());
            // The old rows are removed first, so a repeated setupViews does not add them twice.
            mHolder.content.removeAllViews();

            for (ViewGroup row : rows) {
                // A cached row may still be attached to an earlier container, and addView throws
                // if a child already has a parent, so the row is detached first.
                if (row.getParent() != null) {
                    ((ViewGroup) row.getParent()).removeView(row);
                }
                mHolder.content.addView(row);
            }
        }
        // The toolbar is set up even when there is no nav document.
        setupToolBar();
    }

    @Override
    protected void themeViews() {
        super.themeViews();
        JsonNode navDirectives = getNavThemeDirectives();
        Themer.themeBackgroundView("view", mHolder.content, navDirectives);
        Themer.themeEnumViewDivider("list", mHolder.content, navDirectives);
        Themer.themeScrollView("list", mHolder.scroller, navDirectives);
        themeToolBar();
    }

    @Override
    public void reThemeViews() {
        super.reThemeViews();
        mViewsCache.clear();
        setupViews();
        themeViews();
    }

    @Override
    public EnumViewHolder getViewHolder() {
        return mHolder;
    }

    public static class EnumViewHolder extends NavFragmentViewHolder {
        protected final ScrollView scroller;
        protected final LinearLayout content;

        public EnumViewHolder(View view) {
            super(view);
            scroller = (ScrollView) view.findViewById(R.id.scroller);
            content = (LinearLayout) view.findViewById(R.id.content);
        }
    }
}

/*
 * Fills a scrollable vertical list with one row view per child element of the nav document. The
 * rows come from a view cache shared by every instance of this class. In dual-pane mode the
 * back-to-home row is left out. Re-theming rebuilds the rows and then restyles the container,
 * divider and scroller, and cleanSpotManViewsCache empties the shared cache.
 */
package com.prirero.android.ui.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.fragments.SpotManNavFragment;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.NavDocument;
import com.prirero.android.utils.ViewsCache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SpotManFragmentView extends NavFragmentView<SpotManNavFragment> {
    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();
    /**
     * Static, so row views outlive a single fragment view and may still be attached to an earlier
     * parent when reused.
     */
    protected static final ViewsCache mSpotmanViewsCache = new ViewsCache();
    protected static final ThemeHelper mThemeHelper = ThemeHelper.getInstance();
    protected static final String TAG = SpotManFragmentView.class.getSimpleName();

    protected SpotManViewHolder mHolder;

    public SpotManFragmentView(SpotManNavFragment frg, NavDocument navDoc, View root) {
        super(frg, navDoc, root);
        mHolder = new SpotManViewHolder(getView());
        themeViews();
    }

    @Override
    public void setupViews() {
        // Without a nav document nothing is changed and the current rows stay.
        if (getNavDoc() != null) {

            List<? extends NavDocument> navDocElements = getNavDoc().getElements();
            // Works on a copy, so removing the back-to-home row leaves the nav document's own list
            // untouched.
            ArrayList<NavDocument> elementsToDisplay = new ArrayList<NavDocument>(navDocElements);

            if(mApp.isDualPanes()){
                Iterator<NavDocument> iterator = elementsToDisplay.iterator();
                while(iterator.hasNext())
                {
                    NavDocument doc = iterator.next();
                    // Only the first element with this id is removed; the loop stops there.
                    if("back_to_home_row".equals(doc.getId())){
                        iterator.remove();
                        break;
                    }
                }
            }
            List<ViewGroup> spotmanRows = mSpotmanViewsCache.getViewsForDocs(elementsToDisplay, getNavThemeDirectives());
            // Clears the old rows first so repeated calls do not append duplicates.
            mHolder.content.removeAllViews();

            // addView throws IllegalStateException for a child that already has a parent, and a
            // cached row has one when an earlier instance attached it.
            for (ViewGroup spotmanRowView : spotmanRows) {
                // Remove the view from its previous parent before attaching to the new one
                if (spotmanRowView.getParent() != null) {
                    ((ViewGroup) spotmanRowView.getParent()).removeView(spotmanRowView);
                }
                mHolder.content.addView(spotmanRowView);
            }
        }
    }

    @Override
    protected void themeViews() {
        super.themeViews();
        JsonNode navDirectives = this.getNavThemeDirectives();
        Themer.themeBackgroundView("view", mHolder.content, navDirectives);
        Themer.themeEnumViewDivider("list", mHolder.content, navDirectives);
        Themer.themeScrollView("list", mHolder.scroller, navDirectives);
    }

    @Override
    public void reThemeViews() {
        super.reThemeViews();
        // setupViews runs before themeViews, so the container is restyled after its rows have been
        // rebuilt.
        setupViews();
        themeViews();
    }

    public static void cleanSpotManViewsCache(){
        mSpotmanViewsCache.clear();
    }

    @Override
    public SpotManViewHolder getViewHolder() {
        return null;
    }

    @Override
    public void setNavDoc(NavDocument navDocument) {
        // Stores the document only; the rows change on the next setupViews call.
        mNavDoc = navDocument;
    }

    /**
     * Finds the scroller and the row container in the root view; the final fields are declared
     * after the constructor but assigned in it.
     */
    protected class SpotManViewHolder extends NavFragmentViewHolder {
        public SpotManViewHolder(View view) {
            super(view);
            scroller = (ScrollView) view.findViewById(R.id.scroller);
            content = (LinearLayout) view.findViewById(R.id.content);
        }

        protected final ScrollView scroller;
        protected final LinearLayout content;
    }
}

/*
 * Turns the rows of the nav document's source into swipeable pages. setupViews asks the source
 * loader for the rows. For each row it renders every render-mapping template against that row and
 * stores the results as string arguments, one Bundle per page. The bundles go to a new
 * CarouselPagerAdapter, which builds page fragments in the nav fragment's child fragment manager.
 * After each pager update, the adapter tells every page it holds to show its data and gives the
 * last page its tap action.
 */
package com.prirero.android.ui.views;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.prirero.android.R;
import com.prirero.android.fragments.CarouselNavFragment;
import com.prirero.android.fragments.CarouselPageFragment;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.models.NavDocument;
import com.prirero.android.models.ds.SourceConsumer;
import com.prirero.android.utils.RenderValues;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Pages of a carousel nav: each source row becomes a {@link CarouselPageFragment} whose arguments
 * are the row rendered through the nav's render mapping ("title", "caption_top", "caption_golden",
 * "caption_bottom", "img").
 */
public class CarouselFragmentView extends NavFragmentView<CarouselNavFragment> {
    protected static final String TAG = CarouselFragmentView.class.getSimpleName();

    /**
     * Built once in the constructor from the root view; every later setupViews reuses its pager.
     */
    protected CarouselViewHolder mHolder;

    public CarouselFragmentView(CarouselNavFragment frg, NavDocument navDoc, View view) {
        super(frg, navDoc, view);
        mHolder = new CarouselViewHolder(view);
    }

    /**
     * Loads the source rows and pages them; called again when the source changes.
     */
    @Override
    public void setupViews() {
        getNavDoc().getSourceLoader().loadSource(new SourceConsumer() {
            @Override
            public void onSourceLoaded(List<Map<String, Object>> sourceItems) {
                // One Bundle per source row, in source order, so a page's position equals its row
                // index; an empty source gives a pager with no pages.
                List<Bundle> pages = new ArrayList<Bundle>();
                for (Map<String, Object> item : sourceItems) {
                    RenderValues rv = new RenderValues(item);
                    Bundle args = new Bundle();
                    for (Map.Entry<String, Object> mapping : getNavDoc().getRenderMappings().entrySet()) {
                        // Each mapping value is cast to String, so a non-string mapping value
                        // throws ClassCastException here. The mapping keys become the argument
                        // names the page reads.
                        args.putString(mapping.getKey(), MustacheHelper.execute((String) mapping.getValue(), rv));
                    }
                    pages.add(args);
                }
                // Each load sets a fresh adapter, so the previous pages are replaced as a whole
                // rather than updated in place.
                mHolder.pager.setAdapter(new CarouselPagerAdapter(pages));
            }
        });
    }

    @Override
    public CarouselViewHolder getViewHolder() {
        return mHolder;
    }

    /**
     * Builds the pages from their arguments. Once the pager has committed its pages (so their
     * views exist) each page shows its texts, and the last page gets the last_page_tap action.
     */
    protected class CarouselPagerAdapter extends FragmentStatePagerAdapter {

        private final List<Bundle> mPages;
        /**
         * Maps position to fragment for the pages the pager currently holds. instantiateItem fills
         * it and destroyItem empties it, so finishUpdate only touches pages that still exist.
         */
        private final SparseArray<CarouselPageFragment> mShownPages = new SparseArray<CarouselPageFragment>();

        public CarouselPagerAdapter(List<Bundle> pages) {
            super(getFragment().getChildFragmentManager());
            mPages = pages;
        }

        @Override
        public Fragment getItem(int position) {
            CarouselPageFragment page = new CarouselPageFragment();
            page.setArguments(mPages.get(position));
            page.setDirectives(getNavThemeDirectives());
            return page;
        }

        @Override
        public int getCount() {
            return mPages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass either restores a saved fragment or calls getItem; either way the
            // result is recorded for finishUpdate.
            CarouselPageFragment page = (CarouselPageFragment) super.instantiateItem(container, position);
            mShownPages.put(position, page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            mShownPages.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
            // Runs on every finishUpdate, so a page that stays held gets showData again on each
            // pager update, not just once.
            for (int i = 0; i < mShownPages.size(); i++) {
                CarouselPageFragment page = mShownPages.valueAt(i);
                page.showData();
                // Example: with 4 pages, only the fragment at position 3 gets the action, and it
                // gets it again on each update while it stays held.
                if (mShownPages.keyAt(i) == getCount() - 1) {
                    page.addOnTapAction(getNavFragment(), getNavDoc());
                }
            }
        }
    }

    public static class CarouselViewHolder extends NavFragmentViewHolder {
        protected final ViewPager pager;

        public CarouselViewHolder(View view) {
            super(view);
            pager = (ViewPager) view.findViewById(R.id.viewpager);
        }
    }
}

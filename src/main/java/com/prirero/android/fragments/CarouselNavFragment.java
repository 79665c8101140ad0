/*
 * Carousel nav screen. onCreateView inflates the layout, with an own toolbar when one was
 * requested, and hands it, together with the nav document, to a CarouselFragmentView that builds
 * the pages. When a reload is triggered, that same view rebuilds its pages in place.
 */
package com.prirero.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prirero.android.R;
import com.prirero.android.ui.views.CarouselFragmentView;

/**
 * Carousel screen driven by a nav document: one {@link CarouselPageFragment} per source row, paged
 * in a ViewPager. Tapping the last page runs the document's last_page_tap events.
 */
public class CarouselNavFragment extends NavFragment<CarouselFragmentView> {
    protected static final String TAG = CarouselNavFragment.class.getSimpleName();

    protected CarouselFragmentView mView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflateFragmentView(inflater, container, R.layout.fragment_carousel_nav);
        mView = new CarouselFragmentView(this, getNavDoc(), view);
        mView.setupViews();

        return mView.getView();
    }

    /**
     * Left empty, so this screen adds no menu items to its own toolbar or to the action bar.
     */
    @Override
    public void setNavMenu() {}

    @Override
    protected void onReloadTriggered() {
        mView.setupViews();
    }
}

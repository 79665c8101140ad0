/*
 * Pages a list of BlockCreator objects, using each BlockCreator itself as the page's key object.
 * instantiateItem adds the creator's block view to the container, and destroyItem removes it
 * again.
 */
package com.prirero.android.adapters;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.prirero.android.models.block.BlockCreator;

import java.util.ArrayList;
import java.util.List;

public class SliderBlockAdapter extends PagerAdapter {
    protected List<BlockCreator> blockCreators = new ArrayList<>();

    public void setBlockCreators(List<BlockCreator> blockCreators) {
        this.blockCreators.clear();
        // Copied into the adapter's own list, so later changes to the caller's list do not change
        // paging.
        this.blockCreators.addAll(blockCreators);
    }

    @Override
    public int getCount() {
        return blockCreators.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        BlockCreator blockCreator = (BlockCreator) object;
        // A view belongs to a page only if it is the same instance getBlockView returns, compared
        // by reference.
        return view == blockCreator.getBlockView();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        BlockCreator blockCreator = blockCreators.get(position);
        ViewGroup blockView = blockCreator.getBlockView();
        // addView throws if the block view is still attached to another parent.
        container.addView(blockView);
        return blockCreator;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        BlockCreator blockCreator = (BlockCreator) object;
        container.removeView(blockCreator.getBlockView());
    }
}

package com.prirero.android.ui.inflaters;

import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.utils.RenderValues;

/**
 * Custom row inflater that simply produces a view with nothing in it.
 * Used for rows that need to be empty.
 */
public class EmptyRowInflater extends BaseRowInflater {

    @Override
    public View inflateView(ViewGroup parent, Pair data) {
        // A bare View with no children; setupViews below only sets its height.
        return new View(getContext());
    }

    @Override
    public void setupViews(BaseRowViewHolder viewHolderItem, BaseRowInfo data, RenderValues mappingValues) {
        // Row height is in density-independent units and is converted to pixels; zero or less
        // keeps the layout's own height.
        int height = mNavDoc.getRowHeight();
        if (height > 0) {
            float px = DeviceHelper.fromDensity(height);
            viewHolderItem.itemView.getLayoutParams().height = (int) px;
        }
    }
}

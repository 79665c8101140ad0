package com.prirero.android.ui.inflaters;

import android.view.View;

import com.google.common.base.Strings;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.utils.RenderValues;

public class HeadingRowInflater extends SpotmanItemRowInflater {

    @Override
    public void setupViews(BaseRowViewHolder viewHolder, BaseRowInfo data, RenderValues mappingValues) {
        // The base badge is overwritten below using the raw rendered badge, not the precalculated
        // one.
        super.setupViews(viewHolder, data, mappingValues);

        String badge = renderString(mappingValues, "badge");
        // Handle badge.
        if (viewHolder.badgeView != null) {
            // A non-integer badge such as "2.5" is shown as rendered, while the base class
            // would have shown it as "2".
            Float badgeNumber = CouchTyper.toFloat(badge);
            if (Strings.isNullOrEmpty(badge) || (badgeNumber != null && badgeNumber == 0)) {
                viewHolder.badgeView.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.badgeView.setText(badge);
                viewHolder.badgeView.setVisibility(View.VISIBLE);
            }
        }
    }
}

/*
 * Extends the plain row inflater with a rendered subtitle, a badge count and a click action.
 * setupViews renders the subtitle and badge at bind time instead of reading precomputed info. The
 * click listener sends one local broadcast per nav event spec of the nav document, with each
 * event's target rendered against the row's values.
 */
package com.prirero.android.ui.inflaters;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.prirero.android.R;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.models.NavEvent;
import com.prirero.android.utils.RenderValues;

public class SpotmanItemRowInflater extends RowInflater {

    protected static final String TAG = SpotmanItemRowInflater.class.getSimpleName();

    public static final String BACK_TO_HOME_ROW_ID = "back_to_home_row";

    @Override
    public void setupViews(BaseRowViewHolder viewHolder, BaseRowInfo data, RenderValues mappingValues) {
        super.setupViews(viewHolder, data, mappingValues);

        try {
            // Rendered again at bind time; any exception in this block, such as a non-numeric
            // badge, skips the rest without failing the bind.
            String subtitle = renderString(mappingValues, "subtitle");

            if (viewHolder.subtitleView != null) {
                if (!Strings.isNullOrEmpty(subtitle)) {
                    viewHolder.subtitleView.setText(subtitle);
                    viewHolder.subtitleView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.subtitleView.setVisibility(View.GONE);
                }
            }

            // check if the badge actually contains a value
            String badgeValue = renderString(mappingValues, "badge");
            // Looked up from the row view directly rather than through viewHolder.badgeView.
            TextView badge = (TextView) viewHolder.itemView.findViewById(R.id.badge);
            if (!Strings.isNullOrEmpty(badgeValue) && badge != null) {
                // Only a positive count sets the text: "3" is shown, while "0" leaves whatever
                // text the badge already had.
                if (Integer.parseInt(badgeValue) > 0) {
                    badge.setText(badgeValue);
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void setViewClickListeners(final RenderValues mappingValues, View rowView) {
        final Context ctx = rowView.getContext();

        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One click fires every event spec, each as a separate broadcast with its own
                // rendered target; a local receiver must match this action and read the "target"
                // extra.
                for (NavEvent event : getNavDoc().getNavEventSpecs()) {
                    String target = MustacheHelper.execute(event.getTarget(), mappingValues);

                    Intent i = new Intent("com.prirero.android.EXECUTE_PRIRERO_FUNCTION");
                    i.putExtra("target", target);

                    LocalBroadcastManager.getInstance(ctx).sendBroadcast(i);
                }
            }
        });
    }
}

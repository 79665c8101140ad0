package com.prirero.android.ui.inflaters;

import com.fasterxml.jackson.databind.JsonNode;
import com.makeramen.roundedimageview.RoundedImageView;
import com.prirero.android.helpers.Themer;
import com.prirero.android.utils.RenderValues;

/**
 * Inflates a profile row
 */
public class SpotmanProfileRowInflater extends SpotmanItemRowInflater {

    /**
     * Themes the row and its rounded profile image
     *
     * @param viewHolder    viewHolder of the image to be themed
     * @param renderValues  values to replace in theme
     */
    @Override
    public void themeView(BaseRowViewHolder viewHolder, RenderValues renderValues) {
        super.themeView(viewHolder, renderValues);
        JsonNode directives = getRowDirectives();

        // The cast requires the holder's imageView to be a RoundedImageView; any other ImageView
        // throws ClassCastException here.
        RoundedImageView profileImageView = (RoundedImageView) viewHolder.imageView;
        // Runs after the base theming so the "image_view" directives for the rounded image are
        // applied last.
        Themer.themeRoundedImageView("image_view", profileImageView, directives, renderValues);
    }
}

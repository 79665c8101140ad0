/*
 * Renders one row of a list block. setupBlockView fills in the subtitle and loads the right-side
 * image. themeBlockView styles the subtitle, the right image and the coloured side tag. It then
 * hides the subtitle when it is empty and centres the title vertically. themeBlockView reads the
 * text that setupBlockView set, so it must run after setupBlockView.
 */
package com.prirero.android.models.block;

import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Strings;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.prirero.android.R;
import com.prirero.android.helpers.Themer;

public class ListRowBlockCreator extends BlockCreator<ListRowBlockContent, ListRowBlockCreator.ListRowBlockViewHolder> {

    @Override
    protected ListRowBlockViewHolder createViewHolderInner(RelativeLayout blockView) {
        return new ListRowBlockViewHolder(blockView);
    }

    @Override
    public ListRowBlockCreator setupBlockView() {
        super.setupBlockView();
        viewHolder.subtitleView.setText(optionalRender(blockContent.getSubtitleText()));

        ImageLoader imageLoader = ImageLoader.getInstance();

        String rightLoadingUri = imageLoader.getLoadingUriForView(viewHolder.rightImageView);
        // A null or empty rendered URI skips loading, leaving the previous image in place.
        String rightImageUri = optionalRender(blockContent.getRightImageUri());
        // not touching rightImageView if URIs haven't changed
        if (!Strings.isNullOrEmpty(rightImageUri) && !rightImageUri.equals(rightLoadingUri))
            imageLoader.displayImage(rightImageUri, viewHolder.rightImageView);

        return this;
    }

    @Override
    public ListRowBlockCreator themeBlockView() {
        super.themeBlockView();
        JsonNode blockRowDirectives = getBlockDirectives();

        Themer.themeTextView("subtitle", viewHolder.subtitleView, blockRowDirectives, getRv());
        Themer.themeImageView("right_image_view", viewHolder.rightImageView, blockRowDirectives, getRv());
        Themer.themeBackgroundView("side_tag_view", viewHolder.colouredSideTagView, blockRowDirectives, getRv());
        // Checks the text as actually displayed; GONE removes an empty subtitle from the layout
        // entirely rather than leaving blank space.
        if (Strings.isNullOrEmpty(viewHolder.subtitleView.getText().toString())) {
            viewHolder.subtitleView.setVisibility(View.GONE);
        } else {
            viewHolder.subtitleView.setVisibility(View.VISIBLE);
        }
        // Applied on every theming pass, after the themer has run, so it overrides any gravity the
        // title got there.
        viewHolder.titleView.setGravity(Gravity.CENTER_VERTICAL);

        return this;
    }

    protected static class ListRowBlockViewHolder extends BlockViewHolder {

        final TextView subtitleView;
        final ImageView rightImageView;
        final View colouredSideTagView;

        public ListRowBlockViewHolder(RelativeLayout blockView) {
            super(blockView);
            subtitleView = (TextView) blockView.findViewById(R.id.block_subtitle);
            rightImageView = (ImageView) blockView.findViewById(R.id.block_right_image);
            // Kept as a plain View because only its background is themed.
            colouredSideTagView = blockView.findViewById(R.id.coloured_side_tag);
        }

    }
}

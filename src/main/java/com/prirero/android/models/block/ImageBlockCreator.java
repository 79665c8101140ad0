/*
 * Builds the view for an image block. The holder finds the rounded image view in the inflated
 * layout. setupBlockView fills in the content description and the image, passing both values
 * through the base class's optionalRender. themeBlockView then styles the image from the block's
 * theme directives. Each method calls the base version first and returns this, so calls can be
 * chained.
 */
package com.prirero.android.models.block;

import android.widget.RelativeLayout;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Strings;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.prirero.android.R;
import com.prirero.android.helpers.Themer;

public class ImageBlockCreator extends BlockCreator<ImageContent, ImageBlockCreator.ImageBlockViewHolder> {

    @Override
    protected ImageBlockViewHolder createViewHolderInner(RelativeLayout blockView) {
        return new ImageBlockViewHolder(blockView);
    }

    @Override
    public ImageBlockCreator setupBlockView() {
        super.setupBlockView();

        viewHolder.imageView.setContentDescription(optionalRender(blockContent.getContentDescription()));

        ImageLoader imageLoader = ImageLoader.getInstance();

        String loadingUri = imageLoader.getLoadingUriForView(viewHolder.imageView);
        // A null or empty rendered URI skips loading altogether, so the view keeps whatever image
        // it already had.
        String imageUri = optionalRender(blockContent.getImageUri());

        // making sure to not touch image view if the image hasn't changed
        if (!Strings.isNullOrEmpty(imageUri) && !imageUri.equals(loadingUri))
            imageLoader.displayImage(imageUri, viewHolder.imageView);

        return this;
    }

    @Override
    public ImageBlockCreator themeBlockView() {
        super.themeBlockView();

        JsonNode blockDirectives = getBlockDirectives();

        Themer.themeRoundedImageView("image_view", viewHolder.imageView, blockDirectives, getRv());

        return this;
    }

    protected static class ImageBlockViewHolder extends BlockViewHolder {

        final RoundedImageView imageView;

        public ImageBlockViewHolder(RelativeLayout blockView) {
            super(blockView);
            // The cast requires R.id.block_image in the layout to be a RoundedImageView; anything
            // else throws ClassCastException when the holder is built.
            imageView = (RoundedImageView) blockView.findViewById(R.id.block_image);
        }
    }
}

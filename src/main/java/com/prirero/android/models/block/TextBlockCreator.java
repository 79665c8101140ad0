/*
 * Builds and styles the view of a text block: setupBlockView fills the subtitle and body and
 * starts the image loads, and themeBlockView applies directive styling and then schedules a pass
 * that trims line counts so the text fits. Both call super first and return this, so calls can be
 * chained. Image views are reused across binds, so each image step compares its URI with the one
 * ImageLoader already tracks for that view.
 */
package com.prirero.android.models.block;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Strings;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.prirero.android.R;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.Themer;

public class TextBlockCreator extends BlockCreator<TextContent, TextBlockCreator.TextBlockViewHolder> {

    /**
     * Returns a holder that looks up this block's extra child views once, so later binds reuse the
     * references.
     */
    @Override
    protected TextBlockViewHolder createViewHolderInner(RelativeLayout blockView) {
        return new TextBlockViewHolder(blockView);
    }

    @Override
    public TextBlockCreator setupBlockView() {
        super.setupBlockView();

        viewHolder.subtitleView.setText(optionalRender(blockContent.getSubtitleText()));
        viewHolder.bodyView.setText(optionalRender(blockContent.getBodyText()));

        // Download images
        ImageLoader imageLoader = ImageLoader.getInstance();

        // Check if ImageView's already loading that image
        String alreadyUsedUriTitle = imageLoader.getLoadingUriForView(viewHolder.titleImageView);
        // The title image is only requested when its rendered URI is non-empty and differs from
        // the URI the loader is already loading into this view; an empty URI leaves the view as it
        // stands, with no visibility change.
        String titleImageUri = optionalRender(blockContent.getTitleImageUri());

        if (!Strings.isNullOrEmpty(titleImageUri) && !titleImageUri.equals(alreadyUsedUriTitle)) {
            imageLoader.displayImage(titleImageUri, viewHolder.titleImageView);
        }

        String alreadyUsedUriLeft = imageLoader.getLoadingUriForView(viewHolder.leftImageView);
        String leftImageUri = optionalRender(blockContent.getLeftImageUri());

        // Unlike the title image, the side image is hidden when there is no URI, and made visible
        // again when a reused view gets one.
        if (!Strings.isNullOrEmpty(leftImageUri)) {
            viewHolder.leftImageView.setVisibility(View.VISIBLE);
            // Skipping an identical URI avoids restarting a load that ImageLoader is already
            // running for this reused view.
            if (!leftImageUri.equals(alreadyUsedUriLeft)) {
                imageLoader.displayImage(leftImageUri, viewHolder.leftImageView);
            }
        } else {
            viewHolder.leftImageView.setVisibility(View.GONE);
        }

        String alreadyUsedUriRight = imageLoader.getLoadingUriForView(viewHolder.rightImageView);
        String rightImageUri = optionalRender(blockContent.getRightImageUri());

        if (!Strings.isNullOrEmpty(rightImageUri)) {
            viewHolder.rightImageView.setVisibility(View.VISIBLE);
            if (!rightImageUri.equals(alreadyUsedUriRight)) {
                imageLoader.displayImage(rightImageUri, viewHolder.rightImageView);
            }
        } else {
            viewHolder.rightImageView.setVisibility(View.GONE);
        }

        return this;
    }

    private void setTextViewsLines() {
        // Posting defers the measurement until after layout, when line counts and the content
        // height reflect the bound text; read earlier, getLineCount can still be zero.
        viewHolder.blockContentView.post(new Runnable() {
            @Override
            public void run() {
                float titleTextSize = viewHolder.titleView.getTextSize();
                float subtitleTextSize = viewHolder.subtitleView.getTextSize();
                float bodyTextSize = viewHolder.bodyView.getTextSize();

                int titleLines = viewHolder.titleView.getLineCount();
                int subLines = viewHolder.subtitleView.getLineCount();
                int bodyLines = viewHolder.bodyView.getLineCount();

                // The estimated text height is each view's text size times its line count, summed;
                // a 20px title on 2 lines, a 16px subtitle on 1 and a 14px body on 10 give 40 + 16
                // + 140 = 196.
                float textSize = titleTextSize * titleLines + subtitleTextSize * subLines + bodyTextSize * bodyLines;

                float contentHeight = viewHolder.blockContentView.getHeight();
                float lineSpacingFactor;

                if (isSingleHeightBlock()) {
                    lineSpacingFactor = 1f;
                } else {
                    lineSpacingFactor = 1.4f;
                }
                // On the DeviceHelper.isJellyBeanMR1() branch the title's start padding is used,
                // otherwise 4 density units; it is then doubled for top plus bottom.
                int commonTextViewPaddingTopAndBottom = (int) ((DeviceHelper.isJellyBeanMR1())
                                                               ? viewHolder.titleView.getPaddingStart() :
                                                               DeviceHelper.fromDensity(4f));

                commonTextViewPaddingTopAndBottom *= 2;
                // Four times the doubled padding, scaled by the factor, is taken off; for example
                // padding 4 gives 8, times 4 is 32, times factor 1, so a 200px content area leaves
                // 168.
                contentHeight -= commonTextViewPaddingTopAndBottom * 4 * lineSpacingFactor;

                int titleNewLines = titleLines;
                int subNewLines = subLines;
                int bodyNewLines = bodyLines;

                // Shrink body first, then subtitle, then title, until the text fits
                while (textSize > contentHeight) {
                    if (bodyNewLines > 1) {
                        bodyNewLines--;
                        textSize -= bodyTextSize;
                    } else if (subNewLines > 1) {
                        subNewLines--;
                        textSize -= subtitleTextSize;
                    } else if (titleNewLines > 1) {
                        titleNewLines--;
                        textSize -= titleTextSize;
                    } else {
                        break;
                    }
                }

                // Only views whose count changed get a fixed line count and an end ellipsis; the
                // others keep their layout settings.
                if (titleLines != titleNewLines) {
                    viewHolder.titleView.setLines(titleNewLines);
                    viewHolder.titleView.setEllipsize(TextUtils.TruncateAt.END);
                }
                if (subLines != subNewLines) {
                    viewHolder.subtitleView.setLines(subNewLines);
                    viewHolder.subtitleView.setEllipsize(TextUtils.TruncateAt.END);
                }
                if (bodyLines != bodyNewLines) {
                    viewHolder.bodyView.setLines(bodyNewLines);
                    viewHolder.bodyView.setEllipsize(TextUtils.TruncateAt.END);
                }

            }
        });

    }

    @Override
    public TextBlockCreator themeBlockView() {
        super.themeBlockView();
        JsonNode blockDirectives = getBlockDirectives();
        Themer.themeTextView("subtitle", viewHolder.subtitleView, blockDirectives, getRv());
        Themer.themeTextView("body", viewHolder.bodyView, blockDirectives, getRv());
        Themer.themeImageView("title_image", viewHolder.titleImageView, blockDirectives, getRv());

        Themer.themeRoundedImageView("left_image_view", viewHolder.leftImageView, blockDirectives, getRv());
        Themer.themeRoundedImageView("right_image_view", viewHolder.rightImageView, blockDirectives, getRv());
        Themer.themeBackgroundView("side_tag_view", viewHolder.colouredSideTagView, blockDirectives, getRv());

        // Scheduled after theming, so the posted measurement reads text sizes and padding as the
        // theme leaves them.
        setTextViewsLines();

        return this;
    }

    /**
     * Adds the subtitle, body, three image views and the coloured side tag to the base holder,
     * each found by ID in the block layout; a cast throws ClassCastException if the layout uses
     * another view type.
     */
    protected static class TextBlockViewHolder extends BlockViewHolder {
        final TextView subtitleView;
        final TextView bodyView;
        final ImageView titleImageView;
        final RoundedImageView leftImageView;
        final RoundedImageView rightImageView;
        final View colouredSideTagView;

        public TextBlockViewHolder(RelativeLayout blockView) {
            super(blockView);

            this.subtitleView = (TextView) blockView.findViewById(R.id.block_subtitle);
            this.bodyView = (TextView) blockView.findViewById(R.id.block_body);
            this.titleImageView = (ImageView) blockView.findViewById(R.id.block_title_image);
            this.leftImageView = (RoundedImageView) blockView.findViewById(R.id.block_left_image);
            this.rightImageView = (RoundedImageView) blockView.findViewById(R.id.block_right_image);
            this.colouredSideTagView = blockView.findViewById(R.id.coloured_side_tag);
        }
    }

}

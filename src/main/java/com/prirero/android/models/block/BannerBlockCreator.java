/*
 * Banner variant of the slider block. It is always inflated without a card wrapper. When its
 * layout height is BANNER, it sets an explicit height before the slider setup runs.
 */
package com.prirero.android.models.block;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import com.prirero.android.R;
import com.prirero.android.models.block.BlockInfo.UiInfo.Height;

public class BannerBlockCreator extends SliderBlockCreator {


    @Override
    public BlockCreator<SliderContent, SliderBlockViewHolder> createNewBlockViewWithElevation(ViewGroup blocksContainer, int viewId){
        // Elevation is ignored here, so no CardView is created and getBlockView returns the block
        // layout itself.
        return createNewBlockView(blocksContainer, viewId);
    }

    /**
     * Adjust banner height depending on width of view it is placed in (blocks_container)
     */
    @Override
    public SliderBlockCreator setupBlockView() {
        Height height = getUiInfo().getHeight();
        if (height == Height.BANNER) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) viewHolder.blockContentView.getLayoutParams();
            Resources resources = viewHolder.blockContentView.getContext().getResources();
            int bannerWidth = (int) resources.getDimension(R.dimen.banner_template_image_width);
            int bannerHeight = (int) resources.getDimension(R.dimen.banner_template_image_height);
            int containerWidth = ((View) this.viewHolder.blockContentView.getParent()).getWidth();
            // Scales the template's aspect ratio to the parent's current width, multiplying before
            // dividing: a 300 by 100 template in a 900 px parent gives 900 * 100 / 300 = 300. A
            // parent that has not been laid out has width 0, which gives height 0.
            int adjustedHeight = containerWidth * bannerHeight / bannerWidth;

            // set explicit height
            mlp.height = adjustedHeight;

            // Only BANNER-height blocks get the sticky string as their view tag.
            viewHolder.blockContentView.setTag(resources.getString(R.string.banner_block_sticky_string));
        }
        return super.setupBlockView();
    }
}

/*
 * Renders a slider block: a pager of nested blocks with a circle page indicator and optional
 * auto-scrolling. initLazyInfo stores the page source loader and the slider config, and must run
 * before setupBlockView. setupBlockView attaches the adapter and indicator, then loads the page
 * infos through a callback. That callback builds the nested creators, sizes and shows the
 * indicator, hands the pages to the adapter, and starts or stops auto-scroll according to the
 * config.
 */
package com.prirero.android.models.block;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.R;
import com.prirero.android.adapters.SliderBlockAdapter;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.ds.SourceLoader;
import com.prirero.android.models.ds.TypedSourceConsumer;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.Collections;
import java.util.List;

public class SliderBlockCreator extends ContainerBlockCreator<SliderContent, SliderBlockCreator.SliderBlockViewHolder> {

    /**
     * May be null when the JSON has no "config"; the load callback checks for that.
     */
    private SliderConfig sliderConfig;
    private SourceLoader pageBlocksSourceLoader;
    /**
     * Created once and reused across setupBlockView calls on this creator.
     */
    private SliderBlockAdapter sliderBlockAdapter;

    @Override
    public BlockCreator<SliderContent, SliderBlockViewHolder> initLazyInfo(LazyBlockInfo<SliderContent> lazyBlockInfo) {
        SliderLazyBlockInfo sliderBlockInfo = (SliderLazyBlockInfo) lazyBlockInfo;
        this.pageBlocksSourceLoader = sliderBlockInfo.getSourceLoader();
        this.sliderConfig = sliderBlockInfo.getSliderConfig();
        return super.initLazyInfo(lazyBlockInfo);
    }

    @Override
    protected SliderBlockViewHolder createViewHolderInner(RelativeLayout blockView) {
        return new SliderBlockViewHolder(blockView);
    }

    @Override
    public SliderBlockCreator setupBlockView() {
        super.setupBlockView();

        // When the adapter is reused, it is emptied first, so pages from an earlier setup are not
        // shown while the new load is pending.
        if (sliderBlockAdapter == null)
            sliderBlockAdapter = new SliderBlockAdapter();
        else
            sliderBlockAdapter.setBlockCreators(Collections.<BlockCreator>emptyList());

        viewHolder.viewPager.setAdapter(sliderBlockAdapter);
        viewHolder.pageIndicator.setViewPager(viewHolder.viewPager);

        pageBlocksSourceLoader.loadTypedSource(
                new TypeReference<List<BlockInfo>>() {
                }, new TypedSourceConsumer<List<BlockInfo>>() {
                    @Override
                    public void onTypedSourceLoaded(List<BlockInfo> pageBlockInfos) {
                        List<BlockCreator> pageBlockCreators = buildNestedBlockCreators(pageBlockInfos, viewHolder.viewPager);

                        // A limit of page count minus 1 keeps every page alive next to the current
                        // one. Example: 4 pages give a limit of 3.
                        viewHolder.viewPager.setOffscreenPageLimit(pageBlockCreators.size() - 1);
                        // The GONE check comes first, so once the indicator is hidden, later loads
                        // keep it hidden. A single page or no pages also hide it.
                        if (viewHolder.pageIndicator.getVisibility() == View.GONE || pageBlockCreators.size() <= 1 ) {
                            viewHolder.pageIndicator.setVisibility(View.GONE);
                        }
                        else if (viewHolder.pageIndicator.getVisibility() != View.VISIBLE) {
                            viewHolder.pageIndicator.setVisibility(View.VISIBLE);
                        }

                        ViewGroup.LayoutParams layoutParams = viewHolder.pageIndicator.getLayoutParams();

                        float pageCount = pageBlockCreators.size();

                        // Example: radius 4, 5 pages and 2 px padding on each side give 3 × 4 × 5
                        // + 2 + 2 = 64, which is then converted to an int for the layout width.
                        float indicatorWidth = (3 * (viewHolder.pageIndicator.getRadius() * pageCount)) + viewHolder.pageIndicator.getPaddingRight();

                        indicatorWidth += viewHolder.pageIndicator.getPaddingLeft();

                        layoutParams.width = CouchTyper.toInt(indicatorWidth);

                        // The pages are handed over only after the indicator is sized, and
                        // notifyDataSetChanged makes the pager pick them up.
                        sliderBlockAdapter.setBlockCreators(pageBlockCreators);
                        sliderBlockAdapter.notifyDataSetChanged();

                    // Auto-scroll runs only when both the config and its interval are present.
                    // Otherwise it is stopped explicitly, so a reused pager does not keep
                    // scrolling from an earlier config.
                    if (sliderConfig != null && sliderConfig.getAutoSlidingMillis() != null){
                        int autoSlidingMillis = sliderConfig.getAutoSlidingMillis();
                        viewHolder.viewPager.setInterval(autoSlidingMillis);
                        viewHolder.viewPager.startAutoScroll();
                    } else {
                        viewHolder.viewPager.stopAutoScroll();
                    }

                    }
                });

        return this;
    }

    @Override
    public SliderBlockCreator themeBlockView() {
        // Styles only the page indicator, from the "page_control" directives.
        JsonNode blockDirectives = getBlockDirectives();
        Themer.themeCirclePagerIndicator("page_control", viewHolder.pageIndicator, blockDirectives);
        return this;
    }

    protected static class SliderBlockViewHolder extends BlockViewHolder {

        final AutoScrollViewPager viewPager;
        final CirclePageIndicator pageIndicator;

        public SliderBlockViewHolder(RelativeLayout blockView) {
            super(blockView);
            this.viewPager = (AutoScrollViewPager) blockView.findViewById(R.id.block_pager);
            // Both lookups cast without checks, so the layout must contain these exact view types.
            this.pageIndicator = (CirclePageIndicator) blockView.findViewById(R.id.block_page_indicator);
        }
    }

}

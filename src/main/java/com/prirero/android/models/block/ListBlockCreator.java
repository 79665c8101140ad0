/*
 * Renders a list block whose rows are loaded from a data source. initLazyInfo must run before
 * setupBlockView and setupActions, because it stores the row source loader and the right-button
 * actions. setupBlockView sets the button text and then loads the row infos through a callback. It
 * keeps at most rowsNumber of them, builds a nested creator for each, and replaces the container's
 * children with their views. Clicking the right button runs the stored actions. Theming styles
 * that button and makes the content view non-clickable.
 */
package com.prirero.android.models.block;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.R;
import com.prirero.android.helpers.NavEventsUtils;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.ds.SourceLoader;
import com.prirero.android.models.ds.TypedSourceConsumer;

import java.util.List;

public class ListBlockCreator extends ContainerBlockCreator<ListContent, ListBlockCreator.ListBlockViewHolder> {

    // Number of rows that are rendered and are in memory
    public int rowsNumber = 3;
    private List<String> rightButtonActions;

    private SourceLoader rowBlocksSourceLoader;

    @Override
    public BlockCreator<ListContent, ListBlockViewHolder> initLazyInfo(LazyBlockInfo<ListContent> lazyBlockInfo) {
        // Throws ClassCastException unless the info is a ListLazyBlockInfo; ListBlockInfo's
        // flexible type makes Jackson build that subclass.
        ListLazyBlockInfo listBlockInfo = (ListLazyBlockInfo) lazyBlockInfo;
        this.rowBlocksSourceLoader = listBlockInfo.getSourceLoader();
        this.rightButtonActions = listBlockInfo.getRightButtonActions();
        return super.initLazyInfo(lazyBlockInfo);
    }

    @Override
    protected ListBlockViewHolder createViewHolderInner(RelativeLayout blockView) {
        return new ListBlockViewHolder(blockView);
    }

    @Override
    public ListBlockCreator setupBlockView() {
        super.setupBlockView();

        viewHolder.rightButtonView.setText(optionalRender(blockContent.getRightButtonText()));

        rowBlocksSourceLoader.loadTypedSource(new TypeReference<List<ListRowBlockInfo>>() {
        }, new TypedSourceConsumer<List<ListRowBlockInfo>>() {
            @Override
            public void onTypedSourceLoaded(List<ListRowBlockInfo> listRowBlocks) {
                // The height check runs when the rows arrive, not at setup, so it uses the layout
                // as measured at that moment.
                if (isSingleHeightBlock()) {
                    rowsNumber = 1;
                }
                List<ListRowBlockInfo> visibleListRowBlocks;
                // Example: with 5 rows loaded and rowsNumber 3, only rows 0 to 2 are shown; with 2
                // rows, both are shown as they are.
                if (listRowBlocks.size() <= rowsNumber) {
                    visibleListRowBlocks = listRowBlocks;
                } else {
                    // subList returns a view backed by the loaded list, not a copy.
                    visibleListRowBlocks = listRowBlocks.subList(0, rowsNumber);
                }

                // The new creators and their views are built first; the old row views are removed
                // only after that, and the new ones are added in list order.
                List<BlockCreator> newRowBlockCreators = buildNestedBlockCreators(visibleListRowBlocks, viewHolder.rowBlocksContainer);

                viewHolder.rowBlocksContainer.removeAllViews();
                for (BlockCreator listRowBlockCreator : newRowBlockCreators) {
                    ViewGroup blockRowView = listRowBlockCreator.getBlockView();
                    // In single-height mode the one remaining row is stretched to fill the
                    // container in both directions.
                    if (isSingleHeightBlock()) {
                        blockRowView.setLayoutParams(new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
                    }
                    viewHolder.rowBlocksContainer.addView(blockRowView);
                }
            }
        });
        return this;
    }

    @Override
    protected BlockCreator<ListContent, ListBlockViewHolder> setupActions() {
        viewHolder.rightButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the field when the click happens, so it uses the actions from the most
                // recent initLazyInfo.
                NavEventsUtils.runActions(rightButtonActions);
            }
        });
        return super.setupActions();
    }

    @Override
    public ListBlockCreator themeBlockView() {
        super.themeBlockView();

        JsonNode blockDirectives = getBlockDirectives();

        Themer.themeButton("button", viewHolder.rightButtonView, blockDirectives);
        // Runs after the base theming, so it overrides any clickability set there.
        viewHolder.blockContentView.setClickable(false);
        return this;
    }

    @Override
    public boolean isSingleHeightBlock() {
        // Compares the container's pixel height with the block_height dimension for exact
        // equality. Before layout the height is 0, so the result is false unless that dimension is
        // also 0.
        return viewHolder.blockListContainer.getHeight() == viewHolder.blockListContainer.getContext().getResources().getDimension(R.dimen.block_height);
    }

    protected static class ListBlockViewHolder extends BlockViewHolder {
        protected final RelativeLayout blockListContainer;
        final ViewGroup rowBlocksContainer;
        final Button rightButtonView;

        public ListBlockViewHolder(RelativeLayout blockView) {
            super(blockView);
            // The list container is looked up inside the content view, while the button and the
            // row container are looked up in the whole block view.
            this.blockListContainer = (RelativeLayout) this.blockContentView.findViewById(R.id.block_list_container);
            this.rightButtonView = (Button) blockView.findViewById(R.id.block_right_button);
            this.rowBlocksContainer = (ViewGroup) blockView.findViewById(R.id.list_row_blocks_container);
        }
    }

}

/*
 * Base for blocks that hold child blocks. It keeps one creator per visible child. Each rebuild
 * reuses creators whose BlockInfo matches an earlier child, creates and registers new ones for the
 * rest, and unregisters those no longer shown. Unregistering and re-theming pass from the
 * container to every child.
 */
package com.prirero.android.models.block;

import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class ContainerBlockCreator<C extends BlockContent, H extends BlockCreator.BlockViewHolder> extends BlockCreator<C, H> {

    /**
     * Children from the last build, in display order; getCachedBlockCreator searches it.
     */
    List<BlockCreator> nestedBlockCreators = new ArrayList<>();

    protected List<BlockCreator> buildNestedBlockCreators(List<? extends BlockInfo> visibleListRowBlocksInfo, ViewGroup nestBlocksContainer) {
        List<BlockCreator> newRowBlockCreators = new ArrayList<>();

        // Ids start at 1 and follow list order, so they are unique only within this nested
        // container.
        int viewId = 1;
        for (BlockInfo rowBlockInfo : visibleListRowBlocksInfo) {
            BlockCreator cachedBlockCreator = getCachedBlockCreator(rowBlockInfo);
            BlockCreator listRowBlockCreator;

            // The contains check stops two rows sharing one cached creator. If an earlier row in
            // this pass already took it, this row gets a new creator.
            if (cachedBlockCreator == null || newRowBlockCreators.contains(cachedBlockCreator)) {
                listRowBlockCreator = rowBlockInfo.getNewBlockCreator()
                    .createNewBlockView(nestBlocksContainer, viewId)
                    .withNavThemeDirectives(mNavThemeDirectives)
                    .registerReloadTriggers();
            } else {
                // A reused creator keeps its view and its reload registration; only its info and
                // view id change.
                listRowBlockCreator = cachedBlockCreator.withUpdatedBlockInfo(rowBlockInfo).withNewViewId(viewId);
            }

            final BlockCreator creator = listRowBlockCreator;
            // Every child, new or reused, reloads its content and is set up and themed when that
            // arrives; the loop does not wait.
            listRowBlockCreator.loadLazyInfo(new LazyInfoLoadedListener() {
                @Override
                public void onLazyInfoLoaded() {
                    creator
                        .setupBlockView()
                        .themeBlockView();
                }
            });

            newRowBlockCreators.add(listRowBlockCreator);
            viewId++;
        }

        // The cache is replaced only after the loop, because lookups during the loop need the old
        // children. Creators that are dropped are unregistered from changes here.
        List<BlockCreator> nestedBlockCreators = getNestedBlockCreators();
        for (BlockCreator oldBlockCreator : nestedBlockCreators) {
            if (!newRowBlockCreators.contains(oldBlockCreator)) {
                oldBlockCreator.unregisterFromChanges();
            }
        }
        nestedBlockCreators.clear();
        nestedBlockCreators.addAll(newRowBlockCreators);

        // Returns the field's own list, which now holds the new children.
        return nestedBlockCreators;
    }

    public List<BlockCreator> getNestedBlockCreators() {
        return nestedBlockCreators;
    }

    public BlockCreator getCachedBlockCreator(BlockInfo blockInfo) {
        for (BlockCreator blockCreator : getNestedBlockCreators()) {
            if (blockCreator.isFromBlockInfo(blockInfo)) {
                return blockCreator;
            }
        }

        return null;
    }

    @Override
    public void unregisterFromChanges() {
        super.unregisterFromChanges();

        for (BlockCreator blockCreator : getNestedBlockCreators()) {
            blockCreator.unregisterFromChanges();
        }
    }

    @Override
    public ContainerBlockCreator<C, H> reThemeBlockView() {
        super.reThemeBlockView();
        for (BlockCreator blockCreator : getNestedBlockCreators()) {
            blockCreator.withNavThemeDirectives(mNavThemeDirectives).reThemeBlockView();
        }

        return this;
    }
}

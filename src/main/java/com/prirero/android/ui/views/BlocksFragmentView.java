/*
 * Lays out block views inside a RelativeLayout held by a sticky scroll view, either as one column
 * or as two columns split by a middle spacer view. setupViews rebuilds the container: it empties
 * it, re-adds the middle view, then, for each BlockInfo in list order, reuses a matching cached
 * BlockCreator or builds a new one, places its view with RelativeLayout rules and adds it.
 * Placement state lives in the view holder and is reset before each full placement: the last view
 * in each column, column heights counted in height-multiplier units, and a pending "next block
 * below" side. The BlockCreator list is stored on the nav fragment.
 */
package com.prirero.android.ui.views;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.emilsjolander.components.StickyScrollViewItems.StickyScrollView;
import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.R;
import com.prirero.android.fragments.BlocksNavFragment;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.NavDocument;
import com.prirero.android.models.block.BlockCreator;
import com.prirero.android.models.block.BlockInfo;
import com.prirero.android.utils.PrireRoLog;

import java.util.ArrayList;
import java.util.List;

public class BlocksFragmentView extends NavFragmentView<BlocksNavFragment> {
    protected static final String TAG = BlocksFragmentView.class.getSimpleName();

    /**
     * lastLeftView and lastRightView are the anchors that new blocks in each column are placed
     * BELOW. The column heights are sums of height multipliers, not pixels. groupBelowPrevious
     * forces the next block into one column.
     */
    protected class BlocksViewHolder extends NavFragmentViewHolder {
        protected final StickyScrollView scroll;
        protected final RelativeLayout blocksContainer;

        private ViewGroup lastLeftView;
        private ViewGroup lastRightView;
        private View screenMiddleView;
        private GroupBelowPrevious groupBelowPrevious = GroupBelowPrevious.NONE;
        private int leftColumnHeight = 0;
        private int rightColumnHeight = 0;

        public BlocksViewHolder(View view) {
            super(view);
            this.scroll = (StickyScrollView) view.findViewById(R.id.scroller);
            this.blocksContainer = (RelativeLayout) view.findViewById(R.id.blocks_container);
        }
    }

    /**
     * NONE means normal column balancing; LEFT or RIGHT means the previous block asked for the
     * next block to sit below it in that column.
     */
    public enum GroupBelowPrevious {NONE, LEFT, RIGHT}

    /**
     * Lists every RelativeLayout rule that placement can add, so cleanPositionRules can strip them
     * all before a block is placed again.
     */
    public enum HomePositionRules {
        ALIGN_PARENT_LEFT(RelativeLayout.ALIGN_PARENT_LEFT),
        ALIGN_PARENT_RIGHT(RelativeLayout.ALIGN_PARENT_RIGHT),
        LEFT_OF(RelativeLayout.LEFT_OF),
        RIGHT_OF(RelativeLayout.RIGHT_OF),
        ALIGN_PARENT_TOP(RelativeLayout.ALIGN_PARENT_TOP),
        BELOW(RelativeLayout.BELOW);

        private final int relativeLayoutRuleValue;

        HomePositionRules(int relativeLayoutRuleValue) {
            this.relativeLayoutRuleValue = relativeLayoutRuleValue;
        }

        public int getRelativeLayoutRuleValue() {
            return relativeLayoutRuleValue;
        }
    }

    /**
     * Field initializers run after the superclass constructor returns, so the holder exists before
     * themeViews() is called in this class's constructor.
     */
    protected BlocksViewHolder mViewHolder = new BlocksViewHolder(this.getView());

    /**
     * The dual-column setting used by the last placeView; reSetupViews compares it with the app's
     * current setting to decide whether to re-place the blocks.
     */
    private boolean mDualColumnHome;
    private List<BlockInfo> mBlockInfos;

    public BlocksFragmentView(BlocksNavFragment frg, NavDocument navDoc, View view) {
        super(frg, navDoc, view);
        themeViews();
    }

    /**
     * addRule accumulates on the same LayoutParams, so old rules are removed from every cached
     * block view and both columns restart at the top before anything is placed again.
     */
    public void clearBlocksPositionData() {
        mViewHolder.lastLeftView = null;
        mViewHolder.lastRightView = null;
        mViewHolder.leftColumnHeight = 0;
        mViewHolder.rightColumnHeight = 0;
        mViewHolder.groupBelowPrevious = GroupBelowPrevious.NONE;

        for (BlockCreator blockCreator : getBlockCreators()) {
            cleanPositionRules(blockCreator);
        }
    }

    @Override
    public BlocksViewHolder getViewHolder() {
        return mViewHolder;
    }

    public List<BlockInfo> getBlockInfos() {
        return mBlockInfos;
    }

    public void setBlockInfos(List<BlockInfo> blockInfos) {
        mBlockInfos = blockInfos;
    }

    /**
     * Loop over each BlockCreator and set the loaded data on the corresponding
     * UI elements
     */
    @Override
    public synchronized void setupViews() {
        // With no block infos set, nothing changes and any existing views stay on screen.
        List<BlockInfo> blockInfos = getBlockInfos();
        if (blockInfos != null) {
            // The container is emptied and the middle view re-added before any block is placed,
            // because half-width rules anchor on that view's id.
            reStartAddingBlocks();

            List<BlockCreator> newBlockCreators = new ArrayList<>();
            JsonNode navThemeDirectives = getNavThemeDirectives();

            for (int i = 0; i < blockInfos.size(); i++) {
                BlockInfo blockInfo = blockInfos.get(i);
                // Ids follow list order and start at 1, since an anchor of 0 is what
                // cleanPositionRules uses to clear a rule. A reused creator is given the id of its
                // current index.
                final int viewId = i + 1;
                // A cached creator only receives the updated info and id; a new one creates its
                // view in the container and gets theme directives, reload triggers and height
                // adjustment.
                BlockCreator cachedBlockCreator = getCachedBlockCreator(blockInfo);
                try {
                    BlockCreator blockCreator = cachedBlockCreator == null ?
                            blockInfo.getNewBlockCreator().
                                    createNewBlockViewWithElevation(mViewHolder.blocksContainer, viewId).
                                    withNavThemeDirectives(navThemeDirectives).registerReloadTriggers().adjustViewHeight() :
                            cachedBlockCreator.withUpdatedBlockInfo(blockInfo).withNewViewId(viewId);
                    // need final variable in inner block
                    final BlockCreator creator = blockCreator;

                    //later on it will be called lazyInfoLoadedListener.onLazyInfoLoaded
                    blockCreator.loadLazyInfo(new BlockCreator.LazyInfoLoadedListener() {
                        @Override
                        public void onLazyInfoLoaded() {
                            // Setup and theming wait for the lazy info, while the view is placed
                            // and added right away below.
                            creator.setupBlockView().
                                    themeBlockView();
                        }
                    });

                    // placeView both reads and updates the column state, so blocks must be placed
                    // in list order.
                    placeView(blockCreator);
                    mViewHolder.blocksContainer.addView(blockCreator.getBlockView());
                    newBlockCreators.add(blockCreator);
                } catch (NullPointerException e) {
                    // A block whose data causes a NullPointerException is logged and left out of
                    // the new creator list; the loop goes on with the next block.
                    PrireRoLog.e(TAG, "Malformed block's data found for: " + blockInfo.getId(), e);
                }
            }
            //clear old block creators state and put new ones there
            getBlockCreators().clear();
            getBlockCreators().addAll(newBlockCreators);
        }
    }

    /**
     * Every block view is refreshed, but positions are only recomputed when the dual-column
     * setting differs from the one used at the last placement. Views stay in the container; only
     * their layout rules change.
     */
    public void reSetupViews() {
        for (BlockCreator blockCreator : getBlockCreators()) {
            blockCreator.reSetupBlockView();
        }

        // re-add the views in case the user changes the layout type
        if (mDualColumnHome != mApp.isDualColumnHome()) {
            clearBlocksPositionData();
            for (BlockCreator blockCreator : getBlockCreators()) {
                placeView(blockCreator);
            }
            // Lets the sticky scroll view recheck its sticky children after the layout change.
            mViewHolder.scroll.notifyStickyAttributeChanged();
        }
    }

    /***
     * Returns the cached BlockCreator for the specified block info (in getBlockCreators()) or null if not found.
     *
     * @param blockInfo
     * @return the cached BlockCreator for the specified block info (in getBlockCreators()) or null if not found
     */
    public BlockCreator getCachedBlockCreator(BlockInfo blockInfo) {
        // Returns the first match in list order, so later duplicates are never returned.
        for (BlockCreator bc : getBlockCreators()) {
            if (bc.isFromBlockInfo(blockInfo)) {
                return bc;
            }
        }

        return null;
    }

    /**
     * Unregisters from changes BlocksCreators of blocks which are in the cache
     */
    public void unregisterBlocksFromChanges() {
        // Only stops change notifications; the creators stay in the cache.
        for (BlockCreator creator : getBlockCreators()) {
            creator.unregisterFromChanges();
        }
    }

    /**
     * Clears cached BlockCreators.
     */
    public void clearCachedBlockCreators() {
        // Block views already in the container are not removed here; removeAllBlocksFromScreen
        // does that.
        getBlockCreators().clear();
    }

    private void cleanPositionRules(BlockCreator blockCreator) {
        ViewGroup blockView = blockCreator.getBlockView();
        ViewGroup.LayoutParams layoutParams = blockView.getLayoutParams();
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) layoutParams;

        for (HomePositionRules positionRule : HomePositionRules.values()) {
            // RelativeLayout.LayoutParams.removeRule exists from API 17; otherwise a rule is
            // cleared by adding it with anchor 0.
            if (DeviceHelper.isJellyBeanMR1()) {
                rlp.removeRule(positionRule.getRelativeLayoutRuleValue());
            } else {
                rlp.addRule(positionRule.getRelativeLayoutRuleValue(), 0);
            }
        }
    }

    private void reStartAddingBlocks() {
        mViewHolder.blocksContainer.removeAllViews();
        mViewHolder.scroll.notifyStickyAttributeChanged();
        clearBlocksPositionData();

        LayoutInflater layoutInflater = getFragment().getActivity().getLayoutInflater();
        // Inflating with the container as parent but without attaching gives the view
        // RelativeLayout params; it is then added explicitly.
        mViewHolder.screenMiddleView = layoutInflater.inflate(R.layout.fragment_blocks_nav_middle_view, mViewHolder.blocksContainer, false);
        mViewHolder.blocksContainer.addView(mViewHolder.screenMiddleView);
    }

    /**
     * Example in dual-column mode with blocks HALF(1), HALF(1), FULL(2): the heights are equal, so
     * the first goes left at the top (left=1). Left is now taller, so the second goes right at the
     * top (right=1). The heights are equal again, so the full block goes below the first one, and
     * both heights become 3.
     */
    private void placeView(BlockCreator blockCreator) {
        ViewGroup blockView = blockCreator.getBlockView();
        BlockInfo.UiInfo uiInfo = blockCreator.getUiInfo();
        BlockInfo.UiInfo.Width width = uiInfo.getWidth();
        int blockHeightMultiplier = uiInfo.getHeight().getHeightMultiplier();
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) blockView.getLayoutParams();
        // Stored here so reSetupViews can detect a later change of layout type.
        mDualColumnHome = mApp.isDualColumnHome();

        if (!mDualColumnHome) {
            addFullLengthBlock(layoutParams, blockView, blockHeightMultiplier);
        } else {
            // A pending group decides the column for exactly one block: a FULL block still spans
            // both columns, any other width goes to the pending side, and the flag is then
            // cleared.
            if (mViewHolder.groupBelowPrevious != GroupBelowPrevious.NONE) {

                if (width == BlockInfo.UiInfo.Width.FULL) {
                    addFullLengthBlock(layoutParams, blockView, blockHeightMultiplier);
                } else if (mViewHolder.groupBelowPrevious == GroupBelowPrevious.LEFT) {
                    addLeftBlock(layoutParams, blockView, blockHeightMultiplier);
                } else {
                    addRightBlock(layoutParams, blockView, blockHeightMultiplier);
                }

                mViewHolder.groupBelowPrevious = GroupBelowPrevious.NONE;
            } else if (mViewHolder.leftColumnHeight == mViewHolder.rightColumnHeight) { //both columns on same position
                // With level columns, any width other than FULL starts the left column.
                if (width == BlockInfo.UiInfo.Width.FULL) {
                    addFullLengthBlock(layoutParams, blockView, blockHeightMultiplier);
                } else {
                    addLeftBlock(layoutParams, blockView, blockHeightMultiplier);
                }
            } else if (mViewHolder.leftColumnHeight > mViewHolder.rightColumnHeight) {
                // A HALF block fills the shorter right column; any other width spans both columns
                // below the taller one.
                if (width == BlockInfo.UiInfo.Width.HALF) {
                    addRightBlock(layoutParams, blockView, blockHeightMultiplier);
                } else {
                    addFullLengthBlock(layoutParams, blockView, blockHeightMultiplier);
                }
            } else if (mViewHolder.leftColumnHeight < mViewHolder.rightColumnHeight) {
                // Mirrors the previous case with the left column shorter.
                if (width == BlockInfo.UiInfo.Width.HALF) {
                    addLeftBlock(layoutParams, blockView, blockHeightMultiplier);
                } else {
                    addFullLengthBlock(layoutParams, blockView, blockHeightMultiplier);
                }
            }
        }

        // Setting the params again makes the view request a new layout with the rules just added.
        blockView.setLayoutParams(layoutParams);

        // A full-length block is both last views, so it matches lastRightView and sets RIGHT.
        if (uiInfo.isNextBlockBelowRequired()) {
            if (blockView == mViewHolder.lastRightView) {
                mViewHolder.groupBelowPrevious = GroupBelowPrevious.RIGHT;
            } else {
                mViewHolder.groupBelowPrevious = GroupBelowPrevious.LEFT;
            }
        }
    }

    /**
     * Spans from the parent's left edge to the middle view, below the last left view or at the
     * top, and adds its multiplier to the left height.
     */
    private void addLeftBlock(RelativeLayout.LayoutParams layoutParams, ViewGroup blockView, int blockHeightMultiplier) {
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.LEFT_OF, mViewHolder.screenMiddleView.getId());
        addBelowLastLeftViewRule(layoutParams);

        mViewHolder.lastLeftView = blockView;
        mViewHolder.leftColumnHeight += blockHeightMultiplier;
    }

    private void addBelowLastLeftViewRule(RelativeLayout.LayoutParams layoutParams) {
        if (mViewHolder.lastLeftView != null) {
            layoutParams.addRule(RelativeLayout.BELOW, mViewHolder.lastLeftView.getId());
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        }
    }

    /**
     * Mirrors addLeftBlock, spanning from the middle view to the parent's right edge.
     */
    private void addRightBlock(RelativeLayout.LayoutParams layoutParams, ViewGroup blockView, int blockHeightMultiplier) {
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.RIGHT_OF, mViewHolder.screenMiddleView.getId());
        addBelowLastRightViewRule(layoutParams);

        mViewHolder.lastRightView = blockView;
        mViewHolder.rightColumnHeight += blockHeightMultiplier;
    }

    private void addBelowLastRightViewRule(RelativeLayout.LayoutParams layoutParams) {
        if (mViewHolder.lastRightView != null) {
            layoutParams.addRule(RelativeLayout.BELOW, mViewHolder.lastRightView.getId());
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        }
    }

    /**
     * Goes below the taller column (left on a tie) and sets both heights to the new total. For
     * example, left 3 and right 1 with multiplier 2 give 5 and 5. Both columns then continue below
     * this block.
     */
    private void addFullLengthBlock(RelativeLayout.LayoutParams layoutParams, ViewGroup blockView, int blockHeightMultiplier) {
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        if (mViewHolder.leftColumnHeight >= mViewHolder.rightColumnHeight) {
            addBelowLastLeftViewRule(layoutParams);
            mViewHolder.leftColumnHeight += blockHeightMultiplier;
            mViewHolder.rightColumnHeight = mViewHolder.leftColumnHeight;
        } else {
            addBelowLastRightViewRule(layoutParams);
            mViewHolder.rightColumnHeight += blockHeightMultiplier;
            mViewHolder.leftColumnHeight = mViewHolder.rightColumnHeight;
        }

        mViewHolder.lastLeftView = blockView;
        mViewHolder.lastRightView = blockView;
    }

    @Override
    public void themeViews() {
        super.themeViews();

        JsonNode navDirectives = getNavThemeDirectives();

        // Only the container background is themed here; block views are themed through their
        // creators.
        Themer.themeBackgroundView("view", mViewHolder.blocksContainer, navDirectives);
    }

    @Override
    public void reThemeViews() {
        // Each creator gets the current directives before re-theming, then the container is themed
        // again.
        JsonNode navDirectives = getNavThemeDirectives();

        for (BlockCreator blockCreator : getBlockCreators()) {
            blockCreator.withNavThemeDirectives(navDirectives).reThemeBlockView();
        }

        themeViews();
    }

    public List<BlockCreator> getBlockCreators() {
        // The list is shared with the fragment, so the cache and every method here act on the same
        // instance.
        return getNavFragment().blockCreators;
    }

    public void setBlockCreators(List<BlockCreator> blockCreators) {
        getNavFragment().blockCreators = blockCreators;
    }

    /**
     * Cached creators and placement state are kept; the next setupViews resets both.
     */
    public void removeAllBlocksFromScreen() {
        mViewHolder.blocksContainer.removeAllViews();
        mViewHolder.scroll.notifyStickyAttributeChanged();
    }
}

/*
 * Builds and maintains the view for one block. initInfo binds a creator to its BlockInfo, and
 * createNewBlockView or createNewBlockViewWithElevation inflates the view; the elevated version
 * wraps it in a CardView. The view is then filled by loadLazyInfo, followed by setupBlockView and
 * then themeBlockView. The block's source loader delivers the lazy content, theme overrides and
 * actions asynchronously, and later setup and theming read them from fields. Title text is
 * rendered with a RenderValues object that is rebuilt on each setup. After registerReloadTriggers,
 * a matching local broadcast reloads the lazy info and repeats setup and theming until
 * unregisterFromChanges is called.
 */
package com.prirero.android.models.block;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.google.common.base.Objects;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.appreload.AppReloadFilter;
import com.prirero.android.appreload.BaseAppReloadReceiver;
import com.prirero.android.appreload.receivers.delayed.SimpleDelayedAppReloadReceiver;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.NavEventsUtils;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.EventTheme;
import com.prirero.android.models.block.BlockInfo.UiInfo;
import com.prirero.android.models.block.BlockInfo.UiInfo.Height;
import com.prirero.android.models.ds.TypedSourceConsumer;
import com.prirero.android.utils.DoNotRenderValues;
import com.prirero.android.utils.ReloadTriggers;
import com.prirero.android.utils.RenderValues;

import java.util.List;

/**
 * C is the lazily loaded content type and H is the holder built by createViewHolderInner. Most
 * getters dereference blockInfo, so initInfo must run first.
 */
public abstract class BlockCreator<C extends BlockContent, H extends BlockCreator.BlockViewHolder> {

    protected static final String TAG = BlockCreator.class.getSimpleName();

    /**
     * Shared by all creators; getBlockDirectives reads the current event theme from it.
     */
    protected static final ThemeHelper mThemeHelper = ThemeHelper.getInstance();
    /**
     * Obtained from the application instance. registerReloadTriggers and unregisterFromChanges
     * both use this manager with the same receiver.
     */
    private final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(PrireRoApplication.getInstance());
    /**
     * Forwards triggered reloads to the enclosing creator's onReloadTriggered, so subclasses
     * override that method rather than the receiver.
     */
    protected BaseAppReloadReceiver updateReceiver = new SimpleDelayedAppReloadReceiver() {

        @Override
        public void onReloadTriggered() {
            BlockCreator.this.onReloadTriggered();
        }
    };
    private BlockInfo<C> blockInfo;
    /**
     * Null until initLazyInfo runs. setupBlockView reads its title, so setup has to wait for the
     * lazy load.
     */
    protected C blockContent;
    protected JsonNode mNavThemeDirectives;
    /**
     * Starts as MissingNode rather than null, so getBlockDirectives has a node to pass before any
     * lazy info has loaded.
     */
    protected JsonNode blockThemeOverrideDirectives = MissingNode.getInstance();

    /**
     * The click listener reads this field when a click happens, so a reload that replaces it
     * changes later clicks without a new listener.
     */
    protected List<String> actions;

    /**
     * newRv replaces it at the start of each setupBlockView, so values from an earlier render do
     * not carry over.
     */
    protected RenderValues rv = new RenderValues();
    /**
     * Set by either createNewBlockView variant; every view-related method assumes one of them has
     * run.
     */
    protected H viewHolder;

    protected BlockCreator() {
    }

    /**
     * Loads through the source loader of the current BlockInfo. It stores the result with
     * initLazyInfo before notifying the listener, so the listener sees the fresh content.
     */
    public void loadLazyInfo(final LazyInfoLoadedListener lazyInfoLoadedListener) {
        blockInfo.getSourceLoader().loadTypedSource(blockInfo.getFlexibleBlockInfoType(), new TypedSourceConsumer<LazyBlockInfo<C>>() {

            @Override
            public void onTypedSourceLoaded(LazyBlockInfo<C> blockInfo) {
                initLazyInfo(blockInfo);
                lazyInfoLoadedListener.onLazyInfoLoaded();
            }
        });
    }

    /**
     * BlockInfo.getNewBlockCreator calls this right after creating the creator.
     */
    BlockCreator<C, H> initInfo(BlockInfo<C> blockInfo) {
        this.blockInfo = blockInfo;
        return this;
    }

    /**
     * Content, theme overrides and actions are replaced together, so all three come from the same
     * load.
     */
    public BlockCreator<C, H> initLazyInfo(LazyBlockInfo<C> lazyBlockInfo) {
        this.blockContent = lazyBlockInfo.getContent();
        this.blockThemeOverrideDirectives = lazyBlockInfo.getBlockTheme();
        this.actions = lazyBlockInfo.actions;

        return this;
    }

    public BlockCreator<C, H> withNavThemeDirectives(JsonNode navThemeDirectives) {
        this.mNavThemeDirectives = navThemeDirectives;
        return this;
    }

    public String getId() {
        return blockInfo.getId();
    }

    public int getBlockLayout() {
        return getBlockType().getBlockLayout();
    }

    public UiInfo getUiInfo() {
        return blockInfo.getUiInfo();
    }

    protected BlockType getBlockType() {
        return blockInfo.getBlockType();
    }

    protected ReloadTriggers getReloadTriggers() {
        return blockInfo.getDataSource().getReloadTriggers();
    }

    protected abstract H createViewHolderInner(RelativeLayout blockView);

    /**
     * Subclasses only build the holder. Attaching the card afterwards makes getContainerView
     * return the card instead of the block layout.
     */
    protected H createViewHolderInner(RelativeLayout blockView, CardView cardViewContainer) {
        H viewHolderInner = createViewHolderInner(blockView);
        viewHolderInner.setCardViewWrapper(cardViewContainer);
        return viewHolderInner;
    }

    /**
     * The card is inflated with blocksContainer for its layout params but not attached, and the
     * block layout is added into the card. The caller adds getBlockView to the container; the view
     * id goes on the card, the outermost view.
     */
    public BlockCreator<C, H> createNewBlockViewWithElevation(ViewGroup blocksContainer, int viewId) {
        Context context = PrireRoApplication.getInstance();
        LayoutInflater inflater = LayoutInflater.from(context);

        CardView cardViewContainer = (CardView) inflater.inflate(R.layout.block_elevating_container, blocksContainer, false);
        RelativeLayout blockView = (RelativeLayout) inflater.inflate(getBlockLayout(), cardViewContainer, false);

        cardViewContainer.addView(blockView);

        viewHolder = createViewHolderInner(blockView, cardViewContainer);
        viewHolder.setBlockViewId(viewId);

        return this;
    }

    /**
     * With no card wrapper, the block layout is the container view and receives the id.
     */
    public BlockCreator<C, H> createNewBlockView(ViewGroup blocksContainer, int viewId) {
        Context context = PrireRoApplication.getInstance();
        LayoutInflater inflater = LayoutInflater.from(context);

        RelativeLayout blockView = (RelativeLayout) inflater.inflate(getBlockLayout(), blocksContainer, false);
        viewHolder = createViewHolderInner(blockView);
        viewHolder.setBlockViewId(viewId);

        return this;
    }

    /**
     * For a DOUBLE block 100 px high with a cardview_margin of 8 px, the height becomes 100 * 2 +
     * 16 * (2 - 1) = 216. That spans two single blocks plus the gap between them. BANNER has
     * multiplier 1, so its height is unchanged. The height is scaled in place, so each call scales
     * the current value again.
     */
    public BlockCreator<C, H> adjustViewHeight() {
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) viewHolder.blockContentView.getLayoutParams();
        Height height = getViewHeight();
        if (height != Height.SINGLE) {
            int heightMultiplier = height.getHeightMultiplier();
            mlp.height = mlp.height * heightMultiplier;

            float cardViewMargin = viewHolder.blockContentView.getContext().getResources().getDimension(R.dimen.cardview_margin);
            int cardViewMarginInt = (int) (2 * cardViewMargin); // 2 stands for margin top + margin bottom
            mlp.height = mlp.height + (cardViewMarginInt * (heightMultiplier - 1));
        }

        return this;
    }

    /**
     * When the data source does not ask for its response to be rendered, the raw template string
     * is returned unchanged.
     */
    protected String optionalRender(String templateToRenderWithDsResult) {
        return blockInfo.getDataSource().shouldRenderResponse() ?
            obligatoryRender(templateToRenderWithDsResult) :
            templateToRenderWithDsResult;
    }

    /**
     * Always renders, with the values from getRv.
     */
    protected String obligatoryRender(String templateToRenderWithDsResult) {
        return MustacheHelper.execute(templateToRenderWithDsResult, getRv());
    }

    /**
     * Reload hook; by default it repeats the full setup.
     */
    public BlockCreator<C, H> reSetupBlockView() {
        return setupBlockView();
    }

    /**
     * Needs blockContent, so it runs after the lazy load. Building a fresh RenderValues first
     * means the title render and the theming that follows share the same values.
     */
    public BlockCreator<C, H> setupBlockView() {
        newRv();
        // A layout may have no block_title view, in which case the holder's titleView is null.
        if (viewHolder.titleView != null) {
            viewHolder.titleView.setText(optionalRender(blockContent.getTitleText()));
        }
        setupActions();
        return this;
    }

    protected BlockCreator<C, H> setupActions() {
        // setOnClickListener replaces any earlier listener, so repeated setups do not stack click
        // handlers.
        viewHolder.blockContentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavEventsUtils.runActions(actions);
            }
        });
        return this;
    }

    /**
     * Uses the render values from the last setup, so it is called after setupBlockView, as in
     * onReloadTriggered.
     */
    public BlockCreator<C, H> themeBlockView() {
        JsonNode blockDirectives = getBlockDirectives();

        Themer.themeTextView("title", viewHolder.titleView, blockDirectives, getRv());
        Themer.themeBackgroundView(viewHolder.blockContentView, blockDirectives, getRv());

        return this;
    }

    public BlockCreator<C, H> reThemeBlockView() {
        themeBlockView();
        return this;
    }

    public ViewGroup getBlockView() {
        return viewHolder.getContainerView();
    }

    /**
     * The filter is built from the triggers at registration time; a later withUpdatedBlockInfo
     * does not rebuild it.
     */
    public BlockCreator<C, H> registerReloadTriggers() {
        broadcastManager.registerReceiver(updateReceiver, new AppReloadFilter(getReloadTriggers()));
        return this;
    }

    public void unregisterFromChanges() {
        broadcastManager.unregisterReceiver(updateReceiver);
    }

    /**
     * When a reload arrives, the content is fetched again. Setup runs before theming because
     * theming reads the render values that setup builds.
     */
    public void onReloadTriggered() {
        loadLazyInfo(new LazyInfoLoadedListener() {
            @Override
            public void onLazyInfoLoaded() {
                reSetupBlockView();
                themeBlockView();
            }
        });
    }

    /**
     * Asks the current event theme for this block type's directives, passing the navigation
     * directives and the per-block overrides.
     */
    protected JsonNode getBlockDirectives() {
        EventTheme currentTheme = getThemeHelper().getEventTheme();
        return currentTheme.getBlock(getBlockType(), mNavThemeDirectives, blockThemeOverrideDirectives);
    }

    public ThemeHelper getThemeHelper() {
        return mThemeHelper;
    }

    /**
     * A height left null because the JSON had no height key is treated as SINGLE.
     */
    public Height getViewHeight() {
        Height height = blockInfo.getUiInfo().getHeight();
        if (height == null) {
            height = Height.SINGLE;
        }
        return height;
    }

    /**
     * BlockInfo.equals compares id, type and layout but not the data source. ContainerBlockCreator
     * can therefore reuse a creator for a row whose data source changed.
     */
    public boolean isFromBlockInfo(BlockInfo blockInfo) {
        return this.blockInfo.equals(blockInfo);
    }

    /**
     * Swaps the info without touching the view or the lazy content; the next loadLazyInfo uses the
     * new source loader.
     */
    public BlockCreator<C, H> withUpdatedBlockInfo(BlockInfo<C> blockInfo) {
        this.blockInfo = blockInfo;
        return this;
    }

    public BlockCreator<C, H> withNewViewId(int viewId) {
        viewHolder.setBlockViewId(viewId);
        return this;
    }

    /**
     * DoNotRenderValues.instance is one shared object, so every creator with a non-rendering data
     * source uses it.
     */
    protected void newRv() {
        if (!blockInfo.getDataSource().shouldRenderResponse()) {
            rv = DoNotRenderValues.instance;
        } else {
            rv = new RenderValues();
        }
    }

    /**
     * Covers rv being null by creating it the way setup would.
     */
    protected RenderValues getRv() {
        if (rv == null) newRv();
        return rv;
    }

    /**
     * Requires the exact same class, whereas BlockInfo.equals accepts any BlockInfo. Two creators
     * with equal info, content and actions are equal even when their views differ, and this drives
     * the contains checks in ContainerBlockCreator.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BlockCreator that = (BlockCreator) o;

        return Objects.equal(blockInfo, that.blockInfo)
            && Objects.equal(blockContent, that.blockContent)
            && Objects.equal(actions, that.actions);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(blockInfo, blockContent, actions);
    }

    /**
     * Compares the laid-out pixel height with the single-block dimension, so it only reflects the
     * layout once the view has been measured.
     */
    protected boolean isSingleHeightBlock() {
        int blockHeight = viewHolder.blockContentView.getHeight();
        float singleBlockHeight = viewHolder.blockContentView.getContext().getResources().getDimension(R.dimen.block_height);

        return blockHeight == singleBlockHeight;
    }

    public interface LazyInfoLoadedListener {

        void onLazyInfoLoaded();
    }

    /**
     * Holds the block layout, its optional title and, for elevated blocks, the wrapping card.
     */
    protected static class BlockViewHolder {

        protected CardView cardViewWrapper;

        protected final RelativeLayout blockContentView;
        protected final TextView titleView;

        protected void setCardViewWrapper(CardView cardViewWrapper) {
            this.cardViewWrapper = cardViewWrapper;
        }

        /**
         * Once a card is set it takes precedence, so the id and parent insertion use the outermost
         * view.
         */
        protected ViewGroup getContainerView() {
            return cardViewWrapper != null ? cardViewWrapper : blockContentView;
        }

        protected void setBlockViewId(int viewId) {
            getContainerView().setId(viewId);
        }

        public BlockViewHolder(RelativeLayout blockContentView) {
            this.blockContentView = blockContentView;
            this.titleView = (TextView) blockContentView.findViewById(R.id.block_title);
        }
    }
}

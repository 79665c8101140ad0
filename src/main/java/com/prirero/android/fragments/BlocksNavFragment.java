/*
 * Shows a navigation screen made of blocks whose descriptions load asynchronously from the nav
 * document's source. Creating the view returns the layout at once, and the blocks are set up and
 * themed when loading completes. A reload trigger or configuration change reloads the block list
 * and sets up the views again, without re-theming. Before a configuration change reloads, the
 * existing blocks are first unregistered, their cached creators are cleared and they are removed
 * from the screen.
 */
package com.prirero.android.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fasterxml.jackson.core.type.TypeReference;
import com.prirero.android.R;
import com.prirero.android.models.block.BlockCreator;
import com.prirero.android.models.block.BlockInfo;
import com.prirero.android.models.ds.TypedSourceConsumer;
import com.prirero.android.ui.views.BlocksFragmentView;
import com.prirero.android.utils.ReloadTriggers;

import java.util.ArrayList;
import java.util.List;

public class BlocksNavFragment extends NavFragment<BlocksFragmentView> {
    protected static final String TAG = BlocksNavFragment.class.getSimpleName();
    protected BlocksFragmentView mView;

    public List<BlockCreator> blockCreators = new ArrayList<BlockCreator>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflateFragmentView(inflater, container, R.layout.fragment_blocks_nav);

        mView = new BlocksFragmentView(this, getNavDoc(), view);

        // The callback may arrive after this method returns, so the returned view starts without
        // blocks.
        getNavDoc().getSourceLoader().loadTypedSource(new TypeReference<List<BlockInfo>>() {
        }, new TypedSourceConsumer<List<BlockInfo>>() {
            @Override
            public void onTypedSourceLoaded(List<BlockInfo> blockInfos) {
                mView.setBlockInfos(blockInfos);
                mView.setupViews();
                mView.themeViews();
            }
        });

        return mView.getView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Blocks stop listening for changes before their cached creators and views are discarded,
        // and only then is the list reloaded.
        mView.unregisterBlocksFromChanges();
        mView.clearCachedBlockCreators();
        mView.removeAllBlocksFromScreen();
        onReloadTriggered();
    }

    @Override
    public void onDestroyView() {
        mView.removeAllBlocksFromScreen();
        super.onDestroyView();
    }

    @Override
    protected void unregisterFromChanges() {
        super.unregisterFromChanges();

        mView.unregisterBlocksFromChanges();
    }

    @Override
    protected ReloadTriggers getReloadTriggers() {
        return super.getReloadTriggers();
    }

    @Override
    protected void onReloadTriggered() {
        // Unlike the first load, this path does not call themeViews.
        getNavDoc().getSourceLoader().loadTypedSource(new TypeReference<List<BlockInfo>>() {
        }, new TypedSourceConsumer<List<BlockInfo>>() {
            @Override
            public void onTypedSourceLoaded(List<BlockInfo> blockInfos) {
                mView.setBlockInfos(blockInfos);
                mView.setupViews();
            }
        });
    }

    @Override
    public void setNavMenu() {
    }
}

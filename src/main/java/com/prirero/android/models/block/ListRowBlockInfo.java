/*
 * Links a list row to a fresh ListRowBlockCreator and reads its lazy data as LazyBlockInfo of
 * ListRowBlockContent. It also supplies a default UiInfo when the JSON gave none.
 */
package com.prirero.android.models.block;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.Serializable;

public class ListRowBlockInfo extends BlockInfo<ListRowBlockContent> implements Serializable {

    private static final long serialVersionUID = 3772608673410311392L;

    @Override
    protected ListRowBlockCreator getBlockCreatorInner() {
        return new ListRowBlockCreator();
    }

    @Override
    public BlockInfo.UiInfo getUiInfo() {
        // Never returns null. When no UiInfo was set, a new default one is built on each call and
        // is not stored.
        return uiInfo != null ? uiInfo : new BlockInfo.UiInfo();
    }

    @Override
    public TypeReference<LazyBlockInfo<ListRowBlockContent>> getFlexibleBlockInfoType() {
        return new TypeReference<LazyBlockInfo<ListRowBlockContent>>(){};
    }
}

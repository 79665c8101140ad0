/*
 * Links the list block to a fresh ListBlockCreator. It tells Jackson to read its lazy data as
 * ListLazyBlockInfo, which is the type ListBlockCreator.initLazyInfo casts to.
 */
package com.prirero.android.models.block;

import com.fasterxml.jackson.core.type.TypeReference;

public class ListBlockInfo extends BlockInfo<ListContent> {

    private static final long serialVersionUID = -1276296503298663602L;

    @Override
    protected ListBlockCreator getBlockCreatorInner() {
        return new ListBlockCreator();
    }

    @Override
    public TypeReference<ListLazyBlockInfo> getFlexibleBlockInfoType() {
        return new TypeReference<ListLazyBlockInfo>() {
        };
    }
}

/*
 * Links the slider block to a fresh SliderBlockCreator. It tells Jackson to read its lazy data as
 * SliderLazyBlockInfo, which is the type SliderBlockCreator.initLazyInfo casts to.
 */
package com.prirero.android.models.block;

import com.fasterxml.jackson.core.type.TypeReference;

public class SliderBlockInfo extends BlockInfo<SliderContent> {

    private static final long serialVersionUID = -1276296503298663602L;

    @Override
    protected SliderBlockCreator getBlockCreatorInner() {
        return new SliderBlockCreator();
    }

    @Override
    public TypeReference<SliderLazyBlockInfo> getFlexibleBlockInfoType() {
        return new TypeReference<SliderLazyBlockInfo>() {
        };
    }
}

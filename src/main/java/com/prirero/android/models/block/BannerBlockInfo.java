/*
 * Describes banner blocks to the block framework: it supplies a BannerBlockCreator to build them
 * and names SliderLazyBlockInfo as the type their flexible block info is read into. Banners
 * therefore reuse the slider's content and lazy info.
 */
package com.prirero.android.models.block;

import com.fasterxml.jackson.core.type.TypeReference;

/**
 * Static description for banner blocks: a slider shown without card elevation and, with the
 * "banner" height, as high as the width asks for.
 */
public class BannerBlockInfo extends BlockInfo<SliderContent> {

    private static final long serialVersionUID = 1846011734802779962L;

    @Override
    protected BannerBlockCreator getBlockCreatorInner() {
        return new BannerBlockCreator();
    }

    @Override
    public TypeReference<SliderLazyBlockInfo> getFlexibleBlockInfoType() {
        return new TypeReference<SliderLazyBlockInfo>() {
        };
    }
}

/*
 * Links the image block to a fresh ImageBlockCreator. It also gives Jackson the generic type,
 * LazyBlockInfo of ImageContent, used to read the block's lazy data.
 */
package com.prirero.android.models.block;

import com.fasterxml.jackson.core.type.TypeReference;

public class ImageBlockInfo extends BlockInfo<ImageContent> {

    private static final long serialVersionUID = -6310491407465350464L;

    @Override
    protected ImageBlockCreator getBlockCreatorInner() {
        return new ImageBlockCreator();
    }

    @Override
    public TypeReference<LazyBlockInfo<ImageContent>> getFlexibleBlockInfoType() {
        // The empty anonymous subclass keeps the generic argument at runtime so Jackson can see
        // it.
        return new TypeReference<LazyBlockInfo<ImageContent>>() {
        };
    }
}

/*
 * Ties text-block content to its view builder: each getBlockCreatorInner call returns a new
 * TextBlockCreator, and the anonymous TypeReference keeps the LazyBlockInfo<TextContent> generic
 * type available to Jackson at runtime.
 */
package com.prirero.android.models.block;

import com.fasterxml.jackson.core.type.TypeReference;

public class TextBlockInfo extends BlockInfo<TextContent> {
    private static final long serialVersionUID = 2123122889439440859L;

    @Override
    protected TextBlockCreator getBlockCreatorInner() {
        return new TextBlockCreator();
    }

    @Override
    public TypeReference<LazyBlockInfo<TextContent>> getFlexibleBlockInfoType() {
        return new TypeReference<LazyBlockInfo<TextContent>>() {
        };
    }
}

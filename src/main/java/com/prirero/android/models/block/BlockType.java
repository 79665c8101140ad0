/*
 * Maps block_type strings to block kinds and the layout each kind inflates. Unmatched strings
 * become UNKNOWN, which uses the text layout.
 */
package com.prirero.android.models.block;

import com.prirero.android.R;

public enum BlockType {

    TEXT(Constants.block_text, R.layout.block_text),
    IMAGE(Constants.block_image, R.layout.block_image),
    BANNER_IMAGE(Constants.block_banner, R.layout.block_banner),
    LIST(Constants.block_list, R.layout.block_list),
    LIST_ROW(Constants.block_list_row, R.layout.block_list_row),
    SLIDER(Constants.block_slider, R.layout.block_slider),

    // fallback for unsupported block types
    UNKNOWN("", R.layout.block_text);

    private final String typeString;
    private final int blockLayout;

    BlockType(String typeString, int blockLayout) {
        this.typeString = typeString;
        this.blockLayout = blockLayout;
    }

    public String getTypeString() {
        return typeString;
    }

    public int getBlockLayout() {
        return blockLayout;
    }

    /**
     * Compares against each constant's string, so null matches nothing and yields UNKNOWN.
     */
    public static BlockType fromTypeString(String typeString) {
        for (BlockType type : values()) {
            if (type.typeString.equals(typeString))
                return type;
        }

        return UNKNOWN;
    }

    /**
     * Compile-time constants, so they can be used in BlockInfo's subtype annotation.
     */
    public static class Constants {

        public static final String block_text = "block_text";
        public static final String block_image = "block_image";
        public static final String block_banner = "block_banner";
        public static final String block_list = "block_list";
        public static final String block_list_row = "block_list_row";
        public static final String block_slider = "block_slider";
    }
}

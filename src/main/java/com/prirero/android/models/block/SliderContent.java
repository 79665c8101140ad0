/*
 * Gives slider and banner blocks their own content type, which adds nothing to BlockContent.
 */
package com.prirero.android.models.block;

/**
 * Content of slider (and banner) blocks: just the title, the pages are blocks of their own.
 */
public class SliderContent extends BlockContent {

    private static final long serialVersionUID = 7426361785403392807L;
}

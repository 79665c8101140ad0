/*
 * A single shared marker instance; its private constructor still copies the global mappings
 * present when the class loads.
 */
package com.prirero.android.utils;

/**
 * The marker render context that turns rendering off: MustacheHelper returns a template
 * rendered with it unchanged.
 */
public final class DoNotRenderValues extends RenderValues {

    private static final long serialVersionUID = 6210334957512340968L;

    public static final DoNotRenderValues instance = new DoNotRenderValues();

    private DoNotRenderValues() {
    }
}

/*
 * Holds one helper that switches a view's height to match its parent.
 */
package com.prirero.android.helpers;

import android.view.View;
import android.view.ViewGroup;

/**
 * Static helpers adjusting the layout params of views built in code.
 */
public final class LayoutHelper {

    private LayoutHelper() {
        //static
    }

    /**
     * Makes the view as tall as its parent, keeping its width; a view without layout params gets
     * wrap-content width.
     */
    public static void matchParentHeight(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            // Without params there is no width to keep, so wrap-content is used.
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        // Setting the params back, even when it is the same object, is what makes the view request
        // a new layout.
        view.setLayoutParams(params);
    }
}

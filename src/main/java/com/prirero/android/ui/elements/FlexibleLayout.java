/*
 * A horizontal LinearLayout with helpers that append spacer views between the items. A fixed gap
 * is converted from dp through DeviceHelper; a flexible gap has zero width and weight 1, so it
 * takes part of the leftover width. Items and spaces appear in the order they are added.
 */
package com.prirero.android.ui.elements;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Space;

import com.prirero.android.helpers.DeviceHelper;

/**
 * Horizontal toolbar layout whose items can be separated by fixed spaces or by flexible spaces
 * sharing the room left over.
 */
public class FlexibleLayout extends LinearLayout {

    public FlexibleLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public FlexibleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * A gap of the given width, in density-independent pixels.
     */
    public void addFixedSpace(int width) {
        Space space = new Space(getContext());
        addView(space, new LayoutParams((int) DeviceHelper.fromDensity(width), ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * A gap taking an equal share of the width the other items leave.
     */
    public void addFlexibleSpace() {
        Space space = new Space(getContext());
        // Width 0 with weight 1 gives this space only leftover width. When no other child has
        // weight, two flexible spaces split 100 spare pixels into 50 each.
        addView(space, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
    }
}

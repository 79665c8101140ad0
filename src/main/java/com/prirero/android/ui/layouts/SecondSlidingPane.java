/*
 * A SlidingPaneLayout subclass that adds no behaviour. All three constructors pass their arguments
 * straight to the base, so it lays out and slides exactly like SlidingPaneLayout.
 */
package com.prirero.android.ui.layouts;

import android.content.Context;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.AttributeSet;

/**
 * The inner sliding pane of {@link MultiplePanelsLayout}, holding the nav panes of tablets.
 */
public class SecondSlidingPane extends SlidingPaneLayout {

    public SecondSlidingPane(Context context) {
        super(context);
    }

    public SecondSlidingPane(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SecondSlidingPane(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}

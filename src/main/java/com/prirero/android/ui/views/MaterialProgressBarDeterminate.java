/*
 * A determinate horizontal progress bar. All three constructors end in the three-argument one,
 * which fixes the range at 0 to 100.
 */
package com.prirero.android.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Flat horizontal progress bar of the sync screen. It always takes the platform's horizontal
 * (determinate) style, so setProgress fills it from 0 to 100 whatever style the layout gives.
 */
public class MaterialProgressBarDeterminate extends ProgressBar {

    public MaterialProgressBarDeterminate(Context context) {
        this(context, null);
    }

    public MaterialProgressBarDeterminate(Context context, AttributeSet attrs) {
        // The horizontal style attribute is passed as the default, which gives inflated bars the
        // horizontal look unless a caller supplies its own default.
        this(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    public MaterialProgressBarDeterminate(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setIndeterminate(false);
        setMax(100);
    }
}

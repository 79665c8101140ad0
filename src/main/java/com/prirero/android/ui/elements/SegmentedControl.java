/*
 * Keeps an ordered list of buttons that are created first and attached later, with one selected at
 * a time. addButton only records a button. displayButtons attaches all recorded buttons with equal
 * weight and selects the first. select walks the shared list, reapplying each button's base theme
 * and adding the selected theme to the chosen one. Buttons are inner instances, so each one works
 * on the list of the control that created it.
 */
package com.prirero.android.ui.elements;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.helpers.Themer;

import java.util.ArrayList;
import java.util.List;

/**
 * Row of toggle buttons of which one at a time is selected. Buttons are themed with the nav's
 * "segmented_control" directives, the selected one with its "selected" directives.
 */
public class SegmentedControl extends LinearLayout {

    private static final String THEME_KEY = "segmented_control";
    private static final String SELECTED_THEME_KEY = "selected";

    /**
     * Adding order is display order. All buttons of this control share this list.
     */
    private final List<SegmentedButton> mButtons = new ArrayList<SegmentedButton>();

    public SegmentedControl(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public SegmentedControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * Creates a button; it shows once {@link #displayButtons()} is called.
     */
    public SegmentedButton addButton(String title, JsonNode directives) {
        SegmentedButton button = new SegmentedButton(getContext(), title, directives);
        mButtons.add(button);
        return button;
    }

    /**
     * Shows the buttons in the order they were added, sharing the width; the first is selected.
     */
    public void displayButtons() {
        // Removes the views from an earlier call, so calling again does not duplicate the buttons.
        removeAllViews();
        for (SegmentedButton button : mButtons) {
            addView(button, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }
        if (!mButtons.isEmpty()) {
            mButtons.get(0).select();
        }
    }

    public class SegmentedButton extends AppCompatButton {

        private final JsonNode mDirectives;

        SegmentedButton(Context context, String title, JsonNode directives) {
            super(context);
            mDirectives = directives;
            setText(title);
            setAllCaps(false);
            // The base theme is applied once at construction, and select applies it again.
            Themer.themeButton(THEME_KEY, this, mDirectives);
        }

        /**
         * Selects this button and unselects the others.
         */
        public void select() {
            for (SegmentedButton button : mButtons) {
                boolean selected = button == this;
                button.setSelected(selected);
                // Reapplying the base theme to every button first undoes the selected styling of
                // the previously selected one.
                Themer.themeButton(THEME_KEY, button, button.mDirectives);
                if (selected && button.mDirectives != null) {
                    // The selected directives are read under "segmented_control" inside the
                    // button's own directives. Only buttons that have directives get the selected
                    // styling.
                    Themer.themeButton(SELECTED_THEME_KEY, button, button.mDirectives.path(THEME_KEY));
                }
            }
        }
    }
}

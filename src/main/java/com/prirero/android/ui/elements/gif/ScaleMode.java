/*
 * Maps a row's scale mode text to an ImageView scale type. fromString trims the text and compares
 * it case-insensitively, falling back to UNDEFINED, which uses the same FIT_CENTER as ASPECT_FIT.
 */
package com.prirero.android.ui.elements.gif;

import android.widget.ImageView;

/**
 * How a row image fills its view, by the "img_scale_mode" mapping of a row: "aspect_fill" crops
 * to fill, "aspect_fit" shows the whole image; anything else is UNDEFINED and fits as well.
 */
public enum ScaleMode {
    ASPECT_FILL("aspect_fill", ImageView.ScaleType.CENTER_CROP),
    ASPECT_FIT("aspect_fit", ImageView.ScaleType.FIT_CENTER),
    UNDEFINED("", ImageView.ScaleType.FIT_CENTER);

    private final String mValue;
    private final ImageView.ScaleType mScaleType;

    ScaleMode(String value, ImageView.ScaleType scaleType) {
        mValue = value;
        mScaleType = scaleType;
    }

    public ImageView.ScaleType getImageViewScaleType() {
        return mScaleType;
    }

    public static ScaleMode fromString(String value) {
        if (value != null) {
            for (ScaleMode mode : values()) {
                // " Aspect_Fill " trims to "Aspect_Fill", matches "aspect_fill" ignoring case and
                // gives CENTER_CROP. Null or unmatched text gives UNDEFINED.
                if (mode.mValue.equalsIgnoreCase(value.trim())) {
                    return mode;
                }
            }
        }
        return UNDEFINED;
    }
}

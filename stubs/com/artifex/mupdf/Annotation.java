package com.artifex.mupdf;

import android.graphics.RectF;

/**
 * Stand-in for MuPDF's annotation of a page (not served): its bounding box in page coordinates and
 * its kind.
 */
public class Annotation extends RectF {
    public enum Type {
        /**
         * MuPDF has many more annotation kinds than these two.
         */
        INK, HIGHLIGHT
    }

    public final Type type;

    public Annotation(float left, float top, float right, float bottom, Type type) {
        super(left, top, right, bottom);
        this.type = type;
    }
}

package com.artifex.mupdf;

import android.graphics.RectF;

/**
 * Stand-in for MuPDF's word of page text (not served): the word's box in page coordinates and its
 * text.
 */
public class TextWord extends RectF {
    public String w;

    public TextWord() {
        super();
        w = "";
    }

    public void add(RectF charBox, String chars) {
        union(charBox);
        w = w.concat(chars);
    }
}

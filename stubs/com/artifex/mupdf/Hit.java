package com.artifex.mupdf;

/**
 * Stand-in for MuPDF's result of a tap on a page (not served).
 */
public enum Hit {
    /**
     * MuPDF's enum also has Widget.
     */
    Nothing, Annotation
}

package com.artifex.mupdf;

import android.graphics.RectF;

/**
 * Stand-in for MuPDF's link of a page (not served): its box in page coordinates and where it
 * leads, either a page of the same document or an outside URI.
 */
public class LinkInfo extends RectF {
    /**
     * MuPDF uses separate internal, external and remote link subclasses.
     */
    public final int pageNumber;
    public final String uri;

    public LinkInfo(RectF box, int pageNumber, String uri) {
        super(box);
        this.pageNumber = pageNumber;
        this.uri = uri;
    }
}

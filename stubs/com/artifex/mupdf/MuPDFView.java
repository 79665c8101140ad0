package com.artifex.mupdf;

import android.graphics.RectF;

/**
 * Stand-in for MuPDF's page view interface (not served): what the reader and its callers do with
 * the page on show. Coordinates passed in are the reader view's own.
 */
public interface MuPDFView {
    int getPage();

    void update();

    Hit passClickEvent(float x, float y);

    LinkInfo hitLink(float x, float y);

    void setLinkHighlighting(boolean highlight);

    void setSearchBoxes(RectF[] searchBoxes);

    void selectText(float x0, float y0, float x1, float y1);

    void deselectText();

    boolean copySelection();

    void deleteSelectedAnnotation();

    void deselectAnnotation();
}

/*
 * Lets a pager cap, or uncap, how many pages an adapter reports.
 */
package com.prirero.android.mupdf;

public interface RestrictedPagesCountAdapter {
    void setMaxVisiblePagesCount(int maxVisiblePagesCount);

    void clearMaxVisiblePageRestriction();
}

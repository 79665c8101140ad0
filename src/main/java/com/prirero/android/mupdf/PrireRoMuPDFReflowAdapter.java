/*
 * Reflow adapter with the same page-count cap as the page adapter. While a nullable cap is set, it
 * overrides getCount.
 */
package com.prirero.android.mupdf;

import android.content.Context;

import com.artifex.mupdf.MuPDFCore;
import com.artifex.mupdf.MuPDFReflowAdapter;

public class PrireRoMuPDFReflowAdapter extends MuPDFReflowAdapter implements RestrictedPagesCountAdapter {
    private Integer mRestrictedMaxVisiblePagesCount;

    public PrireRoMuPDFReflowAdapter(Context c, MuPDFCore core) {
        super(c, core);
    }

    @Override
    public int getCount() {
        return mRestrictedMaxVisiblePagesCount == null
            ? super.getCount()
            : mRestrictedMaxVisiblePagesCount;
    }

    @Override
    public void setMaxVisiblePagesCount(int newMaxVisiblePagesCount) {
        // Values below 1 or above the real page count are ignored, keeping the previous cap.
        if (newMaxVisiblePagesCount >= 1 && newMaxVisiblePagesCount <= getRealPagesCount()) {
            mRestrictedMaxVisiblePagesCount = newMaxVisiblePagesCount;
        }
    }

    protected int getRealPagesCount() {
        return super.getCount();
    }

    @Override
    public void clearMaxVisiblePageRestriction() {
        mRestrictedMaxVisiblePagesCount = null;
    }
}

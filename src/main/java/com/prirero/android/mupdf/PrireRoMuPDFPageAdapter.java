/*
 * Supplies MuPDF page views sized to their parent, and lets callers cap how many pages the adapter
 * reports. The cap lives in one nullable field. Null means no cap, and getCount then returns the
 * document's page count. getRealPagesCount always returns the uncapped count, even while a cap is
 * set.
 */
package com.prirero.android.mupdf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.ViewGroup;

import com.artifex.mupdf.MuPDFCore;
import com.artifex.mupdf.MuPDFPageAdapter;

public class PrireRoMuPDFPageAdapter extends MuPDFPageAdapter implements RestrictedPagesCountAdapter {
    private Integer mRestrictedMaxVisiblePagesCount;

    public PrireRoMuPDFPageAdapter(Context c, MuPDFCore core) {
        super(c, core);
    }

    @Override
    protected PrireRoMuPDFPageView createMuPDFPageView(ViewGroup parent) {
        // A parent that has not been laid out yet reports a zero width or height. In that case the
        // display size is used, or a fixed 2000 by 2000 when the context is not an Activity.
        Point parentSize = new Point(parent.getWidth(), parent.getHeight());
        if ((parentSize.x == 0) || (parentSize.y == 0)) {
            if ((getContext()) instanceof Activity) {
                Display display =
                    ((Activity) getContext()).getWindowManager().getDefaultDisplay();
                display.getSize(parentSize);
            } else {
                parentSize = new Point(2000, 2000);
            }
        }
        return new PrireRoMuPDFPageView(getContext(), getCore(), parentSize);
    }

    @Override
    public int getCount() {
        return mRestrictedMaxVisiblePagesCount == null
            ? super.getCount()
            : mRestrictedMaxVisiblePagesCount;
    }

    @Override
    public void setMaxVisiblePagesCount(int newMaxVisiblePagesCount) {
        // Values below 1 or above the real count are ignored, and any earlier cap stays in place.
        // With 10 pages, 12 changes nothing, while 3 makes getCount return 3.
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

package com.artifex.mupdf;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Stand-in for MuPDF's page adapter (not served): one page view per page of the document.
 */
public class MuPDFPageAdapter extends BaseAdapter {
    private final Context mContext;
    private final MuPDFCore mCore;

    public MuPDFPageAdapter(Context c, MuPDFCore core) {
        mContext = c;
        mCore = core;
    }

    protected Context getContext() {
        return mContext;
    }

    protected MuPDFCore getCore() {
        return mCore;
    }

    public int getCount() {
        return mCore.countPages();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Page sizes are read from the core on the calling thread, whereas MuPDF's adapter fetches
        // and caches them in the background.
        MuPDFPageView pageView = convertView == null ? createMuPDFPageView(parent) : (MuPDFPageView) convertView;
        pageView.setPage(position, mCore.getPageSize(position));
        return pageView;
    }

    protected MuPDFPageView createMuPDFPageView(ViewGroup parent) {
        return new MuPDFPageView(mContext, mCore, new Point(parent.getWidth(), parent.getHeight()));
    }
}

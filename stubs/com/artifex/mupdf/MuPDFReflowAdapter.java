package com.artifex.mupdf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Stand-in for MuPDF's reflow adapter (not served): each page shown as its plain text, in a
 * scrolling text view.
 */
public class MuPDFReflowAdapter extends BaseAdapter {
    private static final int TEXT_PADDING = 16;

    private final Context mContext;
    private final MuPDFCore mCore;

    public MuPDFReflowAdapter(Context c, MuPDFCore core) {
        mContext = c;
        mCore = core;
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
        ScrollView reflowView;
        TextView textView;
        if (convertView == null) {
            reflowView = new ScrollView(mContext);
            reflowView.setBackgroundColor(0xFFFFFFFF);
            textView = new TextView(mContext);
            textView.setPadding(TEXT_PADDING, TEXT_PADDING, TEXT_PADDING, TEXT_PADDING);
            textView.setTextColor(0xFF000000);
            reflowView.addView(textView);
        } else {
            reflowView = (ScrollView) convertView;
            textView = (TextView) reflowView.getChildAt(0);
        }
        // Each page is shown as plain text in a scroll view here, unlike MuPDF's reflow adapter,
        // which renders the page's HTML in a web view.
        textView.setText(mCore.getPageText(position));
        return reflowView;
    }
}

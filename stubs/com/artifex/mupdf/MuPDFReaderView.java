package com.artifex.mupdf;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

/**
 * Stand-in for MuPDF's document reader view (not served): shows one page of its adapter at a time,
 * fitted and centred. A horizontal fling turns the page; a tap follows a link (when links are
 * enabled), selects an annotation or is reported as a tap on the document; in Selecting mode a
 * drag selects text. The shared SearchTaskResult is drawn on the page it belongs to.
 */
public class MuPDFReaderView extends AdapterView<Adapter> implements GestureDetector.OnGestureListener {
    private static final String TAG = MuPDFReaderView.class.getSimpleName();

    public enum Mode {
        Viewing, Selecting
    }

    private final GestureDetector mGestureDetector;
    private Adapter mAdapter;
    private int mCurrent;
    private View mChildView;
    private boolean mReflow;
    private boolean mLinksEnabled;
    private Mode mMode = Mode.Viewing;
    private float mDownX;
    private float mDownY;

    public MuPDFReaderView(Activity act) {
        super(act);
        mGestureDetector = new GestureDetector(act, this);
    }

    @Override
    public Adapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        mAdapter = adapter;
        dropChildView();
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return mChildView;
    }

    @Override
    public void setSelection(int position) {
        setDisplayedViewIndex(position);
    }

    public int getDisplayedViewIndex() {
        return mCurrent;
    }

    /**
     * Indexes outside the adapter's pages are ignored.
     */
    public void setDisplayedViewIndex(int i) {
        if (mAdapter != null && 0 <= i && i < mAdapter.getCount()) {
            onMoveToChild(i);
            if (i != mCurrent) {
                mCurrent = i;
                dropChildView();
            }
            requestLayout();
        }
    }

    public View getDisplayedView() {
        return mChildView;
    }

    /**
     * Applies the search result and link highlighting to the page on show again.
     */
    public void resetupChildren() {
        if (mChildView != null) {
            onChildSetup(mCurrent, mChildView);
        }
    }

    /**
     * Builds the page on show again from the adapter, so it picks up changed annotations.
     */
    public void refresh(boolean reflow) {
        mReflow = reflow;
        dropChildView();
        requestLayout();
    }

    public void setLinksEnabled(boolean b) {
        mLinksEnabled = b;
        resetupChildren();
    }

    public void setMode(Mode m) {
        mMode = m;
    }

    protected void onChildSetup(int i, View v) {
        if (v instanceof MuPDFView) {
            SearchTaskResult result = SearchTaskResult.get();
            ((MuPDFView) v).setSearchBoxes(result != null && result.pageNumber == i ? result.searchBoxes : null);
            ((MuPDFView) v).setLinkHighlighting(mLinksEnabled);
        }
    }

    /**
     * A search result of another page is dropped when the reader moves away from it.
     */
    protected void onMoveToChild(int i) {
        if (SearchTaskResult.get() != null && SearchTaskResult.get().pageNumber != i) {
            SearchTaskResult.set(null);
            resetupChildren();
        }
    }

    protected void onTapMainDocArea() {
    }

    protected void onDocMotion() {
    }

    protected void onHit(Hit item) {
    }

    private void dropChildView() {
        removeAllViewsInLayout();
        mChildView = null;
    }

    /**
     * Only the current page is built, measured and centred, with no scaling to fit and no
     * neighbouring pages kept, unlike MuPDF's reader view, which lays out the pages on either side
     * and scales the page.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (mAdapter == null || mAdapter.getCount() == 0) {
            return;
        }
        if (mCurrent >= mAdapter.getCount()) {
            mCurrent = mAdapter.getCount() - 1;
        }
        if (mChildView == null) {
            mChildView = mAdapter.getView(mCurrent, null, this);
            addViewInLayout(mChildView, 0, generateDefaultLayoutParams(), true);
            onChildSetup(mCurrent, mChildView);
        }
        int width = right - left;
        int height = bottom - top;
        if (mChildView instanceof MuPDFView) {
            mChildView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        } else {
            mChildView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        int childLeft = Math.max(0, (width - mChildView.getMeasuredWidth()) / 2);
        int childTop = Math.max(0, (height - mChildView.getMeasuredHeight()) / 2);
        mChildView.layout(childLeft, childTop,
                childLeft + mChildView.getMeasuredWidth(), childTop + mChildView.getMeasuredHeight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    public boolean onDown(MotionEvent e) {
        mDownX = e.getX();
        mDownY = e.getY();
        return true;
    }

    public void onShowPress(MotionEvent e) {
    }

    public boolean onSingleTapUp(MotionEvent e) {
        if (mMode == Mode.Viewing && !mReflow && mChildView instanceof MuPDFView) {
            MuPDFView pageView = (MuPDFView) mChildView;
            LinkInfo link = mLinksEnabled ? pageView.hitLink(e.getX(), e.getY()) : null;
            if (link != null) {
                followLink(link);
            } else {
                Hit item = pageView.passClickEvent(e.getX(), e.getY());
                onHit(item);
                if (item == Hit.Nothing) {
                    onTapMainDocArea();
                }
            }
        }
        return true;
    }

    private void followLink(LinkInfo link) {
        if (link.pageNumber >= 0) {
            setDisplayedViewIndex(link.pageNumber);
        } else {
            try {
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.uri)));
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, "No activity to open " + link.uri, e);
            }
        }
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (mMode == Mode.Selecting && mChildView instanceof MuPDFView) {
            ((MuPDFView) mChildView).selectText(mDownX, mDownY, e2.getX(), e2.getY());
        } else {
            onDocMotion();
        }
        return true;
    }

    public void onLongPress(MotionEvent e) {
    }

    /**
     * A mostly horizontal fling in Viewing mode turns the page: to the left for the next page, to
     * the right for the previous one.
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // The page turns at once here, while MuPDF's reader view scrolls the fling with an
        // animation and changes page only when it passes the edge.
        if (mMode == Mode.Viewing && Math.abs(velocityX) > Math.abs(velocityY)) {
            setDisplayedViewIndex(velocityX < 0 ? mCurrent + 1 : mCurrent - 1);
        }
        onDocMotion();
        return true;
    }
}

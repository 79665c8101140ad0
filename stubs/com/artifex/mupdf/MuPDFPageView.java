package com.artifex.mupdf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.widget.ImageView;

/**
 * Stand-in for MuPDF's page view (not served): an ImageView showing one page, drawn by the core in
 * the background at the size that fits the parent, with the search hits, the text selection, the
 * selected annotation and (optionally) the links drawn over it.
 *
 * Touch coordinates handed in are the reader view's; they are turned into page coordinates
 * through the view's position and the fit scale.
 */
public class MuPDFPageView extends ImageView implements MuPDFView {
    private static final int SEARCH_BOX_COLOR = 0x802572AC;
    private static final int SELECTION_COLOR = 0x8033B5E5;
    private static final int LINK_COLOR = 0x40AC7225;
    private static final int ITEM_SELECT_BOX_COLOR = 0xFF4444FF;

    protected final MuPDFCore mCore;
    private final Point mParentSize;
    protected int mPageNumber;
    /**
     * Size of the page in pixels at the scale that fits it into the parent.
     */
    protected Point mSize;
    /**
     * Pixels per page point at that fit scale.
     */
    protected float mSourceScale;
    protected Annotation[] mAnnotations;
    protected AsyncTask<Void, Void, Annotation[]> mLoadAnnotations;
    protected AsyncTask<PointF[], Void, Void> mAddStrikeOut;
    private AsyncTask<Void, Void, Bitmap> mDrawPage;
    private int mSelectedAnnotationIndex = -1;
    private RectF mItemSelectBox;
    private RectF[] mSearchBoxes;
    private LinkInfo[] mLinks;
    private boolean mHighlightLinks;
    /**
     * Selection drag in page coordinates, from its start (left, top) to its end (right, bottom);
     * not sorted.
     */
    private RectF mSelectBox;
    private final Paint mPaint = new Paint();

    public MuPDFPageView(Context c, MuPDFCore core, Point parentSize) {
        super(c);
        mCore = core;
        mParentSize = parentSize;
        setScaleType(ScaleType.FIT_XY);
    }

    public MuPDFCore getCore() {
        return mCore;
    }

    @Override
    public int getPage() {
        return mPageNumber;
    }

    public Annotation[] getAnnotations() {
        return mAnnotations;
    }

    public void setAnnotations(Annotation[] annotations) {
        mAnnotations = annotations;
    }

    /**
     * Shows the given page, of the given size in points.
     */
    public void setPage(int page, PointF size) {
        mPageNumber = page;
        mSourceScale = Math.min(mParentSize.x / size.x, mParentSize.y / size.y);
        mSize = new Point((int) (size.x * mSourceScale), (int) (size.y * mSourceScale));
        mSearchBoxes = null;
        mSelectBox = null;
        mItemSelectBox = null;
        mSelectedAnnotationIndex = -1;
        setImageBitmap(null);
        mLinks = mCore.getPageLinks(page);
        loadAnnotations();
        update();
        requestLayout();
    }

    /**
     * Draws the page again, with its current annotations.
     */
    @Override
    public void update() {
        if (mDrawPage != null) {
            mDrawPage.cancel(true);
        }
        final int page = mPageNumber;
        final Point size = mSize;
        mDrawPage = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                // Pages are drawn only at the fit size, so a zoomed view stretches this bitmap,
                // unlike MuPDF's page view, which renders a sharper patch of the visible area.
                Bitmap bitmap = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
                mCore.drawPage(bitmap, page, size.x, size.y);
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                setImageBitmap(bitmap);
            }
        };
        mDrawPage.execute();
    }

    protected void loadAnnotations() {
        mAnnotations = null;
        if (mLoadAnnotations != null) {
            mLoadAnnotations.cancel(true);
        }
        mLoadAnnotations = new AsyncTask<Void, Void, Annotation[]>() {
            @Override
            protected Annotation[] doInBackground(Void... params) {
                return mCore.getAnnoations(mPageNumber);
            }

            @Override
            protected void onPostExecute(Annotation[] annotations) {
                mAnnotations = annotations;
            }
        };
        mLoadAnnotations.execute();
    }

    protected void addMarkup(PointF[] quadPoints, Annotation.Type type) {
        mCore.addMarkupAnnotation(mPageNumber, quadPoints, type);
    }

    private float getScale() {
        return mSourceScale * getWidth() / (float) mSize.x;
    }

    private float toPageX(float x) {
        return (x - getLeft()) / getScale();
    }

    private float toPageY(float y) {
        return (y - getTop()) / getScale();
    }

    /**
     * A tap on an annotation selects it and reports Hit.Annotation; anywhere else clears the
     * selection.
     */
    @Override
    public Hit passClickEvent(float x, float y) {
        float pageX = toPageX(x);
        float pageY = toPageY(y);
        // Form widgets are not hit-tested, unlike MuPDF's page view, which can also report
        // Hit.Widget.
        if (mAnnotations != null) {
            for (int i = 0; i < mAnnotations.length; i++) {
                if (mAnnotations[i].contains(pageX, pageY)) {
                    mSelectedAnnotationIndex = i;
                    setItemSelectBox(mAnnotations[i]);
                    return Hit.Annotation;
                }
            }
        }
        mSelectedAnnotationIndex = -1;
        setItemSelectBox(null);
        return Hit.Nothing;
    }

    @Override
    public LinkInfo hitLink(float x, float y) {
        float pageX = toPageX(x);
        float pageY = toPageY(y);
        if (mLinks != null) {
            for (LinkInfo link : mLinks) {
                if (link.contains(pageX, pageY)) {
                    return link;
                }
            }
        }
        return null;
    }

    @Override
    public void setLinkHighlighting(boolean highlight) {
        mHighlightLinks = highlight;
        invalidate();
    }

    @Override
    public void setSearchBoxes(RectF[] searchBoxes) {
        mSearchBoxes = searchBoxes;
        invalidate();
    }

    public void setItemSelectBox(RectF rect) {
        mItemSelectBox = rect;
        invalidate();
    }

    @Override
    public void selectText(float x0, float y0, float x1, float y1) {
        mSelectBox = new RectF(toPageX(x0), toPageY(y0), toPageX(x1), toPageY(y1));
        invalidate();
    }

    @Override
    public void deselectText() {
        mSelectBox = null;
        invalidate();
    }

    /**
     * Hands the selected words to the processor line by line, in reading order: from the drag's
     * start point to its end point, whole lines in between.
     */
    public void processSelectedText(TextProcessor tp) {
        if (mSelectBox == null) {
            return;
        }
        PointF start = new PointF(mSelectBox.left, mSelectBox.top);
        PointF end = new PointF(mSelectBox.right, mSelectBox.bottom);
        if (start.y > end.y) {
            PointF swap = start;
            start = end;
            end = swap;
        }
        for (TextWord[] line : mCore.textLines(mPageNumber)) {
            RectF lineBox = new RectF();
            for (TextWord word : line) {
                lineBox.union(word);
            }
            if (lineBox.bottom < start.y || lineBox.top > end.y) {
                continue;
            }
            boolean firstLine = lineBox.top <= start.y;
            boolean lastLine = lineBox.bottom >= end.y;
            float fromX = start.x;
            float toX = end.x;
            if (firstLine && lastLine && fromX > toX) {
                fromX = end.x;
                toX = start.x;
            }
            boolean lineStarted = false;
            for (TextWord word : line) {
                if (firstLine && word.right < fromX) {
                    continue;
                }
                if (lastLine && word.left > toX) {
                    continue;
                }
                if (!lineStarted) {
                    tp.onStartLine();
                    lineStarted = true;
                }
                tp.onWord(word);
            }
            if (lineStarted) {
                tp.onEndLine();
            }
        }
    }

    /**
     * Puts the selected text on the clipboard and clears the selection; false when nothing is
     * selected.
     */
    @Override
    public boolean copySelection() {
        final StringBuilder text = new StringBuilder();
        processSelectedText(new TextProcessor() {
            StringBuilder line;

            public void onStartLine() {
                line = new StringBuilder();
            }

            public void onWord(TextWord word) {
                if (line.length() > 0) {
                    line.append(' ');
                }
                line.append(word.w);
            }

            public void onEndLine() {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(line);
            }
        });
        if (text.length() == 0) {
            return false;
        }
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("MuPDF", text));
        deselectText();
        return true;
    }

    @Override
    public void deleteSelectedAnnotation() {
        if (mSelectedAnnotationIndex != -1) {
            new AsyncTask<Integer, Void, Void>() {
                @Override
                protected Void doInBackground(Integer... params) {
                    mCore.deleteAnnotation(mPageNumber, params[0]);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    loadAnnotations();
                    update();
                }
            }.execute(mSelectedAnnotationIndex);
            mSelectedAnnotationIndex = -1;
            setItemSelectBox(null);
        }
    }

    @Override
    public void deselectAnnotation() {
        mSelectedAnnotationIndex = -1;
        setItemSelectBox(null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mSize == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            setMeasuredDimension(mSize.x, mSize.y);
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (mSize == null) {
            return;
        }
        final float scale = getScale();
        mPaint.setStyle(Paint.Style.FILL);
        if (mHighlightLinks && mLinks != null) {
            mPaint.setColor(LINK_COLOR);
            for (RectF link : mLinks) {
                canvas.drawRect(link.left * scale, link.top * scale, link.right * scale, link.bottom * scale, mPaint);
            }
        }
        if (mSearchBoxes != null) {
            mPaint.setColor(SEARCH_BOX_COLOR);
            for (RectF box : mSearchBoxes) {
                canvas.drawRect(box.left * scale, box.top * scale, box.right * scale, box.bottom * scale, mPaint);
            }
        }
        if (mSelectBox != null) {
            mPaint.setColor(SELECTION_COLOR);
            processSelectedText(new TextProcessor() {
                RectF rect;

                public void onStartLine() {
                    rect = new RectF();
                }

                public void onWord(TextWord word) {
                    rect.union(word);
                }

                public void onEndLine() {
                    canvas.drawRect(rect.left * scale, rect.top * scale, rect.right * scale, rect.bottom * scale, mPaint);
                }
            });
        }
        if (mItemSelectBox != null) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(2);
            mPaint.setColor(ITEM_SELECT_BOX_COLOR);
            canvas.drawRect(mItemSelectBox.left * scale, mItemSelectBox.top * scale,
                    mItemSelectBox.right * scale, mItemSelectBox.bottom * scale, mPaint);
        }
    }
}

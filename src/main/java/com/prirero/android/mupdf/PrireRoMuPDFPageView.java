/*
 * Extends the MuPDF page view with tap selection of annotations, deletion of the selected
 * annotation, markup of selected text and extraction of selected text. A tap maps the point into
 * page coordinates and stores the first annotation whose bounds contain it.
 * deleteSelectedAnnotation removes that annotation on a background task and then redraws.
 * markupSelection builds one quad per selected line and adds the markup in the background. It then
 * reloads the page's annotations and hands them to a listener, which picks the annotation covering
 * a selection point.
 */
package com.prirero.android.mupdf;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;

import com.artifex.mupdf.Annotation;
import com.artifex.mupdf.AsyncTask;
import com.artifex.mupdf.Hit;
import com.artifex.mupdf.MuPDFCore;
import com.artifex.mupdf.MuPDFPageView;
import com.artifex.mupdf.TextProcessor;
import com.artifex.mupdf.TextWord;

import java.util.ArrayList;
import java.util.Arrays;

public class PrireRoMuPDFPageView extends MuPDFPageView {
    /**
     * Empty array given to the listener when no text is selected, so its search finds nothing and
     * it reports null.
     */
    public static Annotation[] NO_ANNOTATIONS = new Annotation[0];

    private Annotation mSelectedAnnotation;

    public PrireRoMuPDFPageView(Context c, MuPDFCore core, Point parentSize) {
        super(c, core, parentSize);
    }

    public Annotation getSelectedAnnotation() {
        return mSelectedAnnotation;
    }

    @Override
    public void deleteSelectedAnnotation() {
        if (mSelectedAnnotation != null) {
            new AsyncTask<Annotation, Void, Void>() {
                @Override
                protected Void doInBackground(Annotation... params) {
                    // Calling delete affects the original array so we need to find this annotation
                    // in the updated array first before deleting
                    Annotation toDelete = params[0];
                    Annotation[] annotations = getCore().getAnnoations(getPage());
                    // deleteAnnotation takes a position, so the annotation is looked up by
                    // equality in the array fetched just before.
                    getCore().deleteAnnotation(mPageNumber, Arrays.asList(annotations).indexOf(toDelete));
                    // Re-reads the page's annotations after the delete so the view's copy matches
                    // the page.
                    setAnnotations(getCore().getAnnoations(getPage()));
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    update();
                }
            }.execute(mSelectedAnnotation);
            // Clears the selection at once on the calling thread, before the background delete
            // ends. The task already received the annotation as its parameter.
            setItemSelectBox(null);
            mSelectedAnnotation = null;
        }
    }

    @Override
    public Hit passClickEvent(float x, float y) {
        Annotation[] muPdfAnnotations = getAnnotations();
        if (muPdfAnnotations != null) {
            // Find tapped annotation
            float docRelX = matchDocumentRelativeX(x);
            float docRelY = matchDocumentRelativeY(y);
            for (Annotation a: muPdfAnnotations) {
                // Only the first match in array order is selected. A tap that hits no annotation
                // leaves the earlier selection as it was. The click goes on to the base view
                // either way.
                if (a.contains(docRelX, docRelY)) {
                    mSelectedAnnotation = a;
                    break;
                }
            }
        }

        return super.passClickEvent(x, y);
    }

    public float matchDocumentRelativeX(float absoluteX) {
        // The factor is mSourceScale times the view width over mSize.x. With 2, 1000 and 500 it is
        // 4, so x 420 on a view whose left edge is at 20 maps to (420 - 20) / 4 = 100.
        float scale = mSourceScale*getWidth()/(float)mSize.x;
        return (absoluteX - getLeft()) / scale;
    }

    public float matchDocumentRelativeY(float absoluteY) {
        // Y uses the same width-based factor as X, offset by the view's top edge.
        float scale = mSourceScale*getWidth()/(float)mSize.x;
        return (absoluteY - getTop()) / scale;
    }

    public boolean markupSelection(final Annotation.Type type, final OnAnnotationAddedListener listener) {
        boolean toReturn = true;

        final ArrayList<PointF> quadPoints = new ArrayList<PointF>();
        processSelectedText(new TextProcessor() {
            // One rectangle per line, reset at each line start and grown to the union of that
            // line's word boxes.
            RectF rect;

            public void onStartLine() {
                rect = new RectF();
            }

            public void onWord(TextWord word) {
                rect.union(word);
            }

            public void onEndLine() {
                // Lines with no word area add nothing, and each other line adds four points, so
                // the list holds four points per marked line.
                if (!rect.isEmpty()) {
                    // Underline coordinates are a bit finnicky, need to be this specific order to give us the results we want
                    quadPoints.add(new PointF(rect.left, rect.bottom));
                    quadPoints.add(new PointF(rect.right, rect.bottom));
                    quadPoints.add(new PointF(rect.right, rect.top));
                    quadPoints.add(new PointF(rect.left, rect.top));
                }
            }
        });
        // With nothing selected, the method returns false but still calls the listener, which then
        // reports a null annotation.
        if (quadPoints.size() == 0) {
            toReturn = false;
            listener.notifyAnnotationAdded(quadPoints, NO_ANNOTATIONS);
        } else {
            // Kept in the base view's mAddStrikeOut field and run with the quads copied into an
            // array.
            mAddStrikeOut = new AsyncTask<PointF[], Void, Void>() {
                @Override
                protected Void doInBackground(PointF[]... params) {
                    addMarkup(params[0], type);
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // The listener is called only after the annotations written by addMarkup have
                    // been reloaded, on the task's post-execute step.
                    loadAnnotations(new OnAnnotationsLoadedListener() {
                        @Override
                        public void onAnnotationsLoaded(Annotation[] annotations) {
                            listener.notifyAnnotationAdded(quadPoints, annotations);
                        }
                    });
                    update();
                }
            };
            mAddStrikeOut.execute(quadPoints.toArray(new PointF[quadPoints.size()]));
            deselectText();
        }

        return toReturn;
    }

    protected void loadAnnotations(final OnAnnotationsLoadedListener listener) {
        // Drops the cached annotations and cancels any load still pending before a new one starts.
        mAnnotations = null;
        if (mLoadAnnotations != null)
            mLoadAnnotations.cancel(true);
        mLoadAnnotations = new AsyncTask<Void,Void,Annotation[]>() {
            @Override
            protected Annotation[] doInBackground(Void... params) {
                return mCore.getAnnoations(mPageNumber);
            }

            @Override
            protected void onPostExecute(Annotation[] v) {
                mAnnotations = v;
                listener.onAnnotationsLoaded(mAnnotations);
            }
        };

        mLoadAnnotations.execute();
    }

    public String getSelectionText() {
        // Words in a line are joined by single spaces and lines by newlines, so the lines "a b"
        // and "c" give "a b\nc". An empty selection gives an empty string.
        final StringBuilder selectedTextBuilder = new StringBuilder();
        processSelectedText(new TextProcessor() {
            StringBuilder line;

            public void onStartLine() {
                line = new StringBuilder();
            }

            public void onWord(TextWord word) {
                if (line.length() > 0)
                    line.append(' ');
                line.append(word.w);
            }

            public void onEndLine() {
                if (selectedTextBuilder.length() > 0)
                    selectedTextBuilder.append('\n');
                selectedTextBuilder.append(line);
            }
        });

        return selectedTextBuilder.toString();
    }

    public static abstract class OnAnnotationsLoadedListener {
        protected abstract void onAnnotationsLoaded(Annotation[] annotations);
    }

    public static abstract class OnAnnotationAddedListener {
        /**
         * Checks annotations in array order and, for each one, the points in order, stopping at
         * the first hit. If no annotation contains any point, null is passed on.
         */
        public void notifyAnnotationAdded(ArrayList<PointF> pointsInTextSelection, Annotation[] allAnnotations) {
            Annotation addedAnnotationRectangle = null;
            // First annotation containing any of the selection points
            search:
            for (Annotation a: allAnnotations) {
                for (PointF p: pointsInTextSelection) {
                    if (a.contains(p.x, p.y)) {
                        addedAnnotationRectangle = a;
                        break search;
                    }
                }
            }

            onAnnotationAdded(addedAnnotationRectangle, pointsInTextSelection);
        }

        protected abstract void onAnnotationAdded(Annotation annotation, ArrayList<PointF> pointsInTextSelection);
    }

}

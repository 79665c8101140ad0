/*
 * Models a highlight annotation on a PDF page and converts its geometry between screen and stored
 * coordinates. A selection arrives as a flat list of screen points, four per highlighted line, and
 * is stored as HighlightedLine quads under "quad_points". getSelectionPoints reverses this for
 * display. A separate rectangle, taken from a rendered annotation's bounds, is stored under
 * "rect". The X and Y conversions come from PdfAnnotation, and the Y ones also take the page
 * height.
 */
package com.prirero.android.models.pdf;

import android.graphics.PointF;
import android.support.annotation.NonNull;

import com.artifex.mupdf.Annotation;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HighlightAnnotation extends PdfAnnotation {
    private static final long serialVersionUID = 4505183783002172172L;
    private final static String YELLOW_COLOR = "#FCED8C";
    private static int POINTS_IN_LINE = 4;
    /**
     * Shared empty result for getSelectionPoints when no lines are stored, so that method never
     * returns null.
     */
    public static PointF[] NO_POINTFS = new PointF[] {};


    /**
     * Null until setSelectionPoints, the package setter or deserialization fills it; it holds
     * points already converted from screen coordinates.
     */
    private ArrayList<HighlightedLine> highlightedLinesPersistent;
    private String highlightColorPersistent;
    private String highlightedText;
    private SelectableOnClickArea selectableOnClickArea;

    /**
     * One highlighted line as a quadrilateral. Jackson writes its public float fields for each
     * "quad_points" entry, and the no-argument constructor lets Jackson create it when reading.
     */
    static class HighlightedLine {
        // Quad point order: 4 = bottom left, 3 = bottom right, 1 = top right, 2 = top left
        public float x4, y4, x3, y3, x1, y1, x2, y2;

        public HighlightedLine() {
        }

        public HighlightedLine(PointF bottomLeft, PointF bottomRight, PointF topRight, PointF topLeft) {
            this.x4 = bottomLeft.x;
            this.y4 = bottomLeft.y;
            this.x3 = bottomRight.x;
            this.y3 = bottomRight.y;
            this.x1 = topRight.x;
            this.y1 = topRight.y;
            this.x2 = topLeft.x;
            this.y2 = topLeft.y;
        }

        /**
         * Returns the stored values unconverted, in the order the constructor took them: bottom
         * left, bottom right, top right, top left. getSelectionPoints relies on this order and
         * converts the points afterwards.
         */
        public List<PointF> toScreenPointFs() {
            return Arrays.asList(new PointF(x4, y4),
                    new PointF(x3, y3),
                    new PointF(x1, y1),
                    new PointF(x2, y2)
            );
        }

    }

    /**
     * Tap-target bounds of the highlight in stored coordinates, written as the "rect" object
     * through its annotated getters.
     */
    static class SelectableOnClickArea {
        private float lowerLeftX;
        private float lowerLeftY;
        private float upperRightX;
        private float upperRightY;

        @JsonProperty
        float getLowerLeftX() {
            return lowerLeftX;
        }

        void setLowerLeftX(final float lowerLeftX) {
            this.lowerLeftX = lowerLeftX;
        }

        @JsonProperty
        float getLowerLeftY() {
            return lowerLeftY;
        }

        void setLowerLeftY(final float lowerLeftY) {
            this.lowerLeftY = lowerLeftY;
        }

        @JsonProperty
        float getUpperRightX() {
            return upperRightX;
        }

        void setUpperRightX(final float upperRightX) {
            this.upperRightX = upperRightX;
        }

        @JsonProperty
        float getUpperRightY() {
            return upperRightY;
        }

        void setUpperRightY(final float upperRightY) {
            this.upperRightY = upperRightY;
        }
    }

    @NonNull
    @Override
    protected AnnotationType getAnnotationType() {
        return AnnotationType.HIGHLIGHT;
    }

    public void setHighlightedText(final String highlightedText) {
        this.highlightedText = highlightedText;
    }

    @JsonProperty
    public String getHighlightedText() {
        return highlightedText;
    }

    /**
     * The point count must be a multiple of four, or an IllegalArgumentException is thrown; an
     * empty list gives an empty, non-null line list. Each point is converted first, and then every
     * group of four in a row becomes one line. With 8 points, indices 0–3 form line one and 4–7
     * form line two, each read as bottom left, bottom right, top right, top left. Any previous
     * lines are replaced, not extended.
     */
    public void setSelectionPoints(ArrayList<PointF> selectionPoints, float pageHeight) {
        final ArrayList<PointF> dbPoints = new ArrayList<>(selectionPoints.size());
        if ((selectionPoints.size() % POINTS_IN_LINE) != 0) {
            throw new IllegalArgumentException("Every line should has 4 point, but got : " + selectionPoints.size());
        }
        for (final PointF pointF : selectionPoints) {
            dbPoints.add(new PointF(fromScreenXtoDbX(pointF.x),
                    fromScreenYtoDbY(pointF.y, pageHeight)));
        }
        final ArrayList<HighlightedLine> highlightedLines = new ArrayList<>(selectionPoints.size() / POINTS_IN_LINE);
        for (int i = 0; i < dbPoints.size(); i += POINTS_IN_LINE) {
            final PointF bottomLeft = dbPoints.get(i);
            final PointF bottomRight = dbPoints.get(i + 1);
            final PointF topRight = dbPoints.get(i + 2);
            final PointF topLeft = dbPoints.get(i + 3);
            highlightedLines.add(new HighlightedLine(bottomLeft, bottomRight, topRight, topLeft));
        }
        highlightedLinesPersistent = highlightedLines;
    }

    /**
     * Flattens the lines back to four points each in stored order and then converts every point to
     * screen space, so 2 stored lines yield an array of 8.
     */
    @JsonIgnore
    @NonNull
    public PointF[] getSelectionPoints(float pageHeight) {
        final PointF[] uiPoints;
        if (highlightedLinesPersistent == null) {
            uiPoints = NO_POINTFS;

        } else {
            final ArrayList<PointF> dbPoints = new ArrayList<>(highlightedLinesPersistent.size() * POINTS_IN_LINE);
            for (HighlightedLine highlightedLine : highlightedLinesPersistent) {
                dbPoints.addAll(highlightedLine.toScreenPointFs());
            }
            uiPoints = new PointF[dbPoints.size()];
            for (int i = 0; i < dbPoints.size(); i++) {
                final PointF dbPointF = dbPoints.get(i);
                uiPoints[i] = new PointF(fromDbXtoScreenX(dbPointF.x),
                        fromDbYtoScreenY(Float.valueOf(dbPointF.y), Float.valueOf(pageHeight)));

            }
        }

        return uiPoints;
    }

    @JsonProperty(value = "rect")
    public SelectableOnClickArea getSelectableOnClickArea() {
        return selectableOnClickArea;
    }

    /**
     * Built from the rendered annotation's screen bounds: left and bottom become the lower-left
     * corner, and right and top the upper-right, each passed through the stored-coordinate
     * conversion.
     */
    public void setSelectableOnClickArea(Annotation addedAnnotation, float pageHeight) {
        final SelectableOnClickArea selectableArea = new SelectableOnClickArea();
        selectableArea.lowerLeftX = fromScreenXtoDbX(addedAnnotation.left);
        selectableArea.lowerLeftY = fromScreenYtoDbY(addedAnnotation.bottom, pageHeight);

        selectableArea.upperRightX = fromScreenXtoDbX(addedAnnotation.right);
        selectableArea.upperRightY = fromScreenYtoDbY(addedAnnotation.top, pageHeight);
        this.selectableOnClickArea = selectableArea;
    }

    void setHighlightedLinesPersistent(ArrayList<HighlightedLine> allPoint) {
        this.highlightedLinesPersistent = allPoint;
    }

    /**
     * Exposes the stored lines to Jackson under "quad_points".
     */
    @JsonProperty(value = "quad_points")
    ArrayList<HighlightedLine> getHighlightedLinesPersistent() {
        return highlightedLinesPersistent;
    }


    /**
     * Falls back to the yellow constant when no color was set, so the JSON always carries a color.
     */
    @JsonProperty(value = "color")
    public String getHighlightColorPersistent() {
        return highlightColorPersistent != null ? highlightColorPersistent : YELLOW_COLOR;
    }

    public void setHighlightColorPersistent(final String highlightColorPersistent) {
        this.highlightColorPersistent = highlightColorPersistent;
    }
}

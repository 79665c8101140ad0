package com.artifex.mupdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for MuPDF's document core (not served), handing on to Apache PDFBox: page count and
 * sizes, page text as lines of words, text search, links, and drawing a page into a Bitmap.
 *
 * Page coordinates are PDF points with the origin at the top left corner of the (rotated) page
 * and Y growing downwards. Annotations added through this core live in memory for as long as the
 * core is open and are drawn over the page.
 */
public class MuPDFCore {
    private static final String TAG = MuPDFCore.class.getSimpleName();

    private static final Color HIGHLIGHT_COLOR = new Color(0xFC, 0xED, 0x8C, 0x80);
    private static final Color INK_COLOR = new Color(0xFF, 0x00, 0x00);
    private static final float INK_THICKNESS = 2f;

    private final PDDocument mDocument;
    private final PDFRenderer mRenderer;
    private final Map<Integer, TextWord[][]> mTextLines = new HashMap<Integer, TextWord[][]>();
    /**
     * Annotations added through this core stay only in this map and never reach the PDF, unlike
     * MuPDF, which adds them to the document itself.
     */
    private final Map<Integer, List<PageAnnotation>> mAnnotations = new HashMap<Integer, List<PageAnnotation>>();

    private static class PageAnnotation {
        final Annotation mBox;
        final PointF[][] mInkArcs;
        final PointF[] mQuadPoints;

        PageAnnotation(Annotation box, PointF[][] inkArcs, PointF[] quadPoints) {
            mBox = box;
            mInkArcs = inkArcs;
            mQuadPoints = quadPoints;
        }
    }

    public MuPDFCore(Context context, String filename) throws IOException {
        mDocument = PDDocument.load(new File(filename));
        mRenderer = new PDFRenderer(mDocument);
    }

    public synchronized int countPages() {
        return mDocument.getNumberOfPages();
    }

    public synchronized String fileFormat() {
        return "PDF " + mDocument.getVersion();
    }

    /**
     * Width and height of the page in points, as the page is shown (a page rotated by 90 or 270
     * degrees has them swapped).
     */
    public synchronized PointF getPageSize(int page) {
        PDPage pdPage = mDocument.getPage(page);
        PDRectangle cropBox = pdPage.getCropBox();
        if (pdPage.getRotation() % 180 != 0) {
            return new PointF(cropBox.getHeight(), cropBox.getWidth());
        }
        return new PointF(cropBox.getWidth(), cropBox.getHeight());
    }

    /**
     * Draws the whole page, scaled to pageW by pageH pixels, with its annotations, into bm.
     */
    public synchronized void drawPage(Bitmap bm, int page, int pageW, int pageH) {
        PointF pageSize = getPageSize(page);
        float scale = pageW / pageSize.x;
        BufferedImage image;
        try {
            image = mRenderer.renderImage(page, scale, ImageType.RGB);
        } catch (IOException e) {
            Log.e(TAG, "Unable to render page " + page, e);
            return;
        }
        Graphics2D graphics = image.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.scale(scale, scale);
        for (PageAnnotation annotation : getPageAnnotations(page)) {
            if (annotation.mQuadPoints != null) {
                graphics.setColor(HIGHLIGHT_COLOR);
                for (int i = 0; i + 3 < annotation.mQuadPoints.length; i += 4) {
                    Path2D.Float quad = new Path2D.Float();
                    quad.moveTo(annotation.mQuadPoints[i].x, annotation.mQuadPoints[i].y);
                    for (int j = 1; j < 4; j++) {
                        quad.lineTo(annotation.mQuadPoints[i + j].x, annotation.mQuadPoints[i + j].y);
                    }
                    quad.closePath();
                    graphics.fill(quad);
                }
            }
            if (annotation.mInkArcs != null) {
                graphics.setColor(INK_COLOR);
                graphics.setStroke(new BasicStroke(INK_THICKNESS, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                for (PointF[] arc : annotation.mInkArcs) {
                    Path2D.Float stroke = new Path2D.Float();
                    for (int i = 0; i < arc.length; i++) {
                        if (i == 0) {
                            stroke.moveTo(arc[i].x, arc[i].y);
                        } else {
                            stroke.lineTo(arc[i].x, arc[i].y);
                        }
                    }
                    graphics.draw(stroke);
                }
            }
        }
        graphics.dispose();

        int width = Math.min(Math.min(pageW, image.getWidth()), bm.getWidth());
        int height = Math.min(Math.min(pageH, image.getHeight()), bm.getHeight());
        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        bm.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /**
     * The page text in reading order, as lines of words.
     */
    public synchronized TextWord[][] textLines(int page) {
        TextWord[][] lines = mTextLines.get(page);
        if (lines == null) {
            try {
                LineCollector collector = new LineCollector();
                collector.setSortByPosition(true);
                collector.setStartPage(page + 1);
                collector.setEndPage(page + 1);
                collector.getText(mDocument);
                collector.endLine();
                lines = collector.mLines.toArray(new TextWord[collector.mLines.size()][]);
            } catch (IOException e) {
                Log.e(TAG, "Unable to read the text of page " + page, e);
                lines = new TextWord[0][];
            }
            mTextLines.put(page, lines);
        }
        return lines;
    }

    /**
     * The page text with words parted by spaces and lines by newlines.
     */
    public synchronized String getPageText(int page) {
        StringBuilder text = new StringBuilder();
        for (TextWord[] line : textLines(page)) {
            for (int i = 0; i < line.length; i++) {
                if (i > 0) {
                    text.append(' ');
                }
                text.append(line[i].w);
            }
            text.append('\n');
        }
        return text.toString();
    }

    /**
     * Case-insensitive search within each line of the page; each hit is the box of the words it
     * touches. Words of a line count as parted by one space.
     */
    public synchronized RectF[] searchPage(int page, String text) {
        List<RectF> hits = new ArrayList<RectF>();
        if (text.isEmpty()) {
            return new RectF[0];
        }
        for (TextWord[] line : textLines(page)) {
            StringBuilder lineText = new StringBuilder();
            List<Integer> wordOfChar = new ArrayList<Integer>();
            for (int i = 0; i < line.length; i++) {
                if (i > 0) {
                    lineText.append(' ');
                    wordOfChar.add(-1);
                }
                lineText.append(line[i].w);
                for (int c = 0; c < line[i].w.length(); c++) {
                    wordOfChar.add(i);
                }
            }
            String lineString = lineText.toString();
            for (int start = 0; start + text.length() <= lineString.length(); start++) {
                if (lineString.regionMatches(true, start, text, 0, text.length())) {
                    RectF hit = new RectF();
                    for (int c = start; c < start + text.length(); c++) {
                        int word = wordOfChar.get(c);
                        if (word >= 0) {
                            hit.union(line[word]);
                        }
                    }
                    hits.add(hit);
                    start += text.length() - 1;
                }
            }
        }
        return hits.toArray(new RectF[hits.size()]);
    }

    /**
     * The link annotations of the page that lead somewhere: a page of this document or a URI.
     */
    public synchronized LinkInfo[] getPageLinks(int page) {
        List<LinkInfo> links = new ArrayList<LinkInfo>();
        try {
            PDPage pdPage = mDocument.getPage(page);
            PDRectangle cropBox = pdPage.getCropBox();
            for (PDAnnotation annotation : pdPage.getAnnotations()) {
                if (!(annotation instanceof PDAnnotationLink)) {
                    continue;
                }
                PDAnnotationLink link = (PDAnnotationLink) annotation;
                PDRectangle rect = link.getRectangle();
                RectF box = new RectF(rect.getLowerLeftX() - cropBox.getLowerLeftX(),
                        cropBox.getUpperRightY() - rect.getUpperRightY(),
                        rect.getUpperRightX() - cropBox.getLowerLeftX(),
                        cropBox.getUpperRightY() - rect.getLowerLeftY());
                PDAction action = link.getAction();
                PDDestination destination = link.getDestination();
                if (action instanceof PDActionURI) {
                    links.add(new LinkInfo(box, -1, ((PDActionURI) action).getURI()));
                    continue;
                }
                if (action instanceof PDActionGoTo) {
                    destination = ((PDActionGoTo) action).getDestination();
                }
                if (destination instanceof PDNamedDestination) {
                    destination = mDocument.getDocumentCatalog()
                            .findNamedDestinationPage((PDNamedDestination) destination);
                }
                // Links of any other kind, such as to another file, are dropped here, while MuPDF
                // reports remote links as well.
                if (destination instanceof PDPageDestination) {
                    int targetPage = ((PDPageDestination) destination).retrievePageNumber();
                    if (targetPage >= 0) {
                        links.add(new LinkInfo(box, targetPage, null));
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Unable to read the links of page " + page, e);
        }
        return links.toArray(new LinkInfo[links.size()]);
    }

    /**
     * Each arc is one stroke; the annotation's box is the bounds of all strokes.
     */
    public synchronized void addInkAnnotation(int page, PointF[][] arcs) {
        RectF bounds = null;
        for (PointF[] arc : arcs) {
            for (PointF point : arc) {
                if (bounds == null) {
                    bounds = new RectF(point.x, point.y, point.x, point.y);
                } else {
                    bounds.union(point.x, point.y);
                }
            }
        }
        if (bounds != null) {
            getPageAnnotations(page).add(new PageAnnotation(
                    new Annotation(bounds.left, bounds.top, bounds.right, bounds.bottom, Annotation.Type.INK),
                    arcs, null));
        }
    }

    /**
     * Every four points are the corners of one marked line; the annotation's box is the bounds of
     * all points.
     */
    public synchronized void addMarkupAnnotation(int page, PointF[] quadPoints, Annotation.Type type) {
        if (quadPoints.length == 0) {
            return;
        }
        RectF bounds = new RectF(quadPoints[0].x, quadPoints[0].y, quadPoints[0].x, quadPoints[0].y);
        for (PointF point : quadPoints) {
            bounds.union(point.x, point.y);
        }
        getPageAnnotations(page).add(new PageAnnotation(
                new Annotation(bounds.left, bounds.top, bounds.right, bounds.bottom, type),
                null, quadPoints));
    }

    /**
     * Fresh copies, in the order the annotations were added.
     */
    public synchronized Annotation[] getAnnoations(int page) {
        // Only annotations added through this core are listed, not those already stored in the
        // file, unlike MuPDF, which lists the page's annotations from the document.
        List<PageAnnotation> pageAnnotations = getPageAnnotations(page);
        Annotation[] annotations = new Annotation[pageAnnotations.size()];
        for (int i = 0; i < annotations.length; i++) {
            Annotation box = pageAnnotations.get(i).mBox;
            annotations[i] = new Annotation(box.left, box.top, box.right, box.bottom, box.type);
        }
        return annotations;
    }

    /**
     * An index that is not on the page (such as -1) deletes nothing.
     */
    public synchronized void deleteAnnotation(int page, int annot_index) {
        // Indexes point into the in-memory list only, so an annotation stored in the file cannot
        // be deleted here, unlike MuPDF.
        List<PageAnnotation> pageAnnotations = getPageAnnotations(page);
        if (annot_index >= 0 && annot_index < pageAnnotations.size()) {
            pageAnnotations.remove(annot_index);
        }
    }

    public synchronized void onDestroy() {
        try {
            mDocument.close();
        } catch (IOException e) {
            Log.e(TAG, "Unable to close the document", e);
        }
    }

    private List<PageAnnotation> getPageAnnotations(int page) {
        List<PageAnnotation> pageAnnotations = mAnnotations.get(page);
        if (pageAnnotations == null) {
            pageAnnotations = new ArrayList<PageAnnotation>();
            mAnnotations.put(page, pageAnnotations);
        }
        return pageAnnotations;
    }

    /**
     * Collects the stripped text as lines of words with their boxes. Whitespace ends a word; any
     * line or paragraph break PDFBox writes ends a line.
     */
    private static class LineCollector extends PDFTextStripper {
        final List<TextWord[]> mLines = new ArrayList<TextWord[]>();
        private List<TextWord> mLine = new ArrayList<TextWord>();
        private TextWord mWord;

        LineCollector() throws IOException {
            super();
        }

        @Override
        protected void writeString(String text, List<TextPosition> textPositions) throws IOException {
            for (TextPosition position : textPositions) {
                String chars = position.getUnicode();
                if (chars == null || chars.trim().isEmpty()) {
                    endWord();
                    continue;
                }
                RectF box = new RectF(position.getXDirAdj(),
                        position.getYDirAdj() - position.getHeightDir(),
                        position.getXDirAdj() + position.getWidthDirAdj(),
                        position.getYDirAdj());
                if (mWord == null) {
                    mWord = new TextWord();
                    mWord.set(box);
                }
                mWord.add(box, chars);
            }
            endWord();
        }

        @Override
        protected void writeLineSeparator() throws IOException {
            endLine();
            super.writeLineSeparator();
        }

        @Override
        protected void writeParagraphStart() throws IOException {
            endLine();
            super.writeParagraphStart();
        }

        @Override
        protected void writeParagraphEnd() throws IOException {
            endLine();
            super.writeParagraphEnd();
        }

        @Override
        protected void writePageEnd() throws IOException {
            endLine();
            super.writePageEnd();
        }

        private void endWord() {
            if (mWord != null) {
                mLine.add(mWord);
                mWord = null;
            }
        }

        void endLine() {
            endWord();
            if (!mLine.isEmpty()) {
                mLines.add(mLine.toArray(new TextWord[mLine.size()]));
                mLine = new ArrayList<TextWord>();
            }
        }
    }
}

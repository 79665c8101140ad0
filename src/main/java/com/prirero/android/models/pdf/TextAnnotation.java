/*
 * Models a text note on a PDF page. Its position is kept in stored coordinates and written as
 * "pos_x" and "pos_y". The public X and Y accessors convert to and from screen coordinates with
 * PdfAnnotation's helpers, and Y also takes the page height.
 */
package com.prirero.android.models.pdf;

import android.support.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

public class TextAnnotation extends PdfAnnotation {

    private static final long serialVersionUID = 7347822191440624523L;

    protected Float xPersistent;

    protected Float yPersistent;

    protected String content;

    @NonNull
    @Override
    protected AnnotationType getAnnotationType() {
        return AnnotationType.TEXT;
    }

    @JsonProperty(value = "contents")
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Kept out of the JSON, so pos_x is the only X property written.
     */
    @JsonIgnore
    public Float getX() {

        return fromDbXtoScreenX(xPersistent);
    }


    public void setX(final float x) {
        xPersistent = fromScreenXtoDbX(x);
    }


    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("page", page)
                .add("xPersistent", xPersistent)
                .add("yPersistent", yPersistent)
                .add("content", content)
                .toString();
    }

    /**
     * Not picked up as a JSON property, because it takes a parameter.
     */
    public Float getY(Float pageHeight) {
        return fromDbYtoScreenY(yPersistent, pageHeight);
    }

    public void setY(float y, float pageHeight) {
        yPersistent = fromScreenYtoDbY(y, pageHeight);
    }


    @JsonProperty(value = "pos_x")
    Float getXPersistent() {
        return xPersistent;
    }

    /**
     * A missing position is stored as MINIMUM_VALID_POSITION instead of null, so the screen
     * conversions always receive a number.
     */
    void setXPersistent(final Float positionX) {
        this.xPersistent = positionX != null ? positionX : (float) MINIMUM_VALID_POSITION;
    }

    @JsonProperty(value = "pos_y")
    Float getYPersistent() {
        return yPersistent;
    }

    /**
     * Same null fallback as setXPersistent.
     */
    void setYPersistent(final Float positionY) {
        this.yPersistent = positionY != null ? positionY : (float) MINIMUM_VALID_POSITION;
    }
}

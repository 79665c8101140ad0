/*
 * Abstract base for stored PDF annotations. Jackson picks the concrete class from the "type"
 * property through the registered subtypes, and binds the page index through the annotated getter
 * and setter. Subclasses report their kind through getAnnotationType, which is excluded from JSON.
 * They use the protected helpers to convert coordinates between screen space and database space.
 */
package com.prirero.android.models.pdf;

import android.support.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

/**
 * One personal annotation of a PDF page, stored in an AnnotationsDocument.
 *
 * Screen coordinates are the PDF core's page coordinates, with the origin at the top left corner
 * of the page and Y growing downwards. Database coordinates are PDF user space, with the origin at
 * the bottom left corner and Y growing upwards, so converting Y needs the page height. X is the
 * same in both.
 *
 * The "type" property tells which subclass a stored annotation is.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
        // These names must equal AnnotationType's string values, because a stored "type" of "text"
        // or "highlight" selects the subclass here.
        @JsonSubTypes.Type(value = TextAnnotation.class, name = "text"),
        @JsonSubTypes.Type(value = HighlightAnnotation.class, name = "highlight")
})
public abstract class PdfAnnotation implements Serializable {
    private static final long serialVersionUID = -2203950375112254406L;

    /**
     * Smallest coordinate a stored position may have; used when a stored value is missing.
     */
    protected static final int MINIMUM_VALID_POSITION = 0;

    // The page is boxed, so an annotation read without "page" keeps null.
    protected Integer page;

    @JsonIgnore
    @NonNull
    protected abstract AnnotationType getAnnotationType();

    /**
     * Zero-based index of the annotated page.
     */
    @JsonProperty(value = "page")
    public Integer getPage() {
        return page;
    }

    @JsonProperty(value = "page")
    public void setPage(Integer page) {
        this.page = page;
    }

    protected float fromScreenXtoDbX(float screenX) {
        return screenX;
    }

    protected float fromDbXtoScreenX(float dbX) {
        return dbX;
    }

    protected float fromScreenYtoDbY(float screenY, float pageHeight) {
        // The conversion flips the Y axis: on a page 792 high, screen Y 100 becomes database Y
        // 692, and fromDbYtoScreenY turns 692 back into 100.
        return pageHeight - screenY;
    }

    protected float fromDbYtoScreenY(Float dbY, Float pageHeight) {
        return pageHeight - dbY;
    }
}

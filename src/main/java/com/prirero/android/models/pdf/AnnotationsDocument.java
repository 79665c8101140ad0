/*
 * Stores a user's PDF annotations for one parent document as a Jackson-mapped document. In memory,
 * text notes and highlights are kept in separate lists. For persistence they are merged into one
 * "annotations" array and split back by annotation type on read. Several annotated accessors fill
 * in defaults when their field is unset: the owner comes from the active event's activated person,
 * and the type and time take fixed or current values.
 */
package com.prirero.android.models.pdf;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoDocument;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Fields are not auto-detected; the JSON is shaped by the annotated accessors instead.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
public class AnnotationsDocument extends PrireRoDocument {
    private static final long serialVersionUID = 1029308228866114242L;
    private static final String ANNOTATION_FP_TYPE = "note";
    private static final String ANNOTATION_TYPE = "pdf";


    protected String parentDocId;
    /**
     * Both lists start empty rather than null, which hasAnnotations, getAnnotationsPersistent and
     * setAnnotationsPersistent rely on.
     */
    protected List<HighlightAnnotation> highlightAnnotations = new ArrayList<>();
    protected List<TextAnnotation> textAnnotations = new ArrayList<>();
    protected String fpOwner;
    protected String fpType;
    protected Long timestamp;
    protected String type;

    @JsonIgnore
    public boolean hasAnnotations() {
        return !textAnnotations.isEmpty() || !highlightAnnotations.isEmpty();
    }


    @JsonProperty(value = "parent_doc_id")
    public String getParentDocId() {
        return parentDocId;
    }

    public void setParentDocId(String parentDocId) {
        this.parentDocId = parentDocId;
    }

    @JsonIgnore
    public List<TextAnnotation> getTextAnnotations() {
        return textAnnotations;
    }

    public void setTextAnnotations(List<TextAnnotation> textAnnotations) {
        this.textAnnotations = textAnnotations;
    }

    @JsonIgnore
    public List<HighlightAnnotation> getHighlightAnnotations() {
        return highlightAnnotations;
    }

    public void setHighlightAnnotations(List<HighlightAnnotation> highlightAnnotations) {
        this.highlightAnnotations = highlightAnnotations;
    }

    /**
     * Writes text notes first and then highlights into one list; with neither present it returns
     * null instead of an empty list. For example, 2 notes and 1 highlight give a list of 3 with
     * the highlight last.
     */
    @JsonProperty(value = "annotations")
    public List<PdfAnnotation> getAnnotationsPersistent() {
        final List<PdfAnnotation> annotationsPersistent;
        if (!hasAnnotations()) {
            annotationsPersistent = null;
        } else {
            final int initialCapacity = textAnnotations.size() + highlightAnnotations.size();
            annotationsPersistent = new ArrayList<>(initialCapacity);
            annotationsPersistent.addAll(textAnnotations);
            annotationsPersistent.addAll(highlightAnnotations);
        }
        return annotationsPersistent;
    }

    /**
     * Appends to the current lists rather than replacing them, casting each entry by
     * getAnnotationType. Entries of any other type are dropped, and a null list is ignored.
     */
    public void setAnnotationsPersistent(final List<PdfAnnotation> annotationsPersistent) {
        if (annotationsPersistent != null)
            for (PdfAnnotation annotation : annotationsPersistent) {
                if (annotation.getAnnotationType() == AnnotationType.TEXT) {
                    textAnnotations.add((TextAnnotation) annotation);
                } else if (annotation.getAnnotationType() == AnnotationType.HIGHLIGHT) {
                    highlightAnnotations.add((HighlightAnnotation) annotation);
                }
            }
    }
    /**
     * When no owner was set, this reads the "_id" of the active event's activated person at
     * serialization time, so that event and person must exist then.
     */
    @JsonProperty(value = "fp_owner")
    String getFpOwnerPersistent() {
        return fpOwner != null ? fpOwner
                :(String)PrireRoApplication.getInstance().getActiveEvent().getActivatedPerson().get("_id");
    }

    @JsonProperty(value = "fp_owner")
    void setDocumentOwnerPersistent(final String documentOwner) {
        this.fpOwner = documentOwner;
    }

    @JsonProperty(value = "fp_type")
    String getFpTypePersistent() {
        return fpType != null ? fpType : ANNOTATION_FP_TYPE;
    }

    void setFpTypePersistent(final String fpType) {
        this.fpType = fpType;
    }

    /**
     * An unset timestamp serializes as the current time, so the value can differ between writes
     * until one is set.
     */
    @JsonProperty(value = "timestamp")
    Long getTimestampPersistent() {
        return timestamp != null ? timestamp :DateTime.now().getMillis();
    }

    void setTimestampPersistent(final Long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Always the current time at serialization; it has no backing field.
     */
    @JsonProperty(value = "timestamp_edited")
    Long getTimestampEditedPersistent() {
        return DateTime.now().getMillis();
    }

    @JsonProperty(value = "type")
    String getTypePersistent() {
        return type != null ? type : ANNOTATION_TYPE;
    }

    void setTypePersistent(final String type) {
        this.type = type;
    }


    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("_id", mId)
                .add("timestamp", timestamp)
                .add("parentDocId", parentDocId)
                .add("annotations", textAnnotations)
                .toString();
    }
}

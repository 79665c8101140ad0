/*
 * Lists the kinds of personal PDF annotation, each with the string it is known by. These strings
 * match the type names registered on PdfAnnotation's Jackson subtypes.
 */
package com.prirero.android.models.pdf;

/**
 * Kinds of personal PDF annotations. The string value is both the "type" of a stored annotation
 * and the name a nav document lists under "annotations" to allow that kind.
 */
public enum AnnotationType {
    TEXT("text"), HIGHLIGHT("highlight");

    private final String mStringValue;

    AnnotationType(String stringValue) {
        mStringValue = stringValue;
    }

    public String getStringValue() {
        return mStringValue;
    }
}

/*
 * A separate nav document type, so side-menu rows can be given their own failure-tolerant
 * deserializer; it adds no fields.
 */
package com.prirero.android.models;

/**
 * A row of the side menu: an entry of a nav document's "el" list. It is read like any nav
 * document, except that a row that can't be read is left out instead of failing the whole menu
 * (see SpotManRowNavDocDeserializer).
 */
public class SpotManRowNavDocument extends NavDocument {
    private static final long serialVersionUID = -3040283453716409541L;
}

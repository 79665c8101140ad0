/*
 * Jackson model of a PrireRoDocument whose only mapped field is the "ds" map of DataSource values
 * by name. With getter and setter detection off, Jackson reads and writes that field directly.
 */
package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.api.PrireRoDocument;

import java.util.Collections;
import java.util.Map;

/**
 * The "activatedperson_extensions" document: named data sources whose results extend the
 * activated person (under "_ext").
 */
@JsonAutoDetect(
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE
)
public class ActivatedPersonExtensions extends PrireRoDocument {
    private static final long serialVersionUID = -7934467931069315120L;

    /**
     * Package-private field filled by Jackson; stays null when the JSON has no "ds" key, which the
     * getter below hides.
     */
    @JsonProperty("ds") Map<String, DataSource> mDsValues;

    /**
     * Never null: a document without data sources gives an empty map.
     */
    public Map<String, DataSource> getDsValues() {
        return mDsValues != null ? mDsValues : Collections.<String, DataSource>emptyMap();
    }
}

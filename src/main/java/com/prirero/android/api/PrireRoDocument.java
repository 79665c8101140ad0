/*
 * Base data class for stored documents, whose id and revision Jackson maps as "_id" and "_rev".
 */
package com.prirero.android.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Base of the Jackson-mapped documents stored in a PrireRoDatabase: the document id ("_id") and
 * revision ("_rev"). A document that has no revision yet was never stored, so it is new; the
 * database sets both after a create or update.
 */
public class PrireRoDocument implements Serializable {

    private static final long serialVersionUID = 2934591067423094211L;

    @JsonProperty("_id")
    protected String mId;

    @JsonProperty("_rev")
    protected String mRevision;

    /**
     * The accessors are ignored so that Jackson adds no "id", "revision" or "new" properties
     * beside "_id" and "_rev".
     */
    @JsonIgnore
    public String getId() {
        return mId;
    }

    @JsonIgnore
    public void setId(String id) {
        mId = id;
    }

    @JsonIgnore
    public String getRevision() {
        return mRevision;
    }

    @JsonIgnore
    public void setRevision(String revision) {
        mRevision = revision;
    }

    /**
     * Depends on the revision alone, so a document with an id set but no revision still counts as
     * new.
     */
    @JsonIgnore
    public boolean isNew() {
        return mRevision == null;
    }
}

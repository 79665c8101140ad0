/*
 * Jackson model of a note stored as a PrireRoDocument: the body text, the id of the document it
 * belongs to and two timestamps in seconds. Only the content can be read back here; the other
 * fields have setters alone, for building a note before it is written.
 */
package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.api.PrireRoDocument;

/**
 * A personal note on a document, stored in the event database. Timestamps are in seconds.
 */
@JsonAutoDetect(
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE
)
public class NoteDocument extends PrireRoDocument {
    private static final long serialVersionUID = 8637740562431968745L;

    /**
     * Default written under fp_type for every new note; public so it can be used outside the
     * class.
     */
    public static final String FP_TYPE = "note";

    @JsonProperty("fp_type")              String mFpType = FP_TYPE;
    @JsonProperty("content")              String mContent;
    @JsonProperty("parent_doc_id")        String mParentDocId;
    /**
     * Boxed so an unset timestamp stays null; the setters take a primitive long and autobox it.
     */
    @JsonProperty("timestamp_persistent") Long mTimestampPersistent;
    @JsonProperty("timestamp_edited")     Long mTimestampEdited;

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        mContent = content;
    }

    public void setParentDocId(String parentDocId) {
        mParentDocId = parentDocId;
    }

    public void setTimestampPersistent(long timestampPersistent) {
        mTimestampPersistent = timestampPersistent;
    }

    public void setTimestampEdited(long timestampEdited) {
        mTimestampEdited = timestampEdited;
    }
}
